/*
 * Checked exception for the stream decoder that records a Type, an optional numeric code and the
 * class where the error was raised. The constructors fill different fields, and toString picks the
 * first one set, in this order: the wrapped throwable's message, a positive code, then the type's
 * message with or without the class.
 */
package com.obnonor.lib.connection.decoder;

public class DecoderException extends Exception {
	
	private static final long serialVersionUID = 3180766323883037445L;
	
	/**
	 * Indexed by Type ordinal, so entries must stay in the same order as the enum constants.
	 */
	private static final String[] errors = { "Unexpected end of stream",
		"Read header failed",
		"Failed to read boundary",
		"Unknown exception",
		"Unknown error" };
	private String errorMessage = "";
	private int errorCode = -1;
	private String whereHappened;
	private Type errorType;
	
	public enum Type {
		UNEXPECTED_END_OF_STREAM,
		READ_HEADER_FAILED,
		FAIL_TO_READ_BOUNDARY,
		UNKNOWN_EXCEPTION,
		UNKNOWN
	}
	
	/**
	 * Leaves whereHappened null, so toString gives only the text for UNKNOWN.
	 */
	public DecoderException() {
		super();
		errorType = Type.UNKNOWN;
	}
	
	/**
	 * toString shows the code when it is positive, otherwise the type's message.
	 */
	public DecoderException(Type type, int code, Class where) {
		super(errors[type.ordinal()]);
		errorType = type;
		errorCode = code;
		whereHappened = where.toString();
	}
	
	public DecoderException(Type type, Class where) {
		super(errors[type.ordinal()]);
		errorType = type;
		whereHappened = where.toString();
	}
	
	public DecoderException(Type type, Throwable throwable, Class where) {
		super(errors[type.ordinal()], throwable);
		errorType = type;
		whereHappened = where.toString();
	}
	
	/**
	 * errorType stays null here, but errorMessage always ends up non-empty because
	 * Throwable.toString at least names the class, so toString never reaches the ordinal lookup.
	 */
	public DecoderException(Throwable throwable, Class where) {
		super(throwable);
		errorMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
		whereHappened = where.toString();
	}
	
	@Override
	public String toString() {
		String message;
		
		if (errorMessage.length() > 0) {
			message = whereHappened + ": " + errorMessage;
		} else if (errorCode > 0) {
			message = whereHappened + ": (Code)"
					+ Integer.toString(errorCode);
		} else if (whereHappened != null) {
			message = whereHappened + ": " + errors[errorType.ordinal()];
		} else {
			message = errors[errorType.ordinal()];
		}
		return message;
	}
}
