/*
 * Collects a first name, mail address, two password entries and two checkbox states, and registers
 * them with the server off the UI thread. A tap on the register button starts a
 * RegisterStandardTask unless one is still running. The task shows a progress dialog and cancels
 * itself when the application reports no connection. Otherwise it calls
 * AuthenticationHelper.doRegister in the background; on success it stores the new user id, opens
 * StartScreenNew and finishes with ChooseRegisterScreen.RESULT_CODE_CLOSE. A failed call keeps the
 * user on this screen, with the error message handed to prepareDialog.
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

public class RegisterScreen extends ActivityBase {

	private MinimalProgressDialog progressDialog;

	private EditText firstname;
	private EditText mail;
	private EditText password;
	private EditText password_confirmation;
	private CheckBox agb;
	private CheckBox newsletter;
	
	private RegisterStandardTask registerStandardTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerscreen);
		getSupportActionBar().setTitle(R.string.txt_register_title);
	
		firstname = (EditText) findViewById(R.id.reg_normal_firstname);
		mail = (EditText) findViewById(R.id.reg_normal_mail);
		password = (EditText) findViewById(R.id.reg_normal_password);
		password_confirmation = (EditText) findViewById(R.id.reg_normal_password_confirmation);
		agb = (CheckBox) findViewById(R.id.reg_normal_chk_agb);
		newsletter = (CheckBox) findViewById(R.id.reg_normal_chk_newsletter);
		
		TextView txtAgb = (TextView) findViewById(R.id.txt_agb);
		// The terms label opens the Legend activity, passing the terms title string resource id as
		// an int extra under INTENT_TITLE.
		txtAgb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Legend.class);
				intent.putExtra(PrireNexConstants.INTENT_TITLE, R.string.txt_agb_title);
				startActivity(intent);
			}
		});
		
		Button btn_register = (Button) findViewById(R.id.btn_send_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is built only when none exists or the last one is not RUNNING, so
				// repeated taps during a request are ignored. All six values travel as strings in
				// a fixed order; the checkboxes become "true" or "false" via String.valueOf and
				// are parsed back in doInBackground.
				if (registerStandardTask == null || registerStandardTask.getStatus() != AsyncTask.Status.RUNNING){
					registerStandardTask = new RegisterStandardTask();
					registerStandardTask.executeMultithreaded(firstname.getText().toString(), mail.getText().toString(), password.getText().toString(), password_confirmation.getText().toString(), 
							String.valueOf(agb.isChecked()),String.valueOf(newsletter.isChecked()));
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		getPrireNexApplication().getTracker().trackPageView("/Register/Server");
		super.onResume();
	}
	
	private class RegisterStandardTask extends MultithreadedAsyncTask<String, Void, User>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The progress dialog is skipped for a finishing activity, but the connectivity check
			// still runs; an offline start cancels the task, and AsyncTask then reports through
			// onCancelled instead of onPostExecute.
			if(!RegisterScreen.this.isFinishing()){
				showProgressDialog();
			}
			
			if(!getPrireNexApplication().isOnline()){
				cancel(true);
			}
		}
		
		@Override
		protected User doInBackground(String... params) {
			// Indices must match the order in executeMultithreaded: 0 name, 1 mail, 2 password, 3
			// confirmation, 4 terms flag, 5 newsletter flag. A ticked terms box arrives as "true"
			// and becomes Boolean.TRUE.
			String firstname = params[0];
			String mail = params[1];
			String password = params[2];
			String password_confirmation = params[3];
			Boolean agb = Boolean.valueOf(params[4]);
			String referrer = getPrireNexApplication().getReferrer();
			
			boolean newsletterChecked = Boolean.valueOf(params[5]);

			AuthenticationHelper authHelper = new AuthenticationHelper(getPrireNexApplication().getHttpContext(), RegisterScreen.this);
			User user = null;

			try {
				
				user = authHelper.doRegister(mail, firstname, password, password_confirmation, agb, getPrireNexApplication().getC2DMToken(), newsletterChecked, referrer);
				// The referrer is cleared and the user id stored only after doRegister returns
				// without throwing, so a failed attempt keeps the referrer for the next try.
				getPrireNexApplication().removeReferrer();
				getPrireNexApplication().setLoggedInUserId(user.getId());
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				// On failure user stays null, and the title and server message are handed to
				// prepareDialog from this background thread for the showMessageDialog call in
				// onPostExecute.
				prepareDialog(res.getString(R.string.txt_dialog_title_registerfail), e.getMessage());
			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			super.onPostExecute(user);
			
			if(!RegisterScreen.this.isFinishing()){
				closeDialog();
				if(user != null){
					Intent i = new Intent(getApplicationContext(), StartScreenNew.class);
					startActivity(i);
					// setResult runs before finish so the calling activity receives
					// RESULT_CODE_CLOSE.
					setResult(ChooseRegisterScreen.RESULT_CODE_CLOSE);
					finish();
				} else{
					showMessageDialog();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(!RegisterScreen.this.isFinishing()){
				closeDialog();
			}
			// The no-connection screen is opened even when the activity is finishing; only the
			// dialog closing is guarded.
			proceedToNoConnectionScreen();
		}
	}
}
