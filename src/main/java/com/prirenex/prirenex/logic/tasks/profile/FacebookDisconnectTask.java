/*
 * Removes the Facebook link from the signed-in account and saves the user the server returns to
 * the local content provider. Failures follow the same two steps as the connect task.
 * doInBackground hands an error title and the exception text to the callback activity through
 * prepareDialog, and onPostExecute shows the dialog when the result is false and the activity is
 * not finishing.
 */
package com.prirenex.prirenex.logic.tasks.profile;

import android.content.res.Resources;
import android.util.Log;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.view.FragmentActivityBase;

public class FacebookDisconnectTask extends MultithreadedAsyncTask<Void, Void, Boolean>
{
    private PrireNexApplication app;
    private FragmentActivityBase callback;

    public FacebookDisconnectTask(PrireNexApplication app, FragmentActivityBase callback)
    {
        this.app = app;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean success = false;

        AuthenticationHelper helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());

        try {
            User tmpUser = helper.doFacebookDisconnect();
            // Success needs a non-null user. A null reply returns false without preparing new
            // dialog text.
            if (tmpUser != null) {
                // bend all updated data into local database
                tmpUser.loadLocalDatafields(app.getContentResolver());
                tmpUser.saveToContentProvider(app.getContentResolver());
                success = true;
            }
        } catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "FacebookDisconnect:" + e.getMessage());
            Resources res = app.getResources();
            callback.prepareDialog(res.getString(R.string.txt_dialog_title_error), e.getMessage());
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // doInBackground starts from false and only ever sets true, so the Boolean it returns is
        // never null.
        if (!result && !callback.isFinishing()) {
            callback.showMessageDialog();
        }
    }
}
