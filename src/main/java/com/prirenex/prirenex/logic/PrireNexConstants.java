/*
 * Gathers in one class the backend endpoint paths, preference keys, intent extra keys, Facebook
 * settings and debug switches used across the app, plus the choice of server host. Most fields are
 * public static but not final, so any code can reassign them at runtime. Paths contain
 * placeholders such as %language_token%, %video_id%, %id%, %topic_item_id% or :id that are not
 * filled in here. getBaseUrl supplies the live or staging host depending on a static flag set
 * through setUseLiveserver. MIN_AVAIL_SPACE is 500 * 1024 * 1024 = 524,288,000 bytes, computed in
 * int arithmetic, which fits below 2,147,483,647.
 */
package com.prirenex.prirenex.logic;

public class PrireNexConstants{

	// Application preferences file name
	public static String APP_PREFERENCES                 = "application";
	// Path to the API to be called
	public static String API_PATH                        = "";
	// Paths to different locations in the backend
	public static String REGISTRATION_PATH               = "/users.json?language=%language_token%";
	/**
	 * Each %language_token% is a literal marker; nothing in this class substitutes it.
	 */
	public static String LOGIN_PATH                      = "/users/sign_in.json?language=%language_token%";
	public static String RENEW_PATH                      = "/users/renew.json?language=%language_token%";
	/**
	 * The only %topic_item_id% marker; TOPIC_ITEM_PATH names the same resource with the :id style
	 * instead.
	 */
	public static String UNCLAIM_PATH                    = "/api/video_topic_items/%topic_item_id%.json";
	public static String LOGOUT_PATH                     = "/users/sign_out.json?language=%language_token%";
	public static String FACEBOOK_LOGIN_PATH			 = "/api/facebook/sign_in.json?language=%language_token%";
	public static String FACEBOOK_REGISTRATION_PATH		 = "/api/facebook/sign_up.json?language=%language_token%";
	public static String FACEBOOK_CONNECT_PATH			 = "/api/facebook/connect.json?language=%language_token%";
	public static String FACEBOOK_DISCONNECT_PATH		 = "/api/facebook/disconnect.json?language=%language_token%";
	public static String FACEBOOK_INVITE_PATH			 = "/api/facebook/invite.json?language=%language_token%";
	public static String PROFILE_PATH                    = "/api/profile.json?language=%language_token%";
	/**
	 * Unlike most neighbours, FACEBOOK_LIKE and SHOUTBOX_PATH carry no .json suffix.
	 */
	public static String FACEBOOK_LIKE					 = "/api/facebook/like_page?language=%language_token%";
	public static String SHOUTBOX_PATH                   = "/api/profile/shoutbox?language=%language_token%";
	public static String SUGGESTIONS_PATH                = "/api/video_topic_suggestions.json";
	public static String UPLOAD_AVATAR_PATH              = "/api/profile/avatar_upload.json";
	/**
	 * %id% goes into a query parameter here but into the path segment in MESSAGE_DELETE_PATH.
	 */
	public static String MESSAGES_PATH                   = "/api/messages.json?id=%id%";
	public static String MESSAGE_DELETE_PATH             = "/api/messages/%id%";
	public static String YOUTUBE_PATH                    = "/api/videos/youtube.json";
	public static String CATEGORIES_PATH                 = "/api/video_categories.json?language=%language_token%";
	public static String ACCEPT_PATH                     = "/api/videos/%video_id%/accept.json";
	public static String DECLINE_PATH                    = "/api/videos/%video_id%/decline.json";
	/**
	 * The :id marker style differs from the %...% markers elsewhere, so code replacing one style
	 * leaves the other untouched.
	 */
	public static String CATEGORY_PATH                   = "/api/video_categories/:id.json";
	public static String TOPICS_PATH                     = "/api/video_topics.json";
	public static String TOPIC_PATH                      = "/api/video_topics/:id.json";
	public static String TOPIC_ITEM_PATH                 = "/api/video_topic_items/:id.json";
	public static String TOPIC_ITEMS_PATH                = "/api/video_topic_items.json";
	public static String REMOTE_VIDEO_PROJECTS_PATH      = "/api/videos.json?language=%language_token%";
	public static String RATING_PATH                     = "/api/videos/%video_id%/ratings";
	public static String RESET_PW_PATH                   = "/api/profile/request_password.json?language=%language_token%";
	// SFTP upload paths
	public static final String INITIALIZE_SFTP_UPLOAD_PATH   = "/api/videos/sftp_upload.json";
	/**
	 * Checking, completing and deleting an upload all use the same path string; only %video_id%
	 * varies.
	 */
	public static final String CHECK_SFTP_UPLOAD_PATH        = "/api/videos/%video_id%/sftp_upload.json";
	public static final String NOTIFY_UPLOAD_DONE_PATH       = "/api/videos/%video_id%/sftp_upload.json";
	public static final String DELETE_UPLOAD_PATH            = "/api/videos/%video_id%/sftp_upload.json";
	
	
	public static String C2DM_TOKEN                          = "registration_id";
	public static String AUTH_TOKEN                          = "auth_token";
	// Response element identifier
	public static final String AVERAGE_VIDEO_RATING          = "video_rating"; 
	// Name used while saving thumbnails
	public static final CharSequence THUMB_PATH              = "_thumb";
	// Facebook permissions
	public static String[] FACEBOOK_PERMISSIONS              = new String[] { "email", "user_birthday", "publish_stream" };
	// Debug settings
	public static boolean CLEAR_APPLICATION_PREFERENCES      = false;
	/**
	 * Debug switches, all off by default; the two PROJECTLIST flags can be reassigned at runtime,
	 * while FORCE_FACTORY_MODE is a final boxed Boolean.
	 */
	public static boolean PROJECTLIST_WARN_EVERY_REJECTED    = false;
	public static boolean PROJECTLIST_WARN_EVERY_PUBLISHED   = false;
    public final static Boolean FORCE_FACTORY_MODE           = false;
    
	// Minimum space needed in the internal app storage
	public final static long MIN_AVAIL_SPACE                 = (500 * 1024 * 1024);
	public static final long WARN_LOCAL = 48;
	// Intent identifiers
	public final static String INTENT_VIDEOPROJECT_ID = "video_project_id";
	public final static String INTENT_TOPIC_VALUE = "topicValue";
	
    /**
     * Non-final, unlike FACEBOOK_USER_ID and FACEBOOK_USER_NAME below.
     */
    public static String FACEBOOK_APP_ID             = "YOUR_FACEBOOK_APP_ID";
    public static String FACEBOOK_EXPIRES_STRING = "access_expires";
    public static String FACEBOOK_ACCESS_TOKEN_STRING = "access_token";
    public static String FACEBOOK_MAIL 				   = "facebook_mail";
    public static final String FACEBOOK_USER_ID = "YOUR_FACEBOOK_PAGE_ID";
    public static final String FACEBOOK_USER_NAME = "examplepage";
    
    /**
     * A Graph API request path relative to the current user rather than a settings key.
     */
    public static String FACEBOOK_FRIENDS 			   = "me/friends";

    // Local setting identifier
    public static String USE_LIVE_SERVER             = "live_server";
    // Local setting identifier
    public static String SHOUTBOX_TIME               = "shoutbox_time";
    // Local setting identifier
    public static String LOGGED_IN_STATE             = "logged_in";
    // Local setting name
    public static final String USER_ID               = "user_id";
    // Local setting identifier
    public static String SESSION_COOKIE_NAME         = "session_cookie_name";
    // Local setting identifier
    public static String SESSION_COOKIE_VALUE        = "session_cookie_value";
    /**
     * Together with SESSION_COOKIE_NAME and SESSION_COOKIE_VALUE this names the three stored parts
     * of the session cookie.
     */
    public static String SESSION_COOKIE_PATH        = "session_cookie_path";
    // Local setting identifier
    public static String INAPP_RECORDING_MODE        = "inapp_recording_mode";
    // Local setting identifier
    public static String CAMERA_SUFFICIENT           = "camera_sufficient";
    // Local setting identifier
    public static String USER_AGENT                  = "user_agent";
    public static final String USER_STATE = "user_state";
    public static String INTENT_TOPIC_NAME = "topic_name";
    public static String INTENT_TOPIC_ITEM_ID = "topic_item_id";

    public static String INTENT_CATEGORY_NAME = "category_name";

    /**
     * getBaseUrl ends without a slash and these four page paths lack a leading one, unlike the API
     * paths above, so a separator has to be added when joining them.
     */
    public static final String CATEGORY_INFO_URL = "api/video_categories/info?language=%language_token%";
    public static final String HISTORY_URL = "api/videos/%video_id%/history.html?language=%language_token%";
    public static final String LEGEND_URL = "api/videos/legend?language=%language_token%";
    public static final String AGB_URL = "api/terms_and_conditions.html?language=%language_token%";
    
	/**
	 * INTENT_TOPIC is a different key from INTENT_TOPIC_NAME and INTENT_TOPIC_VALUE, so sender and
	 * receiver must use the same constant.
	 */
	public static String INTENT_CATEGORY = "category";
	public static String INTENT_TOPIC = "topic";
	public static String INTENT_ITEM = "item";
	public static String INTENT_SHOWBOX = "showBox";
	public static String INTENT_USER = "user";
	public static String INTENT_TITLE = "title";
	public static String INTENT_ACTION_UPLOAD = "actionUpload";
    
    /**
     * Starts false, so getBaseUrl returns the staging host until setUseLiveserver(true) is called;
     * the flag is static and shared by the whole process.
     */
    private static boolean useLiveserver = false;
    public static void setUseLiveserver(boolean enabled)
    {
    	useLiveserver = enabled;
    }
    /**
     * Returns scheme and host with no trailing slash: https for live, plain http for staging.
     * Paths starting with "/", such as LOGOUT_PATH, can be appended directly.
     */
    public static String getBaseUrl()
    {
    	if (useLiveserver)
    		return "https://app.videoservice.example";
    	else 
    		return "http://staging.videoservice.example";
    }
}
