/*
 * Stand-in for the outside Facebook Android SDK (not app code): a Facebook dialog that could not
 * be shown, e.g. without a network. The stand-in dialogs never fail this way.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
