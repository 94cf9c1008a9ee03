/*
 * Tells the server that a stored project's upload is done, then polls the server for the upload's
 * state. The last state goes to the upload callback on the main thread. If the server refuses the
 * notification, the task reports "failure" without polling.
 */
package com.prirenex.prirenex.logic.tasks;

import android.app.Service;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.VideoProject;

import org.apache.log4j.Logger;

public class NotifyDoneTask extends MultithreadedAsyncTask<Integer, Void, String> {

	private final Logger log = Logger.getLogger(NotifyDoneTask.class);

	Service service;
	VideoProject videoProject;
	private UploadTaskInterface mTaskInterface;

	public NotifyDoneTask(Service service, UploadTaskInterface taskInterface) {
		this.service = service;
		this.mTaskInterface = taskInterface;
	}

	@Override
	protected void onPreExecute() {
		log.debug("NotifyDoneTask onPreExecute()");
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Integer... params) {
		log.debug("NotifyDoneTask doInBackground:" + Thread.currentThread().getName() + " - " + Thread.currentThread().getId());
		videoProject = VideoProject.readFromProvider(service.getContentResolver(), params[0], false);
		VideoProjectHelper helper = new VideoProjectHelper(((PrireNexApplication) service.getApplication()).getHttpContext(),
		        service.getApplicationContext(), service.getContentResolver());

		Boolean notified = helper.notifyUploadDone(videoProject);
		String sftpState = null;

		// From here the method polls until it has a state that is neither null nor "downloading".
		if (notified) {
			Boolean endCheck = false;
			// poll the server until the upload is no longer being processed
			while ((sftpState == null || sftpState.equals("downloading") && !endCheck)) {
				try {
					// Each round waits before asking, so a result arrives no sooner than eight
					// seconds after a successful notification.
					Thread.sleep(8000);
				} catch (InterruptedException e) {

				}
				sftpState = helper.checkSftpUploadStatusForState(videoProject.getProjectID());
				// A "failure" reply ends polling without touching the stored project.
				if (sftpState != null && sftpState.equals("failure"))
					endCheck = true;
				else {
					// Every other reply, null included, marks the project NEW and saves it again.
					videoProject.setStatus(VideoProject.NEW);
					videoProject.saveToContentProvider(service.getContentResolver());
				}
			}
			return sftpState;
		} else {
			return "failure";
		}

	}

	@Override
	protected void onPostExecute(String result) {
		log.debug("NotifyDoneTask onPostExecute()");
		super.onPostExecute(result);
		mTaskInterface.uploadFinalized(result);
	}

}
