package com.prirenex.prirenex.view;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexConstants;

import org.apache.log4j.Logger;

/**
 * This activity shows legend information of overview screen
 */
public class Legend extends ActivityBase {

	/**
	 * Instance of the logger
	 */
	private final Logger log = Logger.getLogger(ActivityBase.class);
	
	/**
	 * Progress bar used on the action bar to indicate loading of this view
	 */
	private ProgressBar mLoadProgressBar = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.legend);
		// title
		int id = 0;
		
		// Without extras, id stays 0. That matches no case, so an empty URL is loaded.
		if (this.getIntent() != null && this.getIntent().getExtras() != null)
			id = this.getIntent().getExtras().getInt(PrireNexConstants.INTENT_TITLE);

		
		String urlToBeCalled = "";
		// The caller passes a title string resource id, and that id selects which server page is
		// shown.
		switch (id) {
		
		case R.string.txt_overview_title:
			urlToBeCalled = PrireNexConstants.getBaseUrl() + "/" + PrireNexConstants.LEGEND_URL;
			break;
			
		case R.string.txt_category_info_title:
			urlToBeCalled = PrireNexConstants.getBaseUrl() + "/" + PrireNexConstants.CATEGORY_INFO_URL;
			break;
			
		case R.string.txt_agb_title:
			urlToBeCalled = PrireNexConstants.getBaseUrl() + "/" + PrireNexConstants.AGB_URL;
			break;
		}
		
		//get loading progress bar from view and activate
		mLoadProgressBar = new ProgressBar(this);
		// The indeterminate spinner sits in the action bar until onPageFinished hides it.
		mLoadProgressBar.setIndeterminate(true);
		this.getSupportActionBar().setCustomView(mLoadProgressBar);
		this.getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		WebView webView = (WebView)this.findViewById(R.id.legend_web_page);
		// A fully transparent background lets the layout show behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// replace the language token in the url with the current language
		urlToBeCalled = urlToBeCalled.replace("%language_token%", this.getResources().getString(R.string.language_token));
		
		log.debug("Loading url " + urlToBeCalled);
		webView.loadUrl(urlToBeCalled);
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Followed links load in this same WebView and do not open another app.
                view.loadUrl(url);
                return false;
           }
            
            @Override
            public synchronized void onPageFinished (WebView view, String url) {
            	super.onPageFinished(view, url);
            	// This runs for every finished page, including followed links. Each time it only
            	// hides the spinner.
            	Legend.this.getSupportActionBar().setDisplayShowCustomEnabled(false);
            };
		});
	}

}
