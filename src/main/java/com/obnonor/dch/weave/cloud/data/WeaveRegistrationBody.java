/*
 * Request body for the registration POST, carrying only the user email.
 */
package com.obnonor.dch.weave.cloud.data;

public class WeaveRegistrationBody {
	private String userEmail;
	
	public WeaveRegistrationBody(String email) {
		userEmail = email;
	}
}
