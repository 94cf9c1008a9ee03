/*
 * Shows the logged-in user's account data in editable fields and saves changes through a
 * background task. onCreate binds the fields and starts loader 0, whose CursorLoader queries the
 * user table; onLoadFinished picks out the logged-in user's row and fills the fields from it. The
 * save action copies the edited name and address back into that user object and starts an
 * UpdateProfileTask with the three password fields. Until the loader has delivered a matching
 * user, the user field stays null and save does nothing.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.tasks.profile.UpdateProfileTask;

public class AccountDataScreen extends FragmentActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

	private EditText firstName;
	private EditText lastName;
	private EditText street;
	private EditText zipcode;
	private EditText city;
	private EditText mail;
	private EditText currPw;
	private EditText newPw;
	private EditText confPw;

	/**
	 * Set only by updateUserValues, and only for the logged-in user; null until the first load
	 * finishes.
	 */
	private User user;

	/**
	 * Kept so that a save tap while the previous update is still RUNNING is ignored instead of
	 * starting a second task.
	 */
	private UpdateProfileTask updateProfileTask;

	private MenuItem		saveItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added without an id, so onMenuItemSelected recognises it by comparing
		// references with this field.
		saveItem = menu.add(R.string.settings_paypal_save);
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item == saveItem) {
			if (user != null) {
				// Only name and address are copied into the user; the password texts go to the
				// task as separate arguments.
				user.setFirstName(firstName.getText().toString());
				user.setLastName(lastName.getText().toString());
				user.setStreet(street.getText().toString());
				user.setZipCode(zipcode.getText().toString());
				user.setCity(city.getText().toString());

				// A new task is built when none exists or the last one is no longer RUNNING, for
				// example FINISHED.
				if (updateProfileTask == null || updateProfileTask.getStatus() != AsyncTask.Status.RUNNING) {
					updateProfileTask = new UpdateProfileTask(this.getPrireNexApplication(), user, null, 
							currPw.getText().toString(), newPw.getText().toString(), 
							confPw.getText().toString(), this);
					updateProfileTask.executeMultithreaded();
				}
			}
		} else 	if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, StartScreenNew.class);
			// CLEAR_TOP closes the activities above an existing StartScreenNew, this one included,
			// rather than stacking a new start screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		// Every item, handled or not, is reported as consumed.
		return true;

	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountdatascreen);
		
		// Setup Actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(R.string.txt_account_title);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		firstName = (EditText)findViewById(R.id.edt_firstname);
		lastName = (EditText)findViewById(R.id.edt_lastname);
		street = (EditText)findViewById(R.id.edt_street);
		zipcode = (EditText)findViewById(R.id.edt_zipcode);
		city = (EditText)findViewById(R.id.edt_city);
		mail = (EditText)findViewById(R.id.edt_mail);
		currPw = (EditText)findViewById(R.id.edt_current_pw);
		newPw = (EditText)findViewById(R.id.edt_new_pw);
		confPw = (EditText)findViewById(R.id.edt_confirm_pw);

		// Id 0 is the id onLoadFinished checks; initLoader reuses an existing loader with that id
		// instead of querying again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void updateUserValues(User user) {
		// Null results and users other than the logged-in one are ignored, so the fields never
		// show another account.
		if (user != null && user.getId() == getPrireNexApplication().getLoggedInUserId()) {
			this.user = user;
			
			if(firstName != null) {
				firstName.setText(user.getFirstName());
			}
			if(lastName != null) {
				lastName.setText(user.getLastName());
			}
			if(street != null) {
				street.setText(user.getStreet());
			}
			if(zipcode != null) {
				zipcode.setText(user.getZipcode());
			}
			if(city != null)  {
				city.setText(user.getCity());
			}
			if(mail != null) {
				mail.setText(user.getMail());
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] { 
				"userId", "avgVideoRating", "city",
				"confirmed", "country", "earnings",
				"fbConnected", "fbMail", "firstName", 
				"lastName", "mail", "paypalMail",
				"profilePicture", "state", "renewalToken", 
				"street", "zipcode", "firstCategoriesCall", 
				"firstFbInviteCall", "claimedTopics" };

		// No selection is given, so every user row comes back; the logged-in user is picked out
		// later in onLoadFinished.
		return new CursorLoader(this, VideoContentProvider.USER_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 0) {
			updateUserValues(User.getUserFromCursor(cursor, getPrireNexApplication().getLoggedInUserId()));
		}

	}

	/**
	 * No cursor is stored here, so there is nothing to drop when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
