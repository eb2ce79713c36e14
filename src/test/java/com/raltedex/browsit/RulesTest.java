package com.raltedex.browsit;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.raltedex.browsit.activities.BrowserActivity;
import com.raltedex.browsit.activities.SettingsActivity;
import com.raltedex.browsit.reddithandler.Account;
import com.raltedex.browsit.reddithandler.Comment;
import com.raltedex.browsit.reddithandler.Post;
import com.raltedex.browsit.reddithandler.PostsHolder;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.HtmlManipulator;
import com.raltedex.browsit.utilities.LinkHandler;
import com.raltedex.browsit.utilities.TimeHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends BrowsitTest {

    @Test
    public void relativeTimesPickTheUnitAndItsNumber() {
        // The pairs show the rules. A unit is used only past its own length, so 60 seconds stays
        // in seconds. A count of n needs more than n whole units, so 120 seconds is 1 minute and
        // 121 is 2. A month counts as 31 days (2678401 is 31 days plus a second) and a year as 365
        // (94608001 is three such years plus a second).
        int[] seconds = {1, 60, 61, 120, 121, 3601, 7201, 86401, 172801, 2678401, 5356801, 31536001, 94608001};
        String[] expected = {"1 second ago", "60 seconds ago", "1 minute ago", "1 minute ago", "2 minutes ago", "1 hour ago", "2 hours ago",
                "1 day ago", "2 days ago", "1 month ago", "2 months ago", "1 year ago", "3 years ago"};
        for (int i = 0; i < seconds.length; i++)
            assertEquals(expected[i], TimeHandler.secondsToTimeAgo(seconds[i]));
        // 7300 seconds is 100 past two hours and well short of three, so a second between the two
        // clock readings cannot change the answer.
        assertEquals("2 hours ago", TimeHandler.utcToTimeAgo((int) (System.currentTimeMillis() / 1000) - 7300));
    }

    private static List<String> titles(PostsHolder holder) {
        List<String> titles = new ArrayList<>();
        for (Post post : holder.fetchPosts())
            titles.add(post.getTitle());
        return titles;
    }

    @Test
    public void postsHolderPagesTheFrontpageOrASubredditWithItsCursor() {
        PostsHolder frontpage = new PostsHolder("FrontPage", am);
        assertEquals(Arrays.asList("Trees &amp; &lt;leaves&gt;", "News"), titles(frontpage));
        assertEquals(Arrays.asList("Cats", "Split"), titles(frontpage));
        assertEquals(Arrays.asList("Kitten"), titles(frontpage));
        int requests = stub.requests.size();
        assertEquals(Arrays.asList(), titles(frontpage));
        assertEquals(requests, stub.requests.size());
        PostsHolder pics = new PostsHolder("pics", am);
        // A subreddit pages only its own posts: pics has three, so a page of two and then one.
        assertEquals(Arrays.asList("Trees &amp; &lt;leaves&gt;", "Cats"), titles(pics));
        assertEquals(Arrays.asList("Split"), titles(pics));
    }

    @Test
    public void databaseReplacesUsersUnderNewIdsAndSortsSubredditsIgnoringCase() {
        long id = am.insertUser(new Account(0, "dave", "a", "r", 1, 2, 3, 4));
        long replaced = am.updateUser(new Account(0, "dave", "b", "r", 5, 6, 7, 8));
        assertNotEquals(id, replaced);
        assertEquals(1, am.getUsers().size());
        assertEquals("b", am.getUser("dave").getAccess_token());
        am.insertSubreddits((int) replaced, Arrays.asList("zeta", "Alpha", "beta"));
        assertEquals(Arrays.asList("Alpha", "beta", "zeta"), am.getSubbreddits((int) replaced));
        am.insertUser("erin", "a", "r", 1, 2, 3);
        assertEquals(0, am.getUser("erin").getAccess_expire());
    }

    @Test
    public void parsersReadPostsStrictlyAndCommentsWithTheirReplies() throws Exception {
        // The comments answer is an array holding the post listing and the comment listing; p1's
        // post is the first child of the first.
        JSONArray answer = new JSONArray(RedditOAuth.getComments(am, "pics", "p1"));
        JSONObject post = answer.getJSONObject(0).getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("data");
        // getId gives the bare id, without the t3_ prefix the name carries.
        assertEquals("t3_p1", "t3_" + Post.getPostFromJSON(post).getId());
        post.remove("url");
        try {
            Post.getPostFromJSON(post);
            fail();
        } catch (JSONException expected) {
        }
        Comment comment = Comment.getCommentFromJSON(answer.getJSONObject(1).getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("data"));
        assertEquals("c1 bob 2", comment.getId() + " " + comment.getAuthor() + " " + comment.getGilded());
        assertEquals(1, comment.getReplies().size());
        assertEquals("Thanks", comment.getReplies().get(0).getBody());
        assertEquals(0, comment.getReplies().get(0).getReplies().size());
    }

    @Test
    public void htmlEntitiesAndLinksAreDecoded() {
        // Entities are decoded once, so &amp;lt; becomes &lt; and not <. Hex and decimal character
        // references decode, and an unknown entity such as &foo; is kept as written.
        assertEquals("&lt; <b> \"q\" 'a' A é &foo; x", HtmlManipulator.replaceHtmlEntities("&amp;lt; &lt;b&gt; &quot;q&quot; &#39;a&#39; &#x41; &#233; &foo; x"));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView view = new TextView(activity);
        // The input is entity-escaped HTML as the API sends it. The tags are rendered rather than
        // shown, and the one anchor becomes a ClickableSpan.
        LinkHandler.setTextViewHTML(view, "&lt;p&gt;Go &lt;a href=\"https://x.example/\"&gt;there&lt;/a&gt; now&lt;/p&gt;");
        assertEquals("Go there now", view.getText().toString().trim());
        ClickableSpan[] links = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The click opens the in-app browser with the link's href as url and its text as title.
        links[0].onClick(view);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://x.example/ there", intent.getStringExtra("url") + " " + intent.getStringExtra("title"));
    }

    @Test
    public void authenticateUserFetchesTheAuthorizePage() {
        String page = RedditOAuth.authenticateUser();
        assertTrue(page.contains("http://app.example/launch/browsit?state=authenticating&code="));
        assertTrue(page.contains(">alice<") && page.contains(">bob<"));
    }
}
