package com.raltedex.browsit.utilities;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that starts loading the given text as a URL as soon as it is built.
 */
public class GifWebView extends WebView {
    public GifWebView(Context context, String text) {
        super(context);

        loadUrl(text);
    }
}
