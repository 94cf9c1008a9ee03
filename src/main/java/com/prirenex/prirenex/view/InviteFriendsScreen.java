/*
 * Shows the friends handed over in the intent as a sorted list, loads each friend's small profile
 * picture in the background, and opens an "apprequests" dialog addressed to a friend when that
 * friend's row is tapped. onCreate binds the list to FriendAdapter, then starts a plain thread
 * that posts one GetPictureTask launch per friend to the UI thread. Each task downloads the
 * picture, stores it in the friend's picture field and posts a redraw; rows bound before then show
 * no picture.
 */
package com.prirenex.prirenex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.Friend;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class InviteFriendsScreen extends ActivityBase {

	/**
	 * Used only by the row click listeners to open the request dialog.
	 */
	Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);
	private ArrayList<Friend> friends;
	private ListView list;
	private ArrayAdapter<Friend> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invitefriendscreen);
		
		// get friends list and sorts it
		this.friends = (ArrayList<Friend>)getIntent().getExtras().getSerializable("friends");
		// The list must arrive as the serializable "friends" extra, and an intent without extras
		// fails on the line above. Sorting uses Friend's own ordering and happens before the
		// adapter is built, so row positions follow that order.
		Collections.sort(friends);
		
		// reference the list view
		list = (ListView)this.findViewById(R.id.friend_list);
		
		
		
		//make content
		adapter = new FriendAdapter(this,
		        	R.layout.invitefriendsrow, 
		        	this.friends);
		list.setAdapter(adapter);
		
		// The loop over friends runs off the UI thread, while each task is still launched on the
		// UI thread through runOnUiThread in loadProfilePictures.
		new Thread(new Runnable(){

			public void run() {
				loadProfilePictures();
				
			}
		}).start();
		 
	}
	
	private void loadProfilePictures() {
		for(Friend f : friends) {
			// A new final bundle per iteration lets each posted runnable carry its own friend
			// under the "friend" key that doInBackground reads; with three friends, three tasks
			// are posted.
			final Bundle bundle = new Bundle();
			bundle.putSerializable("friend", f);
			
			runOnUiThread(new Runnable(){
				public void run() {
					GetPictureTask getPictureTask = new GetPictureTask();
					getPictureTask.executeMultithreaded(bundle);
				}
			});
		}
	}
	
	private class GetPictureTask extends MultithreadedAsyncTask<Bundle, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Bundle... params) {
			
			Bundle bundle = params[0];
			// Only the first bundle is read, so each execution handles exactly one friend.
			final Friend f = (Friend)bundle.getSerializable("friend");
			
			// A friend whose picture is already set is neither fetched again nor causes a redraw.
			if (f.picture == null) {
				//read picture from facebook to drawable
				InputStream is = null;
				try {
					is = fetch("http://graph.facebook.com/" + f.getId() + "/picture?type=small");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        f.picture = Drawable.createFromStream(is, "src");
		        
				// update GUI
				
				runOnUiThread(new Runnable(){
					public void run() {
						// Adapter changes are announced on the UI thread; the redraw makes getView
						// hand the new picture to the visible row.
						adapter.notifyDataSetChanged();
					}
				});
			}
						
			return null;
		}
		
		@Override
		protected void onPostExecute(Void value) {
			super.onPostExecute(value);
		}
	}
	
	/**
	 * Returns the response body, read in full, without looking at the status. The connection and
	 * the client are released before it is handed to the caller.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(urlString);
	    try {
	        HttpResponse response = httpClient.execute(request);
	        // Buffering the whole body into a byte array is what lets the finally block shut the
	        // connection manager down while the caller still has a readable stream.
	        return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
	    } finally {
	        httpClient.getConnectionManager().shutdown();
	    }
	}
	
	/**
	 * Keeps its own reference to the bound list to look friends up by position, and reuses row
	 * views through a ViewHolder stored in each view's tag.
	 */
	private class FriendAdapter extends ArrayAdapter<Friend> {

	    private ArrayList<Friend> items;

	    public FriendAdapter(Context context, int textViewResourceId, ArrayList<Friend> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            Friend friend = items.get(position);
	            View v = convertView;
	            ViewHolder holder;
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.invitefriendsrow, null);
	                holder = new ViewHolder();
	                holder.firstName = (TextView) v.findViewById(R.id.friend_firstName);
	                holder.lastName = (TextView) v.findViewById(R.id.friend_LastName);
	                holder.picture = (ImageView)v.findViewById(R.id.friend_image);
	                v.setTag(holder);
	                // The listener is attached once per inflated row and stays through recycling,
	                // so it reads the friend from the tag at click time instead of capturing this
	                // position's friend.
	                v.setOnClickListener(new View.OnClickListener(){

						public void onClick(View v) {
							ViewHolder tmpHolder = (ViewHolder) v.getTag();
							
							Bundle params = new Bundle();
							params.putString("message", "Check this out!");
						    params.putString("to", String.valueOf(tmpHolder.friend.getId()));
						    // The request carries a fixed message and the friend id as the "to"
						    // value; every outcome is only logged.
						    facebook.dialog(InviteFriendsScreen.this, "apprequests", params, new Facebook.DialogListener() {
						        public void onComplete(Bundle values) {
						            Log.e("FB Invite", "onComplete");
						        }
						        @Override
						        public void onFacebookError(FacebookError e) {
						            Log.e("FB Invite", "onFacebookError");

						        }

						        @Override
						        public void onError(DialogError e) {
						            Log.e("FB Invite", "onError");

						        }

						        @Override
						        public void onCancel() {
						            Log.e("FB Invite", "onCancel");

						        }
						    });

							
						}
	                	
	                });
	                
	            } else {
	                holder = (ViewHolder) v.getTag();
	            }
	            
	            if (friend != null && holder != null) {
	            	if(holder.firstName != null) {
	            		holder.firstName.setText(friend.getFirstName());
	            	}
	            	if(holder.lastName != null) {
	            		holder.lastName.setText(friend.getLastName());
	            	}
	            	if(holder.picture != null) {
	            		// Before its task finishes the friend's picture is null, which clears the
	            		// image, so a recycled row does not keep the previous friend's picture.
	            		holder.picture.setImageDrawable(friend.picture);
	            	}
	            	// Rebinding updates the holder's friend, so a row recycled from position 0 to
	            	// position 12 invites friend 12 when tapped.
	            	holder.friend = friend;
	            }
	            return v;
	    }
	    
	    class ViewHolder {
	    	public TextView firstName;
	    	public TextView lastName;
	    	public ImageView picture;
	    	public Friend friend;
	    }
	
	}
}
