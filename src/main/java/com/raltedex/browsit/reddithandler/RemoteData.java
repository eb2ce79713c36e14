package com.raltedex.browsit.reddithandler;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * Reads a page from the network as text.
 */
public class RemoteData {

    /**
     * Returns "" when the request fails, as RedditOAuth's network methods do.
     */
    public static String readContents(String url) {
        try {
            return HttpRequest.get(url).header("User-Agent", "Browsit/v1.0 by ExampleDev").body();
        } catch (HttpRequest.HttpRequestException e) {
            return "";
        }
    }
}
