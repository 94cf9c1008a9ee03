package com.prirenex.prirenex.logic;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog whose show() returns this type, so a caller can keep it in a typed field.
 * Passing null title and message shows only the spinner.
 */
public class MinimalProgressDialog extends ProgressDialog {

	public MinimalProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Same as ProgressDialog.show(Context, CharSequence, CharSequence, boolean, boolean).
	 */
	public static MinimalProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		MinimalProgressDialog dialog = new MinimalProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
