/*
 * Presents three guide pages in three WebViews, switched by action bar tabs so that only the
 * selected view is visible. All three pages start loading in onCreate. An indeterminate progress
 * bar sits in the action bar's custom view until every WebView has reported its first finished
 * page. Links clicked inside a page load in the same WebView.
 */
package com.prirenex.prirenex.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.prirenex.prirenex.R;

public class GuideScreen extends ActivityBase implements ActionBar.TabListener {

	private WebView webView1, webView2, webView3;
	private ProgressBar mLoadProgressBar = null;
	/**
	 * A single counter is shared by the clients of all three WebViews and counts the WebViews
	 * whose first page load has finished.
	 */
	private Integer finishedCount = 0;

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		// Tab positions 0, 1 and 2 follow the order the tabs are added in onCreate. Any other
		// position leaves visibility unchanged.
		switch (tab.getPosition()) {
		case 0:
			webView1.setVisibility(View.VISIBLE);
			webView2.setVisibility(View.GONE);
			webView3.setVisibility(View.GONE);
			break;
		case 1:
			webView1.setVisibility(View.GONE);
			webView2.setVisibility(View.VISIBLE);
			webView3.setVisibility(View.GONE);
			break;
		case 2:
			webView1.setVisibility(View.GONE);
			webView2.setVisibility(View.GONE);
			webView3.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Nothing is needed here, because onTabSelected sets the visibility of all three views each
	 * time.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guide_screen);

		webView1 = (WebView) findViewById(R.id.view1);
		webView2 = (WebView) findViewById(R.id.view2);
		webView3 = (WebView) findViewById(R.id.view3);

		setWebViewSettings(webView1);
		setWebViewSettings(webView2);
		setWebViewSettings(webView3);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// The same fill-parent layout params are shared by all three tab labels, each centered in
		// bold text.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		ActionBar.Tab tab = getSupportActionBar().newTab();
		TextView tab1CustomView = new TextView(this);
		tab1CustomView.setText(R.string.guide_tab1);
		tab1CustomView.setLayoutParams(lp);
		tab1CustomView.setGravity(Gravity.CENTER);
		tab1CustomView.setTextAppearance(this, R.style.boldText);
		tab.setCustomView(tab1CustomView);

		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		TextView tab2CustomView = new TextView(this);
		tab2CustomView.setText(R.string.guide_tab2);
		tab2CustomView.setLayoutParams(lp);
		tab2CustomView.setGravity(Gravity.CENTER);
		tab2CustomView.setTextAppearance(this, R.style.boldText);

		tab.setCustomView(tab2CustomView);
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		TextView tab3CustomView = new TextView(this);
		tab3CustomView.setText(R.string.guide_tab3);
		tab3CustomView.setLayoutParams(lp);
		tab3CustomView.setGravity(Gravity.CENTER);
		tab3CustomView.setTextAppearance(this, R.style.boldText);

		tab.setCustomView(tab3CustomView);
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);

		// This bar is the action bar's custom view, and onPageFinished hides it once all three
		// first loads are done.
		mLoadProgressBar = new ProgressBar(this);
		mLoadProgressBar.setIndeterminate(true);

		getSupportActionBar().setCustomView(mLoadProgressBar);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// The localized language token is placed in the path of all three guide URLs.
		String languageToken = getResources().getString(R.string.language_token);
		webView1.loadUrl("https://www.app-maker.example/app/" + languageToken + "/guide/expectations.html");
		webView2.loadUrl("https://www.app-maker.example/app/" + languageToken + "/guide/examples.html");
		webView3.loadUrl("https://www.app-maker.example/app/" + languageToken + "/guide/tips.html");
	}

	/**
	 * Every WebView gets its own client, with zoom controls off and JavaScript on.
	 */
	private void setWebViewSettings(WebView wv) {
		WebSettings webSettings = wv.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public synchronized void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only a WebView's first finished load counts (the view is tagged then), so pages
				// reached by links don't. Reaching exactly 3 hides the indicator once, and later
				// loads never show it again.
				if (view.getTag() == null) {
					view.setTag(url);
					// Example: if the views finish in the order 2, 1, 3, the count goes 1, 2, 3,
					// and only the third finish hides the bar. Later link loads in view 2 leave
					// the count at 3.
					finishedCount = finishedCount + 1;
				}

				// hide the progress indicator once all three pages are loaded
				if (finishedCount == 3) {
					getSupportActionBar().setDisplayShowCustomEnabled(false);
				}
			}
		});
	}
}
