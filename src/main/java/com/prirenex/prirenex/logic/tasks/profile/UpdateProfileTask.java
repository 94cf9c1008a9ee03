/*
 * Sends a profile change to the server and saves the returned user to the local content provider.
 * It has two modes, chosen by which of user and paypalMail is set: account data with optional
 * password fields, or a PayPal mail address alone. Errors go through prepareDialog during the
 * background work, and onPostExecute shows the dialog when the result is false and the activity is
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

public class UpdateProfileTask extends MultithreadedAsyncTask<Void, Void, Boolean>
{
    private PrireNexApplication app;
    private User user;
    private String paypalMail;
    /**
     * The three password fields stay null unless the seven-argument constructor is used, and they
     * are passed to the server call as given.
     */
    private String currentPw;
    private String newPw;
    private String confirmPw;
    private FragmentActivityBase callback;

    public UpdateProfileTask(PrireNexApplication app, User user, String paypalMail, String currentPw, String newPw, String confirmPw, FragmentActivityBase callback)
    {
        this.app = app;
        this.user = user;
        this.currentPw = currentPw;
        this.newPw = newPw;
        this.confirmPw = confirmPw;
        this.callback = callback;
        this.paypalMail = paypalMail;
    }

    /**
     * paypalMail must be null here for the user update to run. A user together with a non-null
     * mail matches neither branch.
     */
    public UpdateProfileTask(PrireNexApplication app, User user, String paypalMail, FragmentActivityBase callback)
    {
        this(app, user, paypalMail, null, null, null, callback);
    }

    /**
     * Mail-only form: with user null, a non-null paypalMail selects the mail update.
     */
    public UpdateProfileTask(PrireNexApplication app, String paypalMail, FragmentActivityBase callback)
    {
        this(app, null, paypalMail, null, null, null, callback);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Boolean success = false;
        AuthenticationHelper helper = new AuthenticationHelper(app.getHttpContext(), app.getApplicationContext());

        try {
            User tmpUser = null;

            // Exactly one of user and paypalMail must be non-null. If both or neither are set, no
            // request is made, tmpUser stays null and false is returned with no dialog text
            // prepared.
            if (user != null && paypalMail == null) {
               tmpUser = helper.doUpdateProfile(user, currentPw, newPw, confirmPw);
            }
            else if (user == null && paypalMail != null) {
                tmpUser = helper.doUpdateProfile(paypalMail);
            }

            if (tmpUser != null) {
                // bend all updated data into local database
                tmpUser.loadLocalDatafields(app.getContentResolver());
                tmpUser.saveToContentProvider(app.getContentResolver());
                success = true;
            }
        } catch (ApiCallFailedException e) {
            Log.d("AsyncTask", "UpdateProfile:" + e.getMessage());
            Resources res = app.getResources();
            callback.prepareDialog(res.getString(R.string.txt_dialog_title_error), e.getMessage());
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if (!result && !callback.isFinishing()) {
            callback.showMessageDialog();
        }
    }
}
