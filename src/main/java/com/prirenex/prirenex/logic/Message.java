/*
 * Models an inbox message and moves it between memory and the content provider's message table.
 * Identity is the id alone. The workflow state is kept as a string but read and written through
 * integer codes. saveToContentProvider updates by msgId and inserts when nothing matched, while
 * readFromProvider queries one user's rows and builds Messages through getMessagesFromCursor. That
 * method skips rows of other users and hands each remaining row to getSingleMessageFromCursor,
 * which reads columns by fixed position.
 */
package com.prirenex.prirenex.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prirenex.prirenex.contentprovider.VideoContentProvider;

import java.util.ArrayList;

public class Message {

	/**
	 * Integer codes used by callers; internally the state is the string "new", "read" or
	 * "deleted".
	 */
	public static final int MESSAGE_STATE_NEW = 1;
	public static final int MESSAGE_STATE_READ = 2;
	public static final int MESSAGE_STATE_DELETED = 3;
	
	private int id;
	private int userId;
	private long createdAt;
	private String title;
	private String workflowState;
	private String url;
	private String iconUrl;
	
	public Message(int id, int userId, long createdAt, String title, String workflowState, String url, String iconUrl) {
		this.id = id;
		this.userId = userId;
		this.createdAt = createdAt;
		this.title = title;
		this.workflowState = workflowState;
		this.url = url;
		this.iconUrl = iconUrl;
	}
	
	public Message(int id, long createdAt, String title, String workflowState, String url, String iconUrl) {
		this(id, 0, createdAt, title, workflowState, url, iconUrl);
	}
	
	@Override
	public String toString() {
		return "Message [title=" + title + "]";
	}

	/**
	 * This works for all fields of the database model attributes since id is primary key and user id currently can't change for one message entry.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * This works for all fields of the database model attributes since id is primary key and user id currently can't change for one message entry.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public int getId() {
		return id;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int id) {
		userId = id;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getTitle() {
		return title;
	}

	public void setWorkflowState(int workflowstate) {
		switch (workflowstate) {
		case MESSAGE_STATE_READ:
			workflowState = "read";
			break;
		case MESSAGE_STATE_DELETED:
			workflowState = "deleted";
			break;
		// anything else counts as new
		default:
			workflowState = "new";
			break;
		}
	}
	
	public int getWorkflowState() {
		// Any string other than "deleted" or "new" maps to MESSAGE_STATE_READ, so a state such as
		// "archived" returns 2.
		return workflowState.equals("deleted") ? MESSAGE_STATE_DELETED : workflowState.equals("new") ? MESSAGE_STATE_NEW : MESSAGE_STATE_READ; 
	}

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return iconUrl;
	}
	
	/**
	 * Writes all seven fields; failures are logged with the exception text and yield false.
	 */
	public boolean saveToContentProvider(ContentResolver provider)
	{
		ContentValues values = new ContentValues();
		values.put("msgId", id);
		values.put("userId", userId);
		values.put("title", title);
		values.put("createdAt", createdAt);
		values.put("workflowState", workflowState);
		values.put("url", url);
		values.put("iconUrl", iconUrl);

		boolean success = false;
		String where = "msgId = '" + id + "'";
		
		try
		{
			int updAmount = provider.update(VideoContentProvider.MESSAGE_URI, values, where, null);
			if (updAmount != 0)
			{
				// value updated successfully
				success = true;
			}
			else
			{
				// value not updated, must be not existing yet
				Uri res = provider.insert(VideoContentProvider.MESSAGE_URI, values);
				if (res != null)
				{
					success = true;
				}
			}			
		}
		catch(Exception e)
		{
			Log.e("Message", "saving " + id + " failed.MSG:"+e.getMessage());
		}
		return success;
	}
	
	public static ArrayList<Message> readFromProvider(ContentResolver provider, int userId) {
		// The column order here fixes the indexes 0 to 6 that getSingleMessageFromCursor reads, so
		// both must change together.
		String[] projection = {"msgId", "userId", "title", "createdAt", "workflowState", "url", "iconUrl"};
		String where = "userId = '" + userId + "'";
		
		Cursor c = provider.query(VideoContentProvider.MESSAGE_URI, projection, where, null, null);
		ArrayList<Message> tmpList = getMessagesFromCursor(c, userId);
		// The list is fully built before the cursor is closed, so the returned Messages don't
		// depend on it.
		c.close();
		return tmpList;
	}
	
	public static ArrayList<Message> getMessagesFromCursor(Cursor c, int userId){
		ArrayList<Message> tmpList;
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and an
		// empty list is returned.
		c.moveToFirst();
		tmpList = new ArrayList<Message>();
		while(!c.isAfterLast()) {
			// if user changed ignore the message (in case messages from the old user are left in the db)
			int user_id = c.getInt(1);
			if (user_id != userId) {
				c.moveToNext();
				continue;
			}
			
			Message m = getSingleMessageFromCursor(c);
			tmpList.add(m);
			c.moveToNext();
		}
		return tmpList;
	}
	
	/**
	 * Reads the row at the cursor's current position without moving it; returns null when the
	 * cursor is past the end.
	 */
	public static Message getSingleMessageFromCursor(Cursor c) {
		Message tmpMsg = null;
		if(!c.isAfterLast()) {
			int id = c.getInt(0);
			int userId = c.getInt(1);
			String title = c.getString(2);
			long createdAt = c.getLong(3);
			String workflowState = c.getString(4);
			String url = c.getString(5);
			String iconUrl = c.getString(6);
			
			tmpMsg = new Message(id, userId, createdAt, title, workflowState, url, iconUrl);
		}
		return tmpMsg;
	}
}
