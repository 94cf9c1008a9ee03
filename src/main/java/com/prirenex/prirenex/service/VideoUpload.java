/*
 * Drives one video project's upload through a state machine. startUpload runs an initialization
 * task, whose callback starts the transfer task, whose success callback starts a finalizing task.
 * Failures, cancellation and a failed finalization start a delete task instead, which resets the
 * project. Each task is handed the shared mTaskInterface, so its callbacks re-enter this object
 * and pick the next state. Every state change is saved into the project's content-provider record
 * and passed to the optional adapter, while a status-bar notification shows progress. The public
 * methods ignore calls that do not fit the current state.
 */
package com.prirenex.prirenex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexSFtpConnection;
import com.prirenex.prirenex.logic.TransferStatus;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.logic.tasks.InitializeUploadTask;
import com.prirenex.prirenex.logic.tasks.NotifyDoneTask;
import com.prirenex.prirenex.logic.tasks.UploadDeleteTask;
import com.prirenex.prirenex.logic.tasks.UploadTaskInterface;
import com.prirenex.prirenex.logic.tasks.VideoProjectUploadTask;
import com.prirenex.prirenex.view.ProjectListNew;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class dispatches video upload operations to adapters
 * A state machine is kept for the upload process
 */
public class VideoUpload {

	/**
	 * The numbers do not follow the flow order. An upload goes from STOPPED, PAUSED or WAITING to
	 * INITIALIZING, RUNNING, FINALIZING and FINISHED, with DELETING on the failure and cancel
	 * paths. setState also saves the number as the project's uploading substate.
	 */
	public final static int STATE_DELETING = 6;
	public final static int STATE_FINALIZING = 4;
	public final static int STATE_FINISHED = 5;
	public final static int STATE_INITIALIZING = 2;
	public final static int STATE_PAUSED = 1;
	public final static int STATE_RUNNING = 3;
	public final static int STATE_STOPPED = 0;
	public final static int STATE_WAITING = 7;
	private VideoUploadAdapter mUploadAdapter;
	private Notification notification;
	private Service mService = null;
	/**
	 * Starts as STOPPED so that startUpload is accepted on a fresh instance.
	 */
	private int mCurrentState = STATE_STOPPED;
	@SuppressWarnings("unused")
	private int mPrevState = STATE_STOPPED;
	/**
	 * Each handle is set when its task starts and cleared in that task's callback or when it is
	 * cancelled.
	 */
	private InitializeUploadTask mInitializeUploadTask = null;
	private VideoProjectUploadTask mUploadTask = null;
	private NotifyDoneTask mNotifyDoneTask = null;
	private UploadDeleteTask mUploadDeleteTask = null;

	private final Logger log = Logger.getLogger(VideoUpload.class);

	/**
	 * Each task is constructed with this object, so every callback below runs the next step of the
	 * state machine.
	 */
	private UploadTaskInterface mTaskInterface = new UploadTaskInterface() {

		@Override
		public void initializationFinished(PrireNexSFtpConnection connection) {
			log.debug("initializationFinished");
			// A null connection means initialization failed. The project is put back to LOCAL with
			// auto-resume off, and the ongoing notification is replaced by the error notification.
			if (connection != null) {
				setState(STATE_RUNNING);
				mUploadTask = new VideoProjectUploadTask(mService, connection, mTaskInterface);
				mUploadTask.executeMultithreaded(new Integer[] { mVideoProjectId });

			} else {
				// initialization failed
				notification = null;
				notificationManager.cancel(mVideoProjectId);
				setAutoResume(false);
				VideoProject vProject = VideoProject.readFromProvider(mService.getContentResolver(), mVideoProjectId, false);
				vProject.setStatus(VideoProject.LOCAL);
				vProject.saveToContentProvider(mService.getContentResolver());
				setState(STATE_STOPPED);
				createErrorNotification();
			}
			// Cleared on both paths because the initialization task has ended either way.
			mInitializeUploadTask = null;
		}

		@Override
		public void progressChanged(float percent) {
			log.debug("progressChanged " + percent);
			// TODO move this code to a listener instead of mixing in with the
			// UploadTask controller
			if (notification != null) {
				// TODO set with right string: Resource.uploading etc.
				notification.contentView.setProgressBar(R.id.progressBar1, 100,
						Math.round(percent * 100), false);
				notificationManager.notify(mVideoProjectId, notification);
			}
			if (mUploadAdapter != null) {
				// The adapter receives the raw fraction, not the scaled value.
				mUploadAdapter.uploadProgressChanged(mVideoProjectId, percent);
			}

			// write the progress into the project
			VideoProject vProject = VideoProject.readFromProvider(mService.getContentResolver(), mVideoProjectId, false);
			// The stored value is truncated by the cast, so 0.426 is saved as 42, one less than
			// the bar shows.
			vProject.setProgress((long) (percent * 100));
			vProject.saveToContentProvider(mService.getContentResolver());
		}

		@Override
		public void uploadFinished(TransferStatus result) {
			log.debug("uploadFinished " + result.getStatus());
			mUploadTask = null;
			// On success the progress bar turns indeterminate while the finalizing task runs.
			if (result.getStatus() == TransferStatus.STATUS_SUCCESS) {
				//TODO notify upload service
				setState(STATE_FINALIZING);
				if (notification != null) {
					notification.contentView.setProgressBar(R.id.progressBar1,
							100, 0, true);
					notification.contentView
							.setTextViewText(R.id.progress_text,
									"Finalizing upload");
					notificationManager.notify(mVideoProjectId, notification);
				}
				mNotifyDoneTask = new NotifyDoneTask(mService, mTaskInterface);
				mNotifyDoneTask.executeMultithreaded(new Integer[] { mVideoProjectId });
			} else {
				notification = null;
				notificationManager.cancel(mVideoProjectId);				
				if (result.getStatus() == TransferStatus.STATUS_FAILED_WITH_EXCEPTION) {
					Exception e = result.getReason();					
					log.error(e.getMessage());
					// An IOException leaves the state at RUNNING with mUploadTask already null.
					// setWaiting therefore passes its state check, marks the project for resume
					// and switches to WAITING. The return skips the deletion below, so staged
					// remote data is kept for another try.
					if (e instanceof IOException) {
						// we could not contact the server - wait for another try
						setWaiting();
						return;
					}
					//TODO instead of printing the stack trace write to log file
					e.printStackTrace();
				}
				// Delete the staged remote video projects
				setAutoResume(false);
				// Any other failure turns auto-resume off and deletes the staged remote data.
				setState(STATE_DELETING);
				mUploadDeleteTask = new UploadDeleteTask(mService, mTaskInterface);
				mUploadDeleteTask.executeMultithreaded(new Integer[] { mVideoProjectId });
				createErrorNotification();
			}
		}

		@Override
		public void uploadFinalized(String status) {
			log.debug("uploadFinalized " + status);
			mNotifyDoneTask = null;
			//TODO notify upload service
			// TODO mark uploads remotely finished in provider
			// TODO move the following lines nad generally properly handle the
			// 'failure case
			notification = null;
			notificationManager.cancel(mVideoProjectId);

			VideoProject vProject = VideoProject.readFromProvider(mService.getContentResolver(), mVideoProjectId, false);
			// "failure" is matched case-insensitively. Any other status string counts as success.
			if (status.equalsIgnoreCase("failure")) {
				// delete all the remotely staged projects
				//TODO notify upload service
				setAutoResume(false);
				setState(STATE_DELETING);
				mUploadDeleteTask = new UploadDeleteTask(mService, mTaskInterface);
				mUploadDeleteTask.executeMultithreaded(new Integer[] { mVideoProjectId });
				createErrorNotification();
			} else {
				// On success the project is marked UNDEFINED_REMOTE and will not auto-resume.
				vProject.setStatus(VideoProject.UNDEFINED_REMOTE);
				vProject.setAutoResumeUpload("noResume");
				vProject.saveToContentProvider(mService.getContentResolver());
				setState(STATE_FINISHED);
			}

		}

		@Override
		public void uploadDeleted(boolean success) {
			log.debug("uploadDeleted " + success);
			mUploadDeleteTask = null;
			// Only a successful delete resets the record: project ID 0, LOCAL status, no resume
			// and cleared struct files.
			if (success) {
				// set back to unuploaded the project that dedicated delete the project on the server
				VideoProject vProject = VideoProject.readFromProvider(mService.getContentResolver(), mVideoProjectId, false);
				vProject.setProjectID(0);
				vProject.setStatus(VideoProject.LOCAL);
				vProject.setAutoResumeUpload("noResume");				
				vProject.clearStructFiles(mService.getApplicationContext());
				vProject.saveToContentProvider(mService.getContentResolver());				
			}
			// STOPPED is set whether or not the delete succeeded, so startUpload accepts the
			// project again.
			setState(STATE_STOPPED);
		}

	};

	private int mVideoProjectId;

	private NotificationManager notificationManager;

	public VideoUpload(int projectId, Service service) {
		super();
		mVideoProjectId = projectId;
		mService = service;
		notificationManager = (NotificationManager) service
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
	}

	public int getState() {
		return mCurrentState;
	}

	/**
	 * The record is re-read from the provider and saved again, so callers must save their own
	 * project changes before calling this. Every transition also resets the stored progress to 0.
	 */
	private void setState(int state) {
		log.debug("setState " + state);
		mPrevState = mCurrentState;
		mCurrentState = state;
		// update the assciated project according to the new state
		VideoProject vProject = VideoProject.readFromProvider(mService.getContentResolver(), mVideoProjectId, false);
		vProject.setProgress(0);
		vProject.setUploadingSubstate(state);
		vProject.saveToContentProvider(mService.getContentResolver());
		
		// notify the upload adapters of state change
		if (mUploadAdapter != null) {
			mUploadAdapter.uploadStateChanged(mVideoProjectId, mCurrentState);
		}

	}

	public int getVideoProjectId() {
		return mVideoProjectId;
	}

	public VideoUploadAdapter getVideoUploadAdapter() {
		return mUploadAdapter;
	}

	public void setVideoUploadAdapter(VideoUploadAdapter videoUploadAdapter) {
		mUploadAdapter = videoUploadAdapter;
	}

	/**
	 * FLAG_ONGOING_EVENT keeps this notification until notificationManager.cancel is called.
	 * Tapping it opens ProjectListNew.
	 */
	private void createNotification() {
		// create custom notification icon with progress bar
		VideoProject vProject = VideoProject.readFromProvider(mService
				.getContentResolver(), mVideoProjectId, false);
		// TODO string resource
		notification = new Notification(R.drawable.icon, "Uploading "
				+ vProject.getTopicDescription(), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(mService
				.getApplicationContext().getPackageName(),
				R.layout.uploadnotification);
		PendingIntent pendingIntent = PendingIntent.getActivity(mService
				.getApplicationContext(), 0, new Intent(mService,
				ProjectListNew.class), 0);
		notification.contentIntent = pendingIntent;
		notification.contentView.setTextViewText(R.id.progress_text,
				"Uploading " + vProject.getTopicDescription());
		notification.contentView.setProgressBar(R.id.progressBar1, 100, 0,
				false);
		// The id comes from the project record read above.
		int notificationId = vProject.getID();
		log.debug("Creationg notification for id " + vProject.getID() + " + "
				+ vProject.getProjectID());
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Replaces the progress notification. FLAG_AUTO_CANCEL removes it once the user taps it.
	 */
	private void createErrorNotification() {
		VideoProject vProject = VideoProject.readFromProvider(mService
				.getContentResolver(), mVideoProjectId, false);
		StringBuilder sb = new StringBuilder();
		sb.append(mService.getText(R.string.txt_upload_failure_title));
		sb.append(" ");
		sb.append(vProject.getTopicDescription());
		notification = new Notification(R.drawable.icon, sb.toString(),
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(mService
				.getApplicationContext().getPackageName(),
				R.layout.errornotification);
		PendingIntent pendingIntent = PendingIntent.getActivity(mService
				.getApplicationContext(), 0, new Intent(mService,
				ProjectListNew.class), 0);
		notification.contentIntent = pendingIntent;
		notification.contentView.setTextViewText(R.id.progress_text, sb.toString());
		notification.contentView.setProgressBar(R.id.progressBar1, 100, 0,
				false);
		int notificationId = vProject.getID();
		log.debug("Creating notification for id " + vProject.getID() + " + "
				+ vProject.getProjectID());
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * The flag is stored as the string "resume" or "noResume".
	 */
	private void setAutoResume(boolean value) {
		VideoProject vProject = VideoProject.readFromProvider(mService
				.getContentResolver(), mVideoProjectId, false);
		if (value) {
			vProject.setAutoResumeUpload("resume");
		} else {
			vProject.setAutoResumeUpload("noResume");
		}
		vProject.saveToContentProvider(mService.getContentResolver());
	}

	/**
	 * Accepted only from PAUSED, STOPPED or WAITING; other states are just logged. The project is
	 * saved as UPLOADING with auto-resume on, and the notification is created before the state
	 * moves to INITIALIZING.
	 */
	public void startUpload() {
		// TODO refuse upload operation when process is not ready (e.g. disconnecting)
		if (mCurrentState != STATE_PAUSED && mCurrentState != STATE_STOPPED && mCurrentState != STATE_WAITING) {
			log.debug("startUpload failed: " + mCurrentState);
			return;
		}
		log.debug("startUpload");

		VideoProject vProject = VideoProject.readFromProvider(mService
				.getContentResolver(), mVideoProjectId, false);
		vProject.setStatus(VideoProject.UPLOADING);
		vProject.saveToContentProvider(mService.getContentResolver());
		setAutoResume(true);
		createNotification();

		setState(STATE_INITIALIZING);
		mInitializeUploadTask = new InitializeUploadTask(mService,
				mTaskInterface);
		// TODO Thread: Let this method be called from the main thread
		mInitializeUploadTask.executeMultithreaded(new Integer[] { mVideoProjectId });
	}

	/**
	 * Returns false unless the state is INITIALIZING, PAUSED, RUNNING or WAITING. Only
	 * INITIALIZING and RUNNING have a task to cancel. Every accepted call then starts the delete
	 * task and returns true.
	 */
	public boolean cancelUpload() {
		if (mCurrentState != STATE_INITIALIZING && mCurrentState != STATE_PAUSED && mCurrentState != STATE_RUNNING && mCurrentState != STATE_WAITING ) {
			log.debug("cancelUpload failed: " + mCurrentState);
			return false;
		}
		log.debug("cancelUpload");
		notificationManager.cancel(mVideoProjectId);
		if (mCurrentState == STATE_INITIALIZING) {
			mInitializeUploadTask.cancel(false);
			mInitializeUploadTask = null;
		} else if (mCurrentState == STATE_RUNNING) {
			mUploadTask.cancel(false);
			mUploadTask = null;
		}
		setState(STATE_DELETING);
		mUploadDeleteTask = new UploadDeleteTask(mService, mTaskInterface);
		mUploadDeleteTask.executeMultithreaded(new Integer[] { mVideoProjectId });
		return true;
	}

	/**
	 * Only RUNNING or WAITING can be paused. Auto-resume is turned off so that the paused upload
	 * is not marked to continue.
	 */
	public void pauseUpload() {
		if (mCurrentState != STATE_RUNNING && mCurrentState != STATE_WAITING) {
			log.debug("pauseUpload failed: " + mCurrentState);
			return;
		}
		log.debug("pauseUpload");
		if (mUploadTask != null) {
			mUploadTask.cancel(false);
			mUploadTask = null;
		}
		notificationManager.cancel(mVideoProjectId);

		VideoProject vProject = VideoProject.readFromProvider(mService
				.getContentResolver(), mVideoProjectId, false);
		vProject.setAutoResumeUpload("noResume");
		vProject.saveToContentProvider(mService.getContentResolver());
		setState(STATE_PAUSED);
	}
	
	/**
	 * Silently ignored unless the state is FINALIZING, STOPPED or RUNNING. The task belonging to
	 * that state is cancelled if present, then the project is marked for resume before the state
	 * becomes WAITING.
	 */
	public void setWaiting() {
		if (mCurrentState != STATE_FINALIZING && mCurrentState != STATE_STOPPED && mCurrentState != STATE_RUNNING ) {
			return;
		}
		if (mCurrentState == STATE_FINALIZING) {
			if (mNotifyDoneTask != null) {
				mNotifyDoneTask.cancel(false);
				mNotifyDoneTask = null;
			}
		} else if (mCurrentState == STATE_RUNNING) {
			if (mUploadTask != null) {
				mUploadTask.cancel(false);
				mUploadTask = null;
			}
		}
		VideoProject vProject = VideoProject.readFromProvider(mService
				.getContentResolver(), mVideoProjectId, false);
		vProject.setAutoResumeUpload("resume");
		vProject.saveToContentProvider(mService.getContentResolver());
		setState(STATE_WAITING);		
	}

}
