/*
 * Runs the screen where a user builds a video project from recorded scenes, plays them back,
 * deletes scenes or the whole project, and finalizes it for saving or upload. onCreate takes the
 * project from saved state, from a stored record looked up by id, or builds a new one from the
 * intent extras, then wires the buttons and starts the thumbnail task. That task writes a JPEG
 * thumbnail for each scene that lacks one and, when asked, sets up the scene gallery when it
 * finishes. A system-camera recording goes through a copy task that moves the video into the
 * project's next scene file and then refreshes thumbnails again. checkScenesCount switches between
 * the record-now overlay and the play button whenever the scene count may have changed. The task
 * fields let a new thumbnail or deletion task start only when none is running.
 */
package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.ThumbnailUtils;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.SceneAdapter;
import com.prirenex.prirenex.logic.VideoProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SceneEditor extends ActivityBase {

	/**
	 * Request codes that tell onActivityResult which capture path returned: the system camera
	 * intent or the in-app CaptureInApp screen.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	private static final int CAPTURE_IN_APP_REQUEST_CODE = 300;
	
	/**
	 * Bundle key under which the whole project is serialized across activity recreation.
	 */
	private final String VIDEO_PROJECT = "videoProject";
	public static final String CAPTURE_MODE = "captureMode";
	
	private VideoProject vidProject;
	/**
	 * True sends captureScene to CaptureInApp, false to the system camera intent; onCreate always
	 * replaces this initial value.
	 */
	private Boolean recordInside = true;

	private TextView title;

	private ImageView captureMode;
	private ImageView recordNow;
	private ImageView recordNowBackground;
	private Button sceneEditorPlay;
	private Button addScene;
	private Button deleteProject;
	private Button finalizeScenes;

	private Dialog finalizeDialog;
	private Dialog sceneDeletionDialog;

	private Dialog projectDeletionDialog;
	
	/**
	 * importTask is only assigned; checkThumbnailsTask and deleteProjectTask are checked before a
	 * new task starts, so at most one of each kind runs at a time.
	 */
	private CopyVideoTaskProgress importTask;
	private CheckAndGenerateThumbnailsTask checkThumbnailsTask;
	private UnclaimAndDeleteProjectTask deleteProjectTask;

	private HorizontalListView listview;
	private SceneAdapter mSceneAdapter;

	/**
	 * Weak, so holding the last tapped gallery row does not keep that view alive; the gallery
	 * click listener compares against it and hands it to the adapter.
	 */
	protected WeakReference<View> lastItemSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sceneeditor);

		// The starting intent must carry extras; when it has no project id, the item extra is also
		// required for its deadline.
		Bundle extras = getIntent().getExtras();
		String topicName = extras.getString(PrireNexConstants.INTENT_TOPIC_NAME);
		int topicItemId = extras.getInt(PrireNexConstants.INTENT_TOPIC_ITEM_ID);
		String categoryName = extras.getString(PrireNexConstants.INTENT_CATEGORY_NAME);
		Item item = (Item) extras.get(PrireNexConstants.INTENT_ITEM);
		String topicDetails = extras.getString(PrireNexConstants.INTENT_TOPIC_VALUE);
		String partnerIcon = extras.getString("partnerIcon");
		String partnerId = extras.getString("partnerId");
		String partnerName = extras.getString("partnerName");
		

		// A newly built project is always given 0 here.
		int id = 0;
		int user = getPrireNexApplication().getLoggedInUserId();
		// Saved state wins over the intent, so a recreated screen keeps its own project instead of
		// building a new one from the extras.
		if (savedInstanceState != null && savedInstanceState.containsKey(VIDEO_PROJECT)) {
			vidProject = (VideoProject) savedInstanceState.getSerializable(VIDEO_PROJECT);
			recordInside = savedInstanceState.getBoolean(CAPTURE_MODE);
		} else {
			if (!extras.containsKey(PrireNexConstants.INTENT_VIDEOPROJECT_ID)) {

				// The deadline text of form yyyy-MM-ddTHH:mm:ssZ becomes "yyyy-MM-dd HH:mm:ss GMT"
				// so the pattern below, whose z reads the zone name, can parse it as UTC.
				String str = item.getDeadlineAt();
				str = str.replace("T", " ");
				str = str.replace("Z", "");
				str += " GMT";
				long deadline = 0;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

				// If parsing fails, the trace is printed and the deadline stays 0.
				try {
					Date parsedDate = dateFormat.parse(str);
					deadline = parsedDate.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				vidProject = new VideoProject(1, id, topicItemId, user, topicName, categoryName, topicDetails, deadline, partnerIcon, partnerId,
						partnerName, getApplicationContext(), getContentResolver());
			} else {
				// An existing project is loaded from the content provider by the id in the extras.
				vidProject = VideoProject.readFromProvider(this.getContentResolver(), extras.getInt(PrireNexConstants.INTENT_VIDEOPROJECT_ID), false);
			}
		}

		title = (TextView) findViewById(R.id.scene_editor_titel);
		title.setText(vidProject.getTopicDescription());

		captureMode = (ImageView) findViewById(R.id.scene_editor_toggle_capture_mode);
		captureMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCaptureMode();
			}
		});
		
		// The capture mode comes from the application-wide flag, including after a restore;
		// onActivityResult clears that flag when in-app recording crashes.
		recordInside = getPrireNexApplication().isPrirenexRecordingModeAvailable();
		// Hide the change recording mode icon
		captureMode.setVisibility(View.GONE);

		recordNow = (ImageView) findViewById(R.id.scene_editor_record_now);
		recordNowBackground = (ImageView) findViewById(R.id.scene_editor_record_background);
		sceneEditorPlay = (Button) findViewById(R.id.scene_editor_play);

		addScene = (Button) findViewById(R.id.scene_editor_add_scene);
		addScene.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				captureScene();
			}
		});

		deleteProject = (Button) findViewById(R.id.scene_editor_delete);
		deleteProject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteProject();
			}
		});

		finalizeScenes = (Button) findViewById(R.id.scene_editor_finish);
		finalizeScenes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finalizeScenes();
			}
		});
		
		// leave the editor for projects with status 2
		if (vidProject.getStatus() == VideoProject.UPLOADING) {
			// finish() only schedules the close; the rest of onCreate still runs, including the
			// thumbnail refresh.
			finish();
		}

		Button topicDetailsButton = (Button) findViewById(R.id.scene_editor_details);
		topicDetailsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
					Intent i = new Intent(SceneEditor.this, TopicDetailScreen.class);
					// The project's own id is passed under the topic key of the details screen.
					i.putExtra(TopicDetailScreen.REQUEST_JUST_DETAILS, TopicDetailScreen.REQUESTCODE_JUST_DETAILS);
					i.putExtra(PrireNexConstants.INTENT_TOPIC, vidProject.getID());
					startActivity(i);
			}
		});

		// Passing true means the gallery and its adapter are first created when this task
		// finishes, not before.
		refreshThumbnails(true); // force refresh and setup of gallery
	}


	/**
	 * Flips the capture mode and tells the user which one is now active; it changes only this
	 * screen's field, not the application flag.
	 */
	protected void toggleCaptureMode() {
		 recordInside = !recordInside;
		 
		 if(recordInside == true){
			 Toast.makeText(getApplicationContext(), getString(R.string.capture_mode_prirenex), Toast.LENGTH_SHORT).show();
		 }else{
			 Toast.makeText(getApplicationContext(), getString(R.string.capture_mode_factory), Toast.LENGTH_SHORT).show();
		 }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Serializing the project here is what lets onCreate skip rebuilding it from the extras
		// after a recreation.
		outState.putSerializable(VIDEO_PROJECT, vidProject);
		outState.putBoolean(CAPTURE_MODE, recordInside);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Finds the list and creates the adapter only on the first call; later calls just refresh the
	 * list and the record/play controls.
	 */
	private void setupSceneGallery() {
		if (listview == null) {
			listview = (HorizontalListView) findViewById(R.id.scenes);
			if (mSceneAdapter == null) {

				mSceneAdapter = new SceneAdapter(this,vidProject, this);
				listview.setAdapter(mSceneAdapter);
			}
			listview.setOnItemClickListener(mOnGalleryClick);
		}
		mSceneAdapter.notifyDataSetChanged();
		checkScenesCount();
	}

	/**
	 * Reads the scene list from the project on each call, so it reflects scenes added or deleted
	 * since the last check.
	 */
	public void checkScenesCount() {
		if (vidProject.getScenes(getApplicationContext()).size() > 0) {
			hasScenes();
		} else {
			hasNoScenes();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluates the controls each time the screen comes back, since the views were already
		// found in onCreate.
		checkScenesCount();

		getPrireNexApplication().getTracker().trackPageView("/SceneEditor");
	}

	/**
	 * With scenes present, the record-now overlay is hidden and loses its listener while the play
	 * button gets one, so only one of the two responds at a time.
	 */
	private void hasScenes() {
		recordNow.setVisibility(View.GONE);
		recordNowBackground.setVisibility(View.GONE);
		recordNow.setOnClickListener(null);
		sceneEditorPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playScenes();
			}
		});
	}

	/**
	 * The reverse of hasScenes: the overlay becomes a shortcut to captureScene and the play button
	 * does nothing.
	 */
	private void hasNoScenes() {
		recordNow.setVisibility(View.VISIBLE);
		recordNowBackground.setVisibility(View.VISIBLE);
		sceneEditorPlay.setOnClickListener(null);
		recordNow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				captureScene();
			}
		});
	}

	@Override
	protected void onPause() {
		// The finalize dialog is dropped on pause; the user must press finish again to see it.
		if (finalizeDialog != null) {
			finalizeDialog.cancel();
		}
		super.onPause();
	}

	/**
	 * Capture needs the SD card; otherwise a warning dialog is shown and nothing starts.
	 */
	private void captureScene() {
		Resources res = getResources();

		if (getPrireNexApplication().isSdPresent()) {
			Intent intent;
			
			// The request code chosen here decides which branch of onActivityResult handles the
			// return.
			if(recordInside == true){
				 intent = new Intent(getApplicationContext(), CaptureInApp.class);
				 intent.putExtra(PrireNexConstants.INTENT_VIDEOPROJECT_ID, vidProject.getID());
				 startActivityForResult(intent, CAPTURE_IN_APP_REQUEST_CODE);
			}
			else{
				 intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				 startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
			}
		} else {
			prepareDialog(res.getString(R.string.txt_sd_card_warning_title),
					res.getString(R.string.txt_sd_card_not_available));
			showMessageDialog();
		}
	}

	/**
	 * The scene id is narrowed to int for the playback intent; the project id goes under the topic
	 * item id key.
	 */
	public void playSingleScene(long scene) {
		Resources res = getResources();

		if (getPrireNexApplication().isSdPresent()) {
			Intent intent = new Intent(getApplicationContext(), VideoPlayback.class);
			intent.putExtra(PrireNexConstants.INTENT_TOPIC_ITEM_ID, vidProject.getID());
			intent.putExtra(VideoPlayback.INTENT_SCENE_ID, (int) scene);
			startActivity(intent);
		} else {
			prepareDialog(res.getString(R.string.txt_sd_card_warning_title),
					res.getString(R.string.txt_sd_card_not_available));
			showMessageDialog();
		}
	}

	private void playScenes() {
		Resources res = getResources();

		if (getPrireNexApplication().isSdPresent()) {
			Intent intent = new Intent(getApplicationContext(), VideoPlayback.class);
			intent.putExtra(PrireNexConstants.INTENT_TOPIC_ITEM_ID, vidProject.getID());
			// Passes -1 where playSingleScene passes a scene id.
			intent.putExtra(VideoPlayback.INTENT_SCENE_ID, -1);
			startActivity(intent);
		} else {
			prepareDialog(res.getString(R.string.txt_sd_card_warning_title),
					res.getString(R.string.txt_sd_card_not_available));
			showMessageDialog();
		}
	}

	private void finalizeScenes() {
		Resources res = getResources();

		if (getPrireNexApplication().isSdPresent()) {
			// With no scenes there is nothing to finalize, so the user goes straight to the
			// project list; otherwise the dialog is shown for the current connection type.
			if (vidProject.getScenes(getApplicationContext()).size() > 0) {
				showFinalizeDialog(PrireNexApplication.getPrireNexConnectionType(this));
			} else {
				finishAndOpenProjectList();
			}
		} else {
			prepareDialog(res.getString(R.string.txt_sd_card_warning_title),
					res.getString(R.string.txt_sd_card_not_available));
			showMessageDialog();
		}
	}

	private void finishAndOpenProjectList() {
		Intent intent = new Intent(getApplicationContext(), ProjectListNew.class);
		// With CLEAR_TOP, if the project list is already in the back stack, the activities above
		// it, this one included, are finished; this method does not call finish itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void deleteProject() {
		showProjectDeletionDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// System camera results are handled only on RESULT_OK; the returned intent's data URI is
		// the video that the copy task imports.
		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
			importTask = new CopyVideoTaskProgress();
			importTask.executeMultithreaded(data);
		}
		if (requestCode == CAPTURE_IN_APP_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// An in-app recording has already been stored, so only thumbnails and the gallery
				// need refreshing.
				refreshThumbnails(true);
			} else if (resultCode == RESULT_CANCELED) {
				// return from capture intent normal
			} else if (resultCode == CaptureInApp.RESULT_CRASHED) {
				// in-app recording failed on this device
				getPrireNexApplication().setIsPrirenexRecordingModeAvailable(false);
				// Both the application flag and this field are cleared, so the next capture here
				// and later screens use the system camera.
				recordInside = false;
				prepareDialog(getResources().getString(R.string.prirenex_mode_failed_title), getResources().getString(R.string.prirenex_mode_failed));
				showMessageDialog();
			}
		}
	}

	/**
	 * A request made while a thumbnail task is still running is dropped, refresh flag included;
	 * for example, asking with true while a task started with false runs leaves the gallery
	 * untouched.
	 */
	private void refreshThumbnails(Boolean refreshGalleryWhenFinished) {
		if (checkThumbnailsTask == null || checkThumbnailsTask.getStatus() == Status.FINISHED) {
			checkThumbnailsTask = new CheckAndGenerateThumbnailsTask(refreshGalleryWhenFinished);
			checkThumbnailsTask.executeMultithreaded();
		}
	}

	//
	// Dialogs
	//
	private void showFinalizeDialog(String status) {
		// The status string picks the text: for "mobile" and "disconnected" the two explanations
		// are replaced by one warning and the buttons read No (save) and Yes (upload); any other
		// status keeps the default layout.
		finalizeDialog = new Dialog(this, R.style.editorFinalizeDialog);

		finalizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View finalizeLayout = layoutInflater.inflate(R.layout.editorfinalizedialog, null);

		TextView finalizeDialogTitle = (TextView) finalizeLayout.findViewById(R.id.txt_dialog_title);

		finalizeDialogTitle.setText(getResources().getString(R.string.txt_editor_finalize_dialog_title));

		TextView txtOverall = (TextView) finalizeLayout.findViewById(R.id.txt_overall);
		TextView txtSave = (TextView) finalizeLayout.findViewById(R.id.txt_project_save);
		TextView txtUpload = (TextView) finalizeLayout.findViewById(R.id.txt_project_upload);

		Button btnSave = (Button) finalizeLayout.findViewById(R.id.btn_project_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving just closes the dialog and opens the project list; the scenes are left as
				// they are.
				finalizeDialog.cancel();
				finishAndOpenProjectList();
			}
		});

		Button btnUpload = (Button) finalizeLayout.findViewById(R.id.btn_project_upload);
		btnUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// uploadProject finishes this activity, so the dialog is cancelled after the
				// intent has been started.
				uploadProject();
				finalizeDialog.cancel();
			}
		});

		if (status.equals("mobile")) {
			txtOverall.setText(getResources().getString(R.string.not_connected_to_wifi));
			txtSave.setVisibility(View.GONE);
			txtUpload.setVisibility(View.GONE);
			txtOverall.setVisibility(View.VISIBLE);

			btnSave.setText(R.string.btn_no);
			btnUpload.setText(R.string.btn_yes);
		} else if (status.equals("disconnected")) {
			txtOverall.setText(getResources().getString(R.string.not_connected));
			txtUpload.setVisibility(View.GONE);
			txtSave.setVisibility(View.GONE);
			txtOverall.setVisibility(View.VISIBLE);

			btnSave.setText(R.string.btn_no);
			btnUpload.setText(R.string.btn_yes);
		}

		ImageButton close = (ImageButton) finalizeLayout.findViewById(R.id.btn_close_finalize_dialog);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finalizeDialog.cancel();
			}
		});

		finalizeDialog.setContentView(finalizeLayout);
		// Not cancelable, so only its buttons or onPause close it.
		finalizeDialog.setCancelable(false);
		if (finalizeDialog != null) {
			finalizeDialog.show();
		}

	}

	/**
	 * Called with the position of the scene to delete; confirming removes it from the project and
	 * updates both the list and the record/play controls.
	 */
	public void showSceneDeletionDialog(final int sceneToDelete) {
		sceneDeletionDialog = new Dialog(this, R.style.editorDeleteSceneDialog);
		sceneDeletionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View sceneDeletionLayout = layoutInflater.inflate(R.layout.editordeletescenedialog, null);

		Button btnNo = (Button) sceneDeletionLayout.findViewById(R.id.btn_scene_delete_no);
		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sceneDeletionDialog.cancel();
			}
		});

		Button btnYes = (Button) sceneDeletionLayout.findViewById(R.id.btn_scene_delete_yes);
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vidProject.deleteScene(sceneToDelete, getApplicationContext());
				((SceneAdapter) listview.getAdapter()).notifyDataSetChanged();
				checkScenesCount();
				sceneDeletionDialog.cancel();
			}
		});
		sceneDeletionDialog.setContentView(sceneDeletionLayout);
		sceneDeletionDialog.setCancelable(false);
		if (sceneDeletionDialog != null) {
			sceneDeletionDialog.show();
		}
	}

	public void showProjectDeletionDialog() {
		projectDeletionDialog = new Dialog(this, R.style.editorDeleteProjectDialog);
		projectDeletionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View projectDeletionLayout = layoutInflater.inflate(R.layout.editordeleteprojectdialog, null);

		Button btnNo = (Button) projectDeletionLayout.findViewById(R.id.btn_project_delete_no);
		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				projectDeletionDialog.cancel();
			}
		});

		Button btnYes = (Button) projectDeletionLayout.findViewById(R.id.btn_project_delete_yes);
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second confirmation while a deletion task still runs starts nothing new; the
				// dialog closes either way.
				if(deleteProjectTask == null || deleteProjectTask.getStatus() == Status.FINISHED){
					deleteProjectTask = new UnclaimAndDeleteProjectTask();
					deleteProjectTask.executeMultithreaded();	
				}		
				projectDeletionDialog.cancel();
			}
		});
		projectDeletionDialog.setContentView(projectDeletionLayout);
		projectDeletionDialog.setCancelable(false);
		if (projectDeletionDialog != null) {
			projectDeletionDialog.show();
		}
	}

	/**
	 * Selection changes only when a different row view is tapped, so tapping the selected row
	 * again does nothing; the old weak reference goes to the adapter before it is replaced.
	 */
	private OnItemClickListener mOnGalleryClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v, final int index, long scene) {
			Log.d("SceneEditor", "onItemClick " + index);
			if (lastItemSelected == null || lastItemSelected.get() == null || lastItemSelected.get() != v) {
				((SceneAdapter) listview.getAdapter()).setSelectedIndex(index, v, lastItemSelected);
				lastItemSelected = new WeakReference<View>(v);
			}
		}
	};

	/**
	 * Hands the project id and the upload flag to the project list and closes this screen.
	 */
	private void uploadProject() {
		Intent intent = new Intent(getApplicationContext(), ProjectListNew.class);
		intent.putExtra(PrireNexConstants.INTENT_TOPIC_ITEM_ID, vidProject.getID());
		intent.putExtra(PrireNexConstants.INTENT_ACTION_UPLOAD, true);
		startActivity(intent);
		finish();
	}

	/**
	 * Works through every scene path; for example ".../<uuid>/scene.mp4" maps to
	 * ".../<uuid><THUMB_PATH>/scene.jpeg", since each occurrence of ".mp4" and of the UUID text is
	 * replaced.
	 */
	private class CheckAndGenerateThumbnailsTask extends MultithreadedAsyncTask<String, Void, Void> {
		Boolean refreshGallery;

		public CheckAndGenerateThumbnailsTask(Boolean refreshGalleryWhenFinished) {
			refreshGallery = refreshGalleryWhenFinished;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The progress dialog is shown only while the activity is not finishing; onPostExecute
			// closes it under the same check.
			if (!SceneEditor.this.isFinishing()) {
				showProgressDialog();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			ArrayList<String> scenes = vidProject.getScenes(getApplicationContext());
			for (String scenePath : scenes) {
				String thumbPath = scenePath.replace(".mp4", ".jpeg");
				thumbPath = thumbPath.replace(vidProject.getUUID().toString(),
						vidProject.getUUID().toString() + PrireNexConstants.THUMB_PATH);

				// The thumbnail directory is prepared before each file is created, so
				// createNewFile has a folder to write into.
				vidProject.initializeThumbDir(getApplicationContext());
				File file = new File(thumbPath);
				// Only missing thumbnails are made; an existing file is kept as it is.
				if (!file.isFile()) {
					Bitmap thumb = ThumbnailUtils.createVideoThumbnail(scenePath, Thumbnails.MINI_KIND);
					// A null bitmap means no frame could be taken, and that scene is skipped.
					if (thumb != null) {
						try {
							// createNewFile returns false if the file already exists, in which
							// case nothing is written. On an IOException the file is deleted, leaving
							// that scene without a thumbnail until the next refresh.
							if (file.createNewFile()) {
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								// JPEG quality 40 keeps the small preview files light.
								thumb.compress(CompressFormat.JPEG, 40, bytes);

								FileOutputStream fo = new FileOutputStream(file);
								try {
									fo.write(bytes.toByteArray());
								} finally {
									fo.close();
								}
							}
						} catch (IOException e) {
							file.delete();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void ret) {
			super.onPostExecute(ret);
			Log.d("SceneEditor", "Thumbnails generated");
			if (!SceneEditor.this.isFinishing()) {
				// The gallery is built or refreshed only when the caller asked for it, but the
				// progress dialog is closed either way.
				if (refreshGallery) {
					setupSceneGallery();
				}
				
				closeDialog();	
			}		
		}
	}

	/**
	 * Imports a system-camera recording into the project's next scene file, then refreshes
	 * thumbnails and the gallery.
	 */
	private class CopyVideoTaskProgress extends MultithreadedAsyncTask<Intent, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			importTask = this;
			
			if (!SceneEditor.this.isFinishing()) {
				showProgressDialog();
			}				
		}

		@Override
		protected Boolean doInBackground(Intent... params) {
			File videoFile = null;
			try {
				// The source is the content URI returned by the camera intent, copied in 1024-byte
				// chunks.
				InputStream is = getContentResolver().openInputStream(params[0].getData());
				Log.d("Camera File Path", "Camera File Path: " + params[0].getData());
				// The project picks the destination file, so the copy becomes its next scene.
				videoFile = vidProject.getNextSceneAsFile(getApplicationContext());

				OutputStream out = new FileOutputStream(videoFile);

				int read = 0;
				byte[] bytes = new byte[1024];

				while ((read = is.read(bytes)) != -1) {
					out.write(bytes, 0, read);
				}
				is.close();

				out.flush();
				out.close();
				// The copy is complete and is kept from here on.
				videoFile = null;

				// The source in the content provider is deleted only after a complete copy; any
				// exception returns false and leaves it in place, and one during the copy deletes
				// the partial copy.
				getContentResolver().delete(params[0].getData(), null, null);
				return true;
			} catch (Exception e) {
				if (videoFile != null) {
					videoFile.delete();
				}
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			if(!SceneEditor.this.isFinishing()){
				closeDialog();
				
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.txt_error_occured), Toast.LENGTH_LONG).show();
				}
				// Thumbnails are refreshed even after a failed copy, so the gallery matches
				// whatever scenes exist.
				refreshThumbnails(true);
			}
		}
	}
	
	/**
	 * Releases the project on the server and, only if that succeeds, deletes it locally and
	 * returns to the project list.
	 */
	private class UnclaimAndDeleteProjectTask extends MultithreadedAsyncTask<Void, Void, Boolean>{

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (!SceneEditor.this.isFinishing()) {
				showProgressDialog();
			}	
			
			// When offline the task is cancelled right away; onCancelled then closes the progress
			// dialog and opens the no-connection screen.
			if (!getPrireNexApplication().isOnline()) {
				this.cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VideoProjectHelper videoProjectHelper = new VideoProjectHelper(getPrireNexApplication().getHttpContext(), getApplicationContext(), getContentResolver());
			Boolean finished = false;
			try {
				// On ApiCallFailedException the result stays false and the error text is prepared
				// here, then shown by onPostExecute.
				finished = videoProjectHelper.unclaimProject(vidProject.getID(), getString(R.string.language_token));
			} catch (ApiCallFailedException e) {
				Resources res = getResources();
				prepareDialog(res.getString(R.string.txt_dialog_title_loginfail), e.getMessage());
			}
			return finished;
		}
		
		@Override
		protected void onPostExecute(Boolean finished) {
			super.onPostExecute(finished);
			
			if (!SceneEditor.this.isFinishing()) {
				if (finished) {
					// Local data is removed only after the server reported the unclaim finished.
					vidProject.delete(getApplicationContext(), getContentResolver());
					closeDialog();

					Intent intent = new Intent(getApplicationContext(), ProjectListNew.class);
					startActivity(intent);
					finish();
				}
				
				// On failure the screen stays open and the prepared message dialog is shown.
				if (!finished) {
					closeDialog();
					showMessageDialog();
				}	
				
			}	
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(!SceneEditor.this.isFinishing()){
				closeDialog();
			}
			
			// The no-connection screen is opened even when the activity is finishing; only the
			// dialog closing is guarded.
			proceedToNoConnectionScreen();
		}
	}

}
