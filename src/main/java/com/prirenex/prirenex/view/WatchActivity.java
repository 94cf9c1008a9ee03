/*
 * Shows two video lists in swipeable tabs and fetches them in the background: each
 * LoadVideoListTask asks ProjectHelper for one category (2 or 1) and hands the result to
 * WatchViewFragmentAdapter. Tasks are started in onResume and from the Update menu item, cancelled
 * in onPause, and both lists are cleared in onDestroy. The shared counter `loading` is raised on
 * the UI thread before each task starts and lowered when the task finishes or is cancelled, so the
 * action bar spinner stays visible while any fetch is still running.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.logic.TabPageIndicator;
import com.prirenex.prirenex.logic.WatchViewFragmentAdapter;
import com.prirenex.prirenex.logic.YoutubeVideo;

import java.util.ArrayList;

public class WatchActivity extends FragmentActivityBase {

    /**
     * Task for category 2; it is replaced only when null or FINISHED, so at most one fetch per
     * category runs at a time.
     */
    private LoadVideoListTask mBestLoadTask = null;
    private LoadVideoListTask mNewestLoadTask = null;
    
    private MenuItem updateItem;
    private WatchViewFragmentAdapter mAdapter = null;
    private ViewPager mPager = null;
    // indicator of page
    private TabPageIndicator mIndicator = null;

    private ProgressBar mLoadProgressBar = null;
    /**
     * Number of started tasks that have not yet reached onPostExecute or onCancelled.
     */
    private int loading = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.updateItem = menu.add("Update");
        this.updateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.projectlistnew);

        mAdapter = new WatchViewFragmentAdapter(getSupportFragmentManager(), this); 

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        this.getSupportActionBar().setTitle("Watch");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The spinner is installed once as the action bar's custom view, but stays hidden until
        // incLoadCounter enables custom display.
        this.mLoadProgressBar = new ProgressBar(this);
        this.mLoadProgressBar.setIndeterminate(true);
        
        this.getSupportActionBar().setCustomView(this.mLoadProgressBar);
    }

    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Update restarts only the categories whose task is idle, so pressing it during a fetch
        // does not start a duplicate.
        if (item == this.updateItem) {
            if (this.mBestLoadTask == null || this.mBestLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                this.mBestLoadTask = new LoadVideoListTask(2);
                this.incLoadCounter();

                this.mBestLoadTask.executeMultithreaded((Void) null);
            }
            if (this.mNewestLoadTask == null || this.mNewestLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                this.mNewestLoadTask = new LoadVideoListTask(1);
                this.incLoadCounter();

                this.mNewestLoadTask.executeMultithreaded((Void) null);
            }
        }else if( item.getItemId() == android.R.id.home ) {
              
                Intent i = new Intent(this, StartScreenNew.class);
                // CLEAR_TOP returns to an existing StartScreenNew instance instead of stacking a
                // new one above this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(i);
              
            }
        
        // Every item, handled or not, is reported as consumed.
        return true;
    }

    
    
 
    protected void onPause() {

        // Only unfinished tasks are cancelled; their onCancelled lowers the counter, so it does
        // not stay above zero.
        if (this.mBestLoadTask != null && this.mBestLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.mBestLoadTask.cancel(true);
        }
        if (this.mNewestLoadTask != null && this.mNewestLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.mNewestLoadTask.cancel(true);
        }
        super.onPause();
    };

    protected void onResume() {

        // Same start rule as the Update item, so coming back to the screen reloads both
        // categories.
        if (this.mBestLoadTask == null || this.mBestLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.mBestLoadTask = new LoadVideoListTask(2);
            this.incLoadCounter();

            this.mBestLoadTask.executeMultithreaded((Void) null);
        }
        if (this.mNewestLoadTask == null || this.mNewestLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.mNewestLoadTask = new LoadVideoListTask(1);
            this.incLoadCounter();

            this.mNewestLoadTask.executeMultithreaded((Void) null);
        }

        super.onResume();
    };

    @Override
    protected void onDestroy() {
        // Passing null clears each category's list in the adapter.
        this.mAdapter.updateVideoList(2, null);
        this.mAdapter.updateVideoList(1, null);

        super.onDestroy();
    }

    private class LoadVideoListTask extends MultithreadedAsyncTask<Void, Void, ArrayList<YoutubeVideo>> {
        /**
         * Category id passed to both ProjectHelper.getYoutubeVideos and
         * WatchViewFragmentAdapter.updateVideoList.
         */
        private int videoCategory;

        public LoadVideoListTask(int videoCategory) {
            super();

            this.videoCategory = videoCategory;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!WatchActivity.this.isFinishing()) {
            }

            // When offline the task cancels itself before the fetch; onCancelled then runs instead
            // of onPostExecute and lowers the counter.
            if (!WatchActivity.this.getPrireNexApplication().isOnline()) {
                this.cancel(true);
                WatchActivity.this.proceedToNoConnectionScreen();
            }
        }

        @Override
        protected ArrayList<YoutubeVideo> doInBackground(Void... params) {
            ArrayList<YoutubeVideo> youtubeVideos;
            ProjectHelper helper = new ProjectHelper(WatchActivity.this.getPrireNexApplication().getHttpContext(), WatchActivity.this);

            // now we get the data for dialog creation
            try {
                youtubeVideos = helper.getYoutubeVideos(this.videoCategory);
            } catch (ApiCallFailedException e) {
                // On an API failure the dialog text is prepared here and null is returned;
                // onPostExecute takes that null as the signal to show it.
                Resources res = WatchActivity.this.getResources();

                WatchActivity.this.prepareDialog(res.getString(R.string.txt_dialog_title_categoryfail), e.getMessage());
                youtubeVideos = null;
            }

            return youtubeVideos;
        }

        @Override
        protected void onPostExecute(ArrayList<YoutubeVideo> result) {
            // The counter drops even when the activity is finishing, so the spinner state stays
            // consistent.
            WatchActivity.this.decLoadCounter();

            if (!WatchActivity.this.isFinishing()) {
                WatchActivity.this.closeDialog();

                if (result != null) {
                    WatchActivity.this.loadVideos(this.videoCategory, result);
                } else {
                    // A null result means the fetch failed, so the dialog prepared in
                    // doInBackground is shown.
                    WatchActivity.this.showMessageDialog();
                }
            }
        }

        @Override
        protected void onCancelled() {
            WatchActivity.this.decLoadCounter();

            super.onCancelled();
        }
    }

    private void incLoadCounter() {
        // Only the 0 to 1 step shows the spinner; for example, starting both tasks gives 2, the
        // first finish gives 1 with the spinner still shown, and the second gives 0 and hides it.
        if (this.loading == 0) {
            this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        this.loading++;
    }
    
    private void decLoadCounter() {
        this.loading--;
        
        if (this.loading == 0) {
            this.getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
    }
    
    private void loadVideos(int videoCategory, ArrayList<YoutubeVideo> videos) {
        this.mAdapter.updateVideoList(videoCategory, videos);
    }
}
