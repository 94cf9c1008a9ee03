package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.R;

/**
 * Base class for all activities offering basic methods needed, like showing dialogs and progress indicators
 * 
 */
public class FragmentActivityBase extends SherlockFragmentActivity {

	/**
	 * At most one of each dialog is referenced. Every show method dismisses the previous instance
	 * first so no dialog is left on screen without a handle.
	 */
	private ProgressDialog progressDialog;
	private Dialog errorDialog;

	private String dialogTitle, dialogMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setLogo(R.drawable.cl_logo);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	/**
	 * Sets dialog title and text (have to be set before showMessageDialog)
	 * 
	 * @param title
	 *            the dialogs title
	 * @param message
	 *            the dialogs text
	 */
	public void prepareDialog(String title, String message) {
		dialogTitle = title;
		dialogMessage = message;
	}

	/**
	 * Shows the error dialog (stylish one). Dialog title and text have to be set before via prepareDialog method. Every other dialog is
	 * closed if this is open. Errordialog is closeable.
	 */
	public void showMessageDialog() {
		// The old dialog is dismissed before its reference is overwritten. Otherwise it would stay
		// visible with nothing left to close it.
		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		errorDialog = new Dialog(this, R.style.errorDialog);
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.errordialog, null);

		((TextView) dialogLayout.findViewById(R.id.txt_dialog_title)).setText(dialogTitle);
		((TextView) dialogLayout.findViewById(R.id.txt_dialog_text)).setText(dialogMessage);

		errorDialog.setContentView(dialogLayout);
		errorDialog.setCancelable(true);

		// The progress dialog is closed so that the error replaces it instead of sitting on top of
		// it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (errorDialog != null) {
			errorDialog.show();
		}
	}

	/**
	 * Shows the the progress dialog indefinite and cancelable. Closes any other dialogs (error-, progressdialog) where already open.
	 * 
	 * @param onCancelListener
	 *            listener to be notified when cancel gets called on progress dialog
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		// This is indeterminate and cancelable. The listener runs when the user cancels it, for
		// example with back.
		progressDialog = ProgressDialog.show(this, "", "Loading...", true, true, onCancelListener);
	}

	/**
	 * Shows the progress dialog non-cancelable. Closes any other dialogs (error-, progressdialog) where already open.
	 */
	public void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		// This one cannot be cancelled by the user. It stays until closeDialog, another show call
		// or onPause.
		progressDialog = ProgressDialog.show(this, "", "Loading...");
	}

	/**
	 * Closes any open dialog
	 */
	public void closeDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
		}
	}

	public PrireNexApplication getPrireNexApplication() {
		// This cast holds only while PrireNexApplication is the application class.
		return (PrireNexApplication) getApplicationContext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// All dialogs are closed on every pause, so a dialog open when the activity leaves the
		// foreground is gone on return.
		closeDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	/**
	 * Proceeds to the StartScreen, reusing the given intent if it is set, and finishes this activity
	 * 
	 * @param intent
	 */
	protected void proceedToStartScreen(Intent intent) {
		// A given intent keeps its extras and flags; only its target class is changed.
		if (intent == null) {
			intent = new Intent(getApplicationContext(), StartScreenNew.class);
		} else {
			intent.setClass(getApplicationContext(), StartScreenNew.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Proceeds to the NoConnectionScreen and finishes this activity
	 */
	protected void proceedToNoConnectionScreen() {
		Intent intent = new Intent(getApplicationContext(), NoConnectionScreen.class);
		startActivity(intent);
		finish();
	}
}
