package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.R;

/**
 * Base activity providing the action bar logo and shared progress and message dialogs.
 */
public abstract class ActivityBase extends SherlockActivity {
	private ProgressDialog progressDialog;
	private Dialog errorDialog;
	private String dialogTitle;
	private String dialogMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setLogo(R.drawable.cl_logo);
			this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Prepares a dialog for display with previously specified title and message text
	 * @param dialogTitle - Title text
	 * @param dialogMessage - Message text
	 */
	public void prepareDialog(String dialogTitle, String dialogMessage) {
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;

	}

	/**
	 * Displays a message dialog with previously set title and message text.
	 * If a progress dialog was visible previously, it will be dismissed
	 */
	public void showMessageDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		// Title and text come from the last prepareDialog call, and both are null if it was never
		// called.
		errorDialog = new Dialog(this, R.style.errorDialog);
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.errordialog, null);

		TextView title = (TextView)layout.findViewById(R.id.txt_dialog_title);
		title.setText(dialogTitle);

		TextView message = (TextView)layout.findViewById(R.id.txt_dialog_text);
		message.setText(dialogMessage);

		errorDialog.setContentView(layout);
		errorDialog.setCancelable(true);

		// The progress dialog closes only after the message layout is built, so a failure while
		// building leaves it showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (errorDialog != null) {
			errorDialog.show();
		}
	}

	/**
	 * Displays a progress dialog while in-app "buffering" is in progress. Closes message dialog if it 
	 * was previously shown
	 * @param listener - A cancelation listener for the progress dialog
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener listener) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		// This overload is indeterminate and cancelable, and the listener is called when the user
		// cancels.
		progressDialog = ProgressDialog.show(ActivityBase.this, "", "Loading...", true, true, listener);
	}

	/**
	 * Displays a progress dialog while in-app "buffering" is in progress. 
	 */
	public void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(ActivityBase.this, "", "Loading...");
	}

	/**
	 * Checks whether the progress dialog of this activity is currently displayed
	 * @return true if dialog is displayed, otherwise false
	 */
	public boolean isProgressDialogShowing() {
		if (progressDialog != null) {
			return progressDialog.isShowing();
		} else {
			return false;
		}
	}

	/**
	 * Closes the progress and message dialogs in this activity
	 */
	public void closeDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
	}

	/**
	 * @return PrireNex application class. Use this method if you have 
	 * to do a cast from Context appContext = this.getApplicationContext()
	 */
	public PrireNexApplication getPrireNexApplication() {
		// The cast holds only while the application object is a PrireNexApplication.
		return (PrireNexApplication)getApplicationContext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing both dialogs on pause keeps their windows from outliving the paused activity.
		closeDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Suggest that we should clean up resources
		Runtime.getRuntime().gc();
	}

	protected void proceedToStartScreen(Intent startScreenIntent) {
		if (startScreenIntent != null) {
			// The caller's extras and flags are kept and only the target changes. finish then
			// drops this activity from the back stack.
			startScreenIntent.setClass(getApplicationContext(), StartScreenNew.class);
		} else {
			startScreenIntent = new Intent(getApplicationContext(), StartScreenNew.class);
		}
		startActivity(startScreenIntent);
		finish();
	}
	
	protected void proceedToNoConnectionScreen() {
		Intent startScreenIntent = new Intent(getApplicationContext(), NoConnectionScreen.class);
		startActivity(startScreenIntent);
		finish();
	}

}
