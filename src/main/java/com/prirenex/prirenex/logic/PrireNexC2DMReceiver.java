/*
 * Handles the four push-messaging callbacks inherited from C2DMBaseReceiver. An incoming push
 * carrying a "message" extra becomes a status-bar notification. Tapping it opens StartScreenNew
 * with the goto target, the message text and a timestamp. Errors and unregistration show short
 * toasts, and a new registration id is handed to the application object.
 */
package com.prirenex.prirenex.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.view.StartScreenNew;

public class PrireNexC2DMReceiver extends C2DMBaseReceiver{
	
	
	@Override
	public void handleMessage(Context context, Intent intent) {		
		Bundle extras = intent.getExtras();
		// Pushes without a "message" extra produce no notification at all.
		if(extras.containsKey("message")) {
			String message = extras.getString("message");
			String goTo = extras.getString("goto");
			extras.getString("message_key");

			// Show the new message as system notification and replace any old ones.
			NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon, context.getString(R.string.c2dm_new_message_general), System.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(context, StartScreenNew.class);
			notificationIntent.putExtra("goto", goTo);
			notificationIntent.putExtra("message", message);
			notificationIntent.putExtra("time", String.valueOf(System.currentTimeMillis()));
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so tapping delivers the latest push's goto and message, not an earlier one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, "Prirenex", message, contentIntent);
			int mNotificationID = 0;
			mNotificationManager.notify(mNotificationID, notification);
		}
	}

	@Override
	protected void handleError(Context context, Intent intent, String error){
		// Fallback text for any error code not matched below.
		String errorMessage = "Unknown error, please try again later";
		
		// Each known push-service error code maps to its own text; exactly one message is toasted
		// per call.
		if(error.equals("SERVICE_NOT_AVAILABLE"))
			errorMessage = "Server error, please try again later";
		else if(error.equals("ACCOUNT_MISSING"))
			errorMessage = "Couldn't find a google account. Please add a google account and try again.";
		else if(error.equals("AUTHENTICATION_FAILED"))
			errorMessage = "The username and password didn't match. Please check your google account settings and try gain.";
		else if(error.equals("TOO_MANY_REGISTRATIONS"))
			errorMessage = "There are too many applications connected with the push notification service. Uninstall or unregister an application and try again.";
		else if(error.equals("INVALID_SENDER"))
			errorMessage = "The account couldn't be recognized.";
		else if(error.equals("PHONE_REGISTRATION_ERROR"))
			errorMessage = "Sadly, your phone doesn't support push notifications.";
	
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void handleUnregister(Context context, Intent intent, String registration){
		Toast.makeText(context, "Sucessfully unregistered.", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void handleRegister(Context context, Intent intent, String registration){
		// Requires the app's Application class to be PrireNexApplication.
		PrireNexApplication app = (PrireNexApplication)context.getApplicationContext();
		// The receiver keeps no state of its own; the token lives only in the application object.
		app.setC2DMToken(registration);
	}
	
}
