/*
 * Shows the page named by the "url" intent extra in a WebView, first copying the backend session
 * cookie from the app's HTTP client cookie store into the WebView's CookieManager, so the page
 * opens with the same session. WebViewTask does this in order: onPreExecute finds the cookie and
 * shows a cancellable progress dialog, doInBackground waits one second, and onPostExecute installs
 * the cookie and loads the URL. The dialog is closed when the page finishes loading or when the
 * task is cancelled.
 */
package com.prirenex.prirenex.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.logic.PrireNexConstants;

import java.util.List;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class WebViewScreen extends ActivityBase {

    private WebView wv;
    private String url;
    private String domainBackend;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewscreen);
        this.wv = (WebView) findViewById(R.id.like_page);

        // host of the backend, used to find its session cookie
        domainBackend = PrireNexConstants.getBaseUrl().toLowerCase().replace("http://", "").replace("https://", "");

        final WebSettings webSettings = this.wv.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        this.wv.setWebViewClient(new WebViewClient() {
            // Override page so it's load on my view only
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // This line makes a page load inside own view
                view.loadUrl(url);
                // Return true because you’ve handled the event yourself
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isFinishing() == false) {
                    // Closes the progress dialog that WebViewTask.onPreExecute opened.
                    closeDialog();
                }
            };
        });

        // Defaults to an empty string when the intent has no extras.
        this.url = "";
        if (this.getIntent().getExtras() != null) {
            this.url = this.getIntent().getExtras().getString("url");
        }

        WebViewTask webViewTask = new WebViewTask();

        webViewTask.executeMultithreaded();
    };


    private class WebViewTask extends MultithreadedAsyncTask<Void, Void, Boolean> {

        CookieManager cookieManager;
        Cookie sessionCookie = null;

        @Override
        protected void onPreExecute() {
            CookieSyncManager.createInstance(WebViewScreen.this);

            cookieManager = CookieManager.getInstance();

            // Reads the cookies collected by the app's own HTTP client through its shared HTTP
            // context.
            BasicCookieStore cookieStore = (BasicCookieStore) WebViewScreen.this.getPrireNexApplication().getHttpContext().getAttribute(ClientContext.COOKIE_STORE);

            List<Cookie> cookies = cookieStore.getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                String domain = cookies.get(i).getDomain();

                // If several cookies match the backend host, the last one in the list is used.
                if (domain.toLowerCase().equals(domainBackend)) {
                    this.sessionCookie = cookies.get(i);
                }
            }

            if (sessionCookie != null) {
                // Old session cookies are cleared only when there is a replacement, so the WebView
                // keeps its cookies when no backend cookie exists.
                cookieManager.removeSessionCookie();
            }

            super.onPreExecute();

            // Cancelling the dialog cancels the task, so the URL is never loaded and onCancelled
            // closes the dialog.
            if (isFinishing() == false) {
                // can be cancelled
                showProgressDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        WebViewTask.this.cancel(true);
                    }
                });
            }
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            // Meant to wait for syncmanager
            SystemClock.sleep(1000);

            // The return value is not used by onPostExecute.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Without a matching backend cookie the page is loaded with the cookies the WebView
            // already holds.
            if (this.sessionCookie != null) {
                // For example, name "sid", value "abc" and domain "api.host" give "sid=abc;
                // domain=api.host".
                String cookieString = this.sessionCookie.getName() + "=" + this.sessionCookie.getValue() + "; domain=" + this.sessionCookie.getDomain();

                cookieManager.setAcceptCookie(true);

                cookieManager.setCookie(PrireNexConstants.getBaseUrl(), cookieString);

                // The sync is requested before loadUrl so the cookie is available to the page
                // request.
                CookieSyncManager.getInstance().sync();
            }

            wv.loadUrl(url);
        };

        protected void onCancelled() {
            super.onCancelled();

            if (isFinishing() == false) {
                closeDialog();
            }
        }
    }

}
