/*
 * Offers three ways in: email registration, reached through a choice dialog, Facebook
 * authorization, and login. Each screen is started for a result. onActivityResult acts on the
 * result code alone: close finishes this screen, reset password opens the reset screen, and
 * register starts registration again. Any other result goes to the superclass and then to the
 * Facebook object, so its authorization callback can complete. A completed authorization saves the
 * Facebook parameters in the application and opens the Facebook registration screen.
 */
package com.prirenex.prirenex.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class ChooseRegisterScreen extends ActivityBase
{
	/**
	 * Request codes for the screens started from here. onActivityResult does not check them
	 * itself; it only passes them on to the Facebook callback.
	 */
	public static final int REQUEST_CODE_LOGIN = 101;
	public static final int REQUEST_CODE_REGISTER = 102;

	/**
	 * Result codes that child screens return to tell this screen what to do next.
	 */
	public static final int RESULT_CODE_CLOSE = 200;
	public static final int RESULT_CODE_LOGIN = 201;
	public static final int RESULT_CODE_REGISTER = 202;
	public static final int RESULT_CODE_RESET_PASSWORD = 203; 

	/**
	 * The one Facebook instance used for both authorize and authorizeCallback, so the callback
	 * reaches the same session.
	 */
	Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set content view to chooseregisterscreen
		setContentView(R.layout.chooseregisterscreen);

		// set title of the page
		getSupportActionBar().setTitle(R.string.txt_register_title);

		// start another confirm dialog
		Button btn_register_normal = (Button) this.findViewById(R.id.btn_register);
		btn_register_normal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Resources res = getResources();

				AlertDialog.Builder builder = new AlertDialog.Builder(ChooseRegisterScreen.this);
				// The dialog's positive button picks email registration and its negative button
				// picks Facebook.
				builder.setMessage(res.getString(R.string.register_alert_message)).setTitle(
						res.getString(R.string.register_alert_title)).setCancelable(true).setPositiveButton(res.getString(R.string.register_alert_email),	new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Intent i = new Intent(ChooseRegisterScreen.this.getApplicationContext(), RegisterScreen.class);
						ChooseRegisterScreen.this.startActivityForResult(i, REQUEST_CODE_REGISTER);
					}
				}).setNegativeButton(res.getString(R.string.register_alert_facebook), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						authorizeWithFacebook();
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
			}
		});

		// set clicklistener to open loginscreen
		final TextView login = (TextView) this.findViewById(R.id.txt_login);
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(ChooseRegisterScreen.this.getApplicationContext(), LoginScreen.class);
				ChooseRegisterScreen.this.startActivityForResult(i, REQUEST_CODE_LOGIN);
			}
		});

		// authorize with facebook
		Button btn_register_facebook = (Button) this.findViewById(R.id.btn_register_facebook);
		btn_register_facebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				authorizeWithFacebook();
			}
		});
	}

	@Override
	protected void onResume()
	{
		getPrireNexApplication().getTracker().trackPageView("/Register/Choose");
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Matches on resultCode only, whatever the requestCode.
		if (resultCode == RESULT_CODE_CLOSE)
		{
			finish();
		}
		else if (resultCode == RESULT_CODE_RESET_PASSWORD)
		{
			Intent i = new Intent(getApplicationContext(), ResetPasswordScreen.class);
			startActivity(i);

		}
		// open register activity when instructed to do so
		else if (resultCode == RESULT_CODE_REGISTER)
		{
			Intent i = new Intent(getApplicationContext(), RegisterScreen.class);
			startActivityForResult(i, REQUEST_CODE_REGISTER);
		}
		// or execute superclass default behaviour and pass the result to the Facebook object
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Called after the superclass so that Facebook's result, which uses other codes, still
			// reaches authorizeCallback.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	public void authorizeWithFacebook()
	{
		// Both buttons lead here, from the register dialog and from the Facebook button.
		// Authorization can start another activity, and its result returns through the else branch
		// of onActivityResult.
		facebook.authorize(ChooseRegisterScreen.this, PrireNexConstants.FACEBOOK_PERMISSIONS, new Facebook.DialogListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				// first save the facebook token
				getPrireNexApplication().saveFacebookParameters(facebook);

				// then progress to the registerwithfacebook activity,
				// where the user can enter email/name/etc
				Intent intent = new Intent(getApplicationContext(), RegisterWithFacebook.class);
				startActivityForResult(intent, ChooseRegisterScreen.REQUEST_CODE_REGISTER);
			}

			@Override
			public void onFacebookError(FacebookError e)
			{
				prepareDialog(getResources().getString(R.string.txt_dialog_title_registerfail), e.getMessage());
				showMessageDialog();
			}

			@Override
			public void onError(DialogError e)
			{
				prepareDialog(getResources().getString(R.string.txt_dialog_title_registerfail), e.getMessage());
				showMessageDialog();
			}

			@Override
			public void onCancel()
			{
				// On cancel the user simply stays on this screen.
				System.out.println("");
			}
		});
	}
}
