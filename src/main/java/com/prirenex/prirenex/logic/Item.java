/*
 * Models one video topic item as a fixed set of ids, timestamp strings, a workflow state and
 * elapsed-time data, identified by its id alone for equality and hashing. saveToContentProvider
 * writes a small subset of these fields to the video content provider. It first updates the row
 * matching this _id and inserts only when no row changed, reporting the outcome as a boolean
 * instead of throwing.
 */
package com.prirenex.prirenex.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.prirenex.prirenex.contentprovider.VideoContentProvider;

import java.io.Serializable;

/**
 * Represents the Model for a video_topic_item
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Expected values of workflowState; the constructor stores whatever string it gets without
	 * checking it against these.
	 */
	public static final String WORKFLOW_STATE_POSTPRONED = "postproned";
	public static final String WORKFLOW_STATE_TAKEN = "taken";
	public static final String WORKFLOW_STATE_SUBMITTED = "submitted";
	public static final String WORKFLOW_STATE_EXPIRED = "expired";
	
	private int id;
	private String deadlineAt;
	private String postponedAt;
	private String submittedAt;
	private String takenAt;
	private int userId;
	private int topicId;
	private String workflowState;
	private int timeElapsed;
	private boolean timeExpired;
	private int videoId;
	
	
	public Item(int id, int videoId, String deadlineAt, String postponedAt, String submittedAt, String takenAt, int userId,
			int topicId, String workFlowState, int timeElapsed, boolean timeExpired) {
		this.id = id;
		this.videoId = videoId;
		this.deadlineAt = deadlineAt;
		this.postponedAt = postponedAt;
		this.submittedAt = submittedAt;
		this.takenAt = takenAt;
		this.userId = userId;	
		this.topicId = topicId;
		this.workflowState = workFlowState;
		this.timeElapsed = timeElapsed;
		this.timeExpired = timeExpired;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so a subclass instance never equals a plain Item with
		// the same id.
		if (getClass() != obj.getClass())
			return false;
		Item other = (Item) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public int getId() {
		return id;
	}

	public String getDeadlineAt() {
		return deadlineAt;
	}

	public String getPostponedAt() {
		return postponedAt;
	}

	public String getSubmittedAt() {
		return submittedAt;
	}

	public String getTakenAt() {
		return takenAt;
	}

	public int getUserId() {
		return userId;
	}

	public int getTopicId() {
		return topicId;
	}

	public String getWorkflowState() {
		return workflowState;
	}

	public int getTimeElapsed() {
		return timeElapsed;
	}

	public boolean isTimeExpired() {
		return timeExpired;
	}

	public int getVideoId() {
		return videoId;
	}

	/**
	 * Persists only id, videoId (under the "projectId" column) and userId; the timestamps, state
	 * and timing fields are not written.
	 */
	public boolean saveToContentProvider(ContentResolver provider)
	{
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("projectId", videoId);
		values.put("userId", userId);

		boolean success = false;
		String where = "_id = '" + id + "'";
		
		try
		{
			// An update count of 0 means no row has this _id, so the insert below creates it; e.g.
			// the first save of item 7 updates 0 rows and then inserts.
			int updAmount = provider.update(VideoContentProvider.VIDEO_URI, values, where, null);
			if (updAmount != 0)
			{
				// value updated successfully
				success = true;
			}
			else
			{
				// value not updated, must be not existing yet
				Uri res = provider.insert(VideoContentProvider.VIDEO_URI, values);
				if (res != null)
				{
					success = true;
				}
			}			
		}
		catch(Exception e)
		{
			// Any provider exception is logged and swallowed, so the caller sees only false.
			Log.e("Item", "Adding " + id + " failed.");
		}
		return success;
	}
}
