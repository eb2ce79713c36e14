/*
 * Pages through a post listing for either the front page or one subreddit. Each fetchPosts call
 * picks one of four RedditOAuth requests based on the stored subreddit and cursor. It then parses
 * the listing's children into Post objects and saves the listing's next cursor, so every call
 * depends on the state left by the call before it. Once the cursor becomes null, the holder
 * returns only empty lists.
 */
package com.raltedex.browsit.reddithandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostsHolder {

    AccountManager am;
    /**
     * Cursor for the next page. The empty string means no page has been fetched yet, null means
     * there are no more pages, and any other value is passed on as the after parameter.
     */
    String after;
    /**
     * The empty string selects the front page instead of a named subreddit.
     */
    String subreddit;

    public PostsHolder(AccountManager am) {
        after = "";
        subreddit = ""; // frontpage
        this.am = am;
    }

    /**
     * Any casing of "frontpage", such as "FrontPage", leaves subreddit empty, so this holder
     * fetches the front page just like one made with the other constructor.
     */
    public PostsHolder(String subreddit, AccountManager am) {
        after = "";
        this.subreddit = "";
        if(!subreddit.equalsIgnoreCase("frontpage"))
            this.subreddit = subreddit;
        this.am = am;
    }

    public List<Post> fetchPosts() {
        String result;
        // A null cursor means the last page has been read.
        if(after == null)
            return new ArrayList<>();

        // Example: for subreddit "pics", the first call uses getSubredditPosts(am, "pics"). If
        // that page's after is "xyz", the next call uses getSubredditPosts(am, "pics", "xyz").
        if(after.equalsIgnoreCase(""))
            if(subreddit.equalsIgnoreCase(""))
                result = RedditOAuth.getFrontpage(am);
            else
                result = RedditOAuth.getSubredditPosts(am,subreddit);
        else if(subreddit.equalsIgnoreCase(""))
            result = RedditOAuth.getFrontpage(am, after);
        else
            result = RedditOAuth.getSubredditPosts(am, subreddit, after);
        List<Post> res = new ArrayList<>();
        try {
            // If the request failed and returned an empty string, this parse throws and the catch
            // below returns an empty list.
            JSONObject obj = new JSONObject(result);
            JSONObject dataObj = obj.getJSONObject("data");
            JSONArray children = dataObj.getJSONArray("children");
            for(int i = 0; i < children.length(); i++) {
                JSONObject curr_obj = children.getJSONObject(i);
                JSONObject data = curr_obj.getJSONObject("data");
                Post p = new Post();

                // The opt getters return a default instead of throwing, so a child with a missing
                // or mistyped field still becomes a Post.
                p.setDomain(data.optString("domain"));
                p.setAuthor(data.optString("author"));
                p.setId(data.optString("id"));
                p.setLink_flair_text(data.optString("link_flair_text"));
                p.setName(data.optString("name"));
                p.setPermalink(data.optString("permalink"));
                p.setSelftext(data.optString("selftext"));
                p.setSelftext_html(data.optString("selftext_html"));
                p.setSubreddit(data.optString("subreddit"));
                p.setSubreddit_id(data.optString("subreddit_id"));
                p.setThumbnail(data.optString("thumbnail"));
                p.setTitle(data.optString("title"));
                p.setUrl(data.optString("url"));
                p.setArchived(data.optBoolean("archived"));
                p.setClicked(data.optBoolean("clicked"));
                p.setOver_18(data.optBoolean("over_18"));
                p.setHidden(data.optBoolean("hidden"));
                p.setEdited(data.optBoolean("edited"));
                p.setSaved(data.optBoolean("saved"));
                p.setStickied(data.optBoolean("stickied"));
                p.setIs_self(data.optBoolean("is_self"));
                p.setVisited(data.optBoolean("visited"));
                p.setGilded(data.optInt("gilded"));
                p.setNum_comments(data.optInt("num_comments"));
                p.setScore(data.optInt("score"));
                p.setDowns(data.optInt("downs"));
                p.setUps(data.optInt("ups"));
                p.setCreated(data.optLong("created"));
                p.setCreated_utc(data.optLong("created_utc"));
                p.setLikes(data.optString("likes"));

                if(p.title != null)
                    res.add(p);
            }
            // The cursor is stored once every post is read; on the last page "after" is JSON null.
            after = dataObj.isNull("after") ? null : dataObj.getString("after");
        } catch (Exception e) {
            // A page that fails partway gives no posts and keeps the cursor, so it is asked again.
            e.printStackTrace();
            res.clear();
        }
        return res;
    }

}
