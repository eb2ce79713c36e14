/*
 * Builds and sends HTTP requests to the reddit OAuth API with the HttpRequest library and hands
 * back the response bodies as raw strings. The token methods authenticate with Basic auth built
 * from the client ID and an empty secret. Each data method first calls updateRefreshToken and then
 * getAccessToken on the AccountManager, and sends that token through getDataDirect or
 * postDataDirect. Each HttpRequest call here catches HttpRequestException, logs it and returns an
 * empty string, so a caller sees a failure as a body that will not parse. Listing requests take
 * their sort segment from getPostSort.
 */
package com.raltedex.browsit.reddithandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class RedditOAuth {

    public final static String OAUTH_TOKEN_URL = "https://ssl.reddit.com/api/v1/access_token";
    public final static String OAUTH_AUTH_URL = "https://ssl.reddit.com/api/v1/authorize";
    private final static String REDIRECT_URI = "http://app.example/launch/browsit";
    public static final String MY_APP_ID = "YOUR_CLIENT_ID";
    public static final String ACCESS_TOKEN_NAME = "access_token";
    public static final String REFRESH_TOKEN_NAME = "refresh_token";
    /**
     * A comma-separated scope list, sent as-is in the authorization URL.
     */
    public final static String SCOPES =
            "identity,edit,flair,history,mysubreddits,privatemessages,read,report,save,submit,subscribe,vote,wikiedit,wikiread";

    // Set this to true when retrieving a token to get a permanent refresh token
    public static boolean permanentAccess = true;

    /**
     * The parameters are joined by plain concatenation with no URL encoding, so uniqueID appears
     * in the state parameter exactly as passed.
     */
    public static String getUserAuthUrl(String uniqueID) {
        String url = OAUTH_AUTH_URL + "?client_id=" + MY_APP_ID + "&response_type=code&state=" + uniqueID + "&redirect_uri=" + REDIRECT_URI + "&duration=" + (permanentAccess ? "permanent" : "temporary") + "&scope=" + SCOPES;
        return url;
    }

    /**
     * Reads "post_sort" from the private "com.raltedex.browsit" preferences, with "hot" as the
     * default. The value becomes a path segment, so "new" requests the new listing of either the
     * front page or the subreddit.
     */
    public static String getPostSort(AccountManager am) {
        SharedPreferences sp = am.getContext().getSharedPreferences("com.raltedex.browsit", Context.MODE_PRIVATE);
        return sp.getString("post_sort", "hot");
    }

    /**
     * Uses the fixed state "authenticating" and returns whatever RemoteData.readContents gives for
     * that authorization URL.
     */
    public static String authenticateUser() {
        String uniqueId = "authenticating";
        return RemoteData.readContents(RedditOAuth.getUserAuthUrl(uniqueId));
    }

    /**
     * Retrieves new anon access token.
     * @param UUID device ID
     * @return A JSONObject in the form of a String.
     */
    public static String retrieveAnonAccessToken(String UUID) {
        // Generate authentication in base64
        String result = "";
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would break the Authorization header. The trailing colon gives an empty password.
        String authentication = "Basic " + Base64.encodeToString((MY_APP_ID + ":").getBytes(), Base64.NO_WRAP);

        // Add parameters
        Map<String, String> params = new HashMap<String, String>();
        // The installed_client grant, together with a device ID, asks for a token that is not tied
        // to a user account.
        params.put("grant_type","https://oauth.reddit.com/grants/installed_client");
        params.put("device_id",UUID);

        // Run http request
        try {
            result = HttpRequest.post("https://www.reddit.com/api/v1/access_token", params, false)
                    .header("User-Agent", "Browsit/v1.0 by ExampleDev")
                    .header("Authorization", authentication)
                    .header("Content-Type", "application/x-www-form-urlencoded").body();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e("temp", e.getMessage());
        }

        return result;
    }

    /**
     * Retrieves new user accessToken.
     * @param code Authorization code.
     * @return A JSONObject in the form of a String.
     */
    public static String retrieveToken(String code) {
        // Generate authentication in base64
        String result = "";
        String authentication = "Basic " + Base64.encodeToString((RedditOAuth.MY_APP_ID + ":").getBytes(), Base64.NO_WRAP);

        // Add parameters
        Map<String, String> params = new HashMap<>();
        // The token request repeats the same redirect URI that getUserAuthUrl sent with the
        // authorization request.
        params.put("grant_type","authorization_code");
        params.put("code",code);
        params.put("redirect_uri",RedditOAuth.REDIRECT_URI);

        // Run http request
        try {
            result = HttpRequest.post(RedditOAuth.OAUTH_TOKEN_URL, params, false)
                    .header("User-Agent", "Browsit/v1.0 by ExampleDev")
                    .header("Authorization", authentication)
                    .header("Content-Type", "application/x-www-form-urlencoded").body();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e("temp", e.getMessage());
        }

        return result;
    }

    /**
     * Executes a http request to retrieve a new access token
     * @param refresh_token Refresh token
     * @return JSONObject of data.
     *
     * Note: Does not save the token.
     */
    public static String refreshToken(String refresh_token) {
        // Uses the same token endpoint and Basic auth as the anonymous request, but with the
        // refresh_token grant.
        String post_url = "https://www.reddit.com/api/v1/access_token";
        String result_string = "";


        // Create authorization for headers
        String authentication = "Basic " + Base64.encodeToString((RedditOAuth.MY_APP_ID + ":").getBytes(), Base64.NO_WRAP);
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type","refresh_token");
        params.put("refresh_token",refresh_token);
        try {
            result_string = HttpRequest.post(post_url, params, false)
                    .header("User-Agent", "Browsit/v1.0 by ExampleDev")
                    .header("Authorization", authentication)
                    .header("Content-Type", "application/x-www-form-urlencoded").body();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e("temp", e.getMessage());
        }
        return result_string;
    }

    /**
     * Retrieves the user information and returns it in a string (JSONObject).
     * @param access_token The account's own access token.
     * @return String of user information (JSON).
     */
    public static String getUserInfo(String access_token) {
        // Uses the given token directly, with no refresh through an AccountManager.
        String url = "https://oauth.reddit.com/api/v1/me";
        return getDataDirect(url,access_token);
    }

    public static String getSubredditsInfo(AccountManager am, String after) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url;
        // A null cursor requests the first page; any other value is appended as the after query
        // parameter.
        if(after == null)
            url = "https://oauth.reddit.com/subreddits/mine/subscriber";
        else
            url = "https://oauth.reddit.com/subreddits/mine/subscriber?after="+after;
        return getDataDirect(url, access_token);
    }

    public static String getComments(AccountManager am, String subreddit, String article) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/r/"+subreddit+"/comments/"+article;
        return getDataDirect(url,access_token);
    }

    public static String getFrontpage(AccountManager am) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/"+getPostSort(am);
        return getDataDirect(url,access_token);
    }

    public static String getFrontpage(AccountManager am, String after) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/"+getPostSort(am)+"?after="+after;
        return getDataDirect(url, access_token);
    }

    public static String getSubredditPosts(AccountManager am, String subreddit) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/r/"+subreddit+"/"+getPostSort(am);
        return getDataDirect(url,access_token);
    }

    public static String getSubredditPosts(AccountManager am, String subreddit, String after) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/r/"+subreddit+"/"+getPostSort(am)+"?after="+after;
        return getDataDirect(url, access_token);
    }

    public static String getUserOverview(AccountManager am, String username) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/user/"+username+"/overview";
        return getDataDirect(url,access_token);
    }

    /**
     * The vote direction is sent as decimal text, so 1 becomes "1" and -1 becomes "-1".
     */
    public static String voteOnLink(AccountManager am, String id, int value) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/api/vote";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("id",id);
        postParameters.put("dir",""+value);
        return postDataDirect(url,access_token,postParameters);
    }

    public static String hideLink(AccountManager am, String id) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/api/hide";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("id",id);
        return postDataDirect(url,access_token,postParameters);
    }

    public static String sendMessage(AccountManager am, String to, String subject, String text) {
        am.updateRefreshToken();
        String access_token = am.getAccessToken();
        String url = "https://oauth.reddit.com/api/compose";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("api_type","json");
        // HttpRequest.post with encode set to false puts the parameters into the URL query without
        // escaping them, so these free-text values are percent-encoded here first.
        postParameters.put("to",Uri.encode(to));
        postParameters.put("subject",Uri.encode(subject));
        postParameters.put("text",Uri.encode(text));
        return postDataDirect(url,access_token,postParameters);
    }

    /**
     * Sends a GET with the token as a bearer Authorization header and returns the body text
     * whatever the response status is; only a transport failure gives the empty string.
     */
    private static String getDataDirect(String url, String access_token) {
        String result = "";
        try {
            result = HttpRequest.get(url)
                    .header("User-Agent", "Browsit/v1.0 by ExampleDev")
                    .header("Authorization", "bearer "+access_token).body();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e("temp", e.getMessage());
        }
        return result;
    }

    /**
     * Works like getDataDirect, but as a POST whose parameters go into the URL query, as described
     * for sendMessage.
     */
    private static String postDataDirect(String url, String access_token, Map<String, String> postParameters) {
        String result = "";
        try {
            result = HttpRequest.post(url, postParameters, false)
                    .header("User-Agent", "Browsit/v1.0 by ExampleDev")
                    .header("Authorization", "bearer "+access_token)
                    .header("Content-Type","application/x-www-form-urlencoded").body();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e("temp", e.getMessage());
        }
        return result;
    }

}
