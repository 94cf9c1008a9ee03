/*
 * Shows whether the logged-in user is linked to Facebook and lets them connect, disconnect, send
 * app invites or open a like page. A CursorLoader with id 0 queries the user rows from the content
 * provider. onLoadFinished builds a User for the logged-in id, updateUser keeps it only when the
 * ids match, and adjustScreen then switches between the connected and disconnected layouts.
 * Connecting runs Facebook authorization, stores the session in the application, and then starts
 * FacebookConnectTask. Disconnecting starts FacebookDisconnectTask. Each task field blocks a
 * second start while its task is RUNNING.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.logic.tasks.profile.FacebookConnectTask;
import com.prirenex.prirenex.logic.tasks.profile.FacebookDisconnectTask;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Displays Facebook settings. If user is connected with Facebook it will display details about connected account and a button to
 * disconnect from Facebook. If user isn't connected, there will be a button to connect with Facebook.
 * 
 */
public class FacebookSettingsScreen extends FragmentActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only txtMail gets text from code, and only while connected; the other two labels are just
     * shown or hidden.
     */
    private TextView txtMail, txtConnected, txtDisconnected;
    private Button btnConnect, btnDisconnect, btnInvite, btnLike;
    /**
     * Stays null until a load returns a row for the logged-in id; adjustScreen reads it, so it
     * must be called only after updateUser has set it.
     */
    private User user;
    /**
     * One instance serves both the authorize flow and the invite dialog, created with the app id
     * from the constants.
     */
    private Facebook facebook = new Facebook(PrireNexConstants.FACEBOOK_APP_ID);

    /**
     * The last task instances are kept only so their status can be checked before another one is
     * started.
     */
    private FacebookConnectTask fbConnTask;
    private FacebookDisconnectTask fbDisconnTask;

    /**
     * Up navigation: the home item opens StartScreenNew with FLAG_ACTIVITY_CLEAR_TOP, so an
     * existing instance in the back stack is reused and the activities above it are cleared. It
     * returns true for every item, so no item is passed on to other handlers.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(this, StartScreenNew.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebooksettingsscreen);

        getSupportActionBar().setTitle(R.string.txt_account_title);
        // Shows the up arrow that onMenuItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtConnected = (TextView) findViewById(R.id.txt_connected_facebook);
        txtDisconnected = (TextView) findViewById(R.id.txt_disconnected_facebook);
        txtMail = (TextView) findViewById(R.id.txt_mail);

        btnLike = (Button) findViewById(R.id.btn_fblike);
        btnLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebViewScreen.class);
                // The like URL is the base URL plus the like path, with the "%language_token%"
                // placeholder replaced by the locale's language_token string, and it is handed to
                // WebViewScreen as the "url" extra.
                String url = PrireNexConstants.getBaseUrl() + PrireNexConstants.FACEBOOK_LIKE;
                url = url.replace("%language_token%", getResources().getString(R.string.language_token));
                i.putExtra("url", url);
                FacebookSettingsScreen.this.startActivity(i);
            }
        });

        // set handlers
        btnConnect = (Button) findViewById(R.id.btn_fbconnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectWithFacebook();
            }
        });

        btnDisconnect = (Button) findViewById(R.id.btn_fbdisconnect);
        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new disconnect task is created only when none exists or the last one is not
                // RUNNING (PENDING or FINISHED). An AsyncTask instance can execute only once, so
                // every start uses a fresh object.
                if (fbDisconnTask == null || fbDisconnTask.getStatus() != AsyncTask.Status.RUNNING) {
                    fbDisconnTask = new FacebookDisconnectTask(getPrireNexApplication(), FacebookSettingsScreen.this);
                    fbDisconnTask.executeMultithreaded();
                }
            }
        });

        btnInvite = (Button) findViewById(R.id.btn_fbinvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                Bundle parameters = new Bundle();
                // The invite dialog is the "apprequests" dialog, and it always carries this fixed
                // message.
                parameters.putString("message", "Check this out!");
                facebook.dialog(FacebookSettingsScreen.this, "apprequests", parameters, new Facebook.DialogListener() {

                    // A completed invite needs no handling here, so the screen stays as it is.
                    @Override
                    public void onComplete(Bundle values) {
                    }

                    @Override
                    public void onFacebookError(FacebookError e) {
                        Log.e("FB Invite", "onFacebookError:" + e.getMessage());
                        // The Facebook error type becomes the dialog title and its message the
                        // text. prepareDialog has to run before showMessageDialog, and the
                        // isFinishing check stops a dialog from opening on an activity that is
                        // closing.
                        prepareDialog(e.getErrorType(), e.getMessage());
                        if (!isFinishing()) {
                            showMessageDialog();
                        }
                    }

                    @Override
                    public void onError(DialogError e) {
                        // Dialog errors and cancellations are only logged, and the user sees
                        // nothing.
                        Log.e("FB Invite", "onError:" + e.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        Log.e("FB Invite", "onCancel");

                    }
                });
            }
        });

        // init loader
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Null results and rows for any other user id are ignored, so the views change only for the
     * logged-in user.
     */
    private void updateUser(User user) {
        if (user != null && user.getId() == getPrireNexApplication().getLoggedInUserId()) {
            this.user = user;
            adjustScreen();
        }
    }

    /**
     * Connected: the connect button and "disconnected" label are hidden, and the disconnect
     * button, "connected" label, mail and invite button are shown. Disconnected: the reverse, with
     * the old mail text left in place but hidden. The like button is never touched.
     */
    private void adjustScreen() {
        if (user.isFbConnected()) {
            btnConnect.setVisibility(View.GONE);
            txtDisconnected.setVisibility(View.GONE);

            btnDisconnect.setVisibility(View.VISIBLE);
            txtConnected.setVisibility(View.VISIBLE);
            txtMail.setVisibility(View.VISIBLE);

            btnInvite.setVisibility(View.VISIBLE);

            txtMail.setText(user.getFbMail());
        } else {
            btnConnect.setVisibility(View.VISIBLE);
            txtDisconnected.setVisibility(View.VISIBLE);

            btnDisconnect.setVisibility(View.GONE);
            txtConnected.setVisibility(View.GONE);
            txtMail.setVisibility(View.GONE);

            btnInvite.setVisibility(View.GONE);
        }
    }

    /* Loader callbacks */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These columns are requested from USER_URI with no selection or sort order, so all user
        // rows come back. The logged-in id is then passed to User.getUserFromCursor when the load
        // finishes.
        String[] projection = new String[] { "userId", "avgVideoRating", "city", "confirmed", "country", "earnings",
                "fbConnected", "fbMail", "firstName", "lastName", "mail", "paypalMail", "profilePicture", "state",
                "renewalToken", "street", "zipcode", "firstCategoriesCall", "firstFbInviteCall", "claimedTopics" };
        return new CursorLoader(this, VideoContentProvider.USER_URI, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Loader 0 is the only loader this screen creates, so the check only guards against other
        // ids.
        if (loader.getId() == 0) {
            User user = User.getUserFromCursor(cursor, getPrireNexApplication().getLoggedInUserId());
            updateUser(user);
        }
    }

    /**
     * On reset the last loaded user and the current views are simply kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /* Other needed methods */

    public void connectWithFacebook() {
        // FORCE_DIALOG_AUTH makes the SDK show its own login dialog instead of single sign-on
        // through another app.
        facebook.authorize(this, PrireNexConstants.FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // This must run before the task is created, because the task receives its token
                // from getCurrentFacebookToken on the application.
                getPrireNexApplication().saveFacebookParameters(facebook);
                // The same guard as disconnect: only one connect task runs at a time, and each
                // start uses a new instance.
                if (fbConnTask == null || fbConnTask.getStatus() != AsyncTask.Status.RUNNING) {
                    fbConnTask = new FacebookConnectTask(getPrireNexApplication(), getPrireNexApplication().getCurrentFacebookToken(), FacebookSettingsScreen.this);
                    fbConnTask.executeMultithreaded();
                }
            }

            @Override
            public void onFacebookError(FacebookError error) {
                // Authorization errors and cancellations are only logged, so the screen keeps its
                // disconnected layout.
                Log.e("Accountscreen", "onFBError" + error.getMessage());
            }

            @Override
            public void onError(DialogError e) {
                Log.e("Accountscreen", "onError" + e.getMessage());

            }

            @Override
            public void onCancel() {
                Log.e("Accountscreen", "onCancel");

            }
        });
    }
}
