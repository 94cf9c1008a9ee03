/*
 * Refreshes the signed-in user's profile and messages from the server into the local content
 * provider. Messages are fetched only after a non-null profile comes back. A failure whose text
 * says the user is not authorized triggers a session renewal with the renewal token. Renewal saves
 * the renewed user, but the profile and message sync is not repeated in this run.
 */
package com.prirenex.prirenex.logic.tasks.profile;

import android.text.TextUtils;
import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.Message;
import com.prirenex.prirenex.logic.User;

import java.util.ArrayList;

public class SynchronizeProfileDataTask extends MultithreadedAsyncTask<Void, Void, Void>
{
    private PrireNexApplication app;
    private String renewalToken;

    public SynchronizeProfileDataTask(PrireNexApplication app, String renewalToken)
    {
        this.app = app;
        this.renewalToken = renewalToken;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // The log shows the thread name and id, which tells which worker ran the sync.
        Log.d("AsyncTask", "FetchProfileData:" + Thread.currentThread().getName() + " - " + Thread.currentThread().getId());

        AuthenticationHelper helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());

        try {
            User tmpUser = helper.getProfile();
            if (tmpUser != null) {
                // bend all updated data into local database
                tmpUser.loadLocalDatafields(app.getContentResolver());
                tmpUser.saveToContentProvider(app.getContentResolver());

                // get new messages
                ArrayList<Message> msgs = helper.getMessages(0);
                for (Message m : msgs) {
                    // Each message is stored under the id of the user the profile call just
                    // returned.
                    m.setUserId(tmpUser.getId());
                    m.saveToContentProvider(app.getContentResolver());
                }
            }
        } catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "SynchronizeProfileDataTask:" + e.getMessage());

            // try to renew session
            if (e.getMessage().contains("You are not authorized for this action")) {
                try {
                    // A null or empty renewal token means no renewal is attempted.
                    if (!TextUtils.isEmpty(renewalToken)) {
                        AuthenticationHelper auth_helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());
                        User tmpUser = auth_helper.doRenew(renewalToken);

                        if (tmpUser != null) {
                            // The application's logged-in user id changes only when renewal
                            // returns a user, and a null reply leaves it as it was.
                            app.setLoggedInUserId(tmpUser.getId());
                            tmpUser.loadLocalDatafields(app.getContentResolver());
                            tmpUser.saveToContentProvider(app.getContentResolver());
                        }
                    }
                } catch (ApiCallFailedException e1) {
                    Log.d("AsyncTask", "Renew:" + e1.getMessage());
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
    }
}
