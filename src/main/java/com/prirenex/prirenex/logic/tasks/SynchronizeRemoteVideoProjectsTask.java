/*
 * Reconciles locally stored video projects with the server's list of video topic items, in the
 * background. A local project whose item is "postproned" or "expired" is deleted. Any other local
 * project gets its expiry refreshed and, if needed, its topic details. A remote item without a
 * local project becomes one only when it is "taken" and not timed out. An authorization failure
 * triggers one attempt to renew the login with the renewal token.
 */
package com.prirenex.prirenex.logic.tasks;

import android.text.TextUtils;
import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.Category;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.Topic;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.VideoProject;

public class SynchronizeRemoteVideoProjectsTask extends MultithreadedAsyncTask<Void, Void, Void> {
	
	private PrireNexApplication app;
	/**
	 * Used only after an unauthorized API failure; a null or empty token skips renewal.
	 */
	private String renewalToken;
	
	public SynchronizeRemoteVideoProjectsTask(PrireNexApplication app, String renewalToken) {
		this.app = app;
		this.renewalToken = renewalToken;
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
    }
	
	@Override
    protected Void doInBackground(Void... params) {
        Log.d("AsyncTask", "FetchRemoteVideoProjectsTask:" + Thread.currentThread().getName() + " - " + Thread.currentThread().getId());
        VideoProjectHelper vpHelper = new VideoProjectHelper(app.getHttpContext(), app.getApplicationContext(), app.getContentResolver());
        ProjectHelper pHelper = new ProjectHelper(app.getHttpContext(), app.getApplicationContext());
        try {
	        // An ApiCallFailedException anywhere in this try ends the pass at that point, while
	        // projects already saved stay saved.
	        vpHelper.getRemoteVideoProjects();
			for (Item i : vpHelper.getAllVideoTopicItems()) {
				// Looks up the local copy by the item's id; null means none is stored yet.
				VideoProject vp = VideoProject.readFromProvider(app.getContentResolver(), i.getId(), false);
				//merge items
				if (vp != null) {
					//Do not show postproned and expired videos
					if (i.getWorkflowState().equals("postproned") || i.getWorkflowState().equals("expired")) {
						// Only a project that has a UUID is deleted; one without is left as it is.
						if (vp.getUUID() != null) {
							vp.delete(app.getApplicationContext(), app.getContentResolver());
						}
					} else if (vp.getStatus() != VideoProject.UPLOADING) {
						// Not while it uploads: its upload saves the video id meanwhile, which this copy would undo.
						// The expiry time is refreshed from the deadline on every sync.
						vp.setExpiresAt(VideoProject.getExpireTime(i.getDeadlineAt()));
						//if the project has no topic description, retrieve the topic and its category
						if (TextUtils.isEmpty(vp.getTopicDescription()) || vp.getTopicDescription().equals("null")) {
							// Fetches the topic by id and then its category by the topic's
							// category id, so the topic must come back non-null.
							Topic topic = pHelper.getTopic(i.getTopicId());
							Category category = pHelper.getCategory(topic.getVideoCategoryId());
							setTopicInfos(topic, category, vp);
						}
						// Saved on every sync even without new topic details, so the refreshed
						// expiry is always written.
						vp.saveToContentProvider(app.getContentResolver());
					}											
	            } else {
	            	//add item
					if (i.getWorkflowState().equals("taken") && !i.isTimeExpired()) {
						Topic topic = pHelper.getTopic(i.getTopicId());
						Category category = pHelper.getCategory(topic.getVideoCategoryId());		
						// Builds the project from the item and its topic; the payout range is
						// formatted the same way as in setTopicInfos.
						new VideoProject(VideoProject.LOCAL, i.getVideoId(), i.getId(), i.getUserId(), topic.getName(), category.getName(), (topic.getPayoutMin() / 100) + "-" + (topic.getPayoutMax() / 100), VideoProject.getExpireTime(i.getDeadlineAt()), topic.getPartnerIconURL(), topic.getPartnerId(), topic.getPartnerName(), app.getApplicationContext(), app.getContentResolver());
	                }	
	            }
			}
			// Returning here skips the renewal path, which is reached only through the catch.
			return null;
        } catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "SynchronizeRemoteVideoProjectsTask:" + e.getMessage());
			// Only a message containing this exact text leads to renewal; other API failures are
			// just logged.
			if (e.getMessage().contains("You are not authorized for this action")) {
				try {
		            if (!TextUtils.isEmpty(renewalToken)) {
		                AuthenticationHelper authenticationHelper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());
		                User renewedUser = authenticationHelper.doRenew(renewalToken);
		                if (renewedUser != null) {
		                    // On a successful renewal only the logged-in user id changes; the sync
		                    // itself is not run again.
		                    app.setLoggedInUserId(renewedUser.getId());
		                }
		            }
		        } catch (ApiCallFailedException ex) {
		            Log.d("AsyncTask", "Renew:" + ex.getMessage());
		        }
			} 
		}
        return null;
    }

	/**
	 * Copies a topic's and category's display details onto a project without saving it. Payouts
	 * are integer-divided by 100, so 250 and 1000 give "2-10".
	 */
	public static void setTopicInfos(Topic topic, Category category, VideoProject vp) {
		vp.setCategoryName(category.getName());
		vp.setTopicName(topic.getName());
		vp.setTopicValue((topic.getPayoutMin() / 100) + "-" + (topic.getPayoutMax() / 100));
		vp.setPartnerIconUrl(topic.getPartnerIconURL());
		vp.setPartnerId(topic.getPartnerId());
		vp.setPartnerName(topic.getPartnerName());
	}
	
    @Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    }

}
