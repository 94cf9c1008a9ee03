/*
 * Activity for the logged-in user's account, with a flipper that holds a profile form on one tab
 * and the Facebook link state on the other. On creation it loads the profile in the background.
 * Its buttons save profile and password changes, connect or disconnect Facebook, open the like
 * page, send invites and log out. Each network action is its own MultithreadedAsyncTask subclass
 * kept in a field, and a click starts a new one only when the last is not RUNNING. Each task's
 * onPostExecute ends in resetStat and shows either fillData or a message staged by prepareDialog
 * in doInBackground. Between onStart and onStop the activity is bound to TransferService, so a
 * logout can tell it to cancel uploads.
 */
package com.prirenex.prirenex.view;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.Friend;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.service.TransferService;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountScreen extends ActivityBase {

	/**
	 * Log tag for the profile task and the service connection; the Facebook callbacks log under
	 * their own literal tags.
	 */
	private static final String TAG = "AccountScreen";

	// The facebook object
	Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);

	/** Messenger for communicating with service. */
	Messenger mServiceMessenger = null;
	/**
	 * Wraps handler and is sent as replyTo in both the register and the unregister message, so the
	 * service sees the same client object both times; it is set in onServiceConnected.
	 */
	Messenger inMessenger = null;

	/* Flag indicating whether we have called bind on the service. */
	boolean isBound = false;

	// background tasks
	private LogoutTask logoutTask;
	/**
	 * Each field holds the most recently started task of its kind. Click handlers check its status
	 * to avoid running two at once, and resetStat nulls all of them.
	 */
	private UpdateProfileTask updateProfileTask;
	private GetProfileDataTask getProfileDataTask;
	private ConnectWithFacebookTask connectWithFacebookTask;
	private DisconnectWithFacebookTask disconnectWithFacebookTask;

	/**
	 * Profile form inputs; fillData fills them from a User, and the update click copies all but
	 * mail back into a clone.
	 */
	private EditText firstName;
	private EditText lastName;
	private EditText street;
	private EditText zipcode;
	private EditText city;
	private EditText mail;
	private EditText currentPassword;
	private EditText newPassword;
	private EditText confirmPassword;

	// the currently displayed user
	private User user;

	/**
	 * Facebook tab widgets, whose visibility fillData sets from the user's connection state.
	 */
	private Button connect;
	private Button disconnect;
	private Button like;
	private Button invite;
	private TextView connected;
	private TextView email;
	private TextView disconnected;

	/**
	 * Child 0 is the profile data tab, child 1 the Facebook tab, matching the indexes set by the
	 * two tab buttons.
	 */
	private ViewFlipper flipper;

	// the button to change the data
	private Button btn_update_profile;

	// the button to logout
	private Button btn_logout;

	// the two buttons to choose the left and right tab
	private Button btn_data;
	private Button btn_facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, or each lookup returns null.
		setContentView(R.layout.accountscreen);

		// initialize the edittexts
		firstName = (EditText) findViewById(R.id.firstname);
		lastName = (EditText) findViewById(R.id.lastname);
		street = (EditText) findViewById(R.id.street);
		zipcode = (EditText) findViewById(R.id.zip);
		city = (EditText) findViewById(R.id.city);
		mail = (EditText) findViewById(R.id.mail);
		// Removing the key listener makes the mail field read-only; its text comes only from
		// fillData and is never copied into the updated user.
		mail.setKeyListener(null);

		currentPassword = (EditText) findViewById(R.id.current_password);
		newPassword = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.password_confirmation);

		like = (Button) findViewById(R.id.btn_fblike);
		disconnect = (Button) findViewById(R.id.btn_fbdisconnect);
		connect = (Button) findViewById(R.id.btn_fbconnect);
		invite = (Button) findViewById(R.id.btn_fbinvite);
		connected = (TextView) findViewById(R.id.txt_connected_facebook);
		disconnected = (TextView) findViewById(R.id.txt_disconnected_facebook);
		email = (TextView) findViewById(R.id.txt_mail);

		flipper = (ViewFlipper) findViewById(R.id.flipper);

		// prepare the logout button
		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap while a logout is still RUNNING is ignored, but a finished or
				// cancelled task is replaced.
				if (logoutTask == null
						|| logoutTask.getStatus() != AsyncTask.Status.RUNNING) {

					logoutTask = new LogoutTask();
					logoutTask.executeMultithreaded();
				}

			}
		});

		// prepare the update data button
		btn_data = (Button) findViewById(R.id.btn_data);
		btn_data.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tab switch: the background swap marks the selected tab dark, then the flipper
				// shows the matching child.
				adjustForLeftTab();
				flipper.setDisplayedChild(0);
			}
		});
		btn_facebook = (Button) findViewById(R.id.btn_facebook);
		btn_facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adjustForRightTab();
				flipper.setDisplayedChild(1);
			}
		});

		// prepare the update profile button
		btn_update_profile = (Button) findViewById(R.id.btn_update_profile);
		btn_update_profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is updated until a profile has loaded, since the update starts from it.
				if (user != null && (updateProfileTask == null
						|| updateProfileTask.getStatus() != AsyncTask.Status.RUNNING)) {

					// button is locked until task is finished
					btn_update_profile.setClickable(false);

					// prepare Bundle
					Bundle bnd = new Bundle();
					// Edits go into a clone, so this.user keeps the last profile the server
					// returned until fillData replaces it. If the update fails, user stays
					// unchanged while the fields keep the typed text.
					User newUser = user.clone();
					newUser.setFirstName(firstName.getText().toString());
					newUser.setLastName(lastName.getText().toString());
					newUser.setStreet(street.getText().toString());
					newUser.setZipCode(zipcode.getText().toString());
					newUser.setCity(city.getText().toString());
					// These four bundle keys must match the ones UpdateProfileTask.doInBackground
					// reads.
					bnd.putSerializable("user", newUser);
					bnd.putString("currentPw", currentPassword.getText()
							.toString());
					bnd.putString("newPw", newPassword.getText().toString());
					bnd.putString("confirmationPw", confirmPassword.getText()
							.toString());

					updateProfileTask = new UpdateProfileTask();
					// The update button stays unclickable until resetStat or fillData runs after
					// the task ends.
					updateProfileTask.executeMultithreaded(bnd);
				}

			}
		});

		// Facebook like button

		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						WebViewScreen.class);
				// The like URL is the base URL plus FACEBOOK_LIKE, with the %language_token%
				// placeholder swapped for the localized language_token string, and WebViewScreen
				// receives it under the "url" extra.
				String url = PrireNexConstants.getBaseUrl()
						+ PrireNexConstants.FACEBOOK_LIKE;

				url = url.replace("%language_token%", getResources().getString(
						R.string.language_token));
				i.putExtra("url", url);
				startActivity(i);

			}
		});

		// Facebook connect button

		connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This only starts the authorize flow. The task is created in the listener's
				// onComplete, so the RUNNING check covers just the server step, not a login dialog
				// that is already open.
				if (connectWithFacebookTask == null
						|| connectWithFacebookTask.getStatus() != AsyncTask.Status.RUNNING) {
					connectWithFacebook();
				}
			}
		});

		// Facebook disconnect button

		disconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (disconnectWithFacebookTask == null
						|| disconnectWithFacebookTask.getStatus() != AsyncTask.Status.RUNNING) {

					disconnectWithFacebookTask = new DisconnectWithFacebookTask();
					disconnectWithFacebookTask.executeMultithreaded();
				}
			}
		});

		// Facebook invite button

		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle parameters = new Bundle();
				// Invites go through the "apprequests" dialog with a fixed message. Completion,
				// dialog errors and cancel are only logged or ignored, and just a Facebook error
				// is shown, with its error type as the title.
				parameters.putString("message", "Check this out!");

				facebook.dialog(AccountScreen.this, "apprequests", parameters,
						new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
							}

							@Override
							public void onFacebookError(FacebookError e) {
								Log.e("FB Invite", "onFacebookError:"
										+ e.getMessage());
								prepareDialog(e.getErrorType(), e.getMessage());
								if (!isFinishing()) {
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
						});
			}
		});
		// Loads the profile as soon as the views are ready; the form stays empty and the update
		// click does nothing until fillData sets user.
		if (getProfileDataTask == null
				|| getProfileDataTask.getStatus() != AsyncTask.Status.RUNNING) {

			getProfileDataTask = new GetProfileDataTask();
			getProfileDataTask.executeMultithreaded();
		}
	}

	@Override
	protected void onResume() {

		// track the current view
		getPrireNexApplication().getTracker().trackPageView(
				"/Account/Details");

		super.onResume();
	}

	private void adjustForLeftTab() {
		btn_data.setBackgroundResource(R.drawable.layer_button_left_dark);
		btn_facebook.setBackgroundResource(R.drawable.layer_button_right);
	}

	private void adjustForRightTab() {
		btn_data.setBackgroundResource(R.drawable.layer_button_left);
		btn_facebook
				.setBackgroundResource(R.drawable.layer_button_right_dark);
	}

	/**
	 * Shared end point for the profile load, update, connect and disconnect tasks. It stores the
	 * user the update click will clone, unlocks the update button and redraws both tabs.
	 */
	protected void fillData(User user) {
		this.user = user;

		// unlock the update button
		btn_update_profile.setClickable(true);

		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());
		street.setText(user.getStreet());
		zipcode.setText(user.getZipcode());
		city.setText(user.getCity());
		mail.setText(user.getMail());
		// Connected shows disconnect, invite, the connected label and the Facebook mail and hides
		// connect; otherwise it is the reverse, and the Facebook mail text is hidden but left as
		// it was.
		if (user.isFbConnected()) {
			connect.setVisibility(View.GONE);
			disconnect.setVisibility(View.VISIBLE);
			invite.setVisibility(View.VISIBLE);
			connected.setVisibility(View.VISIBLE);
			email.setText(user.getFbMail());
			email.setVisibility(View.VISIBLE);
			disconnected.setVisibility(View.GONE);
		} else {
			connect.setVisibility(View.VISIBLE);
			disconnect.setVisibility(View.GONE);
			invite.setVisibility(View.GONE);
			connected.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
			disconnected.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nulling every task field lets the next click of any button start a fresh task. It also
	 * re-enables the update button and closes the progress or message dialog.
	 */
	private void resetStat() {
		logoutTask = null;
		updateProfileTask = null;
		getProfileDataTask = null;
		connectWithFacebookTask = null;
		disconnectWithFacebookTask = null;
		btn_update_profile.setClickable(true);
		closeDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the activity result to the Facebook SDK so the authorize listener in
		// connectWithFacebook gets its callback.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Requests PrireNexConstants.FACEBOOK_PERMISSIONS. A Facebook error and a dialog error are
	 * shown, a cancel is only logged.
	 */
	public void connectWithFacebook() {
		facebook.authorize(this, PrireNexConstants.FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH,
				new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						// The new session is saved to the application before its token is read
						// back and handed to ConnectWithFacebookTask as params[0].
						getPrireNexApplication().saveFacebookParameters(
								facebook);
						connectWithFacebookTask = new ConnectWithFacebookTask();
						connectWithFacebookTask
								.executeMultithreaded(getPrireNexApplication()
										.getCurrentFacebookToken());
					}

					@Override
					public void onFacebookError(FacebookError error) {
						Log.e("Accountscreen",
								"onFBError" + error.getMessage());
						prepareDialog(getResources().getString(R.string.txt_dialog_title_error), error.getMessage());
						showMessageDialog();
					}

					@Override
					public void onError(DialogError e) {
						Log.e("Accountscreen", "onError" + e.getMessage());
						prepareDialog(getResources().getString(R.string.txt_dialog_title_error), e.getMessage());
						showMessageDialog();
					}

					@Override
					public void onCancel() {
						Log.e("Accountscreen", "onCancel");
					}
				});

	}

	/**
	 * Requests the FACEBOOK_FRIENDS path with the stored token, turns the "data" array into Friend
	 * objects and opens InviteFriendsScreen with them under the "friends" extra.
	 */
	public void getFriendsFromFacebook() {
		Bundle parameters = new Bundle();
		parameters.putString("access_token", getPrireNexApplication()
				.getCurrentFacebookToken());
		AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebook);
		// The dialog is closed by resetStat on success, and by the message dialog on an error.
		if (!isFinishing()) {
			showProgressDialog();
		}
		// The runner calls these listener methods off the UI thread, so all dialog work is posted
		// through runOnUiThread.
		facebookRunner.request(PrireNexConstants.FACEBOOK_FRIENDS, parameters,
				new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onMalformedURLException(MalformedURLException e,
							Object state) {
						showFriendsRequestError(getResources().getString(R.string.txt_dialog_title_error), e.getMessage());
					}

					public void onIOException(IOException e, Object state) {
						showFriendsRequestError(getResources().getString(R.string.txt_dialog_title_error), e.getMessage());
					}

					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						showFriendsRequestError(getResources().getString(R.string.txt_dialog_title_error), e.getMessage());
					}

					public void onFacebookError(FacebookError e, Object state) {
						showFriendsRequestError("Facebook Error", e.getMessage());
					}

					@Override
					public void onComplete(String response, Object state) {
						try {
							JSONObject json = Util.parseJson(response);

							// org.json's getJSONArray throws JSONException when "data" is missing,
							// so such a response ends in the JSON Error dialog.
							JSONArray friends = json.getJSONArray("data");
							ArrayList<Friend> friendlist = new ArrayList<Friend>();
							if (friends != null) {
								for (int j = 0; j < friends.length(); j++) {
									// getSingleFriend returns null for an entry without a readable
									// id or name, and that null is added to the list as is.
									friendlist.add(getSingleFriend(friends
											.getJSONObject(j)));
								}
							}

							// prepare information for InviteFriendsScreen
							Intent i = new Intent(getApplicationContext(),
									InviteFriendsScreen.class);

							i.putExtra("friends", friendlist);
							if (!isFinishing()) {
								// resetStat is posted to the UI thread, and startActivity is
								// called straight from the runner's thread.
								AccountScreen.this.runOnUiThread(new Runnable() {
									public void run() {
										resetStat();
									}
								});
							}
							startActivity(i);

						} catch (final JSONException e) {
							AccountScreen.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									prepareDialog("JSON Error", e.getMessage());
									showMessageDialog();
								}

							});
						} catch (final FacebookError e) {
							AccountScreen.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									prepareDialog("Facebook Error",
											e.getMessage());
									showMessageDialog();
								}

							});
						}
					}
				});
	}

	/**
	 * Shows a failed friends request from the runner's thread on the UI thread; the message dialog
	 * also closes the request's progress dialog.
	 */
	private void showFriendsRequestError(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				prepareDialog(title, message);
				showMessageDialog();
			}
		});
	}

	/**
	 * Reads "id" as a long and "name" as a string. On a JSONException it prints the trace and
	 * returns null rather than a partial Friend.
	 */
	private Friend getSingleFriend(JSONObject object) {
		Friend tmpFriend = null;
		try {
			long id = object.getLong("id");
			String name = object.getString("name");
			tmpFriend = new Friend(id, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmpFriend;
	}

	/**
	 * Unlike the other tasks, its progress dialog is cancelable, and cancelling it cancels the
	 * task.
	 */
	private class GetProfileDataTask extends
			MultithreadedAsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!isFinishing()) {
				// cancelling the progress dialog cancels the task
				showProgressDialog(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						GetProfileDataTask.this.cancel(true);
					}
				});
			}
			// When offline, the task cancels itself, closes the dialog and moves to the
			// no-connection screen here, so its onCancelled only needs to reset state.
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
				if (!isFinishing()) {
					closeDialog();
				}
				proceedToNoConnectionScreen();
			}
		}

		@Override
		protected User doInBackground(Void... params) {
			User result = null;

			AuthenticationHelper authenticationHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), AccountScreen.this);

			try {
				// On success the user id is stored, local-only fields are merged into the result
				// and the result is saved to the content provider, all before the UI sees it.
				result = authenticationHelper.getProfile();
				if (result != null) {

					// update user id in preferences
					getPrireNexApplication().setLoggedInUserId(result.getId());

					// update the fields in the local ContentProvider database
					result.loadLocalDatafields(getContentResolver());
					result.saveToContentProvider(getContentResolver());
				}
			} catch (ApiCallFailedException e) {
				// The error text is staged from the background thread and shown by onPostExecute
				// when the result is null.
				Log.d(TAG, "GetProfileDataTask:" + e.getMessage());
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_error),
						e.getMessage());
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				resetStat();
				if (result != null) {
					fillData(result);
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Reached on an offline start or when the user cancels the progress dialog. Neither
			// path navigates here, since onPreExecute already handled the offline case.
			super.onCancelled();
			if (!isFinishing()) {
				resetStat();
			}
		}
	}

	/**
	 * Logs out from Facebook and PrireNex. If the logout is successful the
	 * application will proceed to the start screen.
	 * 
	 */
	private class LogoutTask extends MultithreadedAsyncTask<Void, Void, Boolean> {
		/**
		 * As in the other write tasks, an offline start cancels the task, and its onCancelled
		 * moves to the no-connection screen.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog();
			}
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			
			// logout to facebook
			try {
				// Facebook logout failures are only printed. The PrireNex logout still runs, and
				// the task's result depends on doLogout alone.
				facebook.logout(AccountScreen.this);
				getPrireNexApplication().saveFacebookParameters(facebook);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			AuthenticationHelper authenticationHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), AccountScreen.this);

			// logout to prirenex
			try {
				result = authenticationHelper.doLogout();
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_error),
						e.getMessage());
				// A failed call stages an error message and gives false, which onPostExecute turns
				// into the message dialog.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				resetStat();

				// reset the user id in the preferences
				getPrireNexApplication().setLoggedOut();

				if (result) {

					// Tell the service about the logout.
					if (mServiceMessenger != null) {
						Message msg = Message.obtain();
						msg.what = TransferService.MSG_CANCEL_ALL_UPLOADS;
						try {
							mServiceMessenger.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// go to start screen
					proceedToStartScreen(null);
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (!isFinishing()) {
				resetStat();
			}
			// The move to the no-connection screen happens even while finishing, unlike the
			// resetStat call above.
			proceedToNoConnectionScreen();
		}
	}

	/**
	 * params[0] is the bundle built in the update click handler, holding a User clone and three
	 * password strings.
	 */
	private class UpdateProfileTask extends
			MultithreadedAsyncTask<Bundle, Void, User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog();
			}
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected User doInBackground(Bundle... params) {
			User result = null;

			AuthenticationHelper authenticationHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), AccountScreen.this);

			try {
				Bundle bnd = params[0];

				User user = (User) bnd.getSerializable("user");
				String curPw = bnd.getString("currentPw");
				String newPw = bnd.getString("newPw");
				String confPw = bnd.getString("confirmationPw");

				// The server's reply, not the edited clone, is what fillData later shows; null
				// means an error message was staged.
				result = authenticationHelper.doUpdateProfile(user, curPw,
						newPw, confPw);
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_error),
						e.getMessage());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				resetStat();
				if (result != null) {
					fillData(result);
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (!isFinishing()) {
				resetStat();
			}
			proceedToNoConnectionScreen();
		}
	}

	/**
	 * params[0] is the Facebook access token read right after authorize succeeded.
	 */
	private class ConnectWithFacebookTask extends
			MultithreadedAsyncTask<String, Void, User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog();
			}
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected User doInBackground(String... params) {
			User result = null;

			AuthenticationHelper authenticationHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), AccountScreen.this);

			try {
				// A non-null result is the user with the link applied, and onPostExecute redraws
				// the Facebook tab from it.
				result = authenticationHelper.doFacebookConnect(params[0]);
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_error),
						e.getMessage());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				resetStat();
				if (result != null) {
					// connect successful, show the updated data
					fillData(result);
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (!isFinishing()) {
				resetStat();
			}
			proceedToNoConnectionScreen();
		}
	}

	private class DisconnectWithFacebookTask extends
			MultithreadedAsyncTask<Void, Void, User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog();
			}
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected User doInBackground(Void... params) {
			User result = null;

			AuthenticationHelper authenticationHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), AccountScreen.this);

			try {
				// Takes no input; the returned user should show the link removed, and fillData
				// redraws from it.
				result = authenticationHelper.doFacebookDisconnect();
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_error),
						e.getMessage());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				resetStat();
				if (result != null) {
					// disconnect successful, reset user object
					fillData(result);
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (!isFinishing()) {
				resetStat();
			}
			proceedToNoConnectionScreen();
		}
	}

	/** Handler of incoming messages from service. */
	private Handler handler = new Handler() {
		// Ignores every message; it exists only so the service has a replyTo Messenger to
		// register.
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/** TransferService bindings */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {

			Log.d(TAG, "onServiceConnected");
			// The binder is wrapped once per connection; this messenger is what LogoutTask uses to
			// cancel uploads.
			mServiceMessenger = new Messenger(binder);

			try {
				// register this client with the service
				Message msg = Message.obtain(null, TransferService.MSG_REGISTER_RECEIVER);
				// A new inMessenger is made on each connect and kept, so disconnectFromService
				// unregisters the same one.
				inMessenger = new Messenger(handler);
				msg.replyTo = inMessenger;
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even
				// do anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Log.d(TAG, "onServiceDisconnected");
			// Only the outgoing messenger is cleared; isBound stays true, so onStop still unbinds.
			mServiceMessenger = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop keeps the service link only while the screen
		// is visible.
		connectToService();
	}

	@Override
	protected void onStop() {
		super.onStop();

		disconnectFromService();
	}

	private void connectToService() {

		// isBound stops a second bind. If bindService fails it returns false, isBound stays false
		// and no unbind is tried later.
		if (!isBound) {
			Log.d(TAG, "connectToService");

			Intent intent = new Intent(this, TransferService.class);

			// Establish a connection with the service. We use an
			// explicit class name because we want a specific
			// service implementation that we know will be running in our
			// own process (and thus won't be supporting component
			// replacement by other applications).
			isBound = bindService(intent, conn, BIND_AUTO_CREATE);
		}
	}

	/**
	 * The client is unregistered first, while the messenger is still valid, and only then is the
	 * connection detached.
	 */
	private void disconnectFromService() {
		if (isBound) {
			Log.d(TAG, "disconnectFromService");
			// If we have received the service, and hence registered with it,
			// then here is where to back off.
			if (mServiceMessenger != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, TransferService.MSG_UNREGISTER_RECEIVER);
					msg.replyTo = inMessenger;
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}

			// Detach our existing connection.
			unbindService(conn);
			// Clearing the flag lets the next onStart bind again.
			isBound = false;
		}
	}
}
