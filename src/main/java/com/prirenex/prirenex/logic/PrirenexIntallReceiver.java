package com.prirenex.prirenex.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer that the Play Store broadcasts after installation, e.g.
 * "utm_source=partner&utm_campaign=spring", and keeps it in the application preferences until
 * the registration has sent it.
 */
public class PrirenexIntallReceiver extends BroadcastReceiver {

	/**
	 * Preference key of the whole referrer string, as the application reads it.
	 */
	public static final String REFERRER = "referrer";

	/**
	 * The campaign parameters that are kept; any other parameter of the referrer is dropped.
	 */
	public static final String[] EXPECTED_PARAMETERS = { "utm_source", "utm_medium", "utm_term", "utm_content",
			"utm_campaign" };

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(REFERRER);
		if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		for (String pair : referrer.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}

		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(REFERRER, referrer);
		for (String key : EXPECTED_PARAMETERS) {
			if (params.containsKey(key)) {
				editor.putString(key, params.get(key));
			}
		}
		editor.commit();
	}

	/**
	 * @return the stored campaign parameters, empty when none were received
	 */
	public static Map<String, String> retrieveReferralParams(Context context) {
		SharedPreferences preferences = getPreferences(context);
		Map<String, String> params = new HashMap<String, String>();
		for (String key : EXPECTED_PARAMETERS) {
			String value = preferences.getString(key, null);
			if (value != null) {
				params.put(key, value);
			}
		}
		return params;
	}

	/**
	 * Removes the referrer and its parameters.
	 */
	public static void clearReferralParams(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove(REFERRER);
		for (String key : EXPECTED_PARAMETERS) {
			editor.remove(key);
		}
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PrireNexConstants.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// a malformed escape such as "%zz" is kept as it came
			return s;
		}
	}
}
