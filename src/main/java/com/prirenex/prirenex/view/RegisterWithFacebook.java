/*
 * Registers a user through an existing Facebook login, prefilling the mail field from the Graph
 * "me" request. onCreate builds a Facebook client from the application's current token. When the
 * session is valid, it starts an asynchronous "me" request whose FacebookMailRequestListener fills
 * editMail and dismisses progressDialog. registerNow starts a RegisterWithFacebookTask unless one
 * is running. That task calls AuthenticationHelper.doFacebookRegistration with the mail, terms and
 * newsletter choices and the stored Facebook token; on success it stores the user id, opens
 * StartScreenNew and finishes with ChooseRegisterScreen.RESULT_CODE_CLOSE.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.MinimalProgressDialog;
import com.prirenex.prirenex.logic.User;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWithFacebook extends ActivityBase {

	private Facebook facebook;
	private AsyncFacebookRunner facebookAsync;
	private EditText editMail;
	/**
	 * Used only for the Facebook mail request; the registration task uses showProgressDialog and
	 * closeDialog instead.
	 */
	private MinimalProgressDialog progressDialog;
	private CheckBox agb;
	private Button register;
	private CheckBox newsletter;
	private RegisterWithFacebookTask registerWithFacebookTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registerfacebookscreen);
		editMail = (EditText) findViewById(R.id.reg_fb_mail);
		facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);
		// The same application token is read again in doInBackground and sent with the
		// registration.
		facebook.setAccessToken(getPrireNexApplication().getCurrentFacebookToken());
		facebookAsync = new AsyncFacebookRunner(facebook);

		// Without a valid session there is no request and no progress dialog, and the mail field
		// starts empty. The dialog is shown before the request starts, so its listener finds it.
		if (getPrireNexApplication().isFacebookSessionValid()) {
			progressDialog = MinimalProgressDialog.show(this, null, null, true, false);
			facebookAsync.request("me", new FacebookMailRequestListener());
		}
		
		register = (Button) findViewById(R.id.reg_fb_btn_send_register);
		agb = (CheckBox) findViewById(R.id.reg_fb_chk_agb);
		newsletter = (CheckBox) findViewById(R.id.reg_fb_chk_newsletter);

		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registerNow();
			}
		});
		
		TextView txtAgb = (TextView) findViewById(R.id.txt_agb);
		txtAgb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Legend.class);
				intent.putExtra(PrireNexConstants.INTENT_TITLE, R.string.txt_agb_title);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		getPrireNexApplication().getTracker().trackPageView("/Register/Facebook");
		super.onResume();
	}

	protected void registerNow() {

		// Only one registration runs at a time: a tap while the task is RUNNING does nothing.
		// Values go as strings in the order mail, terms flag, newsletter flag; a ticked box is
		// passed as "true".
		if (registerWithFacebookTask == null || registerWithFacebookTask.getStatus() != AsyncTask.Status.RUNNING) {
			registerWithFacebookTask = new RegisterWithFacebookTask();
			registerWithFacebookTask.executeMultithreaded(editMail.getText().toString(), String.valueOf(agb.isChecked()),String.valueOf(newsletter.isChecked()));
		}
	}
	
	private class FacebookMailRequestListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				JSONObject json = Util.parseJson(response);
				// getString throws JSONException when the response has no "email" key, which
				// leaves the mail field untouched and only dismisses the dialog.
				final String fbMail = json.getString("email");
				
				// The request listener can be called off the UI thread, so the text and dialog
				// changes are posted to it; an empty address leaves whatever the user typed.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (fbMail.length() > 0) {
							editMail.setText(fbMail);
						}
						
						progressDialog.dismiss();	
					}
				});
			} catch (JSONException e) {
				progressDialog.dismiss();
			} catch (FacebookError e) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Each failure callback only dismisses the dialog, leaving the mail field for manual
		 * entry.
		 */
		@Override
		public void onIOException(IOException e, Object state) {
			progressDialog.dismiss();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			progressDialog.dismiss();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			progressDialog.dismiss();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			progressDialog.dismiss();
		}
	}
	
	private class RegisterWithFacebookTask extends MultithreadedAsyncTask<String, Void, User> {
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			// Shows the progress dialog unless the activity is finishing; no connectivity check is
			// made before the request.
			if(!RegisterWithFacebook.this.isFinishing()){
				showProgressDialog();
			}
		}
	
	@Override
	protected User doInBackground(String... params) {
		String mail = params[0];
		String agbChecked = params[1];
		String referrer = getPrireNexApplication().getReferrer();
		// Indices follow registerNow: 0 mail, 1 terms flag, 2 newsletter flag. The terms flag
		// stays a string until the call below parses it with Boolean.valueOf.
		boolean newsletterChecked = Boolean.valueOf(params[2]);

		AuthenticationHelper authHelper = new AuthenticationHelper(getPrireNexApplication().getHttpContext(), RegisterWithFacebook.this);
		User user = null;

		try {
	
			user = authHelper.doFacebookRegistration(mail, Boolean.valueOf(agbChecked), getPrireNexApplication().getCurrentFacebookToken(), getPrireNexApplication().getC2DMToken(), newsletterChecked, referrer);
			// Referrer and user id are updated only after the call returns without an
			// ApiCallFailedException, so a failed attempt keeps the referrer.
			getPrireNexApplication().removeReferrer();
			getPrireNexApplication().setLoggedInUserId(user.getId());
		} catch (ApiCallFailedException e) {
			Resources res = getResources();
			// On failure user stays null and the message is handed to prepareDialog for the
			// showMessageDialog call in onPostExecute.
			prepareDialog(res.getString(R.string.txt_dialog_title_registerfail), e.getMessage());
		}

		return user;
		}

	@Override
	protected void onPostExecute(User user) {
		super.onPostExecute(user);
	
		if(!RegisterWithFacebook.this.isFinishing()){
			closeDialog();
			// A non-null user means registration succeeded: open the start screen and set
			// RESULT_CODE_CLOSE before finish. Otherwise, show the prepared error.
			if(user != null){
				Intent i = new Intent(getApplicationContext(), StartScreenNew.class);
				startActivity(i);
				setResult(ChooseRegisterScreen.RESULT_CODE_CLOSE);
				finish();
			} else{
				showMessageDialog();
			}
		}
	}
	}
}
