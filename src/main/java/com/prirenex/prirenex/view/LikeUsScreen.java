package com.prirenex.prirenex.view;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexConstants;

/**
 * Shows the server's Facebook-like page in the current app language.
 */
public class LikeUsScreen extends ActivityBase {

	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.likeusscreen);

		//get web view
		wv = (WebView) findViewById(R.id.like_page);

		// enable display of zooming controls
		WebSettings webSettings = wv.getSettings();
		webSettings.setBuiltInZoomControls(true);
		// JavaScript is enabled so the page's scripts can run.
		webSettings.setJavaScriptEnabled(true);

		// let prirenex control interaction in web view
		wv.setWebViewClient(new Callback());

		// FACEBOOK_LIKE is appended to the base URL with no separator added here.
		String urlLike = PrireNexConstants.getBaseUrl() + PrireNexConstants.FACEBOOK_LIKE;

		// replace the language token in the url with the current language
		urlLike = urlLike.replace("%language_token%", this.getResources().getString(R.string.language_token));
		
		wv.loadUrl(urlLike);

	}

	/**
	 * Loads every link in this WebView. Returning true marks the navigation as handled, and
	 * loadUrl performs it.
	 */
	private class Callback extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
