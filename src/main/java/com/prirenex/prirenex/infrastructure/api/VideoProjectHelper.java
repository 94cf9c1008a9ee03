/*
 * Wraps the server's video-project API and reads video projects stored locally through
 * VideoContentProvider. Most network methods follow one pattern: substitute an id into a path
 * template, send it with the inherited doRequest or doURLRequest, parse it with handleResponse and
 * check getResponseStatus. A failed status then either throws ApiCallFailedException or yields
 * null or false. The static methods query the provider by user id and status and turn each row
 * into a VideoProject by column position. The upload flow starts with initializeUpload, which
 * stores the server-assigned project id; later calls address the sftp_upload resource by that id.
 */
package com.prirenex.prirenex.infrastructure.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.PrireNexSFtpConnection;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.VideoProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoProjectHelper extends PrireNexApiHelper {

	/**
	 * Used when building projects from JSON and when saving a project after initializeUpload; the
	 * static query methods take their own resolver instead.
	 */
	ContentResolver resolver;

	public VideoProjectHelper(HttpContext httpContext, Context applicationContext,
			ContentResolver contentResolver) {
		super(httpContext, applicationContext);
		resolver = contentResolver;
	}

	/**
	 * GETs the remote projects path with an empty extra argument; a false status throws with the
	 * server's error message, otherwise the "videos" array is parsed.
	 */
	public ArrayList<VideoProject> getRemoteVideoProjects()
			throws ApiCallFailedException {
		HttpResponse response = doURLRequest(
				PrireNexConstants.REMOTE_VIDEO_PROJECTS_PATH,
				HttpType.GET, "");
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return getRemoteProjects(jsonResponse);
	}

	/**
	 * A JSONException ends parsing quietly and keeps what was built so far: if the third element
	 * is malformed, the first two projects are returned, and a missing "videos" key gives an empty
	 * list.
	 */
	private ArrayList<VideoProject> getRemoteProjects(JSONObject jsonResponse) {
		ArrayList<VideoProject> projects = new ArrayList<VideoProject>();
		try {
			JSONArray projectsJsonArray = jsonResponse.getJSONArray("videos");
			for (int count = 0; count < projectsJsonArray.length(); count++) {
				JSONObject videoProjectJson = projectsJsonArray
						.getJSONObject(count);
				// Assumes the application context is a PrireNexApplication; every parsed project
				// gets the logged-in user's id.
				projects.add(new VideoProject(videoProjectJson, resolver,
						((PrireNexApplication) context
								.getApplicationContext()).getLoggedInUserId()));
			}
		} catch (JSONException e) {
		}
		return projects;
	}

	/**
	 * Returns the raw response body rather than parsed JSON, and does not check a status field. A
	 * video_id of 0 falls back to video_project_id: getHistory(0, 57, "xx") requests
	 * /api/videos/57/history.html?language=xx.
	 */
	public String getHistory(int video_id, int video_project_id,
			String language_token) {
		String path = "/api/videos/%video_id%/history.html?language=%language_token%"
				.replace("%language_token%", language_token);
		if (video_id == 0) {
			path = path.replace("%video_id%", String.valueOf(video_project_id));
		} else {
			path = path.replace("%video_id%", String.valueOf(video_id));
		}

		HttpResponse response = doRequest(path, HttpType.GET, null, false);

		String res = "";
		try {
			// Any exception while reading the body, including the NullPointerException from a null
			// response, leaves the empty string as the result.
			res = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns the given user's stored projects whose status is below 3. Values are read by index,
	 * so the order of the columns array must match the getInt and getString indexes below.
	 */
	public static ArrayList<VideoProject> getLocalProjects(
			ContentResolver resolver, int currentUserID) {
		ArrayList<VideoProject> projects = new ArrayList<VideoProject>();

		String[] columns = { "_id",
				"icon",
				"projectId",
				"userId",
				"topicName",
				"categoryName",
				"uniqueID",
				"status",
				"lastupdatetime",
				"topicValue",
				"expiresAt",
				"uploadAutoResume",
				"partnerIcon",
				"partnerId",
				"partnerName",
				"substatus",
				"progress" };
		// And some constraints:
		String selection = "userId='"
				+ currentUserID + "' AND "
				+ "status < 3";

		// The int user id is inserted directly into the selection string; no selection arguments
		// or sort order are passed, so rows come back in the provider's default order.
		Cursor projectC = resolver.query(VideoContentProvider.VIDEO_URI,
				columns, selection, null, null);
		// On an empty cursor isAfterLast is already true after moveToFirst, so the loop is skipped
		// and an empty list is returned.
		projectC.moveToFirst();
		while (!projectC.isAfterLast()) {
			int _id = projectC.getInt(0);
			String icon = projectC.getString(1);
			int projectid = projectC.getInt(2);
			int userid = projectC.getInt(3);
			String topicname = projectC.getString(4);
			String categoryname = projectC.getString(5);
			String uniqueId = projectC.getString(6);
			int status = projectC.getInt(7);
			String topicValue = projectC.getString(9);
			long expiresat = projectC.getLong(10);
			String partnerIcon = projectC.getString(12);
			String partnerId = projectC.getString(13);
			String partnerName = projectC.getString(14);
			int subStatus = projectC.getInt(15);
			long progress = projectC.getLong(16);
			String uploadAutoResume = null;
			// A failure reading uploadAutoResume is caught so that it leaves the value null
			// instead of aborting the whole list.
			try {
				uploadAutoResume = projectC.getString(11);
			} catch (Exception ex) {
			}

			// The constructor takes projectId before _id, the reverse of the column order, so
			// swapping these arguments would mix the server id with the local row id.
			VideoProject holder = new VideoProject(projectid, _id, userid,
					topicname, categoryname, icon, uniqueId, status,
					topicValue, expiresat, partnerIcon, partnerId,
					partnerName, uploadAutoResume, subStatus, progress, 0);
			Log.d("VideoProjectHelper", "Returning local project with id: " + _id+" status: "+status+" autoResume: "+uploadAutoResume);
			projects.add(holder);
			projectC.moveToNext();
		}

		projectC.close();

		return projects;
	}

	/**
	 * Uses the same columns and row mapping as getLocalProjects but keeps only status 2 rows whose
	 * uploadAutoResume is 'resume', so its results are a subset of getLocalProjects for the same
	 * user.
	 */
	public static ArrayList<VideoProject> getUploadAutoResumeProjects(
			ContentResolver resolver, int currentUserID) {
		ArrayList<VideoProject> projects = new ArrayList<VideoProject>();

		String[] columns = { "_id",
				"icon",
				"projectId",
				"userId",
				"topicName",
				"categoryName",
				"uniqueID",
				"status",
				"lastupdatetime",
				"topicValue",
				"expiresAt",
				"uploadAutoResume",
				"partnerIcon",
				"partnerId",
				"partnerName",
				"substatus",
				"progress" };
		// And some constraints:
		String selection = "userId='"
				+ currentUserID + "' AND "
				+ "status = 2 "
				+ " AND "
				+ "uploadAutoResume"
				+ " = 'resume'";

		Cursor projectC = resolver.query(VideoContentProvider.VIDEO_URI,
				columns, selection, null, null);
		projectC.moveToFirst();
		while (!projectC.isAfterLast()) {
			int _id = projectC.getInt(0);
			String icon = projectC.getString(1);
			int projectid = projectC.getInt(2);
			int userid = projectC.getInt(3);
			String topicname = projectC.getString(4);
			String categoryname = projectC.getString(5);
			String uniqueId = projectC.getString(6);
			int status = projectC.getInt(7);
			String topicValue = projectC.getString(9);
			long expiresat = projectC.getLong(10);
			String partnerIcon = projectC.getString(12);
			String partnerId = projectC.getString(13);
			String partnerName = projectC.getString(14);
			int subStatus = projectC.getInt(15);
			long progress = projectC.getLong(16);
			String uploadAutoResume = null;
			try {
				uploadAutoResume = projectC.getString(11);
			} catch (Exception ex) {
			}

			VideoProject holder = new VideoProject(projectid, _id, userid,
					topicname, categoryname, icon, uniqueId, status,
					topicValue, expiresat, partnerIcon, partnerId,
					partnerName, uploadAutoResume, subStatus, progress, 0);
			System.out.println("Returning local project with id: " + _id);
			projects.add(holder);
			projectC.moveToNext();
		}

		projectC.close();

		return projects;
	}

	/**
	 * PUTs to ACCEPT_PATH with %video_id% replaced by project_id. The result is true on success; a
	 * false status throws, so false is never returned.
	 */
	public Boolean acceptOffer(String project_id, String language_token)
			throws ApiCallFailedException {
		HttpResponse response = doRequest(PrireNexConstants.ACCEPT_PATH
				.replace("%video_id%", project_id), HttpType.PUT, null, false);
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return true;
	}

	/**
	 * Mirrors acceptOffer against DECLINE_PATH: true on success, ApiCallFailedException otherwise.
	 */
	public Boolean declineOffer(String project_id, String language_token)
			throws ApiCallFailedException {
		HttpResponse response = doRequest(PrireNexConstants.DECLINE_PATH
				.replace("%video_id%", project_id), HttpType.PUT, null, false);
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return true;
	}

	/**
	 * Unlike accept and decline, this DELETE is keyed by a topic item id substituted for
	 * %topic_item_id%.
	 */
	public Boolean unclaimProject(int topicItemId, String language_token)
			throws ApiCallFailedException {
		HttpResponse response = doRequest(PrireNexConstants.UNCLAIM_PATH
				.replace("%topic_item_id%", String.valueOf(topicItemId)), HttpType.DELETE,
				null, false);
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return true;

	}

	/**
	 * Registers an upload for the project; the file name comes from getID, so ID 12 gives
	 * project_12.csv. On success the server's video.id becomes the project id and is saved to the
	 * provider before the connection is returned. A false status or a missing id returns null, and
	 * in the latter case the project is not saved.
	 */
	public PrireNexSFtpConnection initializeUpload(
			VideoProject videoProject, String title,
			String user_category) {
		HashMap<String, String> content = new HashMap<String, String>();
		content.put("video_topic_item_id",
				String.valueOf(videoProject.getID()));
		content.put("sftp_file", "project_" + videoProject.getID() + ".csv");
		content.put("title", title);
		content.put("user_category", user_category);
		content.put("language", context.getResources().getString(
				R.string.language_token));

		// The map is passed to getStringEntity together with the key "video".
		StringEntity se = getStringEntity(content, "video");
		System.out.println(se.toString());
		HttpResponse response = doRequest("/api/videos/sftp_upload.json",
				HttpType.POST, se, false);
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (status) {
			PrireNexSFtpConnection connection = new PrireNexSFtpConnection(jsonResponse);
			try {
				String projectId = jsonResponse.getJSONObject("video")
						.getString("id");
				// Integer.valueOf throws NumberFormatException on a non-numeric id, and that
				// exception is not caught here.
				videoProject.setProjectID(Integer.valueOf(projectId));
				videoProject.saveToContentProvider(resolver);
				return connection;
			} catch (JSONException e) {
			}
		}
		return null;
	}

	/**
	 * GETs the project's sftp_upload resource and builds a connection from the response only when
	 * the status is true; otherwise it returns null.
	 */
	public PrireNexSFtpConnection checkSftpUploadStatusForConnection(int projectID) {
		HttpResponse response = doRequest(
				"/api/videos/%video_id%/sftp_upload.json".replace("%video_id%",
						String.valueOf(projectID)), HttpType.GET, null, false);
		JSONObject jsonResponse = handleResponse(response);
		boolean success = getResponseStatus(jsonResponse);
		if (success) {
			return new PrireNexSFtpConnection(jsonResponse);
		}
		return null;
	}

	/**
	 * Sends the same GET as checkSftpUploadStatusForConnection but returns only sftp_state. The
	 * result is null when the status is false or the field is absent, and callers that need both
	 * values make two requests.
	 */
	public String checkSftpUploadStatusForState(int projectID) {
		String state = null;
		HttpResponse response = doRequest(
				"/api/videos/%video_id%/sftp_upload.json".replace("%video_id%",
						String.valueOf(projectID)), HttpType.GET, null, false);
		JSONObject jsonResponse = handleResponse(response);
		boolean success = getResponseStatus(jsonResponse);
		if (success) {
			try {
				state = jsonResponse.getString("sftp_state");
			} catch (JSONException e) {
			}
		}
		return state;
	}

	/**
	 * Addresses the resource by getProjectID, the server id set in initializeUpload, so it only
	 * targets the right upload after that call has succeeded. The PUT's status is returned
	 * directly.
	 */
	public Boolean notifyUploadDone(VideoProject videoProject) {
		HttpResponse response = doRequest(
				"/api/videos/%video_id%/sftp_upload.json".replace("%video_id%",
						String.valueOf(videoProject.getProjectID())),
				HttpType.PUT, null, false);
		JSONObject jsonResponse = handleResponse(response);
		return getResponseStatus(jsonResponse);
	}

	/**
	 * DELETEs the same sftp_upload resource keyed by the server project id and returns the
	 * response status.
	 */
	public Boolean deleteUpload(VideoProject videoProject) {
		HttpResponse response = doRequest(
				"/api/videos/%video_id%/sftp_upload.json".replace("%video_id%",
						String.valueOf(videoProject.getProjectID())),
				HttpType.DELETE, null, false);
		JSONObject jsonResponse = handleResponse(response);
		return getResponseStatus(jsonResponse);
	}

	/**
	 * Fetches every topic item and hands parsing to ProjectHelper.getItems; a false status throws.
	 */
	public Collection<Item> getAllVideoTopicItems()
			throws ApiCallFailedException {
		HttpResponse response = doURLRequest(PrireNexConstants.TOPIC_ITEMS_PATH,
				HttpType.GET, "");
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return ProjectHelper.getItems(jsonResponse);
	}

	public Item getVideoTopicItem(int id)
			throws ApiCallFailedException {
		// This path template uses the ":id" placeholder rather than the %...% form used elsewhere,
		// so id 9 replaces ":id" with "9".
		String path = PrireNexConstants.TOPIC_ITEM_PATH.replace(":id", String.valueOf(id));
		HttpResponse response = doURLRequest(path,
				HttpType.GET, "");
		JSONObject jsonResponse = handleResponse(response);
		boolean status = getResponseStatus(jsonResponse);
		if (!status) {
			throw new ApiCallFailedException(getErrorMessage(jsonResponse));
		}
		return ProjectHelper.getItem(jsonResponse);
	}
}
