/*
 * Reads a stored video project by id in the background and asks the server helper to start its
 * upload, using the project's topic and category descriptions. It hands the returned
 * PrireNexSFtpConnection to the upload callback on the main thread.
 */
package com.prirenex.prirenex.logic.tasks;

import android.app.Service;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.PrireNexSFtpConnection;
import com.prirenex.prirenex.logic.VideoProject;

import org.apache.log4j.Logger;

public class InitializeUploadTask extends MultithreadedAsyncTask<Integer, Void, PrireNexSFtpConnection> {

	private final Logger log = Logger.getLogger(InitializeUploadTask.class);

	private Service service;
	private VideoProject videoProject;
	/**
	 * Receives initializationFinished once the background work returns.
	 */
	private UploadTaskInterface mTaskInterface;

	public InitializeUploadTask(Service service, UploadTaskInterface upload) {
		this.service = service;
		this.mTaskInterface = upload;

	}

	@Override
	protected void onPreExecute() {
		log.debug("InitializeUploadTask onPreExecute()");
		super.onPreExecute();

	}

	@Override
	protected PrireNexSFtpConnection doInBackground(Integer... params) {
		log.debug("InitializeUploadTask doInBackground:" + Thread.currentThread().getName() + " - "
				+ Thread.currentThread().getId());

		// The first parameter is the project id; the result is dereferenced below, so a project
		// with that id must be stored.
		videoProject = VideoProject.readFromProvider(service.getContentResolver(), params[0], false);

		// The cast assumes the service's application is a PrireNexApplication.
		VideoProjectHelper helper = new VideoProjectHelper(((PrireNexApplication) service.getApplication()).getHttpContext(),
		        service.getApplicationContext(), service.getContentResolver());

		// The helper's result is returned unchanged, so whatever it yields, including null,
		// reaches the callback.
		return helper.initializeUpload(videoProject, videoProject.getTopicDescription(),
		        videoProject.getCategoryDescription());

	}

	@Override
	protected void onPostExecute(PrireNexSFtpConnection result) {
		super.onPostExecute(result);
		log.debug("InitializeUploadTask onPostExecute()");
		// Runs on the main thread after doInBackground, so the callback may touch the UI.
		mTaskInterface.initializationFinished(result);
	}

}
