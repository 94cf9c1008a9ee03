/*
 * Runs a bound Android service that tracks video uploads by project id and lets clients control
 * them through Messenger messages. Clients bind, register a reply Messenger, then send commands
 * that IncomingHandler turns into start, cancel, pause or resume calls on VideoUpload objects. An
 * upload starts only while external storage is mounted and wifi is connected; otherwise it is set
 * to waiting. A broadcast receiver updates those two flags and moves uploads to waiting or resumes
 * auto-resume projects. Uploads report back through the VideoUploadAdapter callbacks, which
 * forward state and progress to the registered listeners.
 */
package com.prirenex.prirenex.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.logic.tasks.SynchronizeRemoteVideoProjectsTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class TransferService extends Service implements VideoUploadAdapter {

	/**
	 * Command codes: per-upload commands carry the project id in arg1. MSG_RECEIVER_REGISTERED,
	 * MSG_UPLOAD_STATE_CHANGED and MSG_UPLOAD_PROGRESS_CHANGED go out to clients, and
	 * MSG_UPDATE_STATUS is used both for the request and for its reply.
	 */
	public static final int MSG_START_UPLOAD = 100;
	public static final int MSG_CANCEL_UPLOAD = 110;
	public static final int MSG_PAUSE_UPLOAD = 120;
	public static final int MSG_CANCEL_ALL_UPLOADS = 130;
	public static final int MSG_PAUSE_ALL_UPLOADS = 140;
	public static final int MSG_REGISTER_RECEIVER = 200;
	public static final int MSG_UNREGISTER_RECEIVER = 210;
	public static final int MSG_RECEIVER_REGISTERED = 300;
	public static final int MSG_UPDATE_STATUS = 150;
	public static final int MSG_UPLOAD_STATE_CHANGED = 400;
	public static final int MSG_UPLOAD_PROGRESS_CHANGED = 410;
	public static final int MSG_CHECK_FOR_STALLED_UPLOADS = 500;

	public static final int MSG_SYNCHRONIZE_REMOTE_VIDEOPROJECTS = 600;

	/**
	 * The handler is created with no explicit Looper, so it uses the looper of the thread that
	 * builds the service, and all commands run one at a time on that thread.
	 */
	private Messenger inMessenger = new Messenger(new IncomingHandler());
	private ArrayList<Messenger> mListenerList = new ArrayList<Messenger>();

	/**
	 * Keyed by video project id; an entry stays until its upload reports stopped or finished in
	 * uploadStateChanged.
	 */
	private SparseArray<VideoUpload> mUploadList = new SparseArray<VideoUpload>();

    private final Logger log = Logger.getLogger(TransferService.class);


	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_UPLOAD:
				startUpload(msg.arg1);
				break;
			case MSG_CANCEL_UPLOAD:
				cancelUpload(msg.arg1);
				break;
			case MSG_PAUSE_UPLOAD:
				pauseUpload(msg.arg1);
				break;
			case MSG_CANCEL_ALL_UPLOADS:
				cancelAllUploads();
				break;
			case MSG_PAUSE_ALL_UPLOADS:
				pauseAllUploads();
				break;
			case MSG_REGISTER_RECEIVER:
				registerReceiver(msg.replyTo);
				break;
			case MSG_UNREGISTER_RECEIVER:
				unregisterReceiver(msg.replyTo);
				break;
			case MSG_CHECK_FOR_STALLED_UPLOADS:
				resumeAllUploads();
				break;
			// Replies with the upload's state, or 0 when no upload is tracked for that id, so the
			// sender must set replyTo.
			case MSG_UPDATE_STATUS:
				int videoId = msg.arg1;
				int status = 0;

				VideoUpload upload = mUploadList.get(videoId);
				if (upload != null) status = upload.getState();

				Message retMsg = Message.obtain(null, MSG_UPDATE_STATUS, videoId, status);
				try {
					msg.replyTo.send(retMsg);
				} catch (RemoteException e) {
				}
				break;
			case MSG_SYNCHRONIZE_REMOTE_VIDEOPROJECTS:
				PrireNexApplication app =  (PrireNexApplication)getApplicationContext();

				int userId = app.getLoggedInUserId();
				// Runs only when a user is logged in (positive id); if no renewal token row is
				// found, the sync task gets an empty token.
				if (userId > 0){
			        Cursor c = User.readFromProvider(getContentResolver(), userId, "renewalToken");
			    	String renewalToken = "";
			    	if (c.moveToFirst() && !c.isAfterLast()){
			    		renewalToken = c.getString(0);
			    	}
			    	c.close();

			    	//Start the task to sync remote video projects
			    	SynchronizeRemoteVideoProjectsTask syncTask = new SynchronizeRemoteVideoProjectsTask((PrireNexApplication) getApplicationContext(), renewalToken);
			    	syncTask.executeMultithreaded(new Void [] {});
				}
				break;

			default:
				break;
			}
		}
	}

	private void registerReceiver(Messenger receiver) {
		// No duplicate check, so a Messenger registered twice gets every notification twice; a
		// failed acknowledgement is ignored and the listener stays registered.
		mListenerList.add(receiver);

		try {
			Message answer = Message.obtain(null, MSG_RECEIVER_REGISTERED);
			receiver.send(answer);
		} catch (Exception e) {
		}
	}

	private void unregisterReceiver(Messenger receiver) {
		mListenerList.remove(receiver);
	}

	private void startUpload(int videoTopicId) {
		log.debug("startUpload " + videoTopicId);
		// An existing upload for the id is reused, so a repeated start does not create a second
		// transfer object.
		VideoUpload upload = mUploadList.get(videoTopicId);
		if (upload == null)
			upload = new VideoUpload(videoTopicId, this);

		upload.setVideoUploadAdapter(this);
		mUploadList.put(videoTopicId, upload);

		// Both flags come from onCreate and later broadcasts; if either is false the upload waits
		// until a mount or wifi event calls resumeAllUploads.
		if (sdCardPresent && onWifi)
			upload.startUpload();
		else
			upload.setWaiting();
	}

	private void cancelUpload(int videoTopicId) {
		log.debug("cancelUpload");
		VideoUpload upload = mUploadList.get(videoTopicId);
		if (upload != null)
			upload.cancelUpload();
	}

	private void pauseUpload(int videoTopicId) {
		log.debug("pauseUpload");
		VideoUpload upload = mUploadList.get(videoTopicId);
		if (upload != null)
			upload.pauseUpload();
	}

	/*
	 * Starts all uploads that are stalled and set to auto-resume
	 */
	private void resumeAllUploads() {
		log.debug("resumeAllUploads");
        ArrayList<VideoProject> toResume = VideoProjectHelper.getUploadAutoResumeProjects(getContentResolver(),((PrireNexApplication)getApplication()).getLoggedInUserId());

        Iterator<VideoProject> iterator = toResume.iterator();
        while (iterator.hasNext()){
        	VideoProject project = iterator.next();
        	log.debug("resumeAllUploads for " + project.getID());
			// Untracked projects go through startUpload, which checks the flags itself; tracked
			// ones restart only from the waiting state, so running or paused uploads are left
			// alone.
			VideoUpload upload = mUploadList.get(project.getID());
			if (upload == null){
				startUpload(project.getID());
			}else if (sdCardPresent && onWifi && upload.getState() == VideoUpload.STATE_WAITING){
		        log.debug("Resuming upload " + upload.getVideoProjectId());
				upload.startUpload();
			}else{
				log.debug("resumeAllUpload failure:  sd: " + sdCardPresent + " wifi: " + onWifi + " uploadstate: " + upload.getState());
			}
		}

	}

	private void cancelAllUploads() {
		log.debug("cancelAllUploads");
		// Walking indices downward keeps the loop valid if an entry is removed from the list while
		// it runs.
		for (int i = mUploadList.size() - 1; i >= 0; i--) {
			int videoId = mUploadList.keyAt(i);
			cancelUpload(videoId);
		}
	}

	private void pauseAllUploads() {
		log.debug("pauseAllUploads");
		for (int i = mUploadList.size() - 1; i >= 0; i--) {
			mUploadList.valueAt(i).pauseUpload();
		}
	}

	private void notifyReceivers(Message msg) {
		// Iterating backwards lets a listener whose send fails be removed without skipping the
		// next one. Each listener gets its own copy, as a message can be queued only once.
		for (int i = mListenerList.size() - 1; i >= 0; i--) {
			try {
				if (mListenerList.get(i) != null)
					mListenerList.get(i).send(Message.obtain(msg));
		    } catch (RemoteException e) {
		        mListenerList.remove(i);
		        Log.w(getClass().getName(), "Exception sending message", e);
		    }
		}
	}

    /**
     * Initialised in onCreate and then kept current only by mBroadcastReceiver.
     */
    private boolean sdCardPresent = false;
    private boolean onWifi = false;

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent )
        {
        	log.debug("Received broadcast " + intent.getAction());
        	// On eject every upload is set to waiting before the flag is cleared; a later mount
        	// resumes the auto-resume projects.
        	if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)){
                for (int i = mUploadList.size() - 1; i >= 0; i--) {
                    mUploadList.valueAt(i).setWaiting();
                }
                sdCardPresent = false;
        	}else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
                sdCardPresent = true;
                resumeAllUploads();
        	}else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
                boolean currentOnWifi = checkWifiConnectivity(context);
                // Acts only on a change: wifi on to on is ignored, off to on resumes uploads, and
                // on to off sets every upload to waiting.
                if (onWifi != currentOnWifi){
                	if (currentOnWifi == false){
                        for (int i = mUploadList.size() - 1; i >= 0; i--) {
                            mUploadList.valueAt(i).setWaiting();
                        }
                        onWifi = currentOnWifi;
                		return;
                	}else{
                		onWifi = currentOnWifi;
                		resumeAllUploads();
                	}
                }


        	}

        }

    };

    @Override
    public void onCreate() {
        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // SD Card event monitor
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file data URI, so without this scheme the filter would not
        // match them; connectivity uses its own filter because that broadcast has no data.
        iFilter.addDataScheme("file");

        registerReceiver(mBroadcastReceiver, iFilter);

        // Wifi/connectivity event monitor
        IntentFilter netIFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mBroadcastReceiver, netIFilter);


        // The receivers report only later changes, so the current storage and wifi state is read
        // once here.
        sdCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        onWifi = checkWifiConnectivity(this);

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    public boolean checkWifiConnectivity(Context context)
    {
        ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conMan != null ? conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        NetworkInfo.State wifiStateOfConnectivity = wifiInfo != null ? wifiInfo.getState() : null;
        // True only when the wifi network info reports CONNECTED; a missing ConnectivityManager or
        // wifi info gives false.
        return wifiStateOfConnectivity == NetworkInfo.State.CONNECTED ? true : false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return inMessenger.getBinder();
    }

	@Override
	public void uploadStateChanged(int videoProjectId, int state) {
		log.debug("uploadStateChanged for " + videoProjectId + " to " + state);

        // Stopped or finished uploads are detached and removed before listeners are told, so a
        // later MSG_UPDATE_STATUS for that id returns 0.
        if (state == VideoUpload.STATE_STOPPED || state == VideoUpload.STATE_FINISHED){
			VideoUpload upload = mUploadList.get(videoProjectId);
			upload.setVideoUploadAdapter(null);
            mUploadList.remove(videoProjectId);
        }

		Message msg = Message.obtain(null, MSG_UPLOAD_STATE_CHANGED, videoProjectId, state);
		notifyReceivers(msg);
	}

	@Override
	public void uploadProgressChanged(int videoProjectId, float progress) {
        log.debug("uploadProgressChanged for " + videoProjectId + " to " + progress);

        // Turns the 0 to 1 fraction into a rounded percent: for example, 0.456 gives 45.6 + 0.5 =
        // 46.1, which truncates to 46.
        int uploadProgress = (int) (progress * 100.0 + 0.5);

		Message msg = Message.obtain(null, MSG_UPLOAD_PROGRESS_CHANGED, videoProjectId, uploadProgress);
		notifyReceivers(msg);
	}
}
