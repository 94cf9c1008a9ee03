/*
 * Sends a friend invitation request through AuthenticationHelper, passing the friend ids string
 * and the Facebook token unchanged. It is fire-and-forget: a failure is only logged, and nothing
 * is returned or shown to the user.
 */
package com.prirenex.prirenex.logic.tasks.profile;

import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;

public class InviteFriendsTask extends MultithreadedAsyncTask<Void, Void, Void> {
    private PrireNexApplication app;
    private String facebookToken;
    private String friendIds;

    /**
     * The constructor takes friendIds before the token, the same order inviteFriends receives
     * them.
     */
    public InviteFriendsTask(PrireNexApplication app, String friendIds, String facebookToken)
    {
        this.app = app;
        this.friendIds = friendIds;
        this.facebookToken = facebookToken;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        AuthenticationHelper helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());

        try {
            helper.inviteFriends(friendIds, facebookToken);
        }
        catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "FacebookConnect:" + e.getMessage());
        }

        return null;
    }

}
