package com.prirenex.prirenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.PrirenexIntallReceiver;

import java.util.Date;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The application: keeps the local settings (logged-in user, tokens, server choice, device
 * checks) in the preferences PrireNexConstants.APP_PREFERENCES, and the HTTP context all API
 * helpers share, whose cookie store holds the backend's session cookie.
 */
public class PrireNexApplication extends Application {
	// Local setting identifiers without a constant in PrireNexConstants
	private static final String RUN_BEFORE = "run_before";
	private static final String HANDLED_MESSAGE = "handled_message";

	private SharedPreferences preferences;
	private HttpContext httpContext;
	/**
	 * Whether an earlier run was started, read at the first runBefore() of this run. A run lasts
	 * while the app has a screen; the next launch after the last one is closed is a later run.
	 */
	private Boolean runBefore;

	/**
	 * Cookie store that also keeps the backend's session cookie in the preferences, so the
	 * session outlasts the process.
	 */
	private class SessionCookieStore extends BasicCookieStore {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized void addCookie(Cookie cookie) {
			super.addCookie(cookie);
			if (cookie == null || !getBackendHost().equalsIgnoreCase(cookie.getDomain())) {
				return;
			}
			SharedPreferences.Editor editor = preferences.edit();
			if (cookie.isExpired(new Date())) {
				// the server ended the session
				editor.remove(PrireNexConstants.SESSION_COOKIE_NAME);
				editor.remove(PrireNexConstants.SESSION_COOKIE_VALUE);
				editor.remove(PrireNexConstants.SESSION_COOKIE_PATH);
			} else {
				editor.putString(PrireNexConstants.SESSION_COOKIE_NAME, cookie.getName());
				editor.putString(PrireNexConstants.SESSION_COOKIE_VALUE, cookie.getValue());
				editor.putString(PrireNexConstants.SESSION_COOKIE_PATH, cookie.getPath());
			}
			editor.commit();
		}

		/**
		 * Puts a stored cookie back without saving it again.
		 */
		void restoreCookie(Cookie cookie) {
			super.addCookie(cookie);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences(PrireNexConstants.APP_PREFERENCES, MODE_PRIVATE);
		if (PrireNexConstants.CLEAR_APPLICATION_PREFERENCES) {
			preferences.edit().clear().commit();
		}

		// The server choice decides the base URL, so it is restored before the session cookie.
		PrireNexConstants.setUseLiveserver(preferences.getBoolean(PrireNexConstants.USE_LIVE_SERVER, false));

		SessionCookieStore cookieStore = new SessionCookieStore();
		String name = preferences.getString(PrireNexConstants.SESSION_COOKIE_NAME, null);
		String value = preferences.getString(PrireNexConstants.SESSION_COOKIE_VALUE, null);
		if (name != null && value != null) {
			BasicClientCookie cookie = new BasicClientCookie(name, value);
			cookie.setDomain(getBackendHost());
			cookie.setPath(preferences.getString(PrireNexConstants.SESSION_COOKIE_PATH, "/"));
			cookieStore.restoreCookie(cookie);
		}
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
				private int screens;

				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					screens++;
				}

				public void onActivityDestroyed(Activity activity) {
					if (--screens == 0) {
						runBefore = null;
					}
				}

				public void onActivityStarted(Activity activity) {
				}

				public void onActivityResumed(Activity activity) {
				}

				public void onActivityPaused(Activity activity) {
				}

				public void onActivityStopped(Activity activity) {
				}

				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}
			});
		}
	}

	/**
	 * @return the host of PrireNexConstants.getBaseUrl(), the domain of its session cookie
	 */
	private static String getBackendHost() {
		return Uri.parse(PrireNexConstants.getBaseUrl()).getHost();
	}

	/**
	 * @return the one context every request is made with; its ClientContext.COOKIE_STORE is a
	 *         BasicCookieStore
	 */
	public HttpContext getHttpContext() {
		return httpContext;
	}

	/**
	 * @return the id of the logged-in user, 0 when nobody is logged in
	 */
	public int getLoggedInUserId() {
		return preferences.getInt(PrireNexConstants.USER_ID, 0);
	}

	public void setLoggedInUserId(int userId) {
		preferences.edit().putInt(PrireNexConstants.USER_ID, userId).commit();
	}

	public void setLoggedOut() {
		setLoggedInUserId(0);
	}

	/**
	 * @return the push registration id, "" when the device is not registered
	 */
	public String getC2DMToken() {
		return preferences.getString(PrireNexConstants.C2DM_TOKEN, "");
	}

	public void setC2DMToken(String token) {
		preferences.edit().putString(PrireNexConstants.C2DM_TOKEN, token).commit();
	}

	/**
	 * Stores the Facebook session after authorize, or removes it after logout.
	 */
	public void saveFacebookParameters(Facebook facebook) {
		SharedPreferences.Editor editor = preferences.edit();
		if (facebook.getAccessToken() != null) {
			editor.putString(PrireNexConstants.FACEBOOK_ACCESS_TOKEN_STRING, facebook.getAccessToken());
			editor.putLong(PrireNexConstants.FACEBOOK_EXPIRES_STRING, facebook.getAccessExpires());
		} else {
			editor.remove(PrireNexConstants.FACEBOOK_ACCESS_TOKEN_STRING);
			editor.remove(PrireNexConstants.FACEBOOK_EXPIRES_STRING);
		}
		editor.commit();
	}

	/**
	 * @return the stored Facebook access token, null when there is none
	 */
	public String getCurrentFacebookToken() {
		return preferences.getString(PrireNexConstants.FACEBOOK_ACCESS_TOKEN_STRING, null);
	}

	/**
	 * @return true if a Facebook token is stored and has not expired (an expiry of 0 never does)
	 */
	public boolean isFacebookSessionValid() {
		long expires = preferences.getLong(PrireNexConstants.FACEBOOK_EXPIRES_STRING, 0);
		return getCurrentFacebookToken() != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	/**
	 * @return the time of the last push message acted on, null before the first
	 */
	public String getHandledMessage() {
		return preferences.getString(HANDLED_MESSAGE, null);
	}

	public void setHandledMessage(String time) {
		preferences.edit().putString(HANDLED_MESSAGE, time).commit();
	}

	/**
	 * @return false once the camera was found unfit for recording
	 */
	public boolean getIsCameraSufficient() {
		return preferences.getBoolean(PrireNexConstants.CAMERA_SUFFICIENT, true);
	}

	public void setIsCameraSufficient(boolean sufficient) {
		preferences.edit().putBoolean(PrireNexConstants.CAMERA_SUFFICIENT, sufficient).commit();
	}

	/**
	 * @return whether scenes are recorded in the app, false once in-app recording failed or with
	 *         FORCE_FACTORY_MODE
	 */
	public boolean isPrirenexRecordingModeAvailable() {
		return !PrireNexConstants.FORCE_FACTORY_MODE && preferences.getBoolean(PrireNexConstants.INAPP_RECORDING_MODE, true);
	}

	public void setIsPrirenexRecordingModeAvailable(boolean available) {
		preferences.edit().putBoolean(PrireNexConstants.INAPP_RECORDING_MODE, available).commit();
	}

	/**
	 * @return "disconnected" without a connection, "wifi" on Wi-Fi, "mobile" on any other network
	 */
	public static String getPrireNexConnectionType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "disconnected";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * @return an intent showing the app's Facebook page, in the Facebook app if it is installed
	 */
	public Intent getOpenFacebookIntent(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + PrireNexConstants.FACEBOOK_USER_ID));
		} catch (PackageManager.NameNotFoundException e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + PrireNexConstants.FACEBOOK_USER_NAME));
		}
	}

	/**
	 * @return the install referrer PrirenexIntallReceiver stored, null when there is none
	 */
	public String getReferrer() {
		return preferences.getString(PrirenexIntallReceiver.REFERRER, null);
	}

	/**
	 * Forgets the referrer and its parameters once the registration has sent them.
	 */
	public void removeReferrer() {
		PrirenexIntallReceiver.clearReferralParams(this);
	}

	public GoogleAnalyticsTracker getTracker() {
		return GoogleAnalyticsTracker.getInstance();
	}

	/**
	 * @return true if a network connection is up
	 */
	public boolean isOnline() {
		return !getPrireNexConnectionType(this).equals("disconnected");
	}

	/**
	 * @return true if the external storage, where projects are kept, is mounted
	 */
	public boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @return true if the external storage has less than the given bytes free
	 */
	@SuppressWarnings("deprecation")
	public boolean isSdSpaceWarningRequired(int bytes) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// the int getters, as the long ones need API 18
		long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return available < bytes;
	}

	/**
	 * @return false during the first run after installation, true in every later run. The first
	 *         call of a run marks it, so all screens of the first run see false.
	 */
	public boolean runBefore() {
		if (runBefore == null) {
			runBefore = Boolean.valueOf(preferences.getBoolean(RUN_BEFORE, false));
			preferences.edit().putBoolean(RUN_BEFORE, true).commit();
		}
		return runBefore.booleanValue();
	}

	/**
	 * Stores the server choice and switches the base URL to it.
	 */
	public void setUseLiveServer(boolean useLiveServer) {
		preferences.edit().putBoolean(PrireNexConstants.USE_LIVE_SERVER, useLiveServer).commit();
		PrireNexConstants.setUseLiveserver(useLiveServer);
	}
}
