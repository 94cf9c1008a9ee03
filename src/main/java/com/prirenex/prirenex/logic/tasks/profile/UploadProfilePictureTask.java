/*
 * Uploads a bitmap as the user's profile picture and saves the user the server returns to the
 * local content provider. Nothing is reported back to the caller. A failed upload is only logged,
 * and onPostExecute adds nothing beyond the base class.
 */
package com.prirenex.prirenex.logic.tasks.profile;

import android.graphics.Bitmap;
import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.User;

public class UploadProfilePictureTask extends MultithreadedAsyncTask<Void, Void, Void> {
    private PrireNexApplication app;
    private Bitmap avatar;

    public UploadProfilePictureTask(PrireNexApplication app, Bitmap avatar) {
        this.app = app;
        this.avatar = avatar;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        AuthenticationHelper helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());

        try {
            // What gets saved is the user returned by the server, not a local copy, so after a
            // successful upload local data matches the server reply.
            User user = helper.uploadAvatar(avatar);
            // A null user (no picture given) leaves local data untouched.
            if (user != null) {
                // bend all updated data into local database
                user.loadLocalDatafields(app.getContentResolver());
                user.saveToContentProvider(app.getContentResolver());
            }
        } catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "UploadProfilePictureTask:" + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

}
