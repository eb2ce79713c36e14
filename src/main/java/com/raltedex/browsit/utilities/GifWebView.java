package com.raltedex.browsit.utilities;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that starts loading the given URL as soon as it is built.
 */
public class GifWebView extends WebView {
    public GifWebView(Context context, String url) {
        super(context);

        loadUrl(url);
    }
}
