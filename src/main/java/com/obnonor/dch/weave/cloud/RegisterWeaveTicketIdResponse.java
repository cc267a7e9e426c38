/*
 * Plain public-field holder that the registration POST response is deserialized into.
 */
package com.obnonor.dch.weave.cloud;

public class RegisterWeaveTicketIdResponse {
	public String id;
	public String kind;
	public String creationTimeMs;
	public String expirationTimeMs;
	public String userEmail;
	public String deviceId;
}
