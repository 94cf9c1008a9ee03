/*
 * Wraps the app's project endpoints: fetching videos, categories and topics, claiming a topic, and
 * posting a topic suggestion, using the request and response helpers inherited from
 * PrireNexApiHelper. Every public call follows the same steps: build query parameters or a body
 * map, send it through doURLRequest or doRequest, turn the reply into a JSONObject with
 * handleResponse, then check getResponseStatus. When that status is false, the call throws
 * ApiCallFailedException carrying getErrorMessage. Only after a successful status do the private
 * parsers turn the JSON into YoutubeVideo, Category, Topic or Item objects. Those parsers print
 * and swallow JSONException, so a malformed reply gives null or partly filled objects and
 * shortened lists rather than an exception.
 */
package com.prirenex.prirenex.infrastructure.api;

import android.content.Context;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.logic.Category;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.Topic;
import com.prirenex.prirenex.logic.YoutubeVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own; both contexts go to the parent, and the inherited context is read
 * later for the language string.
 */
public class ProjectHelper extends PrireNexApiHelper {

    public ProjectHelper(HttpContext localContext, Context context) {
        super(localContext, context);
    }

    /**
     * Always sends count=40, whatever the category. The category only picks the sort order: 2 asks
     * for "best", and any other value, including 0 or a negative number, asks for "new".
     */
    public ArrayList<YoutubeVideo> getYoutubeVideos(int category) throws ApiCallFailedException {

        //Assemble URL
        List<NameValuePair> content = new ArrayList<NameValuePair>(3);
        // The language token is read from the app's string resources through the context given to
        // the constructor.
        content.add(new BasicNameValuePair("language", context.getResources().getString(R.string.language_token)));
        if (category == 2) {
            content.add(new BasicNameValuePair("sort", "best"));
        } else {
            content.add(new BasicNameValuePair("sort", "new"));
        }

        content.add(new BasicNameValuePair("count", String.valueOf(40)));

        // Produces a query string such as language=xx&sort=new&count=40, with each name and value
        // URL-encoded as UTF-8; it goes to doURLRequest separately from the path.
        String paramString = URLEncodedUtils.format(content, "utf-8");

        //Make call
        HttpResponse response = doURLRequest(PrireNexConstants.YOUTUBE_PATH, HttpType.GET, paramString);

        //Get response
        JSONObject jsonResponse = handleResponse(response);

        // A false status means the server reported failure even though its reply was parsed; the
        // error text from that same JSON becomes the exception message.
        boolean status = getResponseStatus(jsonResponse);

        if (!status) {
            throw new ApiCallFailedException(getErrorMessage(jsonResponse));
        }

        // Resolves to the private JSONObject overload below, which collects entries under "videos"
        // or "video".
        return getYoutubeVideos(jsonResponse);
    }

    /**
     * Fetches the category list with no query parameters, passing null as the parameter string.
     */
    public Collection<Category> getAllCategories() throws ApiCallFailedException {

        //Make call
        HttpResponse response = doURLRequest(PrireNexConstants.CATEGORIES_PATH, HttpType.GET, null);

        //Get response
        JSONObject jsonResponse = handleResponse(response);

        boolean status = getResponseStatus(jsonResponse);

        if (!status) {
            throw new ApiCallFailedException(getErrorMessage(jsonResponse));
        }

        return getCategories(jsonResponse);

    }

    /**
     * When CATEGORY_PATH has no ":id" placeholder, this returns null without sending anything, so
     * callers must handle a null result as well as the exception.
     */
    public Category getCategory(int id) throws ApiCallFailedException {
        Category category = null;

        if (PrireNexConstants.CATEGORY_PATH.contains(":id")) {
            String url = PrireNexConstants.CATEGORY_PATH;

            // String.replace substitutes every occurrence, so with id 7 a path like categories/:id
            // becomes categories/7.
            url = url.replace(":id", String.valueOf(id));

            //Make call
            HttpResponse response = doURLRequest(url, HttpType.GET, null);

            //Get response
            JSONObject jsonResponse = handleResponse(response);

            boolean status = getResponseStatus(jsonResponse);

            if (!status) {
                throw new ApiCallFailedException(getErrorMessage(jsonResponse));
            }

            // The reply may carry the fields directly or under a "category" key; getSingleCategory
            // reads both forms.
            category = getSingleCategory(jsonResponse);

        }
        return category;
    }

    /**
     * Sends the category id, lastId and count unchanged as query parameters; for example, (3, 120,
     * 20) gives video_category_id=3&last=120&count=20.
     */
    public ArrayList<Topic> getTopicsChunk(int categoryid, int lastId, int count) throws ApiCallFailedException {
        //Assemble URL
        List<NameValuePair> content = new ArrayList<NameValuePair>(3);
        content.add(new BasicNameValuePair("video_category_id", String.valueOf(categoryid)));
        content.add(new BasicNameValuePair("last", String.valueOf(lastId)));
        content.add(new BasicNameValuePair("count", String.valueOf(count)));

        String paramString = URLEncodedUtils.format(content, "utf-8");

        //Make call
        HttpResponse response = doURLRequest(PrireNexConstants.TOPICS_PATH, HttpType.GET, paramString);

        //Get response
        JSONObject jsonResponse = handleResponse(response);

        boolean status = getResponseStatus(jsonResponse);

        if (!status) {
            throw new ApiCallFailedException(getErrorMessage(jsonResponse));
        }

        return getTopics(jsonResponse);
    }

    /**
     * Uses the same endpoint as getTopicsChunk but sends only the category id, leaving out last
     * and count.
     */
    public Collection<Topic> getAllTopics(int id) throws ApiCallFailedException {
        //Assemble URL
        List<NameValuePair> content = new ArrayList<NameValuePair>(1);
        content.add(new BasicNameValuePair("video_category_id", String.valueOf(id)));

        String paramString = URLEncodedUtils.format(content, "utf-8");

        //Make call
        HttpResponse response = doURLRequest(PrireNexConstants.TOPICS_PATH, HttpType.GET, paramString);

        //Get response
        JSONObject jsonResponse = handleResponse(response);

        boolean status = getResponseStatus(jsonResponse);

        if (!status) {
            throw new ApiCallFailedException(getErrorMessage(jsonResponse));
        }

        return getTopics(jsonResponse);
    }

    public Topic getTopic(int id) throws ApiCallFailedException {
        Topic topic = null;

        // Same rule as getCategory: without ":id" in TOPIC_PATH this returns null without any
        // request.
        if (PrireNexConstants.TOPIC_PATH.contains(":id")) {
            String url = PrireNexConstants.TOPIC_PATH;

            // As in getCategory, every ":id" in the path is replaced by the decimal id.
            url = url.replace(":id", String.valueOf(id));

            //Make call
            HttpResponse response = doURLRequest(url, HttpType.GET, null);

            //Get response
            JSONObject jsonResponse = handleResponse(response);

            boolean status = getResponseStatus(jsonResponse);

            if (!status) {
                throw new ApiCallFailedException(getErrorMessage(jsonResponse));
            }

            // getSingleTopic also accepts fields wrapped under a "topic" key, and it returns null
            // if any required field is missing.
            topic = getSingleTopic(jsonResponse);

        }
        return topic;
    }

    /**
     * Posts the topic id in the request body and parses the reply as one Item through the static
     * getItem, which also accepts an Item wrapped under "item".
     */
    public Item claimTopic(int id) throws ApiCallFailedException {

        //Assemble body
        HashMap<String, String> content = new HashMap<String, String>();
        content.put("video_topic_id", String.valueOf(id));

        StringEntity entity = getStringEntity(content);

        //Make call
        HttpResponse response = doRequest(PrireNexConstants.TOPIC_ITEMS_PATH, HttpType.POST, entity, true);

        //Get response
        JSONObject jsonResponse = handleResponse(response);

        boolean status = getResponseStatus(jsonResponse);

        if (!status) {
            throw new ApiCallFailedException(getErrorMessage(jsonResponse));
        }

        return getItem(jsonResponse);
    }

    /**
     * The arguments go into the body as given, including nulls, which HashMap accepts; the tags
     * are sent under tag_csv. Any path that returns gives true, because failure is reported only
     * through the exception.
     */
    public boolean suggestTopic(String name, String description, String categoryId, String tags) throws ApiCallFailedException {
        //Assemble body
        HashMap<String, String> content = new HashMap<String, String>();
        content.put("name", name);
        content.put("description", description);
        content.put("video_category_id", categoryId);
        content.put("tag_csv", tags);

        // The extra "suggestion" argument is passed to getStringEntity along with the fields, and
        // that method decides how the body is shaped.
        StringEntity entity = getStringEntity(content, "suggestion");

        //Make call
        HttpResponse response = doRequest(PrireNexConstants.SUGGESTIONS_PATH, HttpType.POST, entity, true);

        //Get response
        JSONObject jsonResponse = handleResponse(response);

        boolean status = getResponseStatus(jsonResponse);

        if (!status) {
            throw new ApiCallFailedException(getErrorMessage(jsonResponse));
        }

        return true;
    }

    /**
     * Scans every top-level key instead of looking one up, so a reply naming its list either
     * "videos" or "video" is read, and both lists are appended if both are present. An empty JSON
     * object makes names() return null, which gives an empty list. If a key holds something other
     * than an array, or an element is not an object, the exception is printed and the videos
     * parsed so far are returned.
     */
    private ArrayList<YoutubeVideo> getYoutubeVideos(JSONObject response){
        ArrayList<YoutubeVideo> content = new ArrayList<YoutubeVideo>();

        try {
            JSONArray keys = response.names();

            if (keys != null) {

                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);

                    /*
                     * depending on the Url, different object names are used,
                     * this is an ugly workaround
                     */
                    if (key.equals("videos") || key.equals("video")) {
                        JSONArray tmpArray = response.getJSONArray(keys
                                .getString(i));

                        if (tmpArray != null) {
                            for (int j = 0; j < tmpArray.length(); j++) {
                                JSONObject tmpObject = tmpArray
                                        .getJSONObject(j);

                                content.add(getYoutubeVideo(tmpObject));
                            }
                        }
                    }

                }

                return content;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * The video is created before any field is read, so the result is never null. If a required
     * key such as youtube_url, date or user is missing, the fields set before it stay filled and
     * the rest stay unset.
     */
    private YoutubeVideo getYoutubeVideo(JSONObject object) {

        YoutubeVideo tmpVideo = null;

        try {

            tmpVideo = new YoutubeVideo();

            tmpVideo.setUrl(object.getString("youtube_url"));

            // isNull is true both for an absent key and for a JSON null, and either case gives the
            // title "NA"; category below is handled the same way.
            if(object.isNull("topic")){
                tmpVideo.setTitle("NA");
            }
            else{
                tmpVideo.setTitle(object.getString("topic"));
            }

            tmpVideo.setDate(object.getString("date"));

            if(object.isNull("category")){
                tmpVideo.setCategory("NA");
            }
            else{
                tmpVideo.setCategory(object.getString("category"));
            }

            // Avatar and name come from a nested user object; if that object is absent, the fields
            // set above are kept and these two stay unset.
            JSONObject user = object.getJSONObject("user");
            tmpVideo.setAvatar_url(user.getString("avatar"));

            tmpVideo.setUsername(user.getString("name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmpVideo;
    }

    /**
     * Uses the same key scan as the video parser, accepting "categories" or "category" as the
     * array name. A JSONException ends the scan and returns the categories gathered so far.
     */
    private Collection<Category> getCategories(JSONObject response){
        Collection<Category> content = new ArrayList<Category>();

        try {
            JSONArray keys = response.names();

            if (keys != null) {

                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);

                    /*
                     * depending on the Url, different object names are used,
                     * this is an ugly workaround
                     */
                    if (key.equals("categories") || key.equals("category")) {
                        JSONArray tmpArray = response.getJSONArray(keys
                                .getString(i));

                        if (tmpArray != null) {
                            for (int j = 0; j < tmpArray.length(); j++) {
                                JSONObject tmpObject = tmpArray
                                        .getJSONObject(j);

                                // getSingleCategory returns null when an element lacks a field,
                                // and that null is added to the collection as it is.
                                content.add(getSingleCategory(tmpObject));
                            }
                        }
                    }

                }

                return content;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;

    }

    /**
     * Accepts either the bare fields or an object wrapping them under "category". getString turns
     * a JSON null into the text "null", which is why priority is compared with that string:
     * {"priority": null} gives 0 and {"priority": "5"} gives 5. Only JSONException is caught, so a
     * non-numeric id or priority throws NumberFormatException out of this method.
     */
    private Category getSingleCategory(JSONObject object) {
        Category tmpCategory = null;

        String id, name, priority, color, iconURL;

        try {

            JSONObject tmpObject = object;

            if(object.has("category")){
                tmpObject = object.getJSONObject("category");
            }

            id = tmpObject.getString("id");
            name = tmpObject.getString("name");
            priority = tmpObject.getString("priority");
            color = tmpObject.getString("hex_color");
            iconURL = tmpObject.getString("icon_url");

            tmpCategory = new Category(Integer.valueOf(id), name,
                    priority.equals("null")? 0 : Integer.valueOf(priority), color, iconURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tmpCategory;
    }

    /**
     * Accepts the bare fields or an object wrapping them under "topic". Every field except
     * description is required: a missing key throws JSONException, which is printed, and the
     * method returns null.
     */
    private Topic getSingleTopic(JSONObject object) {

        Topic tmpTopic = null;

        String createdAt, description, domainId, duration;

        String id, name, numAvailable, numTaken;

        String payoutMax, payoutMin, published, subcategory, tagCollection;

        String taken, updatedAt, useDefaultDescription, videoCategoryId;

        String iconURL, partnerId, partnerName;

        try {

            JSONObject tmpObject = object;

            if(object.has("topic")){
                tmpObject = object.getJSONObject("topic");
            }

            createdAt = tmpObject.getString("created_at");

            // Description alone falls back to an empty string when the key is absent; a key
            // present with a JSON null still yields the text "null".
            if (tmpObject.has("description")) {
                description = tmpObject.getString("description");
            } else {
                description = "";
            }

            domainId = tmpObject.getString("domain_id");
            duration = tmpObject.getString("duration");
            id = tmpObject.getString("id");
            name = tmpObject.getString("name");
            numAvailable = tmpObject.getString("num_available");
            numTaken = tmpObject.getString("num_taken");
            payoutMax = tmpObject.getString("payout_max");
            payoutMin = tmpObject.getString("payout_min");
            published = tmpObject.getString("published");
            subcategory = tmpObject.getString("subcategory");
            tagCollection = tmpObject.getString("tag_collection");
            taken = tmpObject.getString("taken");
            updatedAt = tmpObject.getString("updated_at");
            useDefaultDescription = tmpObject.getString("use_default_description");
            videoCategoryId = tmpObject.getString("video_category_id");

            iconURL = tmpObject.getString("icon_url");
            partnerId = tmpObject.getString("partner_id");
            partnerName = tmpObject.getString("partner_name");

            // Each numeric field maps the text "null" to 0 and each boolean field maps it to
            // false. Other boolean values go through Boolean.valueOf, so only "true" in any letter
            // case gives true; "1", for example, gives false. Text fields such as createdAt,
            // subcategory and partnerName keep "null" as a literal string, and a non-numeric
            // number throws NumberFormatException, which is not caught here.
            tmpTopic = new Topic(
                    id.equals("null")? 0 : Integer.valueOf(id),
                    name, createdAt, description,
                    domainId.equals("null")? 0 : Integer.valueOf(domainId),
                    duration.equals("null")? 0 : Integer.valueOf(duration),
                    numAvailable.equals("null")? 0 : Integer.valueOf(numAvailable),
                    numTaken.equals("null")? 0 : Integer.valueOf(numTaken),
                    payoutMax.equals("null")? 0 : Integer.valueOf(payoutMax),
                    payoutMin.equals("null")? 0 : Integer.valueOf(payoutMin),
                    published.equals("null")? false : Boolean.valueOf(published), tagCollection,
                    taken.equals("null")? false : Boolean.valueOf(taken), updatedAt,
                    useDefaultDescription.equals("null")? false : Boolean.valueOf(useDefaultDescription),
                    videoCategoryId.equals("null")? 0 : Integer.valueOf(videoCategoryId), subcategory,
                    iconURL, partnerId, partnerName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmpTopic;
    }

    /**
     * Unlike the other list parsers, this one matches only the plural key "topics", so a reply
     * that uses "topic" gives an empty list. Elements that fail to parse are added as null, and a
     * JSONException returns the topics gathered so far.
     */
    private ArrayList<Topic> getTopics(JSONObject response) {
        ArrayList<Topic> content = new ArrayList<Topic>();

        try {
            JSONArray keys = response.names();

            if (keys != null) {

                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);

                    if (key.equals("topics")) {
                        JSONArray tmpArray = response.getJSONArray(keys
                                .getString(i));

                        if (tmpArray != null) {
                            for (int j = 0; j < tmpArray.length(); j++) {
                                JSONObject tmpObject = tmpArray
                                        .getJSONObject(j);

                                content.add(getSingleTopic(tmpObject));
                            }
                        }
                    }

                }

                return content;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;

    }

    /**
     * Public and static, so replies holding Items can be parsed without an instance; claimTopic
     * and getItems both rely on it. It accepts bare fields or an object wrapped under "item".
     * Every key is required, and the postponed timestamp is read from the key spelled
     * "postproned_at", which has to match the reply exactly. On a JSONException it returns null.
     */
    public static Item getItem(JSONObject object) {
        Item tmpItem = null;

        String deadlineAt, id, postponedAt, submittedAt;
        String takenAt, userId, videoId, videoTopicId;
        String workflowState, timeElapsed, timeExpired;

        try {

            JSONObject tmpObject = object;

            if(object.has("item")){
                tmpObject = object.getJSONObject("item");
            }

            deadlineAt = tmpObject.getString("deadline_at");
            id = tmpObject.getString("id");
            postponedAt = tmpObject.getString("postproned_at");
            submittedAt = tmpObject.getString("submitted_at");
            takenAt = tmpObject.getString("taken_at");
            userId = tmpObject.getString("user_id");
            videoId = tmpObject.getString("video_id");
            videoTopicId = tmpObject.getString("video_topic_id");
            workflowState = tmpObject.getString("workflow_state");
            timeElapsed = tmpObject.getString("time_elapsed");
            timeExpired = tmpObject.getString("time_expired");

            // Ids and time_elapsed map the text "null" to 0, and time_expired maps it to false,
            // with any other text going through Boolean.valueOf. The four timestamps and
            // workflow_state are passed on as text, which may be "null".
            tmpItem = new Item(
                    id.equals("null")? 0 : Integer.valueOf(id),
                    videoId.equals("null")? 0 : Integer.valueOf(videoId),
                    deadlineAt, postponedAt,
                    submittedAt, takenAt,
                    userId.equals("null")? 0 : Integer.valueOf(userId),
                    videoTopicId.equals("null")? 0 : Integer.valueOf(videoTopicId),
                    workflowState,
                    timeElapsed.equals("null")? 0 : Integer.valueOf(timeElapsed),
                    timeExpired.equals("null")? false : Boolean.valueOf(timeExpired));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmpItem;
    }

    /**
     * Uses the same key scan as the other list parsers, accepting "items" or "item". Here "item"
     * must hold an array, unlike getItem's single-object wrapper; otherwise getJSONArray throws
     * and the Items gathered so far are returned.
     */
    public static Collection<Item> getItems(JSONObject response) {
        Collection<Item> content = new ArrayList<Item>();

        try {
            JSONArray keys = response.names();

            if (keys != null) {

                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);

                    /*
                     * depending on the Url, different object names are used,
                     * this is an ugly workaround
                     */
                    if (key.equals("items") || key.equals("item")) {
                        JSONArray tmpArray = response.getJSONArray(keys
                                .getString(i));

                        if (tmpArray != null) {
                            for (int j = 0; j < tmpArray.length(); j++) {
                                JSONObject tmpObject = tmpArray
                                        .getJSONObject(j);

                                // An element that fails in getItem adds null to the collection
                                // rather than being skipped.
                                content.add(getItem(tmpObject));
                            }
                        }
                    }

                }

                return content;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;

    }

}
