package com.prirenex.prirenex.exception;

/**
 * Thrown by the API helpers when the server does not answer with status "success". The message
 * is the server's error text as given, so callers can show it or test it.
 */
public class ApiCallFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiCallFailedException(String message) {
		super(message);
	}
}
