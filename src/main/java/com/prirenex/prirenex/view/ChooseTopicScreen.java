/*
 * Lists the topics of one category, loaded page by page in the background, and lets the user
 * search them, browse by subcategory, open a topic or suggest a new one. onCreate reads the
 * category from the intent and starts GetAllTopicsTask. Each page the task publishes goes through
 * updateTopicsList, which feeds one TopicAdapter shared by two lists and adds any new subcategory
 * names to the subcategory list. A ViewFlipper switches between three children, and onKeyDown
 * steps back through them before leaving the screen; results from the detail and suggestion
 * screens return through onActivityResult.
 */
package com.prirenex.prirenex.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.logic.Category;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.SubcategoryAdapter;
import com.prirenex.prirenex.logic.Topic;
import com.prirenex.prirenex.logic.TopicAdapter;
import com.prirenex.prirenex.logic.TopicScreenCallback;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class ChooseTopicScreen extends ActivityBase implements TopicScreenCallback
{
    /**
     * Read from the intent in onCreate; its id drives loading and its name sets the title and the
     * tracked page path.
     */
    private Category category;
    private ListView allTopicsList, categorizedTopicsList, subcategoryList;
    /**
     * Created from the first page of topics and set on both allTopicsList and
     * categorizedTopicsList, so filtering and subcategory narrowing affect both. It stays null
     * until a page arrives, which searchTextChanged and checkForEmptyList check for.
     */
    private TopicAdapter allTopicsAdapter = null;
    private SubcategoryAdapter subcategoryAdapter = null;
    /**
     * onMenuItemSelected compares items by identity, so these must hold the items created in
     * onCreateOptionsMenu.
     */
    private MenuItem suggestItem, infoItem;
    private EditText searchField;
    /**
     * Kept so that onDestroy and topicSelected can stop loading; only topicSelected sets it back
     * to null.
     */
    private GetAllTopicsTask getAllTopicsTask = null;
    /**
     * Filled from the starting intent's "categories" and "ids" extras and passed on to the
     * suggestion screen; they become null if those extras are missing.
     */
    private String categoryNames = "";
    private String categoryIds = "";

    private ViewFlipper flipper;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        suggestItem = menu.add("Save");
        suggestItem.setIcon(R.drawable.cf_icon_editor_add);
        suggestItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        infoItem = menu.add("Info");
        infoItem.setIcon(android.R.drawable.ic_dialog_info);
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        /** Handle item selection **/
        if (item == suggestItem)
        {
        	// Sends the current category together with the name and id strings this screen was
        	// started with; a successful result comes back under SUGGEST_TOPIC_REQUEST.
        	Intent i = new Intent(this, TopicSuggestionScreen.class);
        	i.putExtra("selectedCategory", this.category.getName());
            i.putExtra("selectedId", this.category.getId());
            i.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, categoryNames);
            i.putExtra(PrireNexConstants.INTENT_CATEGORY, categoryIds);
            startActivityForResult(i, ChooseCategoryScreen.SUGGEST_TOPIC_REQUEST);
        } 
        else if (item == infoItem)
        {
        	Intent intent = new Intent(getApplicationContext(), Legend.class);
            intent.putExtra(PrireNexConstants.INTENT_TITLE, R.string.txt_category_info_title);
            startActivity(intent);
        }
        else if (item.getItemId() == android.R.id.home)
        {
	        // FLAG_ACTIVITY_CLEAR_TOP returns to a start screen already in the task and closes the
	        // activities above it, instead of stacking a new one.
	        Intent i = new Intent(this, StartScreenNew.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
        }
        // Returns true for every item, including ones not matched above.
        return true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choosetopicscreen);
        
        getSupportActionBar().setTitle("Topics");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Bundle extras = getIntent().getExtras();

        // extras is used without a null check, so this screen must be started with a bundle that
        // holds INTENT_CATEGORY.
        category = (Category) extras.getSerializable(PrireNexConstants.INTENT_CATEGORY);
        
        categoryNames = extras.getString("categories");
        categoryIds = extras.getString("ids");

        allTopicsList = (ListView) findViewById(R.id.all_topic_list);
        categorizedTopicsList = (ListView) findViewById(R.id.categorized_topic_list);
        subcategoryList = (ListView) findViewById(R.id.subcategory_list);

        searchField = (EditText) findViewById(R.id.search_box);
        searchField.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // Each edit re-filters the topics; before the first page arrives the adapter is
                // null and the edit has no effect.
                searchTextChanged(s.toString());
            }
        });
        // Stays disabled until a page gives the adapter something to filter; updateTopicsList and
        // showAllTopicsList enable it.
        searchField.setEnabled(false);

        getSupportActionBar().setTitle(category.getName());

        flipper = (ViewFlipper) findViewById(R.id.TopicScreenFlipper);

        // The cast keeps a reference to the task so that it can be cancelled later.
        getAllTopicsTask = (GetAllTopicsTask) new GetAllTopicsTask().executeMultithreaded(category);
    }

    @Override
    protected void onDestroy()
    {
        if (getAllTopicsTask != null)
        {
            // cancel(false) does not interrupt the current request, but the loop in doInBackground
            // stops at its next isCancelled check.
            getAllTopicsTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // The category name is URL-encoded so that spaces and other reserved characters do not
        // break the tracked path.
        getPrireNexApplication().getTracker().trackPageView("/Categories/" + URLEncoder.encode(category.getName()));
        super.onResume();
    }

    private void searchTextChanged(String filter)
    {
        if (allTopicsAdapter != null)
        {
            Filter topicFilter = allTopicsAdapter.getFilter();
            topicFilter.filter(filter);
        }
    }

    /**
     * Called from onProgressUpdate once per page. The first call builds the adapter from a copy of
     * the page; later calls append to it. Subcategories are collected the same way. For example, a
     * first page with subcategories A, B, A gives [A, B], and a next page with B and C adds only
     * C.
     */
    public void updateTopicsList(Collection<Topic> topics)
    {
        ArrayList<Topic> tmpTopics = new ArrayList<Topic>(topics);
        if (allTopicsAdapter == null)
        {
            allTopicsAdapter = new TopicAdapter(this, R.layout.choosetopicrow, tmpTopics, this);
            allTopicsList.setAdapter(allTopicsAdapter);
            categorizedTopicsList.setAdapter(allTopicsAdapter);
            
        }
        else
        {
            allTopicsAdapter.addItems(topics);
        }

        searchField.setEnabled(true);

        ArrayList<String> tmpCategories = new ArrayList<String>();

        if (subcategoryAdapter == null)
        {
            for (Topic t : tmpTopics)
            {
                if (!tmpCategories.contains(t.getSubcategory()))
                {
                    tmpCategories.add(t.getSubcategory());
                }
            }
            subcategoryAdapter = new SubcategoryAdapter(this, R.layout.subcategoryrow, tmpCategories, this);
            subcategoryList.setAdapter(subcategoryAdapter);
        }
        else
        {
            ArrayList<String> actualSubcategories = subcategoryAdapter.getItems();
            for (Topic t : tmpTopics)
            {
                if (!actualSubcategories.contains(t.getSubcategory()))
                {
                    tmpCategories.add(t.getSubcategory());
                }
            }
            subcategoryAdapter.addItems(tmpCategories);
        }
    }

    /**
     * Replaces the adapter with a new one built from the given topics. Unlike updateTopicsList, it
     * leaves the subcategory list untouched.
     */
    public void showAllTopicsList(Collection<Topic> topics)
    {
        ArrayList<Topic> tmpTopics = new ArrayList<Topic>(topics);
        allTopicsAdapter = new TopicAdapter(this, R.layout.choosetopicrow, tmpTopics, this);
        allTopicsList.setAdapter(allTopicsAdapter);
        categorizedTopicsList.setAdapter(allTopicsAdapter);
        searchField.setEnabled(true);
    }

    public void topicSelected(Topic topic)
    {
        // Loading stops before the screen is left. Clearing the reference means onDestroy does not
        // cancel the task a second time.
        if (getAllTopicsTask != null)
        {
            getAllTopicsTask.cancel(false);
            getAllTopicsTask = null;
        }

        Intent intent = new Intent(getApplicationContext(), TopicDetailScreen.class);
        intent.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, category.getName());
        intent.putExtra(PrireNexConstants.INTENT_TOPIC, topic);
        // If the topic is claimed, the result comes back under CLAIM_TOPIC_REQUEST.
        startActivityForResult(intent, ChooseCategoryScreen.CLAIM_TOPIC_REQUEST);
    }

    public void subcategorySelected(String subcategory)
    {
        // The subcategory list only gets an adapter in updateTopicsList, after allTopicsAdapter
        // has been created, so the adapter is not null when a subcategory is picked.
        allTopicsAdapter.showTopicsFromSingleSubcategory(subcategory);
        flipper.setDisplayedChild(2);
        searchField.setVisibility(View.VISIBLE);

        getSupportActionBar().setTitle(subcategory);
    }

    public void browseSubcategories()
    {
        flipper.setDisplayedChild(1);
        searchField.setVisibility(View.GONE);
    }

    public void checkForEmptyList()
    {
        // Runs after loading ends; it only ever shows the empty view and never hides it again.
        if (allTopicsAdapter == null || allTopicsAdapter.isEmpty())
        {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Starts as true so that a Back press used to flip children is reported as handled.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back steps one flipper child back; only at child 0 does the activity handle Back as
            // usual. From child 2 to 1, the search field is hidden and the category title is
            // restored. From child 1 to 0, the search field is shown again and the adapter stops
            // narrowing to a single subcategory.
            int child = flipper.getDisplayedChild();
            if (child > 0)
            {
                flipper.setDisplayedChild(child - 1);
                
                if ((child - 1) != 1) {
                	searchField.setVisibility(View.VISIBLE);
                } else {
                	searchField.setVisibility(View.GONE);
                }
                if ((child - 1) == 0)
                {
                    getSupportActionBar().setTitle(category.getName());
                    if (allTopicsAdapter != null) {
                    	allTopicsAdapter.showTopicsFromAllSubcategories();
                    }
                }
                if ((child - 1) == 1)
                {
                    getSupportActionBar().setTitle(category.getName());
                }
            }
            else
            {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private class GetAllTopicsTask extends MultithreadedAsyncTask<Category, ArrayList<Topic>, Void> {
        /**
         * Number of topics requested per page. lastTopic is the paging cursor: the id of the last
         * topic received, starting at 0.
         */
        int topicCount = 40;
        int lastTopic = 0;
        /**
         * firstChunk stays true until a page has been shown, which tells later callbacks whether
         * the progress dialog is still open; failed records an API error for onPostExecute.
         */
        boolean firstChunk = true;
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                showProgressDialog(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the progress dialog cancels the task and allows the running
                        // request to be interrupted.
                        cancel(true);
                    }
                });
            }
            // When offline, the task is cancelled before any request is made, and the user is sent
            // to the no-connection screen.
            if (!getPrireNexApplication().isOnline()) {
                cancel(true);
                if (!isFinishing()) {
                    closeDialog();
                }
                proceedToNoConnectionScreen();
            }
        }

        @Override
        protected Void doInBackground(Category... params) {
            ProjectHelper helper = new ProjectHelper(getPrireNexApplication().getHttpContext(), ChooseTopicScreen.this);
            ArrayList<Topic> result = null;
            do {
                try {
                    result = helper.getTopicsChunk(params[0].getId(), lastTopic, topicCount);
                    if(result != null && result.size() > 0) {
                        Topic topic = result.get(result.size() - 1);
                        if(topic != null) {
                            lastTopic = topic.getId();
                            publishProgress(result);
                        }
                    }
                } catch(ApiCallFailedException e) {
                    Resources res = getResources();
                    // Only the text is prepared here, on the background thread; onPostExecute
                    // shows it on the UI thread.
                    prepareDialog(res.getString(R.string.txt_dialog_title_topicfail), e.getMessage());
                    failed = true;
                    // stop loading instead of retrying the failed chunk endlessly
                    result = null;
                }
            }while(result != null && !result.isEmpty() && !isCancelled());
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Topic>... values) {
            // UI updates are skipped once the activity is finishing.
            if (!isFinishing()) {
                // The progress dialog closes when the first page arrives; later pages load while
                // the list is already visible.
                if(firstChunk) {
                    closeDialog();
                    firstChunk = false;
                }
                updateTopicsList(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void value) {
            // The dialog is still open here only if no page arrived. A failed page shows the error
            // prepared in doInBackground.
            if (!isFinishing() && firstChunk) {
                closeDialog();
            }
            if (!isFinishing() && failed) {
                showMessageDialog();
            }
            super.onPostExecute(value);
            checkForEmptyList();
        }

        @Override
        protected void onCancelled() {
            // Runs after any cancel, whether from the dialog, the offline check, onDestroy or
            // topicSelected. The dialog is closed only if no page has already closed it.
            super.onCancelled();
            if (!isFinishing() && firstChunk) {
                closeDialog();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // When a topic is claimed on the detail screen, this screen also finishes and passes
         // RESULT_OK up to its caller. A successful suggestion shows a confirmation dialog
         // instead; other results are ignored.
         if(requestCode== ChooseCategoryScreen.CLAIM_TOPIC_REQUEST)
         {
             if(resultCode == RESULT_OK)
             {
                 setResult(RESULT_OK);
                 finish();
             }
         }
         else if(requestCode==ChooseCategoryScreen.SUGGEST_TOPIC_REQUEST) {
        	 if(resultCode == RESULT_OK) {
        		 Resources res = getResources();
                 prepareDialog(res.getString(R.string.txt_dialog_title_success), res.getString(R.string.txt_dialog_suggestion_success));
                 showMessageDialog();
        	 }
         }

    }


}
