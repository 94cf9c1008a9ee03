package com.prirenex.prirenex.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the intents of the C2DM push service and hands them to the hooks: a REGISTRATION
 * result goes to handleRegister, handleUnregister or handleError, a pushed message to
 * handleMessage.
 */
public abstract class C2DMBaseReceiver extends BroadcastReceiver {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (REGISTRATION.equals(action)) {
			// An error wins over the other extras; "unregistered" carries the old registration id.
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			String registrationId = intent.getStringExtra("registration_id");
			if (error != null) {
				handleError(context, intent, error);
			} else if (unregistered != null) {
				handleUnregister(context, intent, unregistered);
			} else if (registrationId != null) {
				handleRegister(context, intent, registrationId);
			}
		} else if (RECEIVE.equals(action)) {
			handleMessage(context, intent);
		}
	}

	/**
	 * A message pushed to this device; its payload is in the intent's extras.
	 */
	protected abstract void handleMessage(Context context, Intent intent);

	/**
	 * Registration failed, e.g. SERVICE_NOT_AVAILABLE or ACCOUNT_MISSING.
	 */
	protected abstract void handleError(Context context, Intent intent, String error);

	protected abstract void handleUnregister(Context context, Intent intent, String registrationId);

	protected abstract void handleRegister(Context context, Intent intent, String registrationId);
}
