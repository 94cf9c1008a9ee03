/*
 * Stand-in for the outside Facebook Android SDK (not app code): the members of the old
 * com.facebook.android.Facebook class the app calls. Instead of Facebook's login dialog,
 * authorize() signs in the stand-in account (StandInAccount) at once, and the "apprequests"
 * dialog sends to the account's friends. Listeners are called on the main thread, as the real
 * dialogs do.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Facebook {
	/** Activity code that asks for the login dialog instead of single sign-on. */
	public static final int FORCE_DIALOG_AUTH = -1;

	/** Lifetime in seconds of a token the stand-in hands out (60 days). */
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60;
	private static final AtomicLong requestIds = new AtomicLong();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, FORCE_DIALOG_AUTH, listener);
	}

	/**
	 * Signs the stand-in account in; the listener gets its token on the main thread.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		final Bundle values = new Bundle();
		values.putString("access_token", StandInAccount.accessToken());
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setAccessToken(values.getString("access_token"));
				setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Completes a single sign-on started by authorize; the stand-in never starts one.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Ends the session.
	 * 
	 * @return "true", as the server answers a logout
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/**
	 * Opens a dialog. For "apprequests" the request goes to the Bundle's "to" (comma-separated
	 * ids) or, without it, to all the account's friends; the listener gets "request" and "to[0]",
	 * "to[1]"... on the main thread. Other dialogs are answered with a FacebookError.
	 */
	public void dialog(Context context, final String action, Bundle parameters, final DialogListener listener) {
		final Bundle values = new Bundle();
		List<String> recipients = parameters.getString("to") != null
				? Arrays.asList(parameters.getString("to").split(",")) : StandInAccount.friends();
		values.putString("request", String.valueOf(requestIds.incrementAndGet()));
		for (int i = 0; i < recipients.size(); i++) {
			values.putString("to[" + i + "]", recipients.get(i));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if ("apprequests".equals(action)) {
					listener.onComplete(values);
				} else {
					listener.onFacebookError(new FacebookError("Unknown dialog " + action, "OAuthException"));
				}
			}
		});
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * @return when the token expires in milliseconds since 1970, 0 if it does not
	 */
	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
