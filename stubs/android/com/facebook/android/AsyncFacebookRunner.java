/*
 * Stand-in for the outside Facebook Android SDK (not app code): Graph API requests on a
 * background thread, answered for the stand-in account (StandInAccount): "me" and "me/friends".
 * A request whose access token is not the account's gets an OAuthException error, as Facebook
 * answers.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), listener);
	}

	/**
	 * Answers on a new thread; the token is the "access_token" parameter or else the Facebook
	 * object's.
	 */
	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		final String token = parameters.containsKey("access_token") ? parameters.getString("access_token")
				: facebook.getAccessToken();
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(answer(graphPath, token), null);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()), null);
				}
			}
		}.start();
	}

	private static String answer(String graphPath, String token) throws JSONException {
		if (!StandInAccount.accessToken().equals(token)) {
			return error("Invalid OAuth access token.", "OAuthException");
		}
		if (graphPath.equals("me")) {
			JSONObject me = new JSONObject();
			me.put("id", StandInAccount.id());
			me.put("name", StandInAccount.name());
			me.put("email", StandInAccount.email());
			return me.toString();
		}
		if (graphPath.equals("me/friends")) {
			JSONArray data = new JSONArray();
			for (String id : StandInAccount.friends()) {
				JSONObject friend = new JSONObject();
				friend.put("id", id);
				friend.put("name", "Friend " + id);
				data.put(friend);
			}
			return new JSONObject().put("data", data).toString();
		}
		return error("Unknown path components: /" + graphPath, "OAuthException");
	}

	private static String error(String message, String type) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("message", message);
		error.put("type", type);
		return new JSONObject().put("error", error).toString();
	}
}
