/*
 * Lists the logged-in user's video projects in two pager tabs, filled by two cursor loaders over
 * the video content provider that split projects by status. While the screen is resumed it stays
 * bound to TransferService and talks to it only through a Messenger. Uploads go through a
 * background profile check, and sometimes a CompleteProfileScreen round trip, before startUpload
 * marks the project and messages the service. The rating dialog and the cancel-confirmation dialog
 * are held in fields and cleared by their cancel listeners, so each exists at most once. Offer
 * accept and decline calls run in a background task.
 */
package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.appsflyer.AppsFlyerLib;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.PageIndicator;
import com.prirenex.prirenex.logic.ProjectFragmentAdapter;
import com.prirenex.prirenex.logic.TabPageIndicator;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.logic.tasks.WebViewContentLoaderTask;
import com.prirenex.prirenex.service.TransferService;

import java.lang.ref.WeakReference;

public class ProjectListNew extends FragmentActivityBase implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public final static String TAG = ProjectListNew.class.getSimpleName();

	/**
	 * ACTION_ACCEPT and ACTION_DECLINE are passed as the first parameter to
	 * AcceptDeclineOfferTask, where they choose which backend call is made.
	 */
	public static final String ACTION_REFRESH_ITEM = "refreshItem";
	public static final String ACTION_REFRESH_LIST = "refresh";
	public static final String ACTION_UPLOAD_PROGRESS = "refreshUploadProgress";
	public static final String ACTION_UPLOAD_ERROR = "uploadError";
	public static final String ACTION_STATUS_UPDATE = "statusUpdate";
	public static final String ACTION_ACCEPT = "accept";
	public static final String ACTION_DECLINE = "decline";
	public static final String ACTION_PROJECT_ID = "projectID";
	public static final String ACTION_BYTES_PROGRESS = "progressInBytes";
	public static final String ACTION_BYTES_MAX = "maxInBytes";
	public static final String MSG_ACTION_EXTRA_KEY = "actionExtra";
	/**
	 * Key under which onSaveInstanceState stores the adapter state and onCreate reads it back.
	 */
	private static final String BUNDLE_FRAGMENT_ADAPTER = "fragmentAdapter";
	/**
	 * Request code for CompleteProfileScreen; onActivityResult starts the upload only for this
	 * code combined with RESULT_OK.
	 */
	private static final int COMPLETE_PROFILE_RESULT = 100;

	/**
	 * Project id from the starting intent, or 0 when the extra is absent. It is kept in a field
	 * because startUpload may run much later, from CheckProfileTask or after the profile screen
	 * returns.
	 */
	int startUploadFor;
	ProjectFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;
	MenuItem newProject, info;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null,
	 * sendToService drops messages without notice.
	 */
	Messenger mServiceMessenger = null;
	/**
	 * Holds the return value of bindService, so onResume does not bind twice and onPause unbinds
	 * only after a successful bind.
	 */
	boolean isBound = false;
	/**
	 * Each dialog field is non-null only while its dialog exists; the show methods do nothing when
	 * the field is already set.
	 */
	Dialog confirmCancelation;
	Dialog ratingBox;
	/**
	 * While this is non-null, accept and decline clicks start no second request.
	 */
	AcceptDeclineOfferTask acceptDecTask;
	/**
	 * checkUserProfile starts a new check only when this is null or the previous task has
	 * finished.
	 */
	CheckProfileTask checkTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items get no ids, so onMenuItemSelected recognises them by object identity against
		// these fields.
		newProject = menu.add("newProject");
		newProject.setIcon(R.drawable.cf_icon_editor_add);
		newProject.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		info = menu.add("info");
		info.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are compared by reference, and the home button by its id. The method returns true
		// on every path, so every item counts as handled.
		if (item == newProject) {
			Intent i = new Intent(this, ChooseCategoryScreen.class);
			startActivity(i);
		} else if (item == info) {

			// A new info dialog is built on each tap. It closes through its close button or,
			// because it is cancelable, through back.
			final Dialog infobox = new Dialog(this,
					R.style.projectlistRatingDialog);
			infobox.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infobox.setContentView(R.layout.claim_info_dialog);
			infobox.setCancelable(true);

			ImageButton btnClose = (ImageButton) infobox
					.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					infobox.dismiss();
				}
			});
			infobox.show();
		} else if (item.getItemId() == android.R.id.home) {
			// App icon in action bar clicked; go home
			Intent intent = new Intent(this, StartScreenNew.class);
			// With CLEAR_TOP, an existing StartScreenNew in the task is brought forward, and the
			// activities above it, this one included, are finished rather than stacking a new
			// copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.projectlistnew);

		Resources res = getResources();

		// The adapter is created before the saved state is restored, so the restored fragment
		// state is in place before the pager is attached.
		mAdapter = new ProjectFragmentAdapter(getSupportFragmentManager(),
				res.getString(R.string.btn_tab_project_edit),
				res.getString(R.string.btn_tab_project_uploaded));
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BUNDLE_FRAGMENT_ADAPTER)) {
			mAdapter.restoreState(
					savedInstanceState.getParcelable(BUNDLE_FRAGMENT_ADAPTER),
					this.getClassLoader());
		}
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		getSupportActionBar().setLogo(R.drawable.cl_logo);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.projectlist_title);

		// Start the asynchronous (cursor) task of loading projects from
		// Content-Provider
		getSupportLoaderManager().initLoader(0, null, this);
		// Both loaders report to this activity; their ids 0 and 1 decide the query in
		// onCreateLoader and the target list in onLoadFinished.
		getSupportLoaderManager().initLoader(1, null, this);

		Intent intent = getIntent();
		// A missing extra defaults to false, so a plain launch only shows the lists.
		Boolean uploadNewVideo = intent
				.getBooleanExtra(PrireNexConstants.INTENT_ACTION_UPLOAD, false);

		// An upload never starts directly from here. The profile is checked first, and the upload
		// starts either when the profile is complete or after CompleteProfileScreen returns
		// RESULT_OK. A recreated screen (saved state) keeps the project for that result but does
		// not check and start again.
		if (uploadNewVideo) {
			startUploadFor = intent.getIntExtra(
					PrireNexConstants.INTENT_TOPIC_ITEM_ID, 0);
			if (savedInstanceState == null) {
				initializeUpload();
			}
		}

	}

	@Override
	protected void onPause() {
		// Binding in onResume and unbinding here keeps the service connection only while the
		// screen is in the foreground. Each resume therefore sends the register, sync and
		// stalled-upload messages again.
		disconnectFromService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		connectToService();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(BUNDLE_FRAGMENT_ADAPTER, mAdapter.saveState());

		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The local projection adds the upload columns uploadAutoResume, substatus and progress.
		// The remote projection adds remote_offer and youtubeUrl instead.
		String[] localProjection = { "_id", "icon",
				"projectId", "userId", "topicName",
				"categoryName", "uniqueID",
				"status", "lastupdatetime",
				"topicValue", "expiresAt",
				"uploadAutoResume", "partnerIcon",
				"partnerId", "partnerName",
				"substatus", "progress" };
		String[] remoteProjection = { "_id", "icon",
				"projectId", "userId", "topicName",
				"categoryName", "uniqueID",
				"status", "lastupdatetime",
				"topicValue", "expiresAt",
				"partnerIcon", "partnerId",
				"partnerName", "remote_offer", "youtubeUrl" };

		CursorLoader loader = null;

		String selection;
		String order;
		// The two selections split on status 3, so each of the user's rows appears in exactly one
		// loader: status 2 goes to loader 0 and status 3 goes to loader 1. Local rows are ordered
		// by expiresAt ascending, remote rows by newest _id first.
		switch (id) {
		case 0:
			// Local projects of the logged in user that are not uploaded yet
			selection = "userId='"
					+ getPrireNexApplication().getLoggedInUserId() + "' AND "
					+ "status < 3";
			order = "expiresAt";
			loader = new CursorLoader(this, VideoContentProvider.VIDEO_URI,
					localProjection, selection, null, order);
			break;
		case 1:
			// Remote projects of the logged in user
			selection = "userId='"
					+ getPrireNexApplication().getLoggedInUserId() + "' AND "
					+ "status >= 3";
			order = "_id DESC";
			loader = new CursorLoader(this, VideoContentProvider.VIDEO_URI,
					remoteProjection, selection, null, order);
			break;
		}

		// For any id other than 0 or 1, no case matches and null is returned.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Move the new data into the listAdapter (showing it on screen)
		if (loader.getId() == 0) {
			mAdapter.updateLocalProjects(cursor);
		}
		if (loader.getId() == 1) {
			mAdapter.updateRemoteProjects(cursor);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// No operation is needed

	}

	private void connectToService() {
		if (!isBound) {
			Intent intent = new Intent(this, TransferService.class);
			// If bindService returns false, isBound stays false and the next onResume tries again.
			isBound = bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}
	}

	private void disconnectFromService() {
		// The unregister message goes out before unbinding so the service stops addressing this
		// screen. A RemoteException is ignored because the unbind follows anyway.
		if (isBound) {
			try {
				Message msg = Message.obtain(null, TransferService.MSG_UNREGISTER_RECEIVER);
				if (mServiceMessenger != null) {
					mServiceMessenger.send(msg);
				}
			} catch (RemoteException e) {
			}
			unbindService(conn);

			isBound = false;
		}
	}

	private void startUpload() {
		// Reads the project with id startUploadFor; if the provider has no such project, nothing
		// happens.
		VideoProject vp = VideoProject.readFromProvider(getContentResolver(),
				startUploadFor, false);
		if (vp != null) {
			// The status and auto-resume flag are saved to the provider before the service is told
			// to start, so the stored row already shows an upload when the service acts on it.
			vp.setStatus(VideoProject.UPLOADING);
			vp.setAutoResumeUpload(VideoProject.UPLOAD_AUTO_RESUME_YES);
			vp.saveToContentProvider(getContentResolver());
			// If the service is not connected yet, sendToService drops this message and only the
			// saved status change remains.
			sendToService(startUploadFor, TransferService.MSG_START_UPLOAD);
		}
	}

	/**
	 * The command travels in what and the project id in arg1, for example MSG_CANCEL_UPLOAD with
	 * arg1 set to the item's id.
	 */
	public void sendToService(int id, int action) {
		if (mServiceMessenger != null) {
			Message msg = Message.obtain();
			msg.what = action;
			msg.arg1 = id;
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void checkUserProfile() {
		if (checkTask == null
				|| checkTask.getStatus() == AsyncTask.Status.FINISHED) {
			checkTask = new CheckProfileTask();
			checkTask.executeMultithreaded();
		}
	}

	/**
	 * Uploading always goes through the profile check; see CheckProfileTask.onPostExecute for the
	 * branches.
	 */
	private void initializeUpload() {
		checkUserProfile();
	}

	/**
	 * The itemId is captured by the confirm button's listener. Because the dialog is reused while
	 * the field is set, a call with another id during an open dialog is ignored.
	 */
	public void confirmCancelation(final int itemId) {
		if (confirmCancelation == null) {
			confirmCancelation = new Dialog(this,
					R.style.projectlistConfirmCancelation);
			confirmCancelation.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.confirm_cancelation, null);

			Button accept = (Button) view
					.findViewById(R.id.confirm_cancelation);
			accept.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendToService(itemId, TransferService.MSG_CANCEL_UPLOAD);
					confirmCancelation.cancel();
				}
			});
			Button decline = (Button) view.findViewById(R.id.decline_cancelation);
			decline.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmCancelation.cancel();
				}
			});

			confirmCancelation.setContentView(view);
			confirmCancelation.setCancelable(true);
			confirmCancelation.show();

			// Both buttons close the dialog through cancel(), so this listener runs on every close
			// path. Resetting the field lets the next call build a dialog bound to the new itemId.
			confirmCancelation.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					if (confirmCancelation != null) {
						confirmCancelation.cancel();
					}

					confirmCancelation = null;

				}

			});
            confirmCancelation.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as the user leaving the profile screen without saving, leaves the
		// upload unstarted.
		if (requestCode == COMPLETE_PROFILE_RESULT
				&& resultCode == RESULT_OK) {
			startUpload();
		}
	}

	/**
	 * Connection callbacks for TransferService; they store the Messenger on the activity or clear
	 * it.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		private WeakReference<ProjectListNew> projectListRef = new WeakReference<ProjectListNew>(
				ProjectListNew.this);

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			if (projectListRef != null && projectListRef.get() != null) {
				// The Messenger wraps the service's binder. Register, then sync remote projects,
				// then check for stalled uploads are sent in that order, and a RemoteException
				// skips the rest.
				projectListRef.get().mServiceMessenger = new Messenger(binder);
				// Retrieve the current status for each item
				Message msg = Message.obtain(null, TransferService.MSG_REGISTER_RECEIVER);
				Message syncMsg = Message.obtain(null, TransferService.MSG_SYNCHRONIZE_REMOTE_VIDEOPROJECTS);
				Message resumeMsg = Message.obtain(null, TransferService.MSG_CHECK_FOR_STALLED_UPLOADS);

				try {
					projectListRef.get().mServiceMessenger.send(msg);
					projectListRef.get().mServiceMessenger.send(syncMsg);
					projectListRef.get().mServiceMessenger.send(resumeMsg);
				} catch (RemoteException e) {
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (projectListRef != null && projectListRef.get() != null) {
				// Clearing the Messenger makes sendToService ignore commands until the service
				// connects again.
				projectListRef.get().mServiceMessenger = null;
			}
		}

	};

	/**
	 * RATING BOX DIALOG
	 */
	public void displayRatingBox(final int position, final String title,
			final int projectID, final Boolean displayFacebookTipsButton,
			final Boolean displayAcceptDeclineButton,
			final Boolean displayRatingWebView,
			final Boolean displayYouTubeButton, int ratingIcon,
			int ratingTitleColor, final String value, final String descBig,
			final String descNormal) {

		// Builds the box only when none is open. The Boolean flags choose which sections appear,
		// and position indexes the adapter's remote projects for the cancel handling and the
		// YouTube button.
		if (ratingBox == null) {
			ratingBox = new Dialog(this, R.style.projectlistRatingDialog);
			ratingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.ratingbox, null);

			final TextView ratingTitle = (TextView) view
					.findViewById(R.id.rating_title);
			final TextView ratingDescNormal = (TextView) view
					.findViewById(R.id.rating_description_normal);
			ratingDescNormal.setText(descNormal);

			final TextView ratingDescBig = (TextView) view
					.findViewById(R.id.rating_description_big);
			ratingDescBig.setText(descBig);

			final ImageButton ratingCloseButton = (ImageButton) view
					.findViewById(R.id.rating_close_button);

			final WebView webView = (WebView) view
					.findViewById(R.id.rating_web_rating);

			// The Facebook button stays hidden in the layout unless requested, and opens the
			// intent the application object provides.
			if (displayFacebookTipsButton) {
				final Button toFacebook = (Button) view
						.findViewById(R.id.rating_btn_to_facebook);
				toFacebook.setVisibility(View.VISIBLE);
				toFacebook.setOnClickListener(new Button.OnClickListener() {

					public void onClick(View v) {
						Intent intent = getPrireNexApplication()
								.getOpenFacebookIntent(ProjectListNew.this);
						startActivity(intent);
					}
				});
			}

			if (displayAcceptDeclineButton) {

				final RelativeLayout offerContainer = (RelativeLayout) view
						.findViewById(R.id.rating_box_accept_decline_container);

				final TextView ratingOfferValue = (TextView) view
						.findViewById(R.id.rating_box_offer_value);
				// The value text is shown in the offer area, which appears only when accept or
				// decline buttons are requested.
				ratingOfferValue.setText(value);
				offerContainer.setVisibility(View.VISIBLE);

				final Button acceptButton = (Button) view
						.findViewById(R.id.rating_button_accept);
				acceptButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes even when a request is already running; only the new
						// request is skipped.
						if (acceptDecTask == null) {
							// clip flip tracker
							getPrireNexApplication().getTracker().trackEvent(
									"Offer", "Accepted", "accepted-offer", 1);
							/**
							 * appsFlyer tracking_event and tracking_count
							 */
							AppsFlyerLib.sendTrackingWithEvent(
									ProjectListNew.this,
									"YOUR_APPSFLYER_DEV_KEY", "accepted_offer",
									"1");
							// Parameter order is action, project id as text and language token,
							// matching params[0] to params[2] in doInBackground.
							acceptDecTask = new AcceptDeclineOfferTask();
							acceptDecTask
									.executeMultithreaded(new String[] {
											ACTION_ACCEPT,
											String.valueOf(projectID),
											getString(R.string.language_token) });
						}
						ratingBox.cancel();
					}
				});

				Button declineButton = (Button) view
						.findViewById(R.id.rating_button_decline);
				declineButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (acceptDecTask == null) {
							getPrireNexApplication().getTracker().trackEvent(
									"Offer", "Declined", "declined-offer", 1);
							acceptDecTask = new AcceptDeclineOfferTask();
							acceptDecTask
									.executeMultithreaded(new String[] {
											ACTION_DECLINE,
											String.valueOf(projectID),
											getString(R.string.language_token) });
						}
						ratingBox.cancel();
					}
				});

			}

			ratingCloseButton.setOnClickListener(new ImageButton.OnClickListener() {

				public void onClick(View v) {
					ratingBox.cancel();

				}
			});

			final ImageView ratingIconView = (ImageView) view
					.findViewById(R.id.rating_icon);
			ratingIconView.setBackgroundResource(ratingIcon);

			final RelativeLayout ratingStatusLine = (RelativeLayout) view
					.findViewById(R.id.rating_box_status_head_complete);
			// ratingTitleColor is a colour resource id, resolved through getColor, not a colour
			// value.
			ratingStatusLine.setBackgroundColor(getResources().getColor(
					ratingTitleColor));

			ratingIconView.setBackgroundResource(ratingIcon);
			ratingTitle.setText(title);

			ratingBox.setContentView(view);
			ratingBox.setCancelable(true);
			ratingBox.show();

			// Every close path calls cancel(), so this runs for each close. It turns
			// REJECTED_UNWARNED or PUBLISHED_UNWARNED into the matching WARNED status, saves it
			// and refreshes the adapter, then clears the field for the next box.
			ratingBox
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							if (ratingBox != null) {
								ratingBox.cancel();
							}

							VideoProject vp = mAdapter
									.getRemoteProject(position);
							if (vp.getStatus() == VideoProject.REJECTED_UNWARNED) {
								vp.setStatus(VideoProject.REJECTED_WARNED);
								vp.saveToContentProvider(getContentResolver());
								mAdapter.notifyDataSetChanged();
							}

							if (vp.getStatus() == VideoProject.PUBLISHED_UNWARNED) {
								vp.setStatus(VideoProject.PUBLISHED_WARNED);
								vp.saveToContentProvider(getContentResolver());
								mAdapter.notifyDataSetChanged();
							}

							ratingBox = null;

						}

					});

			// The placeholders in RATING_PATH are replaced, for example %video_id% becomes 42 for
			// projectID 42. The loader task then fills the web view from that path relative to the
			// base URL.
			if (displayRatingWebView) {
				String path = PrireNexConstants.RATING_PATH;

				path = path.replace("%language_token%", getResources()
						.getString(R.string.language_token));
				path = path
						.replace("%video_id%", String.valueOf(projectID));

				WebViewContentLoaderTask loadContent = new WebViewContentLoaderTask(
						ProjectListNew.this, webView,
						PrireNexConstants.getBaseUrl(), path);
				loadContent.executeMultithreaded();

			} else {
				// Make the ratingBox bigger if the RatingWebView is hidden
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(ratingBox.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				ratingBox.getWindow().setAttributes(lp);
				ratingBox.getWindow().setBackgroundDrawable(
						getResources().getDrawable(
								android.R.color.transparent));
				webView.setVisibility(View.GONE);
			}

			// The YouTube views are looked up through the dialog after setContentView. The section
			// shows only when the flag is set and the project at position has a URL.
			if (displayYouTubeButton
					&& mAdapter.getRemoteProject(position)
							.getYouTubeUrl() != null) {

				LinearLayout youTubeBox = (LinearLayout) ratingBox
						.findViewById(R.id.rating_youtube_box);
				youTubeBox.setVisibility(View.VISIBLE);

				Button toYouTube = (Button) ratingBox
						.findViewById(R.id.rating_to_youtube);
				toYouTube.setOnClickListener(new Button.OnClickListener() {

					public void onClick(View v) {
						// The project is read again at click time, and the URL is checked again
						// before the view intent is started.
						VideoProject vp = mAdapter
								.getRemoteProject(position);
						if (vp.getYouTubeUrl() != null) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(vp.getYouTubeUrl())));
						}
						ratingBox.cancel();
					}
				});
			}
		}
	}

	/**
	 * Sends an offer accept or decline to the backend off the UI thread and shows a progress
	 * dialog meanwhile; on failure it reports the prepared error.
	 */
	private class AcceptDeclineOfferTask extends
			MultithreadedAsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Log.d("AsyncTask", "AcceptDeclineOfferTask onPreExecute()");
			// Runs on the user interface thread, so UI methods can be used
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog();
			}
			// When offline the task requests its own cancellation; onCancelled then closes the
			// progress dialog and opens the no-connection screen.
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.d("AsyncTask", "AcceptDeclineOfferTask:"
					+ Thread.currentThread().getName() + " - "
					+ Thread.currentThread().getId());
			// Uses helper object for the backend communication
			VideoProjectHelper helper = new VideoProjectHelper(
					getPrireNexApplication().getHttpContext(),
					ProjectListNew.this, getContentResolver());

			Boolean result = false;
			try {
				// An action other than accept or decline leaves result at false.
				if (params[0].equals(ACTION_ACCEPT)) {
					result = helper.acceptOffer(params[1], params[2]);
				} else if (params[0].equals(ACTION_DECLINE)) {
					result = helper.declineOffer(params[1], params[2]);
				}
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				// The error title and message are stored here and shown later by showMessageDialog
				// in onPostExecute.
				prepareDialog(
						res.getString(R.string.txt_dialog_title_error),
						e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the user interface thread, so UI methods can be used
			Log.d("AsyncTask", "AcceptDeclineOfferTask onPostExecute()");
			super.onPostExecute(result);
			if (!isFinishing()) {
				closeDialog();
				// doInBackground never returns null, so reaching this point clears the task
				// reference and allows a new accept or decline.
				if (result != null) {
					acceptDecTask = null;
				}
				// false means the call failed, so the error prepared in doInBackground is shown.
				if (!result) {
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (!isFinishing()) {
				closeDialog();
			}
			// The no-connection screen is opened even when the activity is finishing; only the
			// dialog close is guarded.
			proceedToNoConnectionScreen();
		}

	}

	/**
	 * Fetches the user's profile in the background to decide how an upload proceeds; a failed API
	 * call yields null plus a prepared login-failure message.
	 */
	private class CheckProfileTask extends
			MultithreadedAsyncTask<Void, Void, User> {
		@Override
		protected void onPreExecute() {
			Log.d("AsyncTask", "CheckProfileTask onPreExecute()");
			// Runs on the user interface thread, so UI methods can be used
			super.onPreExecute();
			if (!isFinishing()) {
				showProgressDialog();
			}
			if (!getPrireNexApplication().isOnline()) {
				cancel(true);
			}
		}

		@Override
		protected User doInBackground(Void... params) {
			Log.d("AsyncTask", "CheckProfileTask doInBackground:"
					+ Thread.currentThread().getName() + " - "
					+ Thread.currentThread().getId());
			// Uses helper object for the backend communication
			AuthenticationHelper authHelper = new AuthenticationHelper(
					getPrireNexApplication().getHttpContext(),
					getApplicationContext());

			User user = null;
			try {
				user = authHelper.getProfile();
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(
						res.getString(R.string.txt_dialog_title_loginfail),
						e.getMessage());
			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// Runs on the user interface thread, so UI methods can be used
			Log.d("AsyncTask", "CheckProfileTask onPostExecute()");
			super.onPostExecute(user);
			if (!isFinishing()) {
				closeDialog();
				// A complete profile starts the upload at once. An incomplete one opens
				// CompleteProfileScreen with the user, and onActivityResult continues the upload.
				// A null user shows the error prepared in doInBackground.
				if (user != null) {
					if (user.isProfileComplete()) {
						startUpload();
					} else {
						Intent intent = new Intent(getApplicationContext(),
								CompleteProfileScreen.class);
						intent.putExtra(PrireNexConstants.INTENT_USER, user);
						startActivityForResult(intent, COMPLETE_PROFILE_RESULT);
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
				closeDialog();
			}
			// As in the offer task, cancelling for lack of connection always leads to the
			// no-connection screen.
			proceedToNoConnectionScreen();
		}

	}

}
