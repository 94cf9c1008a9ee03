/*
 * Form for suggesting a new topic with title, tags, description and category, submitted by
 * SuggestTopicTask from the action bar item. The form is shown only when the logged-in user's
 * provider row has a state above 0; otherwise an error layout replaces it. Category names and ids
 * arrive as comma-separated strings in the intent extras and are matched by index. The spinner
 * maps each selected position to selectedCategoryId, which is sent as a string. Success finishes
 * with RESULT_OK; when offline, the task is cancelled and the no-connection screen follows.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;

import java.util.ArrayList;

/**
 * Screen to suggest a topic.
 */
public class TopicSuggestionScreen extends ActivityBase {
	private MenuItem suggestItem;

	private SuggestTopicTask suggestTopicTask;

	private EditText title;
	private EditText tags;
	private EditText description;
	/**
	 * Parallel to categoryIds: the name at index i belongs to the id at index i.
	 */
	private ArrayList<String> categoryNames = new ArrayList<String>();
	private String selectedCategory;
	private ArrayList<Integer> categoryIds = new ArrayList<Integer>();
	/**
	 * 0 means no preselected category; onCreate then falls back to the first id when categories
	 * exist.
	 */
	private int selectedCategoryId = 0;
	private Intent intent;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		suggestItem = menu.add(R.string.btn_suggest);
		suggestItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item == suggestItem) {
			// A new submission starts only when none is running, so repeated taps do not post
			// twice.
			if (suggestTopicTask == null
					|| suggestTopicTask.getStatus() != AsyncTask.Status.RUNNING) {
				suggestTopicTask = new SuggestTopicTask();
				// Parameter order is title, description, category id, tags, matching the order
				// passed on to suggestTopic.
				suggestTopicTask.executeMultithreaded(title.getText()
						.toString(), description.getText().toString(),
						String.valueOf(selectedCategoryId), tags.getText()
								.toString());
			}
		} else if(item.getItemId() == android.R.id.home){
			Intent i = new Intent(this, StartScreenNew.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topicsuggestionscreen);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setTitle(R.string.txt_title_topic_suggestion);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		intent = getIntent();

		title = (EditText) findViewById(R.id.edt_title);
		this.tags = (EditText) findViewById(R.id.edt_tags);
		description = (EditText) findViewById(R.id.edt_description);
		final Spinner spinnerCategoryName = (Spinner) findViewById(R.id.spinner_category);

		spinnerCategoryName.setPrompt(getResources().getString(
				R.string.spin_category));

		Cursor cursor = User.readFromProvider(getContentResolver(),
				getPrireNexApplication().getLoggedInUserId(),
				"state");
		// -1 stays when the user has no provider row, which hides the form.
		int state = -1;

		if (cursor.moveToFirst() && !cursor.isAfterLast()) {
			state = cursor.getInt(0);
		}
		cursor.close();

		if (state > 0) {

			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Both extras are split on commas, e.g. names "A,B" and ids "3,7" give "A"→3 and
				// "B"→7; a non-numeric id would make Integer.valueOf throw NumberFormatException.
				String[] names = extras.getString(
						PrireNexConstants.INTENT_CATEGORY_NAME).split(",");

				for (String el : names) {
					categoryNames.add(el);
				}

				String[] ids = extras.getString(PrireNexConstants.INTENT_CATEGORY).split(
						",");

				for (String id : ids) {
					categoryIds.add(Integer.valueOf(id));
				}

				selectedCategory = extras.getString("selectedCategory");
				// getInt returns 0 when "selectedId" is absent.
				selectedCategoryId = extras.getInt("selectedId");
			}

			if (categoryNames.size() > 0 && categoryIds.size() > 0) {

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, categoryNames);

				adapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinnerCategoryName.setAdapter(adapter);

				// set selected Category
				int pos = categoryNames.indexOf(selectedCategory);

				if (selectedCategoryId != 0 && pos != -1) {
					spinnerCategoryName.setSelection(pos);
				} else {
					selectedCategoryId = categoryIds.get(0);
				}

				spinnerCategoryName
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(
									AdapterView<?> parentView,
									View selectedItemView, int pos, long id) {
								// Positions past the end of categoryIds (more names than ids)
								// leave the previous id in place.
								try {
									selectedCategoryId = categoryIds.get(pos);
								} catch (IndexOutOfBoundsException e) {
									// do nothing if unknown category name
								}
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> arg0) {
							}

						});
			}
		} else {
			RelativeLayout layoutError = (RelativeLayout) findViewById(R.id.layout_error);
			LinearLayout layoutSuggest = (LinearLayout) findViewById(R.id.layout_suggest);

			layoutSuggest.setVisibility(View.GONE);
			layoutError.setVisibility(View.VISIBLE);
		}
	}

	private class SuggestTopicTask extends MultithreadedAsyncTask<String, Void, Boolean> {
		protected void onPreExecute() {
			super.onPreExecute();

			if (isFinishing() == false) {
				showProgressDialog();
			}

			// When offline the task is cancelled before any request; onCancelled then closes the
			// progress dialog and moves to the no-connection screen.
			if (getPrireNexApplication().isOnline() == false) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ProjectHelper projectHelper = new ProjectHelper(
					getPrireNexApplication().getHttpContext(),
					getPrireNexApplication().getApplicationContext());

			// Stays false when the call throws, so onPostExecute shows the error prepared in the
			// catch block.
			boolean result = false;

			try {
				result = projectHelper.suggestTopic(params[0], params[1],
						params[2], params[3]);
			} catch (ApiCallFailedException e) {
				Log.d("TopicSuggestionScreen", "suggestTopic"
						+ e.getMessage());
				Resources res = getResources();
				prepareDialog(res
						.getString(R.string.txt_dialog_title_error), e
						.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (isFinishing() == false) {

				closeDialog();

				if (result == false) {
					showMessageDialog();
				} else {
					// The launching intent is returned unchanged as the result data.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (isFinishing() == false) {
				closeDialog();
			}

			// Runs even while finishing, unlike the dialog handling above.
			proceedToNoConnectionScreen();
		}
	}
}
