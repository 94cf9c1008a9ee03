package com.prirenex.prirenex.infrastructure.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.PrirenexIntallReceiver;
import com.prirenex.prirenex.logic.Message;
import com.prirenex.prirenex.logic.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Helper class for API authentication to prirenex, login, user data upload
 * and logout
 */
public class AuthenticationHelper extends PrireNexApiHelper
{
	public AuthenticationHelper(HttpContext aContext, Context androidContext)
	{
		super(aContext, androidContext);
	}

	/*
	 * Processing user registration
	 */
	public User doRegister(
	    final String email,
	    final String firstname,
	    final String password,
	    final String passwordConfirmation,
	    final Boolean acceptedTerms,
	    final String c2dm_token,
	    final Boolean newsletterChecked,
	    final String referrer)
	        throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("first_name", firstname);
		content.put("language", context.getResources().getString(R.string.language_token));
		content.put("email", email);
		// acceptedTerms and newsletterChecked must be non-null, because toString() is called on
		// them directly.
		content.put("accepted_terms", acceptedTerms.toString());
		content.put("password", password);
		content.put("password_confirmation", passwordConfirmation);
		content.put("c2dm_token", c2dm_token);
		content.put("subscribe_for_newsletter", newsletterChecked.toString());
		if (!TextUtils.isEmpty(referrer)) {
		    // Base64.DEFAULT wraps lines, so the encoded referrer ends with a newline. The other
		    // registration path encodes it the same way, and both must stay alike for the server
		    // to read it the same.
		    String encodedReferrer = Base64.encodeToString(referrer.getBytes(), Base64.DEFAULT);
		    content.put("referrer", encodedReferrer);
		}

		// Build string content with prefix nested in object "user"
		StringEntity entity = getStringEntity(content, "user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
		        PrireNexConstants.REGISTRATION_PATH,
		        HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		// A false status becomes ApiCallFailedException with the server's message, and so does a
		// reply that lacks a required user field (getUser).
		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Do Login. If successful, no exception is thrown, return User instead.
	 */
	public User doLogin(String mail, String pw, String c2dm_token)
			throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("email", mail);
		content.put("password", pw);
		content.put("c2dm_token", c2dm_token);


		// Build string content with prefix nested in object "user"
		StringEntity entity = getStringEntity(content, "user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.LOGIN_PATH, HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}


	/*
	 * Upload avatar
	 */
	public User uploadAvatar(Bitmap bmp)
			throws ApiCallFailedException
	{
		// A null bitmap returns null without sending any request.
		if (bmp == null) {
			return null;
		}

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		// JPEG at quality 100 keeps full quality. The stream is in memory, so the whole image is
		// held in memory before upload.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, bao);

		byte [] ba = bao.toByteArray();

		ByteArrayBody body = new ByteArrayBody(ba,"myAvatar.jpg");

		// Send request and handle returned content
		HttpResponse response = doUploadAvatarRequest(
				PrireNexConstants.UPLOAD_AVATAR_PATH, body);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}


	/*
	 * Upload avatar
	 */
	public User uploadAvatar(File avatarFile)
			throws ApiCallFailedException
	{
		// A null file returns null without sending any request.
		if (avatarFile == null) {
			return null;
		}

		FileBody body = new FileBody(avatarFile);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new ByteArrayBody(bos.toByteArray(), "filename");


		// Send request and handle returned content
		HttpResponse response = doUploadAvatarRequest(
				PrireNexConstants.UPLOAD_AVATAR_PATH, body);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Do Renewal
	 */
	public User doRenew(String auth_token)
			throws ApiCallFailedException
			{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("auth_token", auth_token);


		// Build string content with prefix nested in object "user"
		StringEntity entity = getStringEntity(content, "user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.RENEW_PATH, HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
			}

	/*
	 * Do Logout
	 */
	public Boolean doLogout()
			throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();

		// Build string content
		StringEntity entity = getStringEntity(content);

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.LOGOUT_PATH, HttpType.DELETE, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return true;
	}

	/*
	 * Delete specified Message
	 */
	public void deleteMessage(int id)
			throws ApiCallFailedException
	{
		String url;
		// When the delete path holds no "id", nothing is sent and the method returns without
		// error. Only the "%id%" token is replaced, so for id 42 "%id%" becomes "42".
		if (PrireNexConstants.MESSAGE_DELETE_PATH.contains("id")) {

			url = PrireNexConstants.MESSAGE_DELETE_PATH;

			url = url.replace("%id%", String.valueOf(id));

			// Send request
			HttpResponse response = doURLRequest(
					url, HttpType.DELETE, "");
			JSONObject jsonResponse = handleResponse(response);

			// Parse response data
			boolean status = getResponseStatus(jsonResponse);

			if (!status)
			{
				throw new ApiCallFailedException(getErrorMessage(jsonResponse));
			}
		}
	}

	/*
	 * Login with facebook
	 */
	public User doFacebookLogin(String access_token, String c2dm_token) throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("access_token", access_token);
		content.put("c2dm_token", c2dm_token);


		// Build string content
		StringEntity entity = getStringEntity(content, "user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.FACEBOOK_LOGIN_PATH, HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Register with facebook
	 */
	public User doFacebookRegistration(String email, Boolean acceptedTerms,
			String access_token, String c2dm_token, Boolean newsletterChecked,
			String referrer) throws ApiCallFailedException {
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("email", email);
		content.put("language", context.getResources().getString(R.string.language_token));
		content.put("accepted_terms", acceptedTerms.toString());
		content.put("access_token", access_token);
		content.put("c2dm_token", c2dm_token);
		content.put("subscribe_for_newsletter", newsletterChecked.toString());
		if (!TextUtils.isEmpty(referrer)) {
            String encodedReferrer = Base64.encodeToString(referrer.getBytes(), Base64.DEFAULT);
            content.put("referrer", encodedReferrer);
        }

		// Build string content
		StringEntity entity = getStringEntity(content, "user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.FACEBOOK_REGISTRATION_PATH, HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Connect with facebook
	 */
	public User doFacebookConnect(String access_token)
			throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("access_token", access_token);


		// Build string content
		StringEntity entity = getStringEntity(content, "user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.FACEBOOK_CONNECT_PATH, HttpType.PUT, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Disconnect Facebook
	 */
	public User doFacebookDisconnect()
			throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();


		// Build string content
		StringEntity entity = getStringEntity(content);

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.FACEBOOK_DISCONNECT_PATH, HttpType.PUT, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Load Profile
	 */
	public User getProfile()
			throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();


		// Build string content
		StringEntity entity = getStringEntity(content,"user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.PROFILE_PATH, HttpType.GET, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Load messages
	 */
	public ArrayList<Message> getMessages(int id)
			throws ApiCallFailedException
	{
		String url;
		url = PrireNexConstants.MESSAGES_PATH;
		// For id 7, each "%id%" in MESSAGES_PATH becomes "7". The request is sent with a null
		// body.
		url = url.replace("%id%", String.valueOf(id));

		// Send request and handle returned content
		HttpResponse response = doURLRequest(
				url, HttpType.GET, null);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		// A malformed list is not reported as an error. The list may come back partly filled or
		// empty, and leaves out messages that lack a field.
		return getMessages(jsonResponse);
	}

	/*
	 * Update Profile
	 */
	public User doUpdateProfile(User user,
			String currentPw,
			String newPw,
			String confirmPw
	)
			throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("first_name", user.getFirstName());
		content.put("last_name", user.getLastName());
		content.put("street", user.getStreet());
		content.put("zipcode", user.getZipcode());
		content.put("city", user.getCity());
		content.put("paypal_email",  user.getPaypalMail());

		// Password fields are sent only when all three are non-null and at least one is non-empty.
		// Three empty strings or any null leave the password unchanged.
		if ((currentPw != null) && (newPw != null) && (confirmPw != null) && (
				(currentPw.length() != 0)
				|| (newPw.length() != 0)
				|| (confirmPw.length() != 0))) {
			// Only put if it is a "real" password change
			// (not all empty)
			content.put("current_password", currentPw);
			content.put("password", newPw);
			content.put("password_confirmation",  confirmPw);
		}
		return doUpdateProfileRequest(content);
	}

	/*
	 * Update Profile
	 */
	public User doUpdateProfile(String paypalMail) throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("paypal_email",  paypalMail);
		return doUpdateProfileRequest(content);
	}

	private User doUpdateProfileRequest(HashMap<String, String> content)
			throws ApiCallFailedException
	{
		// Build string content with prefix nested in object "user"
		StringEntity entity = getStringEntity(content,"user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.PROFILE_PATH, HttpType.PUT, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getUser(jsonResponse);
	}

	/*
	 * Update private data (no password)
	 */
	public User doUpdatePrivateProfile(User user)
			throws ApiCallFailedException
	{
		// Passing nulls makes the password condition false, so only the address and PayPal fields
		// are sent.
		return doUpdateProfile(user, null, null, null);
	}

	/*
	 * Reset password
	 */
	public String resetPassword(String email) throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("email", email);

		// Build string content with prefix nested in object "user"
		StringEntity entity = getStringEntity(content,"user");

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.RESET_PW_PATH, HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		// On success this returns the same message field that holds the error text on failure,
		// read by getErrorMessage.
		return getErrorMessage(jsonResponse);
	}

	/*
	 * Inviting friends on facebook
	 */
	public void inviteFriends(String friendIds, String facebookToken) throws ApiCallFailedException
	{
		HashMap<String, String> content = new HashMap<String, String>();

		content.put("friends", friendIds);
		content.put("access_token", facebookToken);

		// Build string content
		StringEntity entity = getStringEntity(content);

		// Send request and handle returned content
		HttpResponse response = doRequest(
				PrireNexConstants.FACEBOOK_INVITE_PATH, HttpType.POST, entity, true);
		JSONObject jsonResponse = handleResponse(response);

		// Parse response data
		boolean status = getResponseStatus(jsonResponse);

		if (!status)
		{
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
	}

	/*
	 * Parse Message from JSON
	 */
	private Message getSingleMessage(JSONObject object)
	{
		JSONObject tmpObject = object;
		try {
			// The message may arrive bare or wrapped in a "message" object, and both are accepted.
			if (object.has("message")) {
				tmpObject = object.getJSONObject("message");
			}
			int id = tmpObject.getInt("id");
			// A timestamp shaped "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm:ss GMT", which
			// matches the pattern below. Fractional seconds or a numeric offset would not match.
			String createdAtString = tmpObject.getString("created_at").
					replace("T", " ").replace("Z", "") + " GMT";
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
			// If the timestamp can't be parsed, createdAt stays 0 and the message is still built.
			long createdAt = 0;
			try {
				Date d = sdf.parse(createdAtString);
				createdAt = d.getTime() ;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String title = tmpObject.getString("title");
			String workflowState = tmpObject.getString("workflow_state");
			String url = tmpObject.getString("url");
			String iconUrl = tmpObject.getString("icon_url");

			return new Message(id, createdAt, title,
					workflowState, url, iconUrl);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, such as a missing field. The caller leaves this null
		// out of its list.
		return null;
	}

	/*
	 * Parse list of messages from JSON
	 */
	private ArrayList<Message> getMessages(JSONObject response)
	{
		ArrayList<Message> content = new ArrayList<Message>();

		try {
			// Get the group list to iterate
			JSONArray keys = response.names();
			// names() returns null for an empty object, which yields an empty list.
			if (keys != null)
			{
				for (int i = 0; i < keys.length(); i++)
				{
					String key = keys.getString(i);
					if (key.equals("messages")
							|| key.equals("message")) {
						// If "message" holds an object rather than an array, getJSONArray throws.
						// Parsing stops, and the messages collected so far are returned.
						JSONArray tmpArray = response.getJSONArray(keys.getString(i));
						if (tmpArray != null)
						{
							for (int j = 0; j < tmpArray.length(); j++)
							{
								JSONObject tmpObject = tmpArray.getJSONObject(j);
								Message message = getSingleMessage(tmpObject);
								if (message != null) {
									content.add(message);
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;

	}

	/*
	 * Parse User from JSON
	 */
	private User getUser(JSONObject object) throws ApiCallFailedException
	{
		JSONObject tmpObject = object;
		User tmpUser = null;
		try {
			// The user may arrive bare or wrapped in a "user" object, and both are accepted.
			if (object.has("user")) {
				tmpObject = object.getJSONObject("user");
			}
			int id = tmpObject.getInt("id");
			float avgVideoRating = 0.0f;
			try
			{
				// A rating that isn't numeric falls back to 0. A missing key still throws
				// JSONException and fails the call.
				avgVideoRating = Float.valueOf(tmpObject.getString("avg_video_rating"));
			}
			catch (NumberFormatException e)
			{
				// Ignore
			}
			String city = tmpObject.getString("city");
			// Boolean.valueOf gives true only for "true" in any case. Any other value, including
			// "1", yields false.
			boolean confirmed = Boolean.valueOf(tmpObject.getString("confirmed"));
			String country = tmpObject.getString("country");
			float earnings = 0.0f;
			try
			{
				earnings = Float.valueOf(tmpObject.getString("earnings"));
			}
			catch (NumberFormatException e)
			{
				// Ignore
			}
			boolean fbConnected = Boolean.valueOf(tmpObject.getString("connected_to_facebook"));
			String fbMail = tmpObject.getString("fb_email");
			String firstName = tmpObject.getString("first_name");
			String lastName = tmpObject.getString("last_name");
			String mail = tmpObject.getString("email");
			String paypalMail = tmpObject.getString("paypal_email");
			String profilePicture = tmpObject.getString("avatar");
			int state = tmpObject.getInt("state");
			String renewalToken = tmpObject.getString("auth_token");
			String street = tmpObject.getString("street");
			String zipcode = tmpObject.getString("zipcode");

			tmpUser = new User(id, avgVideoRating, city, confirmed, country, earnings,
					fbConnected, fbMail, firstName,
					lastName, mail, paypalMail, profilePicture, state,renewalToken,
					street, zipcode);

		} catch (JSONException e) {
			e.printStackTrace();
			// a required field is absent or has the wrong type
			throw new ApiCallFailedException(context.getString(R.string.txt_error_occured));
		}
		return tmpUser;
	}

	/*
	 * Copy stored install referral parameters into the request content and clear them
	 */
	private void addReferrerIfAvailable(HashMap<String, String> content)
	{
		// Only keys listed in EXPECTED_PARAMETERS are copied, and any other stored parameters are
		// dropped.
		Map<String, String> referrerMap = PrirenexIntallReceiver.retrieveReferralParams(context);
		if (!referrerMap.isEmpty())
		{
			for (String key : PrirenexIntallReceiver.EXPECTED_PARAMETERS)
			{
				String value = referrerMap.get(key);
				if (value != null)
				{
					content.put(key, value);
				}
			}
			// Clearing after copying keeps the same referral values out of later requests. With an
			// empty map nothing is cleared.
			PrirenexIntallReceiver.clearReferralParams(context);
		}
	}

}
