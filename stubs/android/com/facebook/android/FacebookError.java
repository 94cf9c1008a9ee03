/*
 * Stand-in for the outside Facebook Android SDK (not app code): the error Facebook reports, with
 * its type such as "OAuthException".
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String errorType;

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
