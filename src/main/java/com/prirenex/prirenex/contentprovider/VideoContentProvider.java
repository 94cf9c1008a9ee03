/*
 * Android content provider that opens the SQLite file once in onCreate and keeps it in videoDB,
 * which every CRUD method then uses. Each call is routed by its UriMatcher code to the videos,
 * partner, user or messages table, and unmatched URIs throw, except in insert. Video queries LEFT
 * JOIN partner rows through the partnerForeignId column, so video cursors carry partner columns
 * too. Writes call notifyChange on the URI, and query registers the same URI on its cursor, so
 * observers of that URI reload. VideoDatabaseHelper builds the full schema for a new file or
 * upgrades an older one step by step.
 */
package com.prirenex.prirenex.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider over the videos.db SQLite file. It serves the videos, partner, user and
 * messages tables under the authority com.prirenex.provider.videos.
 */
public class VideoContentProvider extends ContentProvider {

	/**
	 * Column names of the partner table. KEY_PARTNER_FOREIGN_ID is instead a videos column,
	 * matched against partnerId in the query join.
	 */
	public static final String KEY_PARTNER_ID 					= "partnerId";
	public static final String KEY_PARTNER_NAME 				= "partnerName";
	public static final String KEY_PARTNER_ICON					= "partnerIcon";
	public static final String KEY_PARTNER_FOREIGN_ID			= "partnerForeignId";

	/**
	 * Column names of the videos table. _id is a TEXT primary key, so item URIs carry string ids
	 * rather than SQLite rowids.
	 */
	public static final String KEY_ID 							= "_id";
	public static final String KEY_STATUS 						= "status";
	public static final String KEY_SUBSTATUS 					= "substatus";
	public static final String KEY_UUID 						= "uniqueID";
	public static final String KEY_UPLOAD_AUTO_RESUME 			= "uploadAutoResume";
	public static final String KEY_CATEGORY_NAME 				= "categoryName";
	public static final String KEY_TOPIC_NAME 					= "topicName";
	public static final String KEY_TOPIC_DESCRIPTION			= "topicDescription";
	public static final String KEY_TOPIC_VALUE 					= "topicValue";
	public static final String KEY_REMOTE_OFFER 				= "remote_offer";
	public static final String KEY_USER_ID 						= "userId";
	public static final String KEY_PROJECT_ID 					= "projectId";
	public static final String KEY_ICON 						= "icon";
	public static final String KEY_EXPIRES_AT 					= "expiresAt";
	public static final String KEY_LAST_UPDATE_TIME 			= "lastupdatetime";
	public static final String KEY_PROGRESS 					= "progress";
	public static final String KEY_YOUTUBE_URL 					= "youtubeUrl";

	/**
	 * Column names of the user table. USER_KEY_ID, KEY_USER_ID and MSG_USER_ID all name the same
	 * "userId" column string.
	 */
	public static final String USER_KEY_ID						= "userId";
	public static final String USER_FIRST_CATEGORIES_CALL 		= "firstCategoriesCall";
	public static final String USER_FIRST_FBINVITE_CALL			= "firstFbInviteCall";
	public static final String USER_AVG_VIDEO_RATING			= "avgVideoRating";
	public static final String USER_FIRST_NAME					= "firstName";
	public static final String USER_LAST_NAME					= "lastName";
	public static final String USER_EARNINGS					= "earnings";
	public static final String USER_FB_CONNECTED				= "fbConnected";
	public static final String USER_FB_MAIL						= "fbMail";
	public static final String USER_MAIL						= "mail";
	public static final String USER_PAYPAL_MAIL					= "paypalMail";
	public static final String USER_CONFIRMED					= "confirmed";
	public static final String USER_PROFILE_PICTURE				= "profilePicture";
	public static final String USER_STATE						= "state";
	public static final String USER_RENEWAL_TOKEN				= "renewalToken";
	public static final String USER_COUNTRY						= "country";
	public static final String USER_STREET						= "street";
	public static final String USER_CITY						= "city";
	public static final String USER_ZIP_CODE					= "zipcode";
	public static final String USER_CLAIMED_TOPICS				= "claimedTopics";

	/**
	 * Column names of the messages table.
	 */
	public static final String MSG_ID							= "msgId";
	public static final String MSG_USER_ID						= "userId";
	public static final String MSG_TITLE						= "title";
	public static final String MSG_CREATED_AT					= "createdAt";
	public static final String MSG_WORKFLOW_STATE				= "workflowState";
	public static final String MSG_URL							= "url";
	public static final String MSG_ICON_URL						= "iconUrl";
	
	private static final String TAG = "VideoContentProvider";

	private static final String DATABASE_NAME = "videos.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each raise needs a
	 * matching oldVersion step there.
	 */
	private static final int DATABASE_VERSION = 8; 
	private static final String VIDEOS_TABLE = "videos";
	private static final String PARTNER_TABLE = "partner";
	private static final String USER_TABLE = "user";
	private static final String MESSAGE_TABLE = "messages";

	/**
	 * PARTNER_URI alone matches no pattern; partner calls must append an id segment to reach
	 * PARTNER_ID. MESSAGE_URI's path is "message", while its table is "messages".
	 */
	public static final Uri VIDEO_URI 		   = Uri.parse("content://com.prirenex.provider.videos/videos");
	public static final Uri PARTNER_URI 		   = Uri.parse("content://com.prirenex.provider.videos/partner");
	public static final Uri USER_URI			   = Uri.parse("content://com.prirenex.provider.videos/user");
	public static final Uri MESSAGE_URI			   = Uri.parse("content://com.prirenex.provider.videos/message");

	// URI Constants
	private static final int VIDEO = 1;
	/**
	 * Codes returned by uriMatcher.match; each method switches on them.
	 */
	private static final int VIDEO_ID = 2;
	private static final int PARTNER_ID = 3;
	private static final int USER = 4;
	private static final int MESSAGE = 5;

	private SQLiteDatabase videoDB;
	private static final UriMatcher uriMatcher;
	static {
		// NO_MATCH is returned for any path not added below. "*" matches exactly one segment of
		// any text, so "videos/a/b" matches nothing.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.prirenex.provider.videos", "videos", VIDEO);
		uriMatcher.addURI("com.prirenex.provider.videos", "videos/*", VIDEO_ID);
		uriMatcher.addURI("com.prirenex.provider.videos", "partner/*", PARTNER_ID);
		uriMatcher.addURI("com.prirenex.provider.videos", "user", USER);
		uriMatcher.addURI("com.prirenex.provider.videos", "message", MESSAGE);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		int count;
		switch (uriMatcher.match(uri)){

			case VIDEO: 
				count = videoDB.delete(	VIDEOS_TABLE, where, whereArgs);
				break;

			case VIDEO_ID:
				// Segment 1 is the id after "videos". sqlEscapeString quotes it, and the caller's
				// clause is ANDed inside parentheses, so an OR in that clause cannot reach rows
				// with other ids. Example: ".../videos/abc" with where "status=?" gives "_id='abc'
				// AND (status=?)", and whereArgs bind only the caller's placeholders.
				String segment = uri.getPathSegments().get(1); 
				count = videoDB.delete(VIDEOS_TABLE, 
						KEY_ID + "=" + DatabaseUtils.sqlEscapeString(segment) + 
						(!TextUtils.isEmpty(where) ? " AND (" +  where + ')' : ""), 
						whereArgs);
				break; 

			default: throw new IllegalArgumentException("Unsupported URI: " + uri); 
		} 
		// Observers are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null); 
		return count;

	}

	@Override
	public String getType(Uri uri) {
		// Only the two video patterns have MIME types; partner, user and message URIs throw here.
		switch (uriMatcher.match(uri)){
			case VIDEO: return "vnd.android.cursor.dir/com.prirenex.provider.videos"; 
			case VIDEO_ID: return "vnd.android.cursor.item/com.prirenex.provider.videos"; 
			default: throw new IllegalArgumentException("Unsupported URI: " + uri); 
		}
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {

		// If no values are passed in then a blank entry will be added
		long rowID;
		switch (uriMatcher.match(_uri)){

			case PARTNER_ID: 
				rowID = videoDB.insert(PARTNER_TABLE, null, _initialValues);
				break;

			case USER:
				rowID = videoDB.insert(USER_TABLE, null, _initialValues);
				break; 
				
			case MESSAGE:
				rowID = videoDB.insert(MESSAGE_TABLE, null, _initialValues);
				break; 

			// Every URI not matched above inserts into videos, including VIDEO_ID and unmatched
			// ones. The appended segment is the row's _id, which item URIs match (not the rowid).
			default: rowID = videoDB.insert(VIDEOS_TABLE, "nullhack", _initialValues);
			// SQLiteDatabase.insert returns -1 on failure. Then this case has no break and falls
			// out of the switch to the check below, which fails and throws.
			if (rowID > 0) {
				Uri uri = Uri.withAppendedPath(_uri, _initialValues.getAsString(KEY_ID)); 
				getContext().getContentResolver().notifyChange(uri, null); 
				return uri;
			}
		}

		// Partner, user and message inserts return the URI they were given, not a per-row URI.
		if (rowID > 0) { 
			getContext().getContentResolver().notifyChange(_uri, null); 
			return _uri; 
		} 
		throw new SQLException("Failed to insert row into " + _uri); 

	}

	@Override
	public boolean onCreate() {

		Context context = getContext();
		VideoDatabaseHelper dbHelper = 
			new VideoDatabaseHelper(context,DATABASE_NAME,null,DATABASE_VERSION);

		try {
			// getWritableDatabase creates the file through the helper's onCreate or migrates it
			// through onUpgrade before returning.
			videoDB = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException e) {
			videoDB = null; 
			Log.d(TAG, "Database Opening exception");
		} 
		// false tells the platform the provider failed to start; videoDB stays null in that case.
		return (videoDB == null) ? false : true; 
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		String orderBy;
		switch (uriMatcher.match(uri)){
			case VIDEO_ID:
				// The join leaves videos without a partner in the result, with null partner
				// columns. The unqualified _id in the WHERE is unambiguous because only videos has
				// that column.
				qb.setTables(VIDEOS_TABLE + " LEFT JOIN " + PARTNER_TABLE + " ON (" + VIDEOS_TABLE + "." + KEY_PARTNER_FOREIGN_ID + " = " + PARTNER_TABLE + "." + KEY_PARTNER_ID + ")");
				qb.appendWhere(KEY_ID + "=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				// With no sort given, rows come back oldest lastupdatetime first.
				orderBy = TextUtils.isEmpty(sort) ? KEY_LAST_UPDATE_TIME + " ASC" : sort; 
				break; 

			case VIDEO: 
				qb.setTables(VIDEOS_TABLE + " LEFT JOIN " + PARTNER_TABLE + " ON (" + VIDEOS_TABLE + "." + KEY_PARTNER_FOREIGN_ID + " = " + PARTNER_TABLE + "." + KEY_PARTNER_ID + ")");
				orderBy = TextUtils.isEmpty(sort) ? KEY_LAST_UPDATE_TIME + " ASC" : sort; 
				break;

			case USER: 
				qb.setTables(USER_TABLE);
				// For user, message and partner queries, the caller's sort argument is ignored.
				orderBy = null;
				break;
			case MESSAGE: 
				qb.setTables(MESSAGE_TABLE);
				orderBy = null;
				break;
			// As in update, the segment is matched against partnerId.
			case PARTNER_ID:
				qb.setTables(PARTNER_TABLE);
				qb.appendWhere(KEY_PARTNER_ID + "=");
				// The id is escaped and quoted, then ANDed with any selection the caller passes.
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				orderBy = null;
				break;
					
			default: throw new IllegalArgumentException("Unsupported URI: " + uri);

		}

		// No GROUP BY or HAVING is applied. The cursor is registered below, so notifyChange on
		// this URI marks it for reload.
		Cursor c = qb.query(
				videoDB, 
				projection, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		int count;
		switch (uriMatcher.match(uri)) {

			case VIDEO: 
				count = videoDB.update(
						VIDEOS_TABLE, 
						values, 
						where, 
						whereArgs);
				break; 

			case VIDEO_ID: 
				// Same scoping as in delete: the quoted id is ANDed with the caller's
				// parenthesized where.
				String segment = uri.getPathSegments().get(1); 
				count = videoDB.update(
						VIDEOS_TABLE, 
						values, 
						KEY_ID + "=" + DatabaseUtils.sqlEscapeString(segment) + 
						(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
						whereArgs); 
				break; 

			// The segment is compared with partnerId, the partner table's TEXT primary key.
			case PARTNER_ID:
				segment = uri.getPathSegments().get(1);
				count = videoDB.update(
						PARTNER_TABLE,
						values,
						KEY_PARTNER_ID + "=" + DatabaseUtils.sqlEscapeString(segment) +
						(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgs);
				break;

			case USER: 
				count = videoDB.update(
						USER_TABLE, 
						values, 
						where, 
						whereArgs);
				break; 

			case MESSAGE: 
				count = videoDB.update(
						MESSAGE_TABLE, 
						values, 
						where, 
						whereArgs);
				break; 
						
			default: throw new IllegalArgumentException("Unknown URI " + uri);

		}
		// Unlike delete, listeners are notified only when at least one row changed.
		if (count != 0)
			getContext().getContentResolver().notifyChange(uri, null); 
		return count;
	}

	private static class VideoDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Schema for a new file at the current version. SQLite gives the non-standard type name
		 * LONG NUMERIC affinity, since it contains none of INT, TEXT, REAL or BLOB.
		 */
		private static final String CREATE_VIDEO_TABLE =  
			"create table " + VIDEOS_TABLE + " (" 
			+ KEY_ID + " TEXT primary key, " 
			+ KEY_STATUS + " LONG, " 
			+ KEY_SUBSTATUS + " INT, " 
			+ KEY_UUID + " TEXT, " 
			+ KEY_UPLOAD_AUTO_RESUME + " TEXT, " 
			+ KEY_CATEGORY_NAME + " TEXT, " 
			+ KEY_TOPIC_NAME + " TEXT, " 
			+ KEY_USER_ID + " LONG, " 
			+ KEY_PROJECT_ID + " LONG, " 
			+ KEY_ICON + " TEXT, " 
			+ KEY_TOPIC_VALUE + " TEXT, " 
			+ KEY_EXPIRES_AT + " LONG," 
			+ KEY_LAST_UPDATE_TIME + " LONG, " 
			+ KEY_TOPIC_DESCRIPTION + " TEXT, " 
			+ KEY_PROGRESS + " LONG, "
			+ KEY_REMOTE_OFFER + " INT, "
			+ KEY_YOUTUBE_URL + " TEXT, "
			+ KEY_PARTNER_FOREIGN_ID + " TEXT " 
			+ "); ";

		private static final String CREATE_PARTNER_TABLE = 
			"create table " + PARTNER_TABLE + " ("
			+ KEY_PARTNER_ID + " TEXT primary key, "
			+ KEY_PARTNER_NAME + " TEXT,"
			+ KEY_PARTNER_ICON + " TEXT "
			+ ");";


		private static final String CREATE_USER_TABLE = 
			"create table " + USER_TABLE + "("
			+ USER_KEY_ID + " INTEGER primary key, "
			+ USER_AVG_VIDEO_RATING + " REAL, "
			+ USER_CITY + " TEXT, "
			+ USER_CONFIRMED + " TEXT, "
			+ USER_COUNTRY + " TEXT, "
			+ USER_EARNINGS + " REAL, "
			+ USER_FB_CONNECTED + " TEXT, "
			+ USER_FB_MAIL + " TEXT, "
			+ USER_FIRST_NAME + " TEXT, "
			+ USER_LAST_NAME + " TEXT, "
			+ USER_MAIL + " TEXT, "
			+ USER_PAYPAL_MAIL + " TEXT, "
			+ USER_PROFILE_PICTURE + " TEXT, "
			+ USER_STATE + " INTEGER, "
			+ USER_RENEWAL_TOKEN + " TEXT, "
			+ USER_STREET + " TEXT, "
			+ USER_ZIP_CODE + " TEXT, "
			+ USER_FIRST_CATEGORIES_CALL + " TEXT, "
			+ USER_FIRST_FBINVITE_CALL + " TEXT, "
			+ USER_CLAIMED_TOPICS + " INTEGER "
			+ ");";

		/**
		 * msgId is an INTEGER primary key, so it aliases the SQLite rowid.
		 */
		private static final String CREATE_MESSAGE_TABLE = 
			"create table " + MESSAGE_TABLE + "("
			+ MSG_ID + " INTEGER primary key, "
			+ MSG_USER_ID + " INTEGER, "
			+ MSG_TITLE + " TEXT, "
			+ MSG_CREATED_AT + " LONG, "
			+ MSG_WORKFLOW_STATE + " TEXT, "
			+ MSG_URL + " TEXT, "
			+ MSG_ICON_URL + " TEXT "
			+ ");";
		
		
		public VideoDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) { 
			super(context, name, factory, version); 
		} 

		@Override
		public void onCreate(SQLiteDatabase db) { 
			db.execSQL(CREATE_VIDEO_TABLE); 
			db.execSQL(CREATE_PARTNER_TABLE); 
			db.execSQL(CREATE_USER_TABLE);
			db.execSQL(CREATE_MESSAGE_TABLE); 
		} 

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, 
				int newVersion) { 
			Log.w(TAG, "Upgrading database from version " + 
					oldVersion + " to " + 
					newVersion + ", which will destroy all old data");
			// Steps are separate ifs, not else-ifs, so they run cumulatively from oldVersion
			// upward. Example: oldVersion 5 runs the <=5, <=6 and <=7 steps, creating user and
			// messages and then adding remote_offer and youtubeUrl. Steps only create tables and
			// add columns, so existing rows are kept. A file at version 1 takes the same path as
			// version 2.
			if (oldVersion <= 2) { 
				db.execSQL(CREATE_PARTNER_TABLE); 
				String ALTER_TABLE = "ALTER TABLE " + VIDEOS_TABLE + " ADD COLUMN " + KEY_PARTNER_FOREIGN_ID + " TEXT;";  
				db.execSQL(ALTER_TABLE);
				ALTER_TABLE = "ALTER TABLE " + VIDEOS_TABLE + " ADD COLUMN " + KEY_TOPIC_DESCRIPTION + " TEXT;";  
				db.execSQL(ALTER_TABLE);
			}
			if (oldVersion <= 3) {
				String ALTER_TABLE = "ALTER TABLE " + VIDEOS_TABLE + " ADD COLUMN " + KEY_SUBSTATUS + " INT;";  
				db.execSQL(ALTER_TABLE);
			}
			if (oldVersion <= 4) {
				String ALTER_TABLE = "ALTER TABLE " + VIDEOS_TABLE + " ADD COLUMN " + KEY_PROGRESS + " LONG;";
				db.execSQL(ALTER_TABLE);
			}
			if (oldVersion <= 5) {
				db.execSQL(CREATE_USER_TABLE);
				db.execSQL(CREATE_MESSAGE_TABLE); 
			}
			
			if (oldVersion <= 6) {
				String ALTER_TABLE = "ALTER TABLE " + VIDEOS_TABLE + " ADD COLUMN " + KEY_REMOTE_OFFER + " INT;";
				db.execSQL(ALTER_TABLE);
			}
			// Newest step. A new version needs a new block after it, plus the same column in
			// CREATE_VIDEO_TABLE so new files match upgraded ones.
			if (oldVersion <= 7) {
				db.execSQL("ALTER TABLE " + VIDEOS_TABLE + " ADD COLUMN " + KEY_YOUTUBE_URL + " TEXT;");
			}
			
		} 

	} 
}
