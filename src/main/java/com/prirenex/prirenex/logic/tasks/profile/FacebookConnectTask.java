/*
 * Links the signed-in account to Facebook with a token and saves the user the server returns to
 * the local content provider. Errors reach the user in two steps. First, doInBackground stores an
 * error title and the exception text on the callback activity through prepareDialog. Then
 * onPostExecute calls showMessageDialog when the result is false and the activity is not
 * finishing.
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

public class FacebookConnectTask extends MultithreadedAsyncTask<Void, Void, Boolean>
{
    private PrireNexApplication app;
    private String facebookToken;
    private FragmentActivityBase callback;

    public FacebookConnectTask(PrireNexApplication app, String facebookToken, FragmentActivityBase callback)
    {
        this.app = app;
        this.callback = callback;
        this.facebookToken = facebookToken;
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
            User tmpUser = helper.doFacebookConnect(facebookToken);
            // A null user from the server counts as failure but prepares no new dialog text, while
            // onPostExecute still calls showMessageDialog.
            if (tmpUser != null) {
                // bend all updated data into local database
                tmpUser.loadLocalDatafields(app.getContentResolver());
                tmpUser.saveToContentProvider(app.getContentResolver());
                success = true;
            }
        } catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "FacebookConnect:" + e.getMessage());
            Resources res = app.getResources();
            callback.prepareDialog(res.getString(R.string.txt_dialog_title_error), e.getMessage());
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // The isFinishing check keeps the dialog from being shown on an activity that is closing.
        if (!result && !callback.isFinishing()) {
            callback.showMessageDialog();
        }
    }
}
