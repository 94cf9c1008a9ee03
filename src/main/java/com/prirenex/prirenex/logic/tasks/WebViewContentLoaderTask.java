/*
 * Loads a web page into a WebView that carries the app's HTTP session cookie. onPreExecute sets up
 * the view, picks from the shared HTTP context the cookie whose domain matches baseDomain, and
 * clears the WebView's session cookies if one is found. doInBackground only waits one second, and
 * onPostExecute then sets the cookie and loads the page. Without a matching cookie, nothing is
 * loaded.
 */
package com.prirenex.prirenex.logic.tasks;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;

import java.util.List;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.log4j.Logger;

/**
 * Copies the app's HTTP session cookie for baseDomain into the WebView, then loads baseDomain +
 * pagePath.
 */
public class WebViewContentLoaderTask extends MultithreadedAsyncTask<Void, Void, Boolean> {
    private final Logger log = Logger.getLogger(WebViewContentLoaderTask.class);


    CookieManager cookieManager;
    Activity activity;
    Cookie sessionCookie;
    WebView webView;
    String baseDomain;
    String pagePath;

    public WebViewContentLoaderTask( Activity mActivity, WebView mWebView, String basePath, String path ) {
        activity = mActivity;
        webView = mWebView;
        baseDomain = basePath;
        pagePath = path;
    }

    protected void onPreExecute() {
        log.debug("WebViewContentLoaderTask onPreExecute()");

        // A color of 0 is fully transparent in ARGB.
        webView.setBackgroundColor(0);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Each followed link is loaded into this same WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        CookieSyncManager.createInstance(activity);
        cookieManager = CookieManager.getInstance();

        BasicCookieStore cookies = ( (BasicCookieStore) ( (PrireNexApplication) activity.getApplication()).getHttpContext().getAttribute(
                ClientContext.COOKIE_STORE ));
        List<Cookie> allCookies = cookies.getCookies();

        for( int i = 0; i < allCookies.size(); i++ ){
            Cookie aCookie = allCookies.get(i);
            String domain = (aCookie.getDomain());

            if (domain.toLowerCase().equals(baseDomain.toLowerCase().replace("http://", "").replace("https://", ""))) {
                sessionCookie = aCookie;
            }
        }

        // clear old session cookies before the new one is set
        if( sessionCookie != null )
            cookieManager.removeSessionCookie();
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        log.debug("WebViewContentLoaderTask doInBackground:" + Thread.currentThread().getName()+ " - " + Thread.currentThread().getId());
        // onPostExecute does not use the result; the task only puts a one-second gap between
        // removing cookies and setting the new one.
        SystemClock.sleep(1000);
        return false;
    }

    @Override
    protected void onPostExecute(  Boolean data )
    {
        log.debug("WebViewContentLoaderTask onPostExecute()");
        if( sessionCookie != null ){
            // Builds a cookie string such as "sid=abc; domain=app.host", which is stored under the
            // full baseDomain URL.
            String sessionCookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + "; domain=" + sessionCookie.getDomain();

            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie( baseDomain, sessionCookieString );
            CookieSyncManager.getInstance().sync();
            // A cancelled task still stores the cookie but neither loads the page nor shows the
            // view.
            if( ! isCancelled() ){
                webView.loadUrl(baseDomain + pagePath);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }
}
