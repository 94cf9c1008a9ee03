/*
 * Shows the user's profile for editing and sends the changed fields to the server, finishing with
 * RESULT_OK once the returned profile is complete. The user comes from the intent, and fillData
 * copies it into the fields. The button writes the edited last name and address into a clone and
 * runs UpdateProfileTask, which checks that none of them is empty before calling
 * doUpdatePrivateProfile. The returned user refills the form; on a null result, the message the
 * task prepared is shown.
 */
package com.prirenex.prirenex.view;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;
import com.facebook.android.Facebook;

public class CompleteProfileScreen extends ActivityBase {

	private Button btn_upload_video;
	private User user;

	Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);

	private EditText firstName;
	private EditText lastName;

	private EditText street;
	private EditText zipcode;
	private EditText city;
	private UpdateProfileTask updateProfileTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.completeprofilescreen);

		firstName = (EditText) findViewById(R.id.firstname);
		// Removing the key listener makes the first name read-only, and the click handler never
		// copies it back.
		firstName.setKeyListener(null);
		lastName = (EditText) findViewById(R.id.lastname);

		street = (EditText) findViewById(R.id.street);
		zipcode = (EditText) findViewById(R.id.zip);
		city = (EditText) findViewById(R.id.city);

		// fillData uses user without a check, so the intent must carry INTENT_USER.
		if (getIntent().getExtras() != null) {
			user = (User) getIntent().getExtras().getSerializable(
					PrireNexConstants.INTENT_USER);
		}
		
		fillData(user);

		btn_upload_video = (Button) findViewById(R.id.btn_upload_video);
		btn_upload_video.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The outer check ignores clicks while a task is running. The inner check starts a
				// new task only when there is none or the last one has finished, so a pending task
				// is never replaced.
				if (updateProfileTask == null
						|| updateProfileTask.getStatus() != AsyncTask.Status.RUNNING) {

					// Edits go into a clone, so the shown user is replaced only by the server's
					// answer in fillData.
					User newUser = user.clone();

					newUser.setLastName(lastName.getText().toString());

					newUser.setStreet(street.getText().toString());
					newUser.setZipCode(zipcode.getText().toString());
					newUser.setCity(city.getText().toString());

					if (updateProfileTask == null
							|| updateProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
						updateProfileTask = new UpdateProfileTask();
						updateProfileTask.executeMultithreaded(newUser);
					}
				}
			}
		});
	}

	protected void fillData(User user) {
		
		// Also replaces the stored user, so the next click clones the latest copy from the server.
		this.user = user;
		
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());

		street.setText(user.getStreet());
		zipcode.setText(user.getZipcode());
		city.setText(user.getCity());
	}

	private class UpdateProfileTask extends
			MultithreadedAsyncTask<User, Void, User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!isFinishing()) {
				showProgressDialog();
			}

			// When offline, the task is cancelled; onCancelled closes the dialog and opens the
			// no-connection screen.
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected User doInBackground(User... params) {

			User user = null;

			AuthenticationHelper helper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(),
					CompleteProfileScreen.this);
			try {
				User u = params[0];
				// If any of these four fields is empty, no request is sent. For example, with
				// street "", user stays null and onPostExecute shows the "complete data" message.
				boolean userOK = !u.getLastName().equals("")
						&& !u.getStreet().equals("")
						&& !u.getZipcode().equals("")
						&& !u.getCity().equals("");
				if (userOK) {
					user = helper.doUpdatePrivateProfile(u);
				} else {
					Resources res = getResources();
					prepareDialog(
							res.getString(R.string.txt_dialog_title_complete_data),
							res.getString(R.string.txt_dialog_complete_data));
				}
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(
						res.getString(R.string.txt_dialog_title_error),
						e.getMessage());
			}

			return user;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);

			if (!isFinishing()) {
				// Clears the task reference so the button can start a new task, and closes the
				// progress dialog.
				resetStat();

				if (result != null) {
					fillData(result);

					// A profile that comes back incomplete stays on screen, showing the returned
					// values.
					if (result.isProfileComplete()) {
						setResult(RESULT_OK);
						CompleteProfileScreen.this.finish();
					}
				} else {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (!isFinishing()) {
				resetStat();
			}

			// Unlike resetStat, this runs even while the activity is finishing.
			proceedToNoConnectionScreen();
		}
	}

	private void resetStat() {
		updateProfileTask = null;
		closeDialog();
	}
}
