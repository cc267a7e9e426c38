/*
 * Retrofit interface declaring one asynchronous POST that sends a registration body, with
 * caller-supplied content type and authorization headers, and delivers the parsed response to the
 * callback.
 */
package com.obnonor.dch.weave.cloud;

import com.obnonor.dch.weave.cloud.data.WeaveRegistrationBody;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface GoogleApisServer {

	@POST("/weave/v1/registrationTickets")
	public void registerWeaveTicketId(
			@Header("Content-Type") String contentType, 
			@Header("Authorization") String authorization,
			@Body WeaveRegistrationBody weaveRegistrationBody, 
			Callback<RegisterWeaveTicketIdResponse> callback);
}
