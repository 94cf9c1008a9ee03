/*
 * Logs the user in either with email and password or through Facebook, and on success replaces
 * itself with StartScreenNew. Both ways run as background tasks with the same lifecycle:
 * onPreExecute shows a progress dialog and cancels when the device is offline, which ends in the
 * no-connection screen; doInBackground calls AuthenticationHelper and stores the user locally;
 * onPostExecute either moves on or shows the error dialog prepared in the background. The Facebook
 * way reuses the application's stored token when its session is valid, and otherwise authorizes
 * first, which needs onActivityResult to pass results on to the Facebook object.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Authenticates the user
 */
public class LoginScreen extends ActivityBase {

	private EditText editMail;
	private EditText editPassword;
	private TextView txtResetPw;
	private TextView txtRegister;

	/**
	 * Created in onCreate; authorize and authorizeCallback must go through this same instance.
	 */
	private Facebook facebook;
	/**
	 * The task fields let a click start a new login only when the previous one of the same kind is
	 * not running.
	 */
	private LoginStandardTask loginStandardTask;
	private LoginWithFacebookTokenTask loginWithFacebookTokenTask;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loginscreen);

		facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);
		editMail = (EditText) findViewById(R.id.login_mail);
		editPassword = (EditText) findViewById(R.id.login_password);
		txtResetPw = (TextView) findViewById(R.id.txt_reset_password);
		
		//set title
		this.getSupportActionBar().setTitle(R.string.txt_login_title);

		// The reset link opens ResetPasswordScreen without expecting a result.
		txtResetPw.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						ResetPasswordScreen.class);
				startActivity(i);
			}
		});

		Button loginFacebook = (Button) findViewById(R.id.btn_login_facebook);
		loginFacebook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The app has been authorized before
				if (getPrireNexApplication().isFacebookSessionValid()) {
					loginWithFacebookToken();
					
				}
				// The app has never been used to call facebook
				else {
					authorizeWithFacebook();
				}
			}
		});

		Button loginStandard = (Button) findViewById(R.id.btn_login);
		loginStandard.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A tap while a login is running is ignored and is not tracked either.
				if (loginStandardTask == null
						|| loginStandardTask.getStatus() != AsyncTask.Status.RUNNING) {
					loginStandardTask = new LoginStandardTask();
					// Email then password, the order doInBackground reads them in.
					loginStandardTask.executeMultithreaded(editMail.getText()
							.toString(), editPassword.getText().toString());

					//tracking
			    	getPrireNexApplication().getTracker().trackPageView("/Login/Server");
				}
			}
		});
	}

	/**
	 * Guarded like the standard login, so repeated calls while a token login runs start nothing.
	 */
	protected void loginWithFacebookToken() {
		if (loginWithFacebookTokenTask == null || loginWithFacebookTokenTask.getStatus() != AsyncTask.Status.RUNNING) {
			loginWithFacebookTokenTask = new LoginWithFacebookTokenTask();
			loginWithFacebookTokenTask.executeMultithreaded(getPrireNexApplication().getCurrentFacebookToken());
			
			//tracking
	    	getPrireNexApplication().getTracker().trackPageView("/Login/Facebook");
		}
	}

	public void authorizeWithFacebook() {
		// On success the session is saved before the token login, because loginWithFacebookToken
		// reads the token back from the application. Errors are shown, cancel only prints, and
		// the user stays on this screen.
		facebook.authorize(this, PrireNexConstants.FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				getPrireNexApplication().saveFacebookParameters(facebook);
				loginWithFacebookToken();
			}

			public void onFacebookError(FacebookError error) {
				prepareDialog(getResources().getString(R.string.txt_dialog_title_loginfail), error.getMessage());
				showMessageDialog();
			}

			public void onError(DialogError e) {
				prepareDialog(getResources().getString(R.string.txt_dialog_title_loginfail), e.getMessage());
				showMessageDialog();
			}

			public void onCancel() {
				System.out.println("");
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, an authorization that ran as a separate activity never reaches
		// the listener given in authorizeWithFacebook.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	private class LoginStandardTask extends
			MultithreadedAsyncTask<String, Void, User> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Dialogs are shown and closed only while the activity is not finishing.
			if (!isFinishing()) {
				showProgressDialog();
			}

			if (!getPrireNexApplication().isOnline()) {
				// Cancelling here means onCancelled runs instead of onPostExecute, sending the
				// user to the no-connection screen.
				cancel(true);
			}
		}

		@Override
		protected User doInBackground(String... params) {
			AuthenticationHelper authHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), LoginScreen.this);
			String email = params[0];
			String password = params[1];

			User user = null;
			try {
				// A failed call throws ApiCallFailedException, so user stays null and the dialog
				// prepared in the catch block is shown by onPostExecute.
				user = authHelper.doLogin(email, password, getPrireNexApplication().getC2DMToken());
				user.loadLocalDatafields(getContentResolver());
				getPrireNexApplication().setLoggedInUserId(user.getId());
				// The logged-in id is set and the user is written to the content provider only
				// after a successful login.
				user.saveToContentProvider(getContentResolver());
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_loginfail),
						e.getMessage());
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			super.onPostExecute(user);

			if (!isFinishing()) {
				closeDialog();

				if (user != null) {
					Intent i = new Intent(getApplicationContext(),
							StartScreenNew.class);
					startActivity(i);
					// Hands the caller ChooseRegisterScreen's close result code before finishing,
					// so going back does not return to this screen.
					setResult(ChooseRegisterScreen.RESULT_CODE_CLOSE);
					finish();
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (!isFinishing()) {
				closeDialog();
			}

			// The switch to the no-connection screen happens even when the activity is finishing.
			proceedToNoConnectionScreen();
		}
	}

	/**
	 * Same flow as LoginStandardTask, but logs in with a Facebook access token as its only
	 * parameter.
	 */
	private class LoginWithFacebookTokenTask extends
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
			AuthenticationHelper authHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(), LoginScreen.this);
			String accessToken = params[0];

			User user = null;
			try {
				user = authHelper.doFacebookLogin(accessToken, getPrireNexApplication().getC2DMToken());
				getPrireNexApplication().setLoggedInUserId(user.getId());
				user.loadLocalDatafields(getContentResolver());
				user.saveToContentProvider(getContentResolver());
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_loginfail),
						e.getMessage());
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			super.onPostExecute(user);

			if (!isFinishing()) {
				closeDialog();

				if (user != null) {
					Intent i = new Intent(getApplicationContext(),
							StartScreenNew.class);
					startActivity(i);
					setResult(ChooseRegisterScreen.RESULT_CODE_CLOSE);
					finish();
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (!isFinishing()) {
				closeDialog();
			}
			proceedToNoConnectionScreen();
		}
	}
}
