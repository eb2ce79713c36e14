/*
 * Connects the reddit requests to the Android UI. getSubreddits collects the names of every
 * subscribed subreddit by following the after cursor from page to page, until the cursor runs out
 * or a page fails to parse. retrieveAndAddPosts fetches the next page from a PostsHolder on a new
 * thread. It adds one ThumbnailPostFragment per post to a container view in a single fragment
 * transaction, passing each post's fields through a Bundle.
 */
package com.raltedex.browsit.reddithandler;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.raltedex.browsit.Fragments.ThumbnailPostFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods needed to interact within reddit.
 */
public class RedditHandler {

    /**
     * Retrieves subscribed subreddits for the given account.
     * @param am Account to retrieve subreddits for.
     * @return List<String> of subreddits.
     */
    public static List<String> getSubreddits(AccountManager am) {
        am.updateRefreshToken();
        am.getAccessToken();
        List<String> items = new ArrayList<>();
        // A null cursor makes getSubredditsInfo request the first page without an after parameter.
        String after = null;
        do {
            try {
                // Create next json request when next object is detected
                String sr_info = RedditOAuth.getSubredditsInfo(am, after);
                Log.i("reddithandler", "sr_info "+sr_info);
                JSONObject obj = new JSONObject(sr_info);
                JSONObject dataObj = obj.getJSONObject("data");
                JSONArray children = dataObj.getJSONArray("children");
                // The loop goes on only while this cursor holds a real value; the check against
                // the text "null" covers a JSON null read back as a string.
                after = dataObj.getString("after");
                for(int i = 0; i < children.length(); i++) {
                    JSONObject curr_obj = children.getJSONObject(i);
                    JSONObject data = curr_obj.getJSONObject("data");
                    // Add subreddit name
                    items.add(data.optString("display_name"));
                }
            } catch(JSONException e) {
                // A parse failure on any page stops the loop but keeps the names gathered so far,
                // so a failed second page still returns the first page's names.
                after = null;
                e.printStackTrace();
            }
        } while(after != null && !"null".equals(after));
        // Log the retrieved subreddits
        Log.i("reddithandler",items.toString());
        return items;
    }

    /**
     * Returns at once. The fetch, the fragment building and the commit all happen on the new
     * thread, and each call advances the PostsHolder's cursor by one page.
     */
    public static void retrieveAndAddPosts(String page, final ActionBarActivity activity, final int resource,
                                           final PostsHolder ph) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                List<Post> posts = ph.fetchPosts();
                RedditHandler.addPostsToFragmentTransaction(fragmentTransaction, posts, resource);
                // If the activity is finishing, the transaction is never committed and the fetched
                // posts are dropped. commitAllowingStateLoss lets the commit go through even after
                // the activity's state has been saved.
                if (!activity.isFinishing()) {
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        };
        downloadThread.start();
    }

    private static void addPostsToFragmentTransaction(FragmentTransaction ft, List<Post> posts, int resource) {
        for (Post p : posts) {
            ThumbnailPostFragment frag = new ThumbnailPostFragment();
            Bundle b = new Bundle();
            b.putString("article",p.getId());
            b.putString("title",p.getTitle());
            b.putString("subreddit", p.getSubreddit());
            b.putString("username", p.getAuthor());
            b.putInt("time",(int)p.getCreated_utc());
            b.putString("domain",p.getDomain());
            b.putString("linkTitle", p.getDomain()); // Need to come up with a way to prettify the domain
            b.putString("url", p.getUrl());
            b.putInt("points", p.getScore());
            b.putInt("comments", p.getNum_comments());
            b.putString("thumbnailURL", p.getThumbnail());
            b.putBoolean("is_self", p.getIs_self());
            b.putString("selftext", p.getSelftext());
            b.putString("selftext_html", p.getSelftext_html());
            b.putBoolean("viewed", p.isVisited());
            b.putString("likes",p.getLikes());
            b.putBoolean("hidden",p.isHidden());
            frag.setArguments(b);
            // Every fragment goes into the same container in list order, so the posts keep their
            // listing order.
            ft.add(resource, frag);
        }
    }

}
