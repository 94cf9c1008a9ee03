/*
 * Deletes a list of messages on the server one id at a time, through an AuthenticationHelper built
 * from the application's HTTP and Android contexts. Each failure is logged and skipped, so one
 * rejected id does not stop the rest. No result goes back to the caller.
 */
package com.prirenex.prirenex.logic.tasks.profile;

import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;

import java.util.ArrayList;

public class DeleteMessagesTask extends MultithreadedAsyncTask<Void, Void, Void> {
    private PrireNexApplication app;
    private ArrayList<Integer> messageIdsToDelete;

    public DeleteMessagesTask(PrireNexApplication app, ArrayList<Integer> ids)
    {
        this.app = app;
        this.messageIdsToDelete = ids;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        AuthenticationHelper helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());

        // drop messages
        for (Integer id : messageIdsToDelete) {
            try {
                helper.deleteMessage(id);
            } catch (ApiCallFailedException e) {
                // Only the exception text is logged, so nothing shows which id failed.
                Log.d("AsyncTask", "DeleteMessages:" + e.getMessage());
            }
        }

        return null;
    }

}
