/*
 * Loads a stored video project by id in the background, asks the server helper to delete its
 * upload, and reports the helper's answer to the callback's uploadDeleted on the main thread.
 */
package com.prirenex.prirenex.logic.tasks;

import android.app.Service;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.VideoProject;

import org.apache.log4j.Logger;

public class UploadDeleteTask extends MultithreadedAsyncTask<Integer, Void, Boolean> {

	private final Logger log = Logger.getLogger(UploadDeleteTask.class);

	Service service;
	VideoProject videoProject;
	UploadTaskInterface mTaskInterface;

	public UploadDeleteTask(Service service, UploadTaskInterface taskInterface) {
		this.service = service;
		this.mTaskInterface = taskInterface;
	}

	@Override
	protected void onPreExecute() {
		log.debug("UploadDeleteTask onPreExecute()");
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		log.debug("UploadDeleteTask doInBackground:" + Thread.currentThread().getName() + " - " + Thread.currentThread().getId());
		// The first parameter is the project id, read from the content provider.
		videoProject = VideoProject.readFromProvider(service.getContentResolver(), params[0], false);
		VideoProjectHelper helper = new VideoProjectHelper(((PrireNexApplication) service.getApplication()).getHttpContext(),
		        service.getApplicationContext(), service.getContentResolver());
		// The helper decides success; its Boolean becomes the task's result.
		return helper.deleteUpload(videoProject);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		log.debug("UploadDeleteTask onPostExecute()");
		super.onPostExecute(result);

		// uploadDeleted takes a primitive boolean, so the Boolean result is unboxed here on the
		// main thread.
		mTaskInterface.uploadDeleted(result);

	}

}
