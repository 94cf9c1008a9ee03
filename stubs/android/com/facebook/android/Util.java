/*
 * Stand-in for the outside Facebook Android SDK (not app code): parses a Graph API answer.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * @return the answer as JSON
	 * @throws FacebookError if the answer is an error object {"error":{"message","type"}}
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"), error.getString("type"));
		}
		return json;
	}
}
