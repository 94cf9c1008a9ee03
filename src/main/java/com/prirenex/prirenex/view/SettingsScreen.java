/*
 * Settings activity with an action bar offering up navigation and a logout item, plus buttons that
 * open other screens, invite Facebook friends or open the market page. Inviting first reads a
 * per-user "firstFbInviteCall" setting; on a first call a non-cancelable info dialog stores false
 * and then starts inviteFriends. inviteFriends starts Facebook authorization and opens the
 * app-request dialog, then sends the chosen recipient ids to InviteFriendsTask. Logout runs
 * LogoutTask in the background, signing out of Facebook and the server, then returns to the start
 * screen or shows an error dialog.
 */
package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.tasks.profile.InviteFriendsTask;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class SettingsScreen extends ActivityBase {

	/**
	 * Current logout task, used to ignore menu taps while it reports RUNNING; cleared by
	 * onPostExecute or onCancelled only when the activity is not finishing.
	 */
	private LogoutTask logoutTask;
	private MenuItem logoutItem;
	/**
	 * One session object shared by authorize in saveFacebookToken, the app-request dialog and
	 * logout in LogoutTask, so all three act on the same Facebook state.
	 */
	private Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// add logout menu item
		logoutItem = menu.add(R.string.settings_logout);
		logoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// The item was added without its own id, so it is matched by the reference kept in
		// onCreateOptionsMenu.
		if(item == logoutItem) {
			// check if previous logout task is still running
			if(this.logoutTask != null && this.logoutTask.getStatus() == AsyncTask.Status.RUNNING) {
				// ignore this call
				return true;
			}
			
			// create and start logout task
			logoutTask = new LogoutTask();
			logoutTask.executeMultithreaded();
		} 	else if (item.getItemId() == android.R.id.home) {
			//go backto home screen
	        Intent i = new Intent(this, StartScreenNew.class);
	        // Top activity should not be shown when go back with UP button
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsscreen);
		
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
	            ActionBar.LayoutParams.FILL_PARENT, 
	            ActionBar.LayoutParams.FILL_PARENT);
	    params.gravity = Gravity.RIGHT;
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(R.string.settings_title);
		// Makes the home icon deliver android.R.id.home to onMenuItemSelected, which opens
		// StartScreenNew.
		actionbar.setDisplayHomeAsUpEnabled(true);
				
		Button btnEditProfile = (Button) findViewById(R.id.btn_edit_profile);
		btnEditProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsScreen.this, AccountDataScreen.class);
				startActivity(i);		
			}
		});

		Button btnFacebookSettings = (Button) findViewById(R.id.btn_facebook_settings);
		btnFacebookSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsScreen.this, FacebookSettingsScreen.class);
				startActivity(i);		
			}
		});
		
		Button btnPaypalSettings = (Button) findViewById(R.id.btn_paypal_settings);
		btnPaypalSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsScreen.this, PaypalScreen.class);
				startActivity(i);		
			}
		});
		
		Button btnInviteFriends = (Button) findViewById(R.id.btn_invite_friends);
		btnInviteFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//check if we need to describe invite friends thing
				Cursor settings = User.readFromProvider(getContentResolver(), getPrireNexApplication().getLoggedInUserId(), "firstFbInviteCall");
				// Defaults to true when the cursor has no row, so a user without a stored value
				// sees the info dialog.
				boolean firstcall = true;
				if(settings.moveToFirst() && !settings.isAfterLast() ){
					// Boolean.valueOf yields true only for "true" in any letter case; null or any
					// other text yields false.
					firstcall = Boolean.valueOf(settings.getString(0));
				}
				settings.close();
				
				if(firstcall){
					final Dialog infobox = new Dialog(SettingsScreen.this, R.style.projectlistRatingDialog);
			        infobox.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        infobox.setContentView(R.layout.invite_info_dialog);
			        // Not cancelable, so the close button is the only way out and the flag is
			        // always saved before inviting.
			        infobox.setCancelable(false);
			        Button btnClose = (Button) infobox.findViewById(R.id.btn_close);
			        btnClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ContentValues values = new ContentValues();
							values.put("firstFbInviteCall", false);
							
							// Stored before inviting, so later clicks skip the info dialog and go
							// straight to inviteFriends.
							User.saveToContentProvider(getContentResolver(), getPrireNexApplication().getLoggedInUserId(), values );
							infobox.dismiss();
							
							inviteFriends();
						}
					});
			        
			        infobox.show();
				}else{
					inviteFriends();
				}
				
			}
		});

		Button btnRateOurApp = (Button) findViewById(R.id.btn_rate_our_app);
		btnRateOurApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prirenex.prirenex")));
			}
		});

	}
	
	private void inviteFriends(){
		// authorize returns before its listener runs, so the request dialog below opens right away
		// rather than from authorization's onComplete.
		saveFacebookToken();
		
		//create parameter bundle
		Bundle parameters = new Bundle();
	    parameters.putString("message", "Check this out!");
	    
	    facebook.dialog(this, "apprequests",
	            parameters, new Facebook.DialogListener() {

	            @Override
	            public void onComplete(Bundle values) {
	            	// Recipient ids arrive as keys to[0], to[1], … and the loop stops at the first
	            	// missing index; with to[0]="11" and to[1]="22" the string becomes "11,22,".
	            	int counter = 0;
	            	String ids = "";
	            	String currentId = values.getString("to["+counter+"]");
	            	while(currentId != null ){
	            		ids = ids + currentId +",";
	            		currentId = values.getString("to["+(++counter)+"]");
	            	}
	            	
	            	// Empty when no recipient was chosen, in which case no task starts; otherwise
	            	// the trailing comma is cut, turning "11,22," into "11,22".
	            	if(ids.length()>0){
	            		ids = ids.substring(0, ids.length()-1);
	            		
	            		//start task to notify db about invites
	            		InviteFriendsTask task = new InviteFriendsTask(getPrireNexApplication() ,ids, getPrireNexApplication().getCurrentFacebookToken());
						task.executeMultithreaded();
	            	}
	            }

				@Override
				public void onFacebookError(FacebookError e) {
					Log.e("FB Invite", "onFacebookError:" + e.getMessage());
					// The prepared error is displayed only while the activity is not finishing.
					prepareDialog(e.getErrorType(), e.getMessage());
					if(!isFinishing()){
						showMessageDialog();
					}
				}

				@Override
				public void onError(DialogError e) {
					Log.e("FB Invite", "onError:" + e.getMessage());
				}

				@Override
				public void onCancel() {
					Log.e("FB Invite", "onCancel");
				}
	        }
	    );
	}
	
	private void saveFacebookToken(){
		
		// FORCE_DIALOG_AUTH makes authorization use the web dialog instead of single sign-on
		// through the Facebook app.
		facebook.authorize(this, PrireNexConstants.FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
			
			public void onFacebookError(FacebookError error) {
				Log.e("Accountscreen", "onFBError" + error.getMessage());
			}
			
			public void onError(DialogError e) {
				Log.e("Accountscreen", "onError" + e.getMessage());
			}
			
			public void onComplete(Bundle values) {
				// Passes the authorized session to the application, which inviteFriends later
				// reads the token from.
				getPrireNexApplication().saveFacebookParameters(facebook);
			}
			
			public void onCancel() {
				Log.e("Accountscreen", "onCancel");
			}
		});
	}
	
	/**
	 * The AsyncTask used for the logout task
	 *
	 */
	private class LogoutTask extends MultithreadedAsyncTask<Void, Void, Boolean> {

		/**
		 * When offline, the task is cancelled before doInBackground, so onCancelled runs and leads
		 * to the no-connection screen while the progress dialog was already requested.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(!isFinishing()) {
				showProgressDialog();
			}

			// cancel task when application is not online
			// -> WARNING onCancelled will be called instead of onPostExecute
			if(!getPrireNexApplication().isOnline()) {
				this.cancel(true);
			}
			
		}

		/**
		 * Facebook logout failures are only printed and server logout is still attempted; an API
		 * failure prepares an error dialog with the error title and returns false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			//sign out from facebook
			
			try {
				facebook.logout(SettingsScreen.this);
				
				getPrireNexApplication().saveFacebookParameters(facebook);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			AuthenticationHelper authHelper = new AuthenticationHelper(getPrireNexApplication().getHttpContext(), SettingsScreen.this);
			
			Boolean retVal = null;
			try {
				retVal = authHelper.doLogout();
			} catch (ApiCallFailedException e) {

				// error => show message from exception
				Resources res = getResources();
				prepareDialog(res.getString(R.string.txt_dialog_title_error), e.getMessage());

				retVal = false;
			}
			return retVal;
		}

		/**
		 * When the activity is finishing nothing happens, and logoutTask is left as is.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(!isFinishing()) {
				logoutTask = null;

				// process task result
				if(result) {
					getPrireNexApplication().setLoggedOut();
					Intent i = new Intent(SettingsScreen.this, StartScreenNew.class);
					// Top activity should not be shown when go back with UP button
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if(!isFinishing()) {
				logoutTask = null;
			}

			// no connection screen has to be shown
			proceedToNoConnectionScreen();
		}

	}
	
}
