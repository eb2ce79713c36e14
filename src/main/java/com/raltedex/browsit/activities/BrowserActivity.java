/*
 * Shows a web page in an in-app WebView, taking the start URL and the initial title from the
 * launching intent's "url" and "title" extras. The page's own title replaces that title once it
 * arrives, and a progress bar shows during loading and hides at 100. Menu items move back or
 * forward through history or hand the current URL to an external app. The back key destroys the
 * WebView and finishes the activity rather than stepping back through history.
 */
package com.raltedex.browsit.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.raltedex.browsit.R;
import com.raltedex.browsit.utilities.ThemeHandler;

public class BrowserActivity extends ActionBarActivity {
    WebView browser_web_view;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);

        // Requires the launching intent to carry extras holding "title" and "url".
        Bundle b = getIntent().getExtras();

        setTitle(b.getString("title"));

        final ProgressBar Pbar;
        Pbar = (ProgressBar) findViewById(R.id.progressBar);

        browser_web_view = (WebView) findViewById(R.id.browser_web_view);

        // A plain WebViewClient keeps clicked links loading inside this WebView instead of passing
        // them to another app.
        browser_web_view.setWebViewClient(new WebViewClient());
        browser_web_view.setWebChromeClient(new WebChromeClient() {


            public void onReceivedTitle(WebView view, String title)
            {
                setTitle(title);
            }

            public void onProgressChanged(WebView view, int progress)
            {
                // Shows the bar again when a new load starts after an earlier load hid it at 100.
                if (progress < 100 && Pbar.getVisibility() == ProgressBar.GONE){
                    Pbar.setVisibility(ProgressBar.VISIBLE);
                }
                Pbar.setProgress(progress);
                if (progress == 100) {
                    Pbar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        // Pinch zoom stays available while the on-screen zoom buttons are hidden. Wide viewport
        // together with overview mode fits the page width to the screen.
        browser_web_view.getSettings().setBuiltInZoomControls(true);
        browser_web_view.getSettings().setDisplayZoomControls(false);
        browser_web_view.getSettings().setLoadWithOverviewMode(true);
        browser_web_view.getSettings().setUseWideViewPort(true);
        browser_web_view.getSettings().setJavaScriptEnabled(true);
        browser_web_view.getSettings().setLoadsImagesAutomatically(true);
        browser_web_view.getSettings().setAppCacheEnabled(true);


        browser_web_view.loadUrl(b.getString("url"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_browser_back) {
            if(browser_web_view.canGoBack())
                browser_web_view.goBack();

            return true;
        }
        else if (id == R.id.action_browser_forward) {
            if(browser_web_view.canGoForward())
                browser_web_view.goForward();

            return true;
        }
        else if (id == R.id.action_browser_open) {
            String new_url = browser_web_view.getUrl();
            if (!new_url.startsWith("http://") && !new_url.startsWith("https://")) {
                new_url = "http://" + new_url;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(new_url));
            startActivity(browserIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the browser instead of going to the previous page, so history navigation is
        // only possible through the menu items.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            browser_web_view.destroy();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
