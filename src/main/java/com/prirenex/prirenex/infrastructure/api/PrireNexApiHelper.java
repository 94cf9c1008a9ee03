/*
 * Shared base for API helpers that send HTTP requests to a base URL with a device-specific
 * User-Agent and turn replies into JSON and flat string maps. A subclass builds a JSON body with
 * getStringEntity and sends it with doRequest, doURLRequest or doUploadAvatarRequest. It then
 * passes the HttpResponse to handleResponse, tests it with getResponseStatus, and reads values or
 * error text through getResponseContentAsStringMap and getErrorMessage. Each request creates a new
 * DefaultHttpClient but executes within the one HttpContext given to the constructor. Network and
 * parse failures are printed and come back as null instead of being thrown.
 */
package com.prirenex.prirenex.infrastructure.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Helper for several API Helpers
 *
 */
public class PrireNexApiHelper {

    /**
     * Chooses the HTTP verb and request class in doRequest and doURLRequest.
     */
    public enum HttpType {
        POST,
        DELETE,
        GET,
        PUT
    }

    // our logstuff
    private final Logger log = Logger.getLogger(PrireNexApiHelper.class);
    /**
     * Passed to every execute call, so any state this context holds is seen by every request this
     * helper sends.
     */
    private HttpContext httpContext;
    /**
     * Read on each request when the client is built, so a value assigned after construction
     * applies to later requests.
     */
    public String userAgent = "";
    protected Context context;

    /**
     * The context must be non-null, since the User-Agent is built from it here and every request
     * path is resolved against its string resources.
     */
    public PrireNexApiHelper(HttpContext httpContext, Context context) {
        this.httpContext = httpContext;
        this.context = context;
        userAgent = buildUserAgent(context);
        log.debug("UserAgent: "+userAgent);
    }

    /**
     * Only checks for a non-null, non-empty string, so a path of just spaces counts as valid.
     */
    protected Boolean validatePathOrUrl(String pathOrUrl){
        if(pathOrUrl != null && pathOrUrl.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the map under one key, e.g. {"name":"a"} with contentType "user" gives
     * {"user":{"name":"a"}}; if put fails, the trace is printed and "{}" is returned.
     */
    protected static String getJSONObjectAsString(HashMap<String, String> content, String contentType) {
        JSONObject jsonObj = new JSONObject();
        JSONObject con = new JSONObject(content);

        try {
            jsonObj.put(contentType, con);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }
    /**
     * Serialises the map as it is, with no wrapper key, e.g. {"a":"1"}.
     */
    protected static String getJSONObjectAsString(HashMap<String, String> content) {
        JSONObject jsonObj = new JSONObject(content);
        return jsonObj.toString();
    }

    /**
     * Sets application/json on the entity itself, so callers may pass false for
     * addContentTypeHeader; returns null if UTF-8 is unsupported.
     */
    protected StringEntity getStringEntity(HashMap<String, String> content, String key){
        StringEntity jsonEntity = null;
        try {

            String jsonString = getJSONObjectAsString(content, key);
            Log.d("ClippFlipApiHelper","getStringEntity: jsonString:"+jsonString);
            jsonEntity = new StringEntity(jsonString, HTTP.UTF_8);
            jsonEntity.setContentType("application/json");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return jsonEntity;
    }

    /**
     * Unlike the keyed overload, no content type is set on the entity, so callers rely on
     * doRequest's addContentTypeHeader to mark the body as JSON.
     */
    protected StringEntity getStringEntity(HashMap<String, String> content){
        StringEntity jsonEntity = null;
        try {
            jsonEntity = new StringEntity(getJSONObjectAsString(content), HTTP.UTF_8);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return jsonEntity;
    }

    /**
     * Resolves the path against PrireNexConstants.getBaseUrl() and returns the raw response, or
     * null on a protocol or I/O error; path must be non-null. The entity and header flag are only
     * used for PUT and POST, while GET and DELETE ignore them.
     */
    protected HttpResponse doRequest(String path, HttpType type, StringEntity contentData, boolean addContentTypeHeader){
        HttpResponse mResponse = null;
        DefaultHttpClient httpClient = null;
        // Every occurrence of the placeholder becomes the language_token string resource, so one
        // path template yields a language-specific URL.
        path = path.replace("%language_token%", context.getResources().getString(R.string.language_token));
        log.debug("doRequest "+path);
        try {
            httpClient = new DefaultHttpClient();
            // Set per call because a fresh client is built for every request and carries no
            // earlier settings.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            switch(type){
                case PUT:
                    HttpPut put = new HttpPut(PrireNexConstants.getBaseUrl() + path);
                    if(addContentTypeHeader){
                        put.setHeader("Content-Type", "application/json");
                    }
                    put.setEntity(contentData);
                    mResponse = httpClient.execute(put, httpContext);
                    break;
                case DELETE:
                    HttpDelete delete = new HttpDelete(PrireNexConstants.getBaseUrl() + path);
                    mResponse = httpClient.execute(delete, httpContext);
                    break;
                case GET:
                    HttpGet get = new HttpGet(PrireNexConstants.getBaseUrl() + path);
                    mResponse = httpClient.execute(get, httpContext);
                    break;
                case POST:
                    HttpPost post = new HttpPost(PrireNexConstants.getBaseUrl() + path);
                    if(addContentTypeHeader){
                        post.setHeader("Content-Type", "application/json");
                    }
                    post.setEntity(contentData);
                    mResponse = httpClient.execute(post, httpContext);
                    break;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mResponse;
    }
    
    /**
     * Appends params unchanged as a query string, so they must already be URL-encoded, e.g. path
     * "/items" and params "page=2" give "/items?page=2". Null or empty params leave the path as it
     * is. Only DELETE and GET issue a request; for any other type the response stays null.
     */
    protected HttpResponse doURLRequest(String path, HttpType type, String params){
        HttpResponse mResponse = null;
        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            String url = path;
            if(params != null && params.length() > 0){
            	url = path + "?" + params;
            }
            // Substitution runs after the query is joined, so a placeholder inside params is
            // replaced too.
            url = url.replace("%language_token%", context.getResources().getString(R.string.language_token));
            log.debug("doURLRequest "+url);
            switch(type){
            case DELETE:
            	HttpDelete delete = new HttpDelete(PrireNexConstants.getBaseUrl() + url);
            	mResponse = httpClient.execute(delete, httpContext);
            	break;
                case GET:
                    HttpGet get = new HttpGet(PrireNexConstants.getBaseUrl() + url);
                    mResponse = httpClient.execute(get, httpContext);
                    break;
                case POST:
                	break;
            } 
        } catch (IOException e) {            
            e.printStackTrace();
        }
        
        return mResponse;
    }

    /**
     * Sends a multipart POST whose single part is named "avatar"; unlike doRequest, the path gets
     * no language-token substitution. Returns null on failure.
     */
    protected HttpResponse doUploadAvatarRequest(String path, ByteArrayBody avatar){
        HttpResponse mResponse = null;
        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            MultipartEntity mpEntity = new MultipartEntity();
            mpEntity.addPart("avatar", avatar);

            HttpPost post = new HttpPost(PrireNexConstants.getBaseUrl() + path);
            post.setEntity(mpEntity);
            mResponse = httpClient.execute(post, httpContext);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mResponse;
    }

    /**
     * Same multipart POST as the byte-array overload, with the part's content read from a file.
     */
    protected HttpResponse doUploadAvatarRequest(String path, FileBody avatar){
        HttpResponse mResponse = null;
        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            MultipartEntity mpEntity = new MultipartEntity();
            mpEntity.addPart("avatar", avatar);

            HttpPost post = new HttpPost(PrireNexConstants.getBaseUrl() + path);
            post.setEntity(mpEntity);
            mResponse = httpClient.execute(post, httpContext);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mResponse;
    }

    /**
     * Maps a response to JSON, or null when there was no response or its body could not be read or
     * parsed. A 200 body is parsed whole, a 401 body is parsed from its first line only, and any
     * other status, or a 401 without a body, yields {"error": <reason phrase>}.
     */
    protected JSONObject handleResponse(HttpResponse mResponse){
        JSONObject jsonObject = null;
        ResponseHandler<String> handler = new BasicResponseHandler();
        if (mResponse != null){
            try {
                // if everything is good
                if (mResponse.getStatusLine().getStatusCode() == 200){
                    // For a 200 status BasicResponseHandler simply returns the body as a string.
                    String body = handler.handleResponse(mResponse);
                    log.debug("Received from Server: " + body);

                    // A body that is not a JSON object, e.g. a JSON array or an empty string,
                    // throws JSONException and the method returns null.
                    jsonObject = new JSONObject(body);
                } else if(mResponse.getStatusLine().getStatusCode() == 401 && mResponse.getEntity() != null) {
                    // if access token was denied
                    BufferedReader reader = new BufferedReader(new InputStreamReader(mResponse.getEntity().getContent(), "UTF-8"));
                    // A body spread over several lines is cut to its first line, which then may
                    // not parse and would give null.
                    String json = reader.readLine();
                    // an empty body gives the reason phrase, as other statuses do
                    jsonObject = json != null ? new JSONObject(json) : new JSONObject().put("error", mResponse.getStatusLine().getReasonPhrase());

                } else {
                    // E.g. a 500 with reason "Internal Server Error" gives {"error":"Internal
                    // Server Error"}, which has no "status" key, so getResponseStatus reports
                    // false for it.
                    jsonObject = new JSONObject();
                    jsonObject.put("error", mResponse.getStatusLine().getReasonPhrase() );
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /*
     * returns false if there is no response or status != success
     */
    protected Boolean getResponseStatus(JSONObject jsonObject){
        Boolean successful = false;
        if(jsonObject != null){
            // optString returns "" when the key is missing, and the match is exact and
            // case-sensitive, so "Success" counts as a failure.
            String status = jsonObject.optString("status");
            if(status.equals("success")){
                successful = true;
            }
        }

        return successful;
    }
    
    /**
     * jsonObject must be non-null; getErrorMessage checks this before calling. Only the root keys
     * user, categories, errors, error and message add entries, and all others are dropped.
     * Everything lands in one flat map, so a repeated key overwrites the earlier value, and the
     * numeric keys from the errors and message arrays and from "error" can replace one another.
     */
    protected HashMap<String, String> getResponseContentAsStringMap(JSONObject jsonObject){
    	HashMap<String, String> content = new HashMap<String, String>();
        try {
             // get keys of root level
            JSONArray keys = jsonObject.names();

            if (keys == null) {
                return content;
            }

            for (int z = 0; z < keys.length(); z++) {
                // flatten the "user" sub object
                if (keys.getString(z).equals("user")) {
                    // When present, "user" and "categories" must be JSON objects, since names() is
                    // called on the result of optJSONObject without a null check.
                    JSONObject tmpObject = jsonObject.optJSONObject(keys.getString(z));
                    JSONArray tmpArray = tmpObject.names();

                    if (tmpArray != null) {
                        for (int y = 0; y < tmpArray.length(); y++) {
                            content.put(tmpArray.getString(y), tmpObject.optString(tmpArray.optString(y)));
                        }
                    }
                } else if (keys.getString(z).equals("categories")) {
                    JSONObject tmpObject = jsonObject.optJSONObject(keys.getString(z));
                    JSONArray tmpArray = tmpObject.names();

                    if (tmpArray != null) {
                        for (int y = 0; y < tmpArray.length(); y++) {
                            content.put(tmpArray.getString(y), tmpObject.optString(tmpArray.optString(y)));
                        }
                    }

                } else if (keys.getString(z).equals("errors")) {
                    JSONArray tmpArray = jsonObject.optJSONArray(keys.getString(z));

                    if (tmpArray != null) {
                        for (int y = 0; y < tmpArray.length(); y++) {
                            // Array positions become keys, e.g. errors ["a","b"] gives "0":"a" and
                            // "1":"b".
                            content.put(Integer.valueOf(y).toString(), tmpArray.optString(y));
                        }
                    } else {
                        // A non-array errors value is kept under its own name.
                        content.put(keys.getString(z), jsonObject.optString(keys.getString(z)));
                    }

                } else if (keys.getString(z).equals("error")) {
                    // The key is the root position z of "error", not its name, e.g.
                    // {"error":"Unauthorized"} as the only root key gives "0":"Unauthorized".
                    content.put(Integer.valueOf(z).toString(), jsonObject.optString(keys.getString(z)));
                } else if (keys.getString(z).equals("message")) {
                    JSONArray tmpArray = jsonObject.optJSONArray(keys.getString(z));

                    if (tmpArray != null) {
                        for (int y = 0; y < tmpArray.length(); y++) {
                            content.put(Integer.valueOf(y).toString(), tmpArray.optString(y));
                        }
                    } else {
                        content.put(keys.getString(z), jsonObject.optString(keys.getString(z)));
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return content;
    }

    /**
     * A null object, as handleResponse returns on failure, becomes the no-connection text.
     * Otherwise each value of the flattened map is followed by CRLF, e.g. {"error":"Unauthorized"}
     * gives "Unauthorized\r\n". HashMap order is not fixed, so lines can come in any order, and a
     * map with no entries gives "".
     */
    public String getErrorMessage(JSONObject jsonObject){
        String message;

        if(jsonObject == null) {
            message = context.getString(R.string.txt_no_connection);
        } else {

            HashMap<String, String> resContent = getResponseContentAsStringMap(jsonObject);
            message = "";
            for(Map.Entry<String,String> e : resContent.entrySet()){
                message += e.getValue() + "\r\n";
            }
        }
        return message;
    }

    /**
     * Yields "package/versionName (manufacturer, Android release, model, Scale/1.0)". If the
     * package lookup throws, the package, version and opening parenthesis are left out and only
     * the device part is appended.
     */
    private String buildUserAgent(Context context){

        StringBuilder builder = new StringBuilder();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            builder.append(info.packageName).append("/").append(info.versionName).append(" (");
        } catch (Exception e) {
            System.out.println(" Exception in onCreate() : e = " + e);
        }

        builder.append(Build.MANUFACTURER).append(", Android ").append(Build.VERSION.RELEASE).append(", ");
        builder.append(Build.MODEL).append(", Scale/1.0)");

        return builder.toString();
    }
}
