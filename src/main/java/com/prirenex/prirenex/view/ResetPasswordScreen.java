/*
 * Sends a password-reset request for the entered mail address and reports the outcome in a message
 * dialog. A submit tap starts a ResetPasswordTask unless one is running. The task shows a progress
 * dialog, and when offline it cancels itself and moves to the no-connection screen. Otherwise it
 * calls AuthenticationHelper.resetPassword in the background, and onPostExecute shows either the
 * server's reply or the prepared error text.
 */
package com.prirenex.prirenex.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;

public class ResetPasswordScreen extends ActivityBase {

	private EditText mail;
	private ResetPasswordTask resetPasswordTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.resetpasswordscreen);
		
		mail = (EditText)findViewById(R.id.mail);
		
		Button submit = (Button)findViewById(R.id.btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Repeated taps while a request is RUNNING are ignored; a missing or non-running
				// task is replaced by a new one.
				if (resetPasswordTask == null || resetPasswordTask.getStatus() != AsyncTask.Status.RUNNING){
					resetPasswordTask = new ResetPasswordTask();
					resetPasswordTask.executeMultithreaded(mail.getText().toString());
				}
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		getPrireNexApplication().getTracker().trackPageView("/ResetPassword");
		super.onResume();
	}
	
	private class ResetPasswordTask extends MultithreadedAsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(!ResetPasswordScreen.this.isFinishing()){
				showProgressDialog();
			}
			
			// Cancelling here makes AsyncTask deliver to onCancelled instead of onPostExecute.
			if(!getPrireNexApplication().isOnline()){
				cancel(true);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String mail = params[0];
  
			AuthenticationHelper authHelper = new AuthenticationHelper(getPrireNexApplication().getHttpContext(), ResetPasswordScreen.this);
			String msg = null;
  
			try {
				msg = authHelper.resetPassword(mail);
			} catch (ApiCallFailedException e) {
				// The error is prepared with an empty title and msg stays null, so onPostExecute
				// does not overwrite it.
				prepareDialog("", e.getMessage());
			}
  
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			
			if(!ResetPasswordScreen.this.isFinishing()){
				closeDialog();
				
				// A non-null reply replaces the dialog text with the server's message. With null,
				// the error prepared in doInBackground is shown, so showMessageDialog runs in both
				// cases.
				if (msg != null) {
					prepareDialog("", msg);
				}
				showMessageDialog();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(!ResetPasswordScreen.this.isFinishing()){
				closeDialog();
			}
			proceedToNoConnectionScreen();
		}
	}
}
