/*
 * Shows one topic's details and lets the logged-in user claim it, or, in a read-only mode, loads a
 * topic from an item id and shows it with a Close button. onCreate picks the mode from the intent
 * extras. In claim mode the topic arrives serialized in the intent and is fetched again by
 * GetTopicDetailsTask when its description is empty. A claim click reads the user's claimedTopics
 * count from the content provider and shows an info dialog for the first few claims. startClaiming
 * then checks SD card, camera and login before ClaimTopicTask runs. A successful claim increments
 * and stores the count, opens SceneEditor with the claimed item, and finishes with RESULT_OK. The
 * fetch tasks replace the shared topic field with their result.
 */
package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.libraries.urlImageHelper.UrlImageViewHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.PrireNexUtils;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.Topic;
import com.prirenex.prirenex.logic.User;

public class TopicDetailScreen extends ActivityBase {

	/**
	 * Comes from the intent in claim mode, or is replaced by either fetch task's result, so it is
	 * null after a failed fetch.
	 */
	private Topic topic;
	private String categoryName;
	private MenuItem infoItem;

	private ClaimTopicTask claimTopicTask;
	private Dialog infobox;
	/**
	 * Cached claim count: loaded from the user's provider row on each claim click, then
	 * incremented and written back after a successful claim.
	 */
	private int claimedTopics = 0;
	private TextView txtName, txtTags, descriptionTextView, txtPayout,
			txtDuration;
	private ImageView partnerIcon;
	private Button btnClaim;
	
	/**
	 * The extras key REQUEST_JUST_DETAILS must hold this value for onCreate to use the read-only
	 * mode.
	 */
	public static final int REQUESTCODE_JUST_DETAILS = 100;
	public static final String REQUEST_JUST_DETAILS = "just_details";


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The reference is kept because onMenuItemSelected matches this item by identity, not by
		// id.
		infoItem = menu.add("Info");
		infoItem.setIcon(android.R.drawable.ic_dialog_info);
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item == infoItem) {
			Intent intent = new Intent(getApplicationContext(), Legend.class);
			intent.putExtra(PrireNexConstants.INTENT_TITLE,
					R.string.txt_category_info_title);
			startActivity(intent);
		} else if(item.getItemId() == android.R.id.home){
			Intent i = new Intent(this, StartScreenNew.class);
			// CLEAR_TOP returns to an existing start screen instance and removes the activities
			// above it.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topicdetailscreen);
		
		// Detail views
		txtName = (TextView) findViewById(R.id.txt_topic_name);
		txtTags = (TextView) findViewById(R.id.txt_topic_tags);
		descriptionTextView = (TextView) findViewById(R.id.txt_topic_description);
		txtPayout = (TextView) findViewById(R.id.txt_payout);		
		txtDuration = (TextView) findViewById(R.id.txt_duration);
		partnerIcon = (ImageView) findViewById(R.id.partner_icon);

		Bundle extras = getIntent().getExtras();
		
		
		// getInt yields 0 when the key is missing, so intents without it fall through to claim
		// mode; the extras bundle itself must exist.
		if (extras.getInt(REQUEST_JUST_DETAILS) == REQUESTCODE_JUST_DETAILS){
			
			// In this mode INTENT_TOPIC carries an int item id, while claim mode puts a serialized
			// Topic under the same key.
			int topicItemId = extras.getInt(PrireNexConstants.INTENT_TOPIC);
			getSupportActionBar().hide();
			
			btnClaim = (Button) findViewById(R.id.btn_claim);
			btnClaim.setText(R.string.btn_close);
			btnClaim.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			new GetItemDetailsTask().execute(topicItemId);
			
		} else {
			categoryName = extras
					.getString(PrireNexConstants.INTENT_CATEGORY_NAME);
			topic = (Topic) extras.getSerializable(PrireNexConstants.INTENT_TOPIC);
			

			getSupportActionBar().setTitle(categoryName);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(true);

			String description = topic.getDescription();

			// An empty description marks a topic passed without full details, so the full topic is
			// fetched instead.
			if (description.length() > 0) {
				setTopicDetails(topic);
			} else {
				new GetTopicDetailsTask().execute(topic.getId());
			}
			// The fetch task's onPostExecute runs only after onCreate returns, so btnClaim is
			// assigned before setTopicDetails(null) can disable it.
			btnClaim = (Button) findViewById(R.id.btn_claim);
			btnClaim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Cursor cursor = User
							.readFromProvider(getContentResolver(),
									getPrireNexApplication()
											.getLoggedInUserId(), "claimedTopics");
	
					// With no row for the user, claimedTopics keeps its previous value, which starts at
					// 0.
					if (cursor.moveToFirst() && !cursor.isAfterLast()) {
						claimedTopics = cursor.getInt(0);
					}
					cursor.close();
	
					// Counts 0, 1 and 2 show the info dialog first; from 3 claims on, claiming
					// starts directly.
					if (claimedTopics < 3) {
						infobox = new Dialog(TopicDetailScreen.this,
								R.style.projectlistRatingDialog);
						infobox.requestWindowFeature(Window.FEATURE_NO_TITLE);
						infobox.setContentView(R.layout.claim_info_dialog);
						// Not cancelable, so the close button is the only way out, and it always
						// goes on to startClaiming.
						infobox.setCancelable(false);
	
						ImageButton btnClose = (ImageButton) infobox
								.findViewById(R.id.btn_close);
						btnClose.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								infobox.dismiss();
								startClaiming();
							}
						});
	
						infobox.show();
					} else {
						startClaiming();
					}
	
				}
			});
		
		}

	}

	/**
	 * A null topic means a fetch failed: the description shows an error text and claiming is
	 * disabled.
	 */
	private void setTopicDetails(Topic topic) {
		if (topic != null) {
			txtName.setText(topic.getName());
			txtTags.setText(getResources().getString(R.string.txt_tags)+": "+topic.getTagCollection());
			descriptionTextView.setText(topic.getDescription());
			// Payouts are divided by 100 with integer division, e.g. min 250 and max 1000 give
			// "2-10 €".
			txtPayout.setText(topic.getPayoutMin() / 100 + "-"
					+ topic.getPayoutMax() / 100 + " \u20AC");
			txtDuration.setText(PrireNexUtils.getDurationString(topic
					.getDuration(), this));
			UrlImageViewHelper.setUrlDrawable(partnerIcon, 
					"https://"
							+ topic.getPartnerIconURL(),
					R.drawable.partner_prirenex_logo);
		} else {
			descriptionTextView.setText(R.string.topic_claim_error);
			btnClaim.setEnabled(false);
		}
	}

	/**
	 * Checks run in this order: SD card, then camera, then login (a user id of 0 means nobody is
	 * logged in); each failure shows its own message dialog instead of claiming.
	 */
	private void startClaiming() {

		Resources res = getResources();
		// Check if sd-card is available

		if (getPrireNexApplication().isSdPresent()) {

			if (getPrireNexApplication().getIsCameraSufficient() == false) {

				prepareDialog(getResources().getString(
						R.string.txt_error_occured), getResources().getString(
						R.string.camera_resolution_too_low));
				showMessageDialog();

			} else if (getPrireNexApplication().getLoggedInUserId() != 0) {

				// A new task starts only when none is running, so repeated taps cannot send a
				// second claim while one is in flight.
				if (claimTopicTask == null
						|| claimTopicTask.getStatus() != AsyncTask.Status.RUNNING) {
					claimTopicTask = new ClaimTopicTask();
					// doInBackground reads the id from the topic field, not from this argument.
					claimTopicTask.executeMultithreaded(topic.getId());
				}

			} else {
				prepareDialog(res
						.getString(R.string.txt_dialog_title_claimfail), res
						.getString(R.string.txt_dialog_text_claimfail));
				showMessageDialog();
			}

		} else {
			prepareDialog(
					res.getString(R.string.txt_sd_card_warning_title),
					res.getString(R.string.txt_sd_card_not_available));
			showMessageDialog();
		}

	};

	@Override
	protected void onResume() {
		// Records a page view on every resume, not only on first creation.
		getPrireNexApplication().getTracker().trackPageView("/TopicDetail");
		super.onResume();
	}

	public void openSceneManager(Item item) {
		Intent intent = new Intent(getApplicationContext(), SceneEditor.class);
		intent.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, categoryName);
		intent.putExtra(PrireNexConstants.INTENT_TOPIC_ITEM_ID, item.getId());
		intent.putExtra(PrireNexConstants.INTENT_TOPIC_NAME, topic.getName());

		// Same integer-division payout range as the detail view, but without the currency sign,
		// e.g. "2-10".
		String value = "" + topic.getPayoutMin() / 100 + "-"
				+ topic.getPayoutMax() / 100;
		intent.putExtra(PrireNexConstants.INTENT_TOPIC_VALUE, value);
		intent.putExtra(PrireNexConstants.INTENT_ITEM, item);

		// Partner info
		intent.putExtra("partnerIcon", topic.getPartnerIconURL());
		intent.putExtra("partnerId", topic.getPartnerId());
		intent.putExtra("partnerName", topic.getPartnerName());
		startActivity(intent);
	}

	/**
	 * Claims the topic on the server and yields the created Item, or null when the API call fails.
	 */
	private class ClaimTopicTask extends MultithreadedAsyncTask<Integer, Void, Item> {
		protected void onPreExecute() {
			super.onPreExecute();

			if (isFinishing() == false) {
				showProgressDialog();
			}

		}

		@Override
		protected Item doInBackground(Integer... params) {
			ProjectHelper projectHelper = new ProjectHelper(
					getPrireNexApplication().getHttpContext(),
					TopicDetailScreen.this);

			Item item = null;

			try {
				item = projectHelper.claimTopic(topic.getId());
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				// The failure message is prepared here so that onPostExecute's showMessageDialog
				// shows it when the result is null.
				prepareDialog(res
						.getString(R.string.txt_dialog_title_claimfail), e
						.getMessage());
			}
			return item;
		}

		@Override
		protected void onPostExecute(Item result) {
			super.onPostExecute(result);

			// UI work is skipped when the activity is already finishing.
			if (isFinishing() == false) {

				closeDialog();

				if (result != null) {

					claimedTopics++;

					ContentValues values = new ContentValues();
					// The incremented count is written to the user's provider row, so the next
					// claim click reads the new value.
					values.put("claimedTopics", claimedTopics);
					User
							.saveToContentProvider(getContentResolver(),
									getPrireNexApplication()
											.getLoggedInUserId(), values);

					getPrireNexApplication().getTracker().trackEvent("topic",
							"claim", "claimed", topic.getId());

					// SceneEditor is started before finish, so the user lands in the editor while
					// this screen leaves the back stack with RESULT_OK.
					openSceneManager(result);
					setResult(RESULT_OK);
					finish();

				} else {
					showMessageDialog();
				}
			}
		}

	}
	
	/**
	 * Read-only mode loader: fetches the item by id, then the topic by the item's topic id.
	 */
	private class GetItemDetailsTask extends MultithreadedAsyncTask<Integer, Void, Topic> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isFinishing() == false) {
				showProgressDialog(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task without interrupting it
						// and closes the screen.
						cancel(false);
						finish();
					}
				});
			}

		}

		@Override
		protected Topic doInBackground(Integer... params) {
			VideoProjectHelper videoProjectHelper = new VideoProjectHelper(
					getPrireNexApplication().getHttpContext(),
					TopicDetailScreen.this, getContentResolver());
			ProjectHelper projectHelper = new ProjectHelper(getPrireNexApplication().getHttpContext(),
					TopicDetailScreen.this);

			Topic topic = null;

			try {
				Item item = videoProjectHelper.getVideoTopicItem(params[0]);
				topic = projectHelper.getTopic(item.getTopicId());
			} catch (ApiCallFailedException e) {
				// On failure the topic stays null, which setTopicDetails turns into the error
				// text.
				e.printStackTrace();
			}

			return topic;
		}

		@Override
		protected void onPostExecute(Topic result) {

			if (!isFinishing()) {

				closeDialog();

				// The result is stored on the activity so later uses of topic see the fetched
				// data.
				TopicDetailScreen.this.topic = result;
				setTopicDetails(result);
			}

			super.onPostExecute(result);
		}

	}
	
	/**
	 * Claim-mode loader: fetches the full topic by id when the passed one lacks a description,
	 * with the same cancel and null handling as GetItemDetailsTask.
	 */
	private class GetTopicDetailsTask extends MultithreadedAsyncTask<Integer, Void, Topic> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!isFinishing()) {
				showProgressDialog(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(false);
						finish();
					}
				});
			}
		}

		@Override
		protected Topic doInBackground(Integer... params) {
			ProjectHelper projectHelper = new ProjectHelper(
					getPrireNexApplication().getHttpContext(),
					TopicDetailScreen.this);

			Topic topic = null;

			try {
				topic = projectHelper.getTopic(params[0]);
			} catch (ApiCallFailedException e) {
				e.printStackTrace();
			}

			return topic;
		}

		@Override
		protected void onPostExecute(Topic result) {

			if (!isFinishing()) {

				closeDialog();

				TopicDetailScreen.this.topic = result;
				setTopicDetails(result);

			}

			super.onPostExecute(result);
		}

	}

}
