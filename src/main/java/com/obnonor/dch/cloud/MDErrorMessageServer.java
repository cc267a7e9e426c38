/*
 * Posts one MDCloudErrorMsg as the request body, written by Retrofit's converter, and parses the
 * reply as MDCloudResponse.
 */
package com.obnonor.dch.cloud;

import com.obnonor.dch.cloud.data.MDCloudErrorMsg;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface MDErrorMessageServer {
	@POST("/err-report")
	public void sendErrorMsgToServer(@Body MDCloudErrorMsg errMsgBody, Callback<MDCloudResponse> cbMsg);
}
