/*
 * Shows a web page named in the launching intent inside a WebView, with the page name as the up
 * title. onCreate first shows a full-screen ad if one has loaded and asks for another. It then
 * sets up the WebView so pages and their links load in place while a progress bar shows, and loads
 * the url. An exception from that load is reported through Firebase Crash. goToSite and the menu's
 * open-in-browser item both hand the same url to another app with ACTION_VIEW.
 */
package ru.solvetor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crash.FirebaseCrash;

public class PreviewActivity extends AbstractDrawerActivity {

    private static final String LOG_TAG = "PreviewActivity";

    public final static String KEY_URL = "url";
    public final static String KEY_NAME = "name";

    private String url;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra(KEY_URL);
        name = getIntent().getStringExtra(KEY_NAME);

        // upHome and upTitle are set before setContentView, and a missing name extra leaves the
        // title null.
        upHome = true;
        upTitle = name;

        setContentView(R.layout.activity_preview);

        // Shown only when an ad has finished loading. A new one is requested right away so the
        // next preview may have one ready.
        InterstitialAd fullscreen = AdMobManager.getInstance(this).getFullscreen();
        if (fullscreen != null && fullscreen.isLoaded()) {
            fullscreen.show();
            AdMobManager.getInstance(this).reloadFullscreen(this);
        }

        WebView webView = (WebView) findViewById(R.id.content);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

        webView.setWebChromeClient(new WebChromeClient());

        // show the progress bar while a page is loading
        webView.setWebViewClient(new WebViewClient() {
            // Each page start shows the progress bar, and finishing or an error hides it again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }
            // This string overload serves older platforms and the request overload below serves
            // newer ones. Both end in handleUri, so links behave the same on either.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(view, Uri.parse(url));
            }
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl());
            }
            private boolean handleUri(WebView view, Uri uri) {
                // Links open in this WebView rather than in an outside browser. The load is made
                // here, so true keeps the WebView from loading the link a second time.
                view.loadUrl(uri.toString());

                return true;
            }
        });

        //enabling the javascript for webview
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage, the app cache and databases are switched on so script-driven
        // pages can run. Overview mode with a wide viewport fits the page's width to the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //loading the specified URL in the WebView
        try {
            // An exception thrown here is logged with the url and reported, and the activity stays
            // open.
            webView.loadUrl(this.url);
        } catch (Exception e) {
            FirebaseCrash.log("Can not load url: " + this.url);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is not used. The url opens in
     * whichever app handles ACTION_VIEW for it.
     */
    public void goToSite(View view) {
        Log.v(LOG_TAG, "goToSite url: " + url);

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(myIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.preview, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;

        switch (item.getItemId()) {
            // Builds the same intent as goToSite. Any other item goes to the parent's handling.
            case R.id.openInBrowser:
                myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(myIntent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
