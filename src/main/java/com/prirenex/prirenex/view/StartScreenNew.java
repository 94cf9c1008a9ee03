/*
 * Shows the logged-in user's home screen: name, state, earnings, star rating and avatar, plus
 * buttons that lead to messages, recording, the guide and friend invites. onCreate first sends a
 * user with no stored id (0) to registration. Otherwise it starts a profile sync, wires the views,
 * registers for push when no token is stored, checks the camera resolution and handles any push
 * extras. Two cursor loaders read the user row and the messages, and onLoadFinished routes them by
 * loader id. The avatar chooser lists camera and gallery activities, and a picked image ends in
 * onActivityResult, which forwards it to the crop screen.
 */
package com.prirenex.prirenex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.libraries.urlImageHelper.UrlImageViewHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.Message;
import com.prirenex.prirenex.logic.SelectImageDialogAdapter;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.tasks.profile.InviteFriendsTask;
import com.prirenex.prirenex.logic.tasks.profile.SynchronizeProfileDataTask;
import com.prirenex.prirenex.view.apihelper.CamcorderProfileFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.List;

public class StartScreenNew extends FragmentActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {
	private ImageButton btnMessages, btnRec, btnGuide, btnFriends,btnWatch;
	private TextView userName, stateName, earnings;
	private ImageView avatar, star1, star2, star3, star4, star5;
	private MenuItem settings;
	/**
	 * One client instance serves both saveFacebookToken (authorize) and inviteFriends (request
	 * dialog), and it is this instance that is handed to saveFacebookParameters.
	 */
	private Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);
	private Dialog selectImageDialog;
	/**
	 * Ties callIntentForResult to onActivityResult; results for any other request code are ignored
	 * there.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item is kept in a field because onMenuItemSelected recognises it by reference; it is
		// added without an id.
		settings = menu.add("settings");
		settings.setIcon(R.drawable.settings_icon);
		settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Every selection returns true and so counts as handled, but only the settings item starts
		// a screen.
		if (item == settings) {
			Intent i = new Intent(this, SettingsScreen.class);
			startActivity(i);
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startscreennew);
		// An id of 0 means no user is logged in; the return stops onCreate before it binds views
		// or starts loaders or a sync for a missing user.
		if(getPrireNexApplication().getLoggedInUserId()==0)
		{
			Intent intent = new Intent(getApplicationContext(),
					ChooseRegisterScreen.class);
			startActivity(intent);
			finish();
			return;
		}

		Cursor cursor = User.readFromProvider(getContentResolver(), getPrireNexApplication().getLoggedInUserId(),
				"renewalToken");
		// Stays empty when the provider has no row for the user; the sync task is started with it
		// either way.
		String renewalToken = "";
		if (cursor.moveToFirst() && !cursor.isAfterLast())
			renewalToken = cursor.getString(0);
		cursor.close();
		new SynchronizeProfileDataTask(getPrireNexApplication(), renewalToken).executeMultithreaded();
		getSupportActionBar().setHomeButtonEnabled(false);

		getSupportActionBar().setLogo(R.drawable.cl_logo);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		userName = (TextView) findViewById(R.id.txt_user_name);
		stateName = (TextView) findViewById(R.id.txt_user_state);
		earnings = (TextView) findViewById(R.id.txt_earnings);
		avatar = (ImageView) findViewById(R.id.avatar);
		
		// This must run before the avatar listener below, because that listener shows the chooser
		// held in selectImageDialog.
		this.buildSelectImageDialog();
		
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectImageDialog.show();
		
			}
		});

		star1 = (ImageView) findViewById(R.id.star1);
		star2 = (ImageView) findViewById(R.id.star2);
		star3 = (ImageView) findViewById(R.id.star3);
		star4 = (ImageView) findViewById(R.id.star4);
		star5 = (ImageView) findViewById(R.id.star5);

		btnMessages = (ImageButton) findViewById(R.id.btn_messages);
		btnMessages.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(StartScreenNew.this, MessagesScreen.class);
				startActivity(i);

			}

		});

		btnRec = (ImageButton) findViewById(R.id.btn_rec);
		btnRec.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Resources res = getResources();
				// Recording needs external storage; without it only the warning dialog appears.
				if (getPrireNexApplication().isSdPresent()) {
					Intent intent = new Intent(StartScreenNew.this, ProjectListNew.class);
					startActivity(intent);
				} else {
					prepareDialog(res.getString(R.string.txt_sd_card_warning_title),
							res.getString(R.string.txt_sd_card_not_available));
					showMessageDialog();
				}

			}

		});

		btnGuide = (ImageButton) findViewById(R.id.btn_guide);
		btnGuide.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Intent intent;
				intent = new Intent(StartScreenNew.this, GuideScreen.class);
				startActivity(intent);
			}

		});

		btnFriends = (ImageButton) findViewById(R.id.btn_friends);
		btnFriends.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {

				Cursor cursor = User.readFromProvider(getContentResolver(), getPrireNexApplication()
						.getLoggedInUserId(), "firstFbInviteCall");
				// Defaults to true when no row exists. Boolean.valueOf gives true only for the
				// text "true" in any letter case, so any other stored value counts as already
				// shown.
				boolean firstInvite = true;				
				if (cursor.moveToFirst() && !cursor.isAfterLast()) {
					firstInvite = Boolean.valueOf(cursor.getString(0));
				}
				cursor.close();
								
				if(firstInvite){					
					// This local is the info dialog only, so dismissing it leaves the image chooser
					// alone.
					final Dialog infobox;
					infobox = new Dialog(StartScreenNew.this, R.style.projectlistRatingDialog);
					infobox.requestWindowFeature(Window.FEATURE_NO_TITLE);
					infobox.setContentView(R.layout.invite_info_dialog);
					infobox.setCancelable(false);
	
					Button btnClose = (Button) infobox.findViewById(R.id.btn_close);
					btnClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		
							// The flag is stored as false before the invite starts, so the info
							// box appears only on the first invite.
							ContentValues values = new ContentValues();
							values.put("firstFbInviteCall", Boolean.valueOf(false));
							User.saveToContentProvider(getContentResolver(), getPrireNexApplication().getLoggedInUserId(), values);							
							infobox.dismiss();
							inviteFriends();
							
						}						
					});
					infobox.show();
				}				
				else{
					inviteFriends();
				}
			}

		});

		Button recButton = (Button) findViewById(R.id.startscreen_btn_new_project);
		recButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Resources res = getResources();
				// Same storage check and warning as the record image button.
				if (getPrireNexApplication().isSdPresent()) {
					Intent intent = new Intent(StartScreenNew.this, ProjectListNew.class);
					startActivity(intent);
				} else {
					prepareDialog(res.getString(R.string.txt_sd_card_warning_title),
							res.getString(R.string.txt_sd_card_not_available));
					showMessageDialog();
				}

			}

		});

		/**
		 * Registration for push notifications
		 */
		if (getPrireNexApplication().getC2DMToken().equals("")) {
			// Registration is requested only while no push token is stored; the PendingIntent
			// identifies this app to the service, and the sender extra names the account allowed
			// to push.
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));		
			intent.putExtra("sender", "push-sender@app.example");
			startService(intent);
		}

		CamcorderProfile highQualityProfile = CamcorderProfileFactory.getCamcorderProfile();
		// For example, a 640x480 profile passes, while a 320x240 profile or a null profile marks
		// the camera insufficient; this code never sets the flag back to true.
		if (highQualityProfile == null || highQualityProfile.videoFrameHeight < 480 || highQualityProfile.videoFrameWidth < 480) {
			getPrireNexApplication().setIsCameraSufficient(false);
		}
		// The warning appears only when the camera is insufficient and runBefore() is false, and
		// in that case push extras are not handled on this launch.
		if(!getPrireNexApplication().getIsCameraSufficient() && !getPrireNexApplication().runBefore()){
			prepareDialog(getResources().getString(R.string.txt_error_occured),
					getResources().getString(R.string.camera_resolution_too_low));
			showMessageDialog();
		}
		else{
			handlePushIntent(getIntent());
		}
		
		// These ids must match the cases in onCreateLoader and the id checks in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
		getSupportLoaderManager().initLoader(1, null, this);
	}

	/**
	 * Starts the authorization dialog and then opens the app-request dialog straight away without
	 * waiting for it.
	 */
	private void inviteFriends(){
		this.saveFacebookToken();
		Bundle parameters = new Bundle();
		parameters.putString("message", "Check this out!");
		facebook.dialog(this, "apprequests", parameters, new Facebook.DialogListener() {
			
			@Override
			public void onComplete(Bundle values) {

				// Chosen recipients come back under the keys to[0], to[1] and so on, and the loop
				// stops at the first missing index; with ids 7 and 9 the string builds as "7,9,".
				int counter = 0;
				String ids = "";
				String currentId = values.getString("to[" + counter + "]");

				while(currentId != null){

					ids += currentId + ",";
					counter++;
					currentId = values.getString("to[" + counter + "]");
				}

				if(ids.length()>0){

					// Drops the trailing comma, so "7,9," becomes "7,9"; the task runs only when
					// at least one recipient was chosen.
					ids = ids.substring(0, ids.length()-1);
					InviteFriendsTask invite = new InviteFriendsTask(getPrireNexApplication(), ids,  getPrireNexApplication()
							.getCurrentFacebookToken());
					invite.executeMultithreaded();
				}
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.e("FB Invite", "onFacebookError:" + e.getMessage());
				prepareDialog(e.getErrorType(), e.getMessage());
				// A dialog cannot be shown while the activity is finishing, so the text is only
				// prepared in that case.
				if(!isFinishing())
					showMessageDialog();
								
			}

			@Override
			public void onError(DialogError e) {
				Log.e("FB Invite", "onError:" + e.getMessage());
			}

			@Override
			public void onCancel() {
				Log.e("FB Invite", "onCancel");
			}
		});
	}
	
	private void saveFacebookToken() {
		// FORCE_DIALOG_AUTH makes the SDK use its own web login dialog rather than single sign-on.
		facebook.authorize(this, PrireNexConstants.FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH,
				new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				// Parameters are saved only on success; the other outcomes only log.
				getPrireNexApplication().saveFacebookParameters(facebook);
			}

			@Override
			public void onFacebookError(FacebookError error) {
				Log.e("Accountscreen", "onFBError" + error.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				Log.e("Accountscreen", "onError" + e.getMessage());
			}

			@Override
			public void onCancel() {
				Log.e("Accountscreen", "onCancel");
			}

		});
	}



	private void updateUserValues(User user){
		// A null user, or one whose id is not the logged-in id, leaves every view unchanged.
		if(user != null
				&& user.getId() == getPrireNexApplication().getLoggedInUserId()){
			if(userName != null)
				userName.setText(user.getFirstName()+" "+user.getLastName());
			if(stateName != null)
				stateName.setText(mapStateCodeToString(user.getState()));
			if(earnings != null){
				// Earnings are in cents: 1250 gives "12.5", which is padded to "12.50" and shown
				// as "12,50 €".
				String amount = String.valueOf(user.getEarnings()/100.f);
				int separatorIndex = amount.indexOf(".");
				if(amount.substring(separatorIndex+1).length() == 1){
					amount += "0";
				}
				earnings.setText(amount.replace(".", ",")+" €");
			}

			showStarsByRating(user.getAvgVideoRating());

			if(avatar != null){
				UrlImageViewHelper.setUrlDrawable(avatar, user.getProfilePicture(),R.drawable.avatar);
			}
		}
	}
	private void updateMessages(ArrayList<Message> msgs){
		System.out.println(msgs);
	}


	private void showStarsByRating(float rating){
		// The rating is halved into star units: 7.0 gives 3.5, so count is 3, stars 1 to 3 are
		// full and star 4 is half.
		float starRating = rating/2.f;
		int count = (int)starRating;

		// The cases without break fall through, so a count of n fills stars n down to 1; a count
		// outside 1 to 5 fills none.
		switch (count) {

		case 5: if(star5 != null) star5.setImageResource(R.drawable.star_full);
		case 4: if(star4 != null) star4.setImageResource(R.drawable.star_full);
		case 3: if(star3 != null) star3.setImageResource(R.drawable.star_full);
		case 2: if(star2 != null) star2.setImageResource(R.drawable.star_full);
		case 1: if(star1 != null) star1.setImageResource(R.drawable.star_full);
		break;

		default:

			break;
		}

		// remaining fraction: from 0.8 on the next star is full, from 0.3 on it is half
		float fraction = starRating - count;
		// A fraction of 0.8 or more rounds the next star up to full, and one from 0.3 up to 0.8
		// draws it half; below 0.3 nothing more is drawn.
		boolean isFullRounded = fraction >= 0.8;
		// count <= 4 keeps the partial star within five stars. When count is 0, the inner switch
		// has no case, so no partial star is drawn either.
		if (fraction >= 0.3 && count <= 4){
			int starImage = isFullRounded ? R.drawable.star_full : R.drawable.star_half;
			switch (count) {

			case 1: if(star2 != null) star2.setImageResource(starImage);
			break;
			case 2: if(star3 != null) star3.setImageResource(starImage);
			break;
			case 3: if(star4 != null) star4.setImageResource(starImage);
			break;
			case 4: if(star5 != null) star5.setImageResource(starImage);
			break;

			default:

				break;
			}
		}
	}

	/**
	 * State codes 0 to 4 map to five strings; any other code shows "undefined".
	 */
	private String mapStateCodeToString(int state){
		switch (state) {
		case 0: return getString(R.string.state1_txt);
		case 1: return getString(R.string.state2_txt);
		case 2: return getString(R.string.state3_txt);
		case 3: return getString(R.string.state4_txt);
		case 4: return getString(R.string.state5_txt);
		default: return "undefined" ;
		}		
	}

	@Override
	protected void onResume() {

		// Checks the login again on every resume, so if the id is 0 when the activity returns, it
		// sends the user to registration.
		if (getPrireNexApplication().getLoggedInUserId() == 0) {
			Intent intent = new Intent(getApplicationContext(), ChooseRegisterScreen.class);
			startActivity(intent);
			finish();
		}
		super.onResume();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {			
			if (resultCode == Activity.RESULT_OK) {
				Uri chosenImageUri = data.getData();
				// A gallery pick returns a content URI. Otherwise the extras bundle goes to the
				// crop screen, since a capture without an output target puts its thumbnail there.
				if (chosenImageUri != null){
					Intent i = new Intent(this,CropImageScreen.class);
					i.putExtra("image-path", chosenImageUri.toString());
					i.putExtra("scale", true);
					startActivity(i);
				}

				else {
					Bundle extras = data.getExtras();
					Intent i = new Intent(this, CropImageScreen.class);
					i.putExtra("image-data", extras);
					i.putExtra("scale", true);
					startActivity(i);						
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		String selection;
		// Id 0 loads the user row and id 1 the messages, both filtered by the logged-in id; any
		// other id returns null.
		switch (id) {
		case 0:
			String[] projectionUser = {					
					"userId",
					"avgVideoRating",
					"city",
					"confirmed",
					"country",
					"earnings",
					"fbConnected",
					"fbMail",
					"firstName",
					"lastName",
					"mail",
					"paypalMail",
					"profilePicture",
					"state",					
					"renewalToken",
					"street",
					"zipcode",
					"firstCategoriesCall",
					"firstFbInviteCall",
					"claimedTopics"
											
			};
			 // The numeric id is quoted inside the selection, e.g. userId='42'.
			 selection = "userId='"
					+ getPrireNexApplication().getLoggedInUserId() + "'";
			 loader = new CursorLoader(this, VideoContentProvider.USER_URI, projectionUser,
					selection, null, null);
			break;
			
		case 1:
			String[] projectionMessages = {
					"msgId",
					"userId",
					"title",
					"createdAt",
					"workflowState",
					"url",
					"iconUrl"
			};
			selection = "userId='"
					+ getPrireNexApplication().getLoggedInUserId() + "'";
			loader = new CursorLoader(this, VideoContentProvider.MESSAGE_URI, projectionMessages,
					selection, null, null);
			break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Routes each result by loader id: id 0 refreshes the user views and id 1 the messages.
		if(loader.getId() == 0){
			User user = User.getUserFromCursor(cursor, getPrireNexApplication().getLoggedInUserId());
			updateUserValues(user);
		}
		if(loader.getId() == 1){
			ArrayList<Message> msgs = Message.getMessagesFromCursor(cursor, getPrireNexApplication().getLoggedInUserId());
			updateMessages(msgs);
		}
		
	}

	/**
	 * No cursor is kept after onLoadFinished, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		
	}	
	
	private void handlePushIntent(Intent intent) {

		// Push data arrives as the extras "message", "goto" and "time".
		if(intent.getExtras() != null){
			String message = intent.getExtras().getString("message");
			String gotoActivity = intent.getExtras().getString("goto");
			String time = intent.getExtras().getString("time");
			String lastTime = getPrireNexApplication().getHandledMessage();

			// The time value is the key that prevents repeats: it is stored as handled, so the
			// same intent delivered again through getIntent or onNewIntent is skipped.
			if(message != null && !message.equals("")
					&& time != null && !time.equals("")
					&& !time.equals(lastTime)){
				getPrireNexApplication().setHandledMessage(time);

				// "my_videos" hands the message to the project list; any other or missing target
				// shows it in a dialog instead.
				if("my_videos".equals(gotoActivity)){

					Intent i = new Intent(getApplicationContext(), ProjectListNew.class);
					i.putExtra("message", message);
					startActivity(i);

				}

				else{
					prepareDialog("Nachricht", message);
					showMessageDialog();

				}
			}
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Later push intents reach this existing instance here instead of through onCreate.
		handlePushIntent(intent);

	}
	
	private void buildSelectImageDialog() {
		
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
			
		Intent camIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		ArrayList<SelectImageDialogAdapter.IntentHolder> intentList = new ArrayList<SelectImageDialogAdapter.IntentHolder>();

		List<ResolveInfo> listCam = getPackageManager().queryIntentActivities( camIntent, 0);

		// Each resolved activity becomes one explicit entry, with its component set, so a pick
		// launches that exact app; camera entries come before gallery entries.
		for (ResolveInfo res : listCam) {
			Intent finalIntent = new Intent(camIntent);
			finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

			SelectImageDialogAdapter.IntentHolder tmpHolder = new SelectImageDialogAdapter.IntentHolder();
			tmpHolder.intent = finalIntent;
			tmpHolder.name = res.loadLabel(getPackageManager()).toString();
			tmpHolder.icon = res.loadIcon(getPackageManager());
			intentList.add(tmpHolder);
		}
		
		List<ResolveInfo> listGallery = getPackageManager().queryIntentActivities( galleryIntent, 0);

		for (ResolveInfo res : listGallery) {
			Intent finalIntent = new Intent(galleryIntent);
			finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

			SelectImageDialogAdapter.IntentHolder tmpHolder = new SelectImageDialogAdapter.IntentHolder();
			tmpHolder.intent = finalIntent;
			tmpHolder.name = res.loadLabel(getPackageManager()).toString();
			tmpHolder.icon = res.loadIcon(getPackageManager());
			intentList.add(tmpHolder);
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle(R.string.dialog_select_action);

		ad.setIcon(android.R.drawable.ic_dialog_info);

		// With -1 no row is preselected and the click listener does nothing. The adapter receives
		// this activity, and callIntentForResult is what launches a chosen intent.
		ad.setSingleChoiceItems(new SelectImageDialogAdapter(
				R.layout.select_image_dialog_row, intentList, this), -1,
				new android.content.DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		selectImageDialog = ad.create();
	}
	
	/**
	 * Dismisses the chooser first and then starts the intent with request code 100, so the result
	 * arrives in onActivityResult.
	 */
	public void callIntentForResult(Intent i) {
		this.selectImageDialog.dismiss();
		startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

}
