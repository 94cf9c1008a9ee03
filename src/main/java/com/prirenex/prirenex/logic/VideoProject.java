/*
 * Models one video project kept in up to three places: a row in the app's video content provider
 * plus a partner row, a folder of scene clips under the app's external files directory named after
 * a random UUID, and a server record parsed from JSON. The constructors do one of three things:
 * create a fresh project (new UUID, folder created, row written), rebuild one from stored values,
 * or merge a server record with the stored row before saving it back. The static readers and
 * getProjectsFromCursor turn provider rows into objects through the longest constructor. The scene
 * methods list, name, thumbnail and delete clip files inside the UUID folder, so uniqueID must be
 * set before any file method runs.
 */
package com.prirenex.prirenex.logic;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.prirenex.prirenex.contentprovider.VideoContentProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hash code depend only on topicItemId, the local row id, so two objects for the same
 * row compare equal whatever their other fields hold.
 */
public class VideoProject implements Serializable, Cloneable {
	private static final long serialVersionUID = -6988366251589402777L;
	
	/* possible values for status which are saved in the ContentProvider */
	public static final int UNDEFINED = 0;
	public static final int LOCAL = 1;
	public static final int UPLOADING = 2;
	public static final int NEW = 3;
	/**
	 * A server state maps to the UNWARNED variant of each pair; the JSON constructor raises it to
	 * WARNED only when the stored row already holds WARNED, so a WARNED value set locally survives
	 * a resync.
	 */
	public static final int REJECTED_UNWARNED = 4;
	public static final int REJECTED_WARNED = 5;
	public static final int OFFERED = 6;
	public static final int ACCEPTED = 7;
	public static final int DECLINED = 8;
	public static final int PUBLISHED_UNWARNED = 9;
	public static final int PUBLISHED_WARNED = 10;
	/**
	 * Fallback for any workflow_state string that mapRemoteStatusToLocalStatus does not recognise.
	 */
	public static final int UNDEFINED_REMOTE = 11;
	/**
	 * One above the highest status code, UNDEFINED_REMOTE = 11.
	 */
	public static final int TYPES_MAX = 12;
	
	/* possible values for the upload auto resume setting */
	public static final String UPLOAD_NO_AUTO_RESUME = "noResume";
	/**
	 * These strings are stored verbatim in the uploadAutoResume column; while the field is null,
	 * saves leave that column out.
	 */
	public static final String UPLOAD_AUTO_RESUME_YES = "resume";
	
	/* id in local app SQLite database only (_id) */ 
	private int topicItemId;

	/* id in external server database */
	private int projectID = -1;
	
	/* unique id per project, used to create the directories per project where all scenes are stored */
	private UUID uniqueID;

	/* id of user, project belongs too */
	private int userId;

	/* description of topic */
	private String topicName;

	/* description of category */
	private String categoryName;

	/* description of status value */
	private String statusDescr;

	/* current status of item */
	private int status;
	
	/* offer value */
	private int remoteOfferValue;
	
	/* url to saved thumb image */
	private String icon;
	
	/* url to saved thumb icon for partner logo */
	private String partnerIconUrl;

	/* id of the partner */
	private String partnerId;

	/* Name of the partner */
	private String partnerName;
	
	/* YouTube URL of the final video */
	private String youTubeUrl;
	
	/* topic value */
	private String topicValue;
	
	/* project expires at */
	private long expiresAt;
	
	/* save upload state */
	private String autoResumeUpload;
	
	/* save current item values during upload */
	private long progress;
	
	/* save maximum for progress */
	private long progressMax;
	
	/* internal cache for current upload substate. do no set/get except getter/setter of uploadingSubstate */
	private int uploadingSubstate = 0;
	
	/* directory project files are stored in */
	private File root;
	
	/* cached hash code */
	int hashCode;
	
	/**
	 * Constructs and initializes a new ContentVideo.
	 * 
	 * @param projId
	 *            id of project
	 * @param topicItemId
	 *            id of topic
	 * @param userId
	 *            id of user, project belongs too
	 * @param topicName
	 *            description of topic
	 * @param categoryName
	 *            description of category
	 */
	public VideoProject(int status, int projId, int topicItemId, int userId, String topicName, String categoryName, String topicValue, long expiresAt, String partnerIconUrl, String partnerId, String partnerName, Context context, ContentResolver contentResolver) {
		// A fresh random UUID names the project folder, so it must be assigned before
		// initializeProjectOnFilesystem builds the path from it.
		this.uniqueID = java.util.UUID.randomUUID();
		
		this.topicItemId = topicItemId;
		this.userId = userId;
		this.topicName = topicName;
		this.categoryName = categoryName;
		this.status = status;
		this.projectID = projId;
		this.topicValue = topicValue;
		this.expiresAt = expiresAt;
		this.partnerIconUrl = partnerIconUrl;
		this.partnerId = partnerId;
		this.partnerName = partnerName;
		
		// The folder is created before the row is written, and the row stores the UUID so later
		// reads find the same folder; icon, youTubeUrl and upload state stay null or zero, and the
		// save result is not checked.
		initializeProjectOnFilesystem(context);
		saveToContentProvider(contentResolver);
	}

	/**
	 * Constructs and initializes a new ContentVideo.
	 * 
	 * @param projId
	 *            id of project
	 * @param topicItemId
	 *            id of topic
	 * @param userId
	 *            id of user, project belongs too
	 * @param topicName
	 *            description of topic
	 * @param categoryName
	 *            description of category
	 */
	public VideoProject(int projId, int topicItemId, int userId, String topicName, String categoryName, String icon, String uniqueID, int status, String topicValue, long expiresAt, String partnerIconUrl, String partnerId, String partnerName) {
		// Builds an object from stored values without touching disk or provider; upload state,
		// substate, progress and offer keep their defaults.
		this.projectID = projId;
		this.topicItemId = topicItemId;
		this.userId = userId;
		this.topicName = topicName;
		this.categoryName = categoryName;
		this.icon = icon;
		this.topicValue = topicValue;
		this.expiresAt = expiresAt;
		this.partnerIconUrl= partnerIconUrl;
		this.partnerId = partnerId;
		this.partnerName = partnerName;
		
		this.uniqueID = null;

		// A null string leaves uniqueID null; UUID.fromString throws IllegalArgumentException for
		// a malformed one.
		if (uniqueID != null) {
			this.uniqueID = UUID.fromString(uniqueID);
		}
		
		this.status = status;
	}
	
	/**
	 * Constructs and initializes a new ContentVideo.
	 * 
	 * @param projId
	 *            id of project
	 * @param topicItemId
	 *            id of topic
	 * @param userId
	 *            id of user, project belongs too
	 * @param topicName
	 *            description of topic
	 * @param categoryName
	 *            description of category
	 */
	public VideoProject(int projId, int topicItemId, int userId, String topicName, String categoryName, String icon, String uniqueID, int status, String topicValue, long expiresAt, String partnerIconUrl, String partnerId, String partnerName, String uploadAutoResume, int uploadingSubstate, long progress, int remoteOfferValue) {
		// Full form used by both provider readers; it also restores auto-resume setting, substate,
		// progress and offer.
		this.projectID = projId;
		this.topicItemId = topicItemId;
		this.userId = userId;
		this.topicName = topicName;
		this.categoryName = categoryName;
		this.icon = icon;
		this.topicValue = topicValue;
		this.expiresAt = expiresAt;
		this.partnerIconUrl = partnerIconUrl;
		this.partnerId = partnerId;
		this.partnerName = partnerName;
		this.progress = progress;
		this.uniqueID = null;
		this.remoteOfferValue = remoteOfferValue;

		if (uniqueID != null) {
			this.uniqueID = UUID.fromString(uniqueID);
		}
		
		this.status = status;
		this.autoResumeUpload = null;
		
		// A null argument keeps the field null, so saveToContentProvider omits the column rather
		// than overwriting the stored value.
		if (uploadAutoResume != null)	{
			this.autoResumeUpload = uploadAutoResume;
		}

		this.uploadingSubstate = uploadingSubstate;
	}

	/**
	 * Builds a project from a server record and merges in local-only data from the stored row with
	 * the same projectId.
	 */
	public VideoProject(JSONObject videoProject, ContentResolver contentResolver, int userId) {
		// offer and youtube_url each get their own try block, so a missing key skips only that
		// field.
		try {
			this.remoteOfferValue = videoProject.getInt("offer");
		}
		catch (JSONException e) {
			// this is an optional value, leave the most basic catch empty
		}

		try {
			youTubeUrl = videoProject.getString("youtube_url");
		}
		catch (JSONException e) {
			// this is an optional value, leave the most basic catch empty
		}
		
		// The required keys share one try block and the first missing one stops the rest; for
		// example, without title, statusDescr and categoryName are set but topicName stays null
		// and projectID keeps its initial -1, which still passes the projectID != 0 check below.
		try {
			statusDescr = videoProject.getString("status");
			categoryName = videoProject.getString("category");
			topicName = videoProject.getString("title");
			projectID = Integer.valueOf(videoProject.getString("id"));
			status = mapRemoteStatusToLocalStatus(videoProject.getString("workflow_state"), contentResolver);
			topicItemId = videoProject.getInt("video_topic_item_id");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// userId comes from the caller, not from the JSON.
		this.userId = userId;
		
		// Only projectID 0 skips both merge and save; the UUID, icon, partner data, expiry and
		// upload progress are copied from the stored row because this constructor reads none of
		// them from the JSON.
		if (projectID != 0) {
			VideoProject localProject = getProjectByProjectId(contentResolver, projectID);
			
			if (localProject != null)	{
				this.partnerIconUrl = localProject.partnerIconUrl;
				this.partnerId = localProject.partnerId;
				this.partnerName = localProject.partnerName;
				this.icon = localProject.icon;
				this.uniqueID = localProject.uniqueID;
				this.topicValue = localProject.topicValue;
				this.expiresAt = localProject.expiresAt;
				this.progress = localProject.progress;
				this.uploadingSubstate = localProject.uploadingSubstate;
				
				// The server states rejected and published always map to UNWARNED, so without
				// these checks a resync would reset a locally recorded WARNED status.
				if (status == REJECTED_UNWARNED && localProject.status == REJECTED_WARNED)		{
					status = REJECTED_WARNED;
				}
				
				if (status == PUBLISHED_UNWARNED && localProject.status == PUBLISHED_WARNED)		{
					status = PUBLISHED_WARNED;
				}
			}
			
			// Saved even when no stored row has this projectId; uniqueID then stays null and the
			// uniqueID column is left out of the save.
			saveToContentProvider(contentResolver);
		}
	}
	
	/**
	 * Turns a timestamp written as date, T, time and a trailing Z into epoch milliseconds: T
	 * becomes a space, Z is dropped and GMT is appended so the z pattern reads it as UTC. A string
	 * that does not match the pattern logs the stack trace and yields 0.
	 */
	public static long getExpireTime(String datetime) {
		long result = 0;
		datetime = datetime.replace("T", " ");
		datetime = datetime.replace("Z", "");
		String dateTime_UTC = datetime + " GMT";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		Date last;
		try {
			last = sdf.parse(dateTime_UTC);
			result = last.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Matching is exact and case-sensitive, so "published" gives PUBLISHED_UNWARNED while
	 * "Published" gives UNDEFINED_REMOTE.
	 */
	private int mapRemoteStatusToLocalStatus(String workflowState, ContentResolver contentResolver)	{
		int result = UNDEFINED_REMOTE;
		
		if (workflowState.equals("new")) {
			result = NEW;
		}
		else if (workflowState.equals("rejected")) {
			result = REJECTED_UNWARNED;
		}
		else if (workflowState.equals("offered")) {
			result = OFFERED;
		}
		else if (workflowState.equals("accepted")) {
			result = ACCEPTED;
		}
		else if (workflowState.equals("declined")) {
			result = DECLINED;
		}
		else if (workflowState.equals("published")) {
			result = PUBLISHED_UNWARNED;
		}
		
		return result;
	}
	
	/**
	 * Sets the status on the local copy and saves it at once; when local is null nothing happens.
	 */
	public static void updateLocalStatus(int status, VideoProject remote, VideoProject local, ContentResolver contentResolver) {
		if (local != null) {
			local.status = status;
			local.saveToContentProvider(contentResolver);
		}
	}

	/**
	 * Saves this project into the content provider.
	 * 
	 * @param contentResolver
	 * 
	 * @return true if both the project and its partner were saved, else false.
	 */
	public boolean saveToContentProvider(ContentResolver contentResolver) {

		// Upserts the project row keyed by _id and then the partner row keyed by partnerId; each
		// is an update first, with an insert only when the update touched no rows.
		boolean addItem = false;
		boolean addPartner = false;

		ContentValues values = new ContentValues();
		
		values.put("remote_offer", remoteOfferValue);
		values.put("_id", topicItemId);
		values.put("projectId", projectID);
		values.put("userId", userId);
		values.put("topicName", topicName);
		values.put("categoryName", categoryName);
		values.put("topicValue", topicValue);
		values.put("expiresAt", expiresAt);
		values.put("partnerForeignId", partnerId);
		
		// Nullable columns are put only when set, so saving an object whose autoResumeUpload,
		// youTubeUrl or uniqueID is null leaves those stored values intact on update.
		if (autoResumeUpload != null) {
			values.put("uploadAutoResume", autoResumeUpload);
		}

		if (youTubeUrl != null) {
			values.put("youtubeUrl", youTubeUrl);
		}

		if (uniqueID != null) {
			values.put("uniqueID", uniqueID.toString());
		}

		values.put("status", status);
		values.put("substatus", uploadingSubstate);
		values.put("progress", progress);
		
		ContentValues partnerValues = new ContentValues();
		partnerValues.put("partnerId", partnerId);
		partnerValues.put("partnerIcon", partnerIconUrl);
		partnerValues.put("partnerName", partnerName);
	
		String partnerSelection = "partnerId = '"+partnerId+"'";
		String selection = "_id = '"+topicItemId+"'";
		try {

			// update returns the number of rows changed; 0 means no row with this _id yet, so the
			// same values are inserted.
			int noUpdated = contentResolver.update(VideoContentProvider.VIDEO_URI, values, selection, null);
			if (noUpdated==0) {
				if (contentResolver.insert(VideoContentProvider.VIDEO_URI, values)!=null) {
					addItem = true;
				}
			}
			else {
				addItem = true;
			}
			
			// The partner step is skipped when partnerId is empty or the text null; the id must
			// parse as an integer because it is appended to PARTNER_URI, and a
			// NumberFormatException lands in the catch below.
			if (!TextUtils.isEmpty(partnerId) && !partnerId.equals("null")) {
				noUpdated = contentResolver.update(ContentUris.withAppendedId(VideoContentProvider.PARTNER_URI, Integer.valueOf(partnerId)), partnerValues, partnerSelection, null);
				if (noUpdated==0) {
					if (contentResolver.insert(ContentUris.withAppendedId(VideoContentProvider.PARTNER_URI, Integer.valueOf(partnerId)), partnerValues)!=null) {
						addPartner = true;
					}
	
				}
				else {
					addPartner = true;
				}
			}
		}
		catch (Exception e) {
			// Any failure, including one thrown by the provider, is logged with the project id and
			// leaves the flags as they were.
			Log.e("VideoProject", "Adding "+projectID+" failed.");
		}
		// True only when both rows were written, so a project without a partner id returns false
		// even when its own row was saved.
		return addItem && addPartner;
	}
	
	/**
	 * Looks up by local _id and returns null when no row matches.
	 */
	public static VideoProject getProjectByTopicId(ContentResolver contentResolver, int topicId) {
		return readFromProvider(contentResolver, topicId, false);
	}
	
	/**
	 * Looks up by the server's projectId and returns null when no row matches.
	 */
	public static VideoProject getProjectByProjectId(ContentResolver contentResolver, int projectId) {
		return readFromProvider(contentResolver, projectId, true);
	}
	
	/**
	 * Refreshes only status and the auto-resume setting. It looks the row up by local _id, or by
	 * projectId when _id is 0, and changes nothing if no row is found.
	 */
	public void updateFromProvider(ContentResolver contentResolver)	{
		VideoProject project = null;
		
		if (getID() != 0) {
			project = getProjectByTopicId(contentResolver, getID());
		}
		else	{
			project = getProjectByProjectId(contentResolver, getProjectID());
		}
		
		// null while the project has no row
		if (project != null) {
			this.setStatus(project.getStatus());
			this.setAutoResumeUpload(project.getAutoResumeUpload());
		}
	}

	/**
	 * Reads the first row matching _id or projectId and builds the object with the full
	 * constructor. Column indexes below are positional, so the projection array and each index
	 * must change together; for example, status is 7 and remote_offer is 17.
	 */
	public static VideoProject readFromProvider(ContentResolver contentResolver, int id, boolean byProjectId) {
		VideoProject item = null;
		String[] projection = new String[] { "_id", "icon", "projectId", "userId", "topicName", "categoryName", "uniqueID", "status", "lastupdatetime", "topicValue", "expiresAt", "uploadAutoResume", "partnerIcon", "partnerId", "partnerName", "substatus", "progress", "remote_offer" };
		String selection = byProjectId ? "projectId='" + id + "'" : "_id='" + id + "'";
		String sortOrder = null;

		Cursor c = contentResolver.query(VideoContentProvider.VIDEO_URI, projection, selection, null, sortOrder);

		// On an empty cursor moveToFirst leaves the position past the end, so isAfterLast is true
		// and null is returned.
		c.moveToFirst();
		if (!c.isAfterLast()) {
			// column indexes follow the order of the projection above
			int topicItemId = c.getInt(0);
			String icon = c.getString(1);
			int projectID = c.getInt(2);
			int userId = c.getInt(3);
			String topicName = c.getString(4);
			String categoryName = c.getString(5);
			String partnerIconUrl = c.getString(12);
			String partnerId = c.getString(13);
			String partnerName = c.getString(14);
			int uploadingSubstate = c.getInt(15);
			long progress = c.getLong(16);
			int remoteOfferValue = c.getInt(17);

			String uniqueId = null;
			String uploadAutoResume = null;

			// These reads are wrapped so a failure is logged and the value stays null instead of
			// aborting the whole read.
			try {
				uploadAutoResume = c.getString(11);
			}
			catch(Exception e) {
				Log.e("VideoProject", "Error: "+e.getMessage());
			}
			
			try {
				uniqueId = c.getString(6);
			}
			catch(Exception e) {
				Log.e("VideoProject", "Error: "+e.getMessage());
			}
			
			int status = c.getInt(7);
			String topicValue = c.getString(9);
			long expiresAt = c.getLong(10);
			
			item = new VideoProject(projectID, topicItemId, userId, topicName, categoryName, icon, uniqueId, status, topicValue, expiresAt, partnerIconUrl, partnerId, partnerName, uploadAutoResume, uploadingSubstate, progress, remoteOfferValue);
		}
		// Any further matching rows are ignored.
		c.close();

		return item;
	}
	
	/**
	 * Builds one object per row of a cursor supplied by the caller, looking columns up by name so
	 * a cursor with any subset of the columns works. The cursor is not closed here and ends
	 * positioned after its last row.
	 */
	public static ArrayList<VideoProject> getProjectsFromCursor(Cursor c) {
		ArrayList<VideoProject> items = new ArrayList<VideoProject>();
		VideoProject item;
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Declared inside the loop, so each row starts from these defaults and a missing
			// column never carries over the previous row's value.
			int topicItemId = 0;
			int projectID = 0;
			int userId = 0;
			String icon = null;
			String topicName = null;
			String categoryName = null;
			String partnerIconUrl = null;
			String partnerId = null;
			String partnerName = null;
			int uploadingSubstate = 0;
			long progress = 0;
			String uploadAutoResume = null;
			String uniqueId = null;
			int status = 0;
			String topicValue = null;
			long expiresAt = 0;
			int remoteOfferValue = 0;
			
			int columnIndex =  c.getColumnIndex("_id");
			if (columnIndex != -1) {
				topicItemId = c.getInt(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("icon");
			if (columnIndex != -1) {
				icon = c.getString(columnIndex);
			}

			columnIndex =  c.getColumnIndex("projectId");
			if (columnIndex != -1) {
				projectID = c.getInt(columnIndex);
			}

			columnIndex =  c.getColumnIndex("userId");
			if (columnIndex != -1) {
				userId = c.getInt(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("topicName");
			if (columnIndex != -1) {
				topicName = c.getString(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("categoryName");
			if (columnIndex != -1) {
				categoryName = c.getString(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("partnerIcon");
			if (columnIndex != -1) {
				partnerIconUrl = c.getString(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("partnerId");
			if (columnIndex != -1) {
				partnerId = c.getString(columnIndex);
			}

			columnIndex =  c.getColumnIndex("partnerName");
			if (columnIndex != -1) {
				partnerName = c.getString(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("substatus");
			if (columnIndex != -1) {
				uploadingSubstate = c.getInt(columnIndex);
			}			
			
			columnIndex =  c.getColumnIndex("progress");
			if (columnIndex != -1) {
				progress = c.getLong(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("uploadAutoResume");
			if (columnIndex != -1) {
				uploadAutoResume = c.getString(columnIndex);
			}

			columnIndex =  c.getColumnIndex("uniqueID");
			if (columnIndex != -1) {
				uniqueId = c.getString(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("status");
			if (columnIndex != -1) {
				status = c.getInt(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("topicValue");
			if (columnIndex != -1) {
				topicValue = c.getString(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("expiresAt");
			if (columnIndex != -1) {
				expiresAt = c.getLong(columnIndex);
			}
			
			columnIndex =  c.getColumnIndex("remote_offer");
			if (columnIndex != -1) {
				remoteOfferValue = c.getInt(columnIndex);
			}

			item = new VideoProject(projectID, topicItemId, userId, topicName, categoryName, icon, uniqueId, status, topicValue, expiresAt, partnerIconUrl, partnerId, partnerName, uploadAutoResume, uploadingSubstate, progress, remoteOfferValue);
			// youtubeUrl has no constructor parameter, so it is set on the built object directly.
			columnIndex =  c.getColumnIndex("youtubeUrl");
			if (columnIndex != -1) {
				item.youTubeUrl = c.getString(columnIndex);
			}
			items.add(item);
			c.moveToNext();
		}
		
		return items;
	}

	/**
	 * mkdirs also creates missing parent directories, and if the folder already exists it returns
	 * false without throwing.
	 */
	private void initializeProjectOnFilesystem(Context context) {
		initializeRoot(context);
		root.mkdirs();
	}

	/**
	 * Initializes the root directory on the file system.
	 */
	private void initializeRoot(Context context) {
		// The folder is the UUID string under the app's external files directory; every scene path
		// method must resolve to this same location.
		root = new File(context.getExternalFilesDir(null), uniqueID.toString());
	}
	
	/**
	 * Initializes the directory where the thumbnail of current project scenes are stored. Call this function before you do some processing.
	 * 
	 * @param context
	 */
	public void initializeThumbDir(Context context) {
		// THUMB_PATH is appended to the root path as plain text, so it must begin with a separator
		// for the folder to land inside the project folder.
		initializeRoot(context);
		File thumbDir = new File(root.getAbsolutePath()+PrireNexConstants.THUMB_PATH);
		thumbDir.mkdirs();
	}
	
	/**
	 * Gets the id of the item to be acted up on.
	 * 
	 * @return int
	 */
	public int getID() {
		return topicItemId;
	}
	
	/**
	 * Creates an empty clip named data_ plus the current milliseconds plus .mp4. Such names share
	 * a prefix and digit count, so the sorted listing in getScenes follows recording order. Two
	 * calls in the same millisecond return the same file, and createNewFile then leaves it
	 * untouched.
	 */
	public File getOutputFileForNextScene(Context context) {
		String path = context.getExternalFilesDir(null)+"/"+uniqueID.toString()+"/";
		path+=String.format("data_%d.mp4", System.currentTimeMillis());
		File file = new File(path);
		try {
			file.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * Scene numbers used by the other scene methods are indexes into this lexically sorted list of
	 * absolute paths; a null context or uniqueID gives an empty list.
	 */
	public ArrayList<String> getScenes(Context context)	{
		ArrayList<String> pathnames = new ArrayList<String>();
		
		if (context != null && uniqueID != null) {
			// null once the folder is gone, e.g. while a sync deletes the project the list still shows
			File[] f = new File(context.getExternalFilesDir(null), uniqueID.toString()).listFiles();
			if (f != null) {
				for (File file : f) {
					pathnames.add(file.getAbsolutePath());
				}
			}
	
			Collections.sort(pathnames);
		}
		
		return pathnames;
	}
	
	/**
	 * An index past the end returns null, while a negative index throws from ArrayList.get.
	 */
	public String getScenePath(int sceneNo, Context context)	{
		ArrayList<String> files = getScenes(context);
		String path = null;
		
		if (sceneNo < files.size())	{
			path = files.get(sceneNo);
		}		
		
		return path;
	}
	public UUID getUUID() {
		return uniqueID;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getOfferedValue()	{
		return remoteOfferValue;
	}
	
	public String getCategoryDescription() {
		return categoryName;
	}

	public String getTopicDescription() {
		return topicName;
	}
	
	public String getPartnerIconUrl() {
		return partnerIconUrl;
	}
	
	public String getPartnerId() {
		return partnerId;
	}
	
	/**
	 * Setters change only this object; the stored row changes on the next saveToContentProvider
	 * call.
	 */
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setTopicValue(String topicValue) {
		this.topicValue = topicValue;
	}
	
	public void setPartnerIconUrl(String partnerIconUrl) {
		this.partnerIconUrl = partnerIconUrl;
	}
	
	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}
	
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}
	
	/**
	 * statusDescr is set only by the JSON constructor and is never stored, so objects read from
	 * the provider return null.
	 */
	public String getStatusDescription() {
		return statusDescr;
	}

	/**
	 * youTubeUrl is set only by the JSON constructor and getProjectsFromCursor; readFromProvider
	 * does not load it.
	 */
	public String getYouTubeUrl() {
		return youTubeUrl;
	}
	
	public void setStatus(int status) {
		this.status= status;
	}

	public void setProjectID(int id) {
		projectID= id;
	}
	
	public Long getExpiresAt() {
		return expiresAt;
	}
	
	public String getTopicValue() {
		return topicValue;
	}

	public void setID(int id) {
		topicItemId = id;
	}
	
	/**
	 * Uses the same naming as getOutputFileForNextScene but resolves through root; it does not
	 * create the folder, so if the folder is missing, createNewFile's IOException is only logged.
	 */
	public File getNextSceneAsFile(Context context) {
		initializeRoot(context);
		
		String path = String.format("data_%d.mp4", System.currentTimeMillis());
		
		File file = new File(root, path);
		try {
			file.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}
	
	/**
	 * Derives the thumbnail path from the scene path: .mp4 becomes .jpeg and the UUID folder name
	 * gains THUMB_PATH, so <uuid>/data_5.mp4 becomes <uuid><THUMB_PATH>/data_5.jpeg. The file is
	 * not checked for existence.
	 */
	public String getSceneThumbPath(int sceneNo, Context context)	{
		ArrayList<String> files = getScenes(context);
		String path = null;
		
		if (sceneNo < files.size())	{
			path = files.get(sceneNo);
			path = path.replace(".mp4", ".jpeg");
			path = path.replace(uniqueID.toString(), uniqueID.toString()+PrireNexConstants.THUMB_PATH);
		}		
		
		return path;
	}

	/**
	 * Deletes current scene from internal storage.
	 * 
	 * @param sceneNo
	 * @param context
	 */
	public void deleteScene(int sceneNo, Context context)	{
		// Removes the thumbnail and the clip for one index using the same path rule as
		// getSceneThumbPath. An index past the end does nothing, delete results are ignored, and
		// later scenes move down one index.
		ArrayList<String> files = getScenes(context);
		
		if (sceneNo < files.size())	{
			// first create thumbnail path
			String tmpFile = files.get(sceneNo);
			String tmpThumbFile = tmpFile;
			
			tmpThumbFile = tmpThumbFile.replace(".mp4", ".jpeg");
			tmpThumbFile = tmpThumbFile.replace(uniqueID.toString(), uniqueID.toString()+PrireNexConstants.THUMB_PATH);
			
			// delete thumbnail
			File file = new File(tmpThumbFile);
			file.delete();

			// delete scene
			file = new File(tmpFile);
			file.delete();
		}		
	}

	/**
	 * Order matters because File.delete removes only empty directories: thumbnails and their
	 * folder go first, then the scene files, then the project folder, and the provider row last.
	 */
	public void delete(Context context, ContentResolver contentResolver) {
		initializeRoot(context);
		
		deleteThumbs();
		deleteAllScenes();
		root.delete();
		deleteFromContentProvider(contentResolver);
	}
	
	private void deleteThumbs() {
		File thumbDir = new File(root.getAbsolutePath()+PrireNexConstants.THUMB_PATH);
		
		// listFiles is called only after the path is confirmed to be a directory.
		if (thumbDir.isDirectory()) {
			for (File file : thumbDir.listFiles()) {
				file.delete();
			}
			
			thumbDir.delete();
		}
		
	}
	
	private void deleteAllScenes() {
		// null once the folder is gone
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
	
    private void deleteFromContentProvider(ContentResolver contentResolver) {
        // Only the project row is removed; the partner row, keyed by partnerId, stays.
        String selection = "_id = '" + String.valueOf(topicItemId)+ "'";
        contentResolver.delete(VideoContentProvider.VIDEO_URI, selection, null);
    }
    
    public int getProjectID() {
    	return projectID;
    }

    @Override
    public boolean equals(Object o) {
    	return topicItemId == ((VideoProject)o).getID();
    }
    
    @Override
    public int hashCode() {
        // Computed on first call and cached in the field, where 0 marks "not yet computed".
        if (hashCode == 0) {
        	hashCode = 3059 + topicItemId;
        }
        return hashCode;
    }

	/**
	 * Structure files live in a sibling folder, <uuid>_struct, beside the scene folder, so they
	 * never appear in getScenes. mkdir creates only that last level, and null is returned when any
	 * step throws IOException.
	 */
	public FileWriter getOutputFileWriterForStructureFile(Context context, String filename) {
		FileWriter fWriter = null;
		String path = context.getExternalFilesDir(null)+"/"+uniqueID.toString()+"_struct";
		String pathFile = context.getExternalFilesDir(null)+"/"+uniqueID.toString()+"_struct/"+filename;
		
		try {
			File directory = new File(path);
			directory.mkdir();
			File file = new File(pathFile);
			file.createNewFile();
			fWriter = new FileWriter(pathFile);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return fWriter;
	}

	/**
	 * Returns the path only; nothing is created, so the file may not exist.
	 */
	public File getOutputFileForStructureFile(Context context, String filename) {
		String pathFile = context.getExternalFilesDir(null)+"/"+uniqueID.toString()+"_struct/"+filename;
		
		return new File(pathFile);
	}

	/**
	 * Empties the _struct folder and then removes it; returns false when the folder is missing or
	 * could not be deleted.
	 */
	public Boolean clearStructFiles(Context context) {
		String pathFile = context.getExternalFilesDir(null)+"/"+uniqueID.toString()+"_struct";
		File file = new File(pathFile);
		
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				child.delete();
			}
		}
		
		return file.delete();
	}

    /**
     * Returns the real size of the media directory of the current project.
     * 
     * @param context
     * 
     * @return long size in bytes
     */
    public long size(Context context) {
		// Only the direct entries of the project folder are summed; files inside a subfolder are
		// not counted.
		long size = 0;
		File dir = new File(context.getExternalFilesDir(null), uniqueID.toString());
		for (File file : dir.listFiles())	{
			size += file.length();
		}
    	
        return size;
    }

    /**
     * Current progress of project. Combine with getProgressMax to get a progressbar.
     * 
     * @return long
     */
    public long getProgress()	{
    	// progress is written to and read from the provider's progress column.
    	return progress;
    }

    public void setProgress(long progress)	{
    	this.progress = progress;
    }

    /**
     * The maximum of progress to reach. Combine with getProgress to get a progressbar.
     * 
     * @return long
     */
    public long getProgressMax()	{
    	// progressMax is neither saved nor read by the provider code, so it holds only what
    	// setProgressMax set on this object.
    	return progressMax;
    }
    
    public void setProgressMax(long progressMax)	{
    	this.progressMax = progressMax;
    }
   
    public String getAutoResumeUpload() {
    	return autoResumeUpload;
    }
    
    /**
     * Takes one of the UPLOAD_ constants or null; null makes the next save keep the stored value.
     */
    public void setAutoResumeUpload(String autoResumeUpload) {
    	this.autoResumeUpload = autoResumeUpload;
    }
    
	public int getUploadingSubstate() {
		return uploadingSubstate;
	}
	
	/**
	 * Persisted in the substatus column on the next save.
	 */
	public void setUploadingSubstate(int uploadingSubstate)	{
		this.uploadingSubstate = uploadingSubstate;
	}

    public String getPartnerName() {
    	return partnerName;
    }

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}	
}
