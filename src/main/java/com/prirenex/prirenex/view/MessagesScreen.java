/*
 * Lists the logged-in user's messages that are not marked deleted and lets the user select several
 * and delete them. A CursorLoader with id 0 queries VideoContentProvider; onLoadFinished turns the
 * cursor into Message objects and either builds the MessageAdapter or refreshes it. The adapter
 * reports selection changes, which start EditActionMode on the first selection and end it when
 * none remain; mActionMode is the state they share. Its Delete action starts a server delete task
 * and marks the same messages deleted locally without waiting for it.
 */
package com.prirenex.prirenex.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.logic.Message;
import com.prirenex.prirenex.logic.MessageActionModeListener;
import com.prirenex.prirenex.logic.MessageAdapter;
import com.prirenex.prirenex.logic.tasks.profile.DeleteMessagesTask;

import java.util.ArrayList;

public class MessagesScreen extends FragmentActivityBase implements LoaderManager.LoaderCallbacks<Cursor>{
	
	private ListView list;
	private ActionMode mActionMode = null;
	private MessageAdapter mAdapter = null;

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}
		
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Home goes to StartScreenNew with CLEAR_TOP, removing activities above an existing
		// instance; every item, handled or not, is reported as consumed.
		if (item.getItemId() == android.R.id.home) {
	    	Intent i = new Intent(this, StartScreenNew.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
	    }
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messagesscreen);
		
		this.getSupportActionBar().setTitle(R.string.txt_message_title);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		list = (ListView)this.findViewById(R.id.messages_list);
		
		// Loader id 0 is the one onLoadFinished acts on.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void showMessages(ArrayList<Message> allMessages) {
		
		//check if list is already initiated
		if (list.getAdapter() != null) {
			
			((MessageAdapter)list.getAdapter()).updateContent(allMessages);
			
		} else {
		
			// The adapter and its selection listener are set up once; later loads only replace the
			// content.
			mAdapter = new MessageAdapter(this,
		        	R.layout.message_row, 
		        	allMessages, 
		        	(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			list.setAdapter(mAdapter);
			
			mAdapter.setMessageActionModeListener(new MessageActionModeListener() {
				
				@Override
				public void removedMsgFromSelection(int msgId, int selectedMsgs) {
					
					//if no message is selected then disable edit mode
					if (selectedMsgs == 0 && mActionMode != null) {
						mActionMode.finish();
						mActionMode = null;
					}
				}
				
				@Override
				public void addedMsgToSelection(int msgId, int selectedMsgs) {
					// The mode starts only when none is active: selecting a first message gives a
					// count of 1 and opens it, a second gives 2 and changes nothing.
					if (selectedMsgs >= 1 && mActionMode == null)
						mActionMode = MessagesScreen.this.startActionMode(new MessagesScreen.EditActionMode());
				}
			});
		}
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		//fields to fetch from content provider
		String[] fetchFields = new String[] { "msgId", "userId", "title", "createdAt", "workflowState", "url", "iconUrl" };
		
		// The selection string hides deleted messages; with no sort order given, rows come in the
		// provider's default order.
		return new CursorLoader(this, VideoContentProvider.MESSAGE_URI, fetchFields, "workflowState != 'deleted'", null, null);
	}

	
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		if (loader.getId() == 0) {

			//show messages
			ArrayList<Message> allMessages = Message.getMessagesFromCursor(cursor, this.getPrireNexApplication().getLoggedInUserId());
			this.showMessages(allMessages);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	private final class EditActionMode implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add("Delete")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                return true;
        }


        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        
                // False tells the action mode its menu was left unchanged.
                return false; // Return false if nothing is done
        }

        
        /**
         * Delete is the only item, so any click deletes the current selection.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
        	
        	//create message id list
        	ArrayList<Integer> messageIdsToDelete = new ArrayList<Integer>();
        	if (mAdapter != null) {
        		for (Integer mId : mAdapter.getSelectedMessageIds()) {
        			// The ids are collected into a list owned here, used by both the server task
        			// and the local loop below.
        			messageIdsToDelete.add(mId);
        		}
        	}
        	
        	//delete this list of messages online
        	DeleteMessagesTask deleteMessagesTask = new DeleteMessagesTask(MessagesScreen.this.getPrireNexApplication(), messageIdsToDelete);
        	deleteMessagesTask.executeMultithreaded();
        	
        	//delete the messages locally
        	for (Integer mId : messageIdsToDelete) {
        		Message tmpMsg = mAdapter.getMessageById(mId);
        		if (tmpMsg != null) {
        			// Marking a message deleted and saving it is what makes the loader's selection
        			// exclude it.
        			tmpMsg.setWorkflowState(Message.MESSAGE_STATE_DELETED);
        			tmpMsg.saveToContentProvider(MessagesScreen.this.getContentResolver());
        		}
        	}
        	
        	//close action bar
        	mode.finish();
        	
        	return true;
        }


		/**
		 * This runs whenever the mode ends, whether after a delete or after the last deselection,
		 * so neither the selection nor the reference to the mode outlives the mode.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			//clear selection
			mAdapter.clearSelection();
			// the next selection starts a new mode
			mActionMode = null;
		}
	}

}
