package com.obnonor.dch.cloud;

import org.cylatro.utils.ReflectionUtil;

import java.util.Objects;

public class MDCloudError extends Exception {

	private static final long serialVersionUID = 1L;
	int errno;
	String errmsg;

    private static final int ERROR_TOKEN_EXPIRED = 40000;

	public MDCloudError(int errno, String errmsg) {
		this.errno = errno;
		this.errmsg = errmsg;
	}

	public String getMessage() {
		return errmsg;
	}

	/**
	 * returns localized message
	 */
	public String getLocalizedMessage() {
		String message;
		try {
			// Looks up a string resource named from the code; errno 40000 asks for
			// "error_msg_40000", and any lookup failure (no such string too) falls back to
			// "please_try_again".
			message = Objects.requireNonNull(ReflectionUtil.getStringByName("error_msg_" + this.errno));
		}
		catch (Exception e) {
			message = ReflectionUtil.getStringByName("please_try_again");
		}
		return message;
	}

	public int getCode() {
		return errno;
	}

    public boolean isTokenExpired() {
        return errno == ERROR_TOKEN_EXPIRED;
    }
}
