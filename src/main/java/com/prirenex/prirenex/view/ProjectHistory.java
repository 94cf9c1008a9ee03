package com.prirenex.prirenex.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.logic.PrireNexConstants;

import java.util.List;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class ProjectHistory extends ActivityBase {

	WebView webView;
	String historyUrl;
	String domainBackend;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.projecthistory);
        
        TextView headerText = (TextView)findViewById(R.id.header_text);
       	headerText.setText(getResources().getString(R.string.txt_project_history_header));
       	
       	webView = (WebView)findViewById(R.id.history_web_page);
       	
       	// get api url for project history
       	historyUrl = PrireNexConstants.getBaseUrl() 
				+ "/" + PrireNexConstants.HISTORY_URL;
		historyUrl = historyUrl.replace( "%language_token%", getResources().getString( R.string.language_token ) );
		
		// replace video id token
		int videoProjectID = getIntent().getExtras().getInt( "video_id" );
		historyUrl = historyUrl.replace( "%video_id%", String.valueOf( videoProjectID ) );
		Log.d( "ProjectHistory", "History for " + historyUrl );
       	
		// Colour 0 is fully transparent ARGB, so the layout background shows through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// enable javascript and all that stuff
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	
		webView.setWebViewClient(new WebViewClient() {
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 // Links containing "youtube" go to an external viewer via ACTION_VIEW. Returning
				 // true keeps them out of this WebView.
				 if (url.contains("youtube")) {
					 ProjectHistory.this.startActivity( new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					 return true;
				 } 
				 view.loadUrl(url);
				 return false; 
			 } 
		});
		domainBackend = PrireNexConstants.getBaseUrl().toLowerCase().replace("http://", "").replace("https://", "");
		// Asynctask to set cookies and reload view with set Cookie
		new WebViewTask().executeMultithreaded();
    }	
    @Override
	protected void onResume() 
	{
		// google analytics
		getPrireNexApplication().getTracker().trackPageView( "/ProjectHistory" );
		super.onResume();
	}
	
    
     /**
      * Copies the app HTTP client's cookie for the backend domain into the WebView cookie store,
      * then loads historyUrl.
      */
     private class WebViewTask extends MultithreadedAsyncTask<Void, Void, Boolean> {
        CookieManager cookieManager;
		 Cookie sessionCookie;
		 
		 @Override
	    protected void onPreExecute()
		 { 
			// Create cookie manager
            CookieSyncManager.createInstance(ProjectHistory.this);
	        cookieManager = CookieManager.getInstance();
            // The store is shared with the app's HTTP client context. The cast requires it to be a
            // BasicCookieStore.
            BasicCookieStore cookieStore = (BasicCookieStore) ProjectHistory.this.getPrireNexApplication().getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
            // check if session cookie exists
            List<Cookie> cookies = cookieStore.getCookies();
            for (int i=0;i<cookies.size();i++) {
            	String domain = cookies.get(i).getDomain();
            	// The cookie domain must equal domainBackend exactly. When several match, the last
            	// one in the list wins.
            	if (domain.toLowerCase().equals(domainBackend)) {
            		sessionCookie = cookies.get(i);
            	}
            }
            // if session cookie exists, remove old one first
            if (sessionCookie != null)
            	cookieManager.removeSessionCookie();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// wait a moment before the page is loaded
			SystemClock.sleep(1000);
            return false;
		}
		@Override
	    protected void onPostExecute(Boolean result) 
		{
			// set new session cookie
			if (sessionCookie!=null) {
				// Produces "name=value; domain=<cookie domain>".
				String cookievalue = sessionCookie.getName()+"="+  sessionCookie.getValue() + "; domain=" + sessionCookie.getDomain();
				// Set Session Cookie Additionally to the Android Cookie Manager
	            cookieManager.setAcceptCookie(true);
	            cookieManager.setCookie(PrireNexConstants.getBaseUrl(), cookievalue);
	            // Forces the cookie to be written before the reload below reads it.
	            CookieSyncManager.getInstance().sync();
			}
			// load page again with session cookies set, or with those the WebView holds
			webView.loadUrl(historyUrl);
		}
    }
}
