/*
 * Checked exception for MJPEG view connection errors, holding a Type, an optional positive code
 * and the class where it was raised. toString prefers the wrapped throwable's message, then a
 * positive code, then the type's text, with the class name in front when one is set.
 */
package com.obnonor.lib.gui.mjview;

public class MjConnectionException extends Exception {
	private static final long serialVersionUID = -2248947417895697774L;
	/**
	 * Entries line up with Type ordinals, so reordering either breaks the messages.
	 */
	private static final String[] errors = { "Wrong parameter",
			"Error building connection", "Error authencation",
			"Unknown exception", "Unknown error" };
	private String errorMessage = "";
	private int errorCode = -1;
	private String whereHappened;
	private Type errorType;

	public enum Type {
		BAD_PARAMETER, BAD_CONNECTION, BAD_AUTHENCATION, UNKNOWN_EXCEPTION, UNKNOWN_ERROR
	}

	/**
	 * All fields keep their defaults and errorType stays null, so toString returns an empty
	 * string.
	 */
	public MjConnectionException() {
		super();
	}

	public MjConnectionException(Type type, int code, Class where) {
		super(errors[type.ordinal()]);
		errorType = type;
		errorCode = code;
		whereHappened = where.toString();
	}

	public MjConnectionException(Type type, Class where) {
		super(errors[type.ordinal()]);
		errorType = type;
		whereHappened = where.toString();
	}

	public MjConnectionException(Type type, Throwable throwable, Class where) {
		super(errors[type.ordinal()], throwable);
		errorType = type;
		whereHappened = where.toString();
	}

	/**
	 * Falls back to the throwable's toString when it has no message, so errorMessage is never
	 * empty here.
	 */
	public MjConnectionException(Throwable throwable, Class where) {
		super(throwable);
		errorMessage = throwable.getMessage() != null ? throwable.getMessage()
				: throwable.toString();
		whereHappened = where.toString();
	}

	@Override
	public String toString() {
		String message = "";
		
		if (errorMessage.length() > 0) {
			message = whereHappened + ": " + errorMessage;
		} else if (errorCode > 0) {
			message = whereHappened + ": (Code)"
					+ Integer.toString(errorCode);
		} else if (whereHappened != null) {
			message = whereHappened + ": " + errors[errorType.ordinal()];
		} else if (errorType != null) {
			message = errors[errorType.ordinal()];
		}
		return message;
	}
}
