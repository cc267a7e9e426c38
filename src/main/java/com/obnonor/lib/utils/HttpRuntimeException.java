/*
 * Unchecked exception carrying only an HTTP status code, set at construction and read through
 * getStatusCode.
 */
package com.obnonor.lib.utils;

public class HttpRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private int mStatusCode;

	public HttpRuntimeException(int statusCode) {
		super();
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
	
}
