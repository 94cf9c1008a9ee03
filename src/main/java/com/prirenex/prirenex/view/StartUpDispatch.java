/*
 * Decides the first screen on each launch after setting up the bitmap memory cache: the
 * introduction when runBefore() is false, otherwise the home screen for a stored user id or
 * registration when the id is 0. The activity then finishes, so Back does not return to it.
 */
package com.prirenex.prirenex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.logic.tasks.BitmapLoaderTask;

/**
 * Little start helper class
 */
public class StartUpDispatch extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PrireNexApplication app = (PrireNexApplication) getApplication();

		BitmapLoaderTask.initializeMemoryCache(this.getApplicationContext());

		if (app.runBefore()) {

			if (app.getLoggedInUserId() != 0) {

				Intent intent = new Intent(getApplicationContext(), StartScreenNew.class);
				startActivity(intent);

			}

			else {
				Intent intent = new Intent(getApplicationContext(), ChooseRegisterScreen.class);
				startActivity(intent);
			}

		}

		else {
			Intent intent = new Intent(getApplicationContext(), IntroductionScreen.class);
			startActivity(intent);
		}

		finish();
	}
}
