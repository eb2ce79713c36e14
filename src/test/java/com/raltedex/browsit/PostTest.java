package com.raltedex.browsit;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.raltedex.browsit.activities.BrowserActivity;
import com.raltedex.browsit.activities.MainActivity;
import com.raltedex.browsit.activities.ProfileActivity;
import com.raltedex.browsit.activities.SubredditActivity;
import com.raltedex.browsit.reddithandler.Post;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.GifWebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends BrowsitTest {
    MainActivity activity;

    /**
     * Builds a new MainActivity on each call and stores it in activity, replacing the previous
     * one; two cards means the first page is in.
     */
    private ViewGroup feed() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.linearList)).getChildCount() == 2);
        return (ViewGroup) activity.findViewById(R.id.linearList);
    }

    private View treeCard() throws InterruptedException {
        return card(feed(), "Trees & <leaves>");
    }

    /** The post as the listing now shows it to the signed-in user. */
    private Post tree() throws Exception {
        // The comments answer is a two-element array: the post's one-item listing, then its
        // comments. This digs out that post's data. p5 in pics is the Trees & <leaves> post, and
        // likes reflect the signed-in user's vote.
        return Post.getPostFromJSON(new JSONArray(RedditOAuth.getComments(am, "pics", "p5")).getJSONObject(0)
                .getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("data"));
    }

    /**
     * The resource id the button's drawable was made from, as Robolectric records it, which tells
     * the coloured arrows from the plain ones.
     */
    private static int image(View card, int id) {
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the next started intent off Robolectric's queue, so successive calls return successive
     * intents.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void votingSwitchesTheArrowsAndReachesTheListing() throws Exception {
        signIn("alice");
        final View card = treeCard();
        card.findViewById(R.id.upvote_button).performClick();
        // An upvote colours the up arrow at once. Once it reaches the server, the listing shows
        // likes true and the score going from 500 to 501.
        waitFor(() -> image(card, R.id.upvote_button) == R.drawable.upvote_coloured);
        // Any exception while fetching counts as not yet, so the wait keeps trying.
        waitFor(() -> { try { return tree().getLikes().equals("true") && tree().getScore() == 501; } catch (Exception e) { return false; } });
        card.findViewById(R.id.downvote_button).performClick();
        waitFor(() -> image(card, R.id.downvote_button) == R.drawable.downvote_coloured && image(card, R.id.upvote_button) == R.drawable.upvote);
        waitFor(() -> { try { return tree().getLikes().equals("false") && tree().getScore() == 499; } catch (Exception e) { return false; } });
        // Clicking down a second time withdraws the vote: likes reads as the string null and the
        // score is back at 500.
        card.findViewById(R.id.downvote_button).performClick();
        waitFor(() -> image(card, R.id.downvote_button) == R.drawable.downvote);
        waitFor(() -> { try { return tree().getLikes().equals("null") && tree().getScore() == 500; } catch (Exception e) { return false; } });
        // A freshly built feed shows the plain up arrow, since the server now holds no vote for
        // alice.
        View shown = treeCard();
        assertEquals(R.drawable.upvote, image(shown, R.id.upvote_button));
    }

    @Test
    public void hidingAPostRemovesItsCardAndMarksItHidden() throws Exception {
        signIn("alice");
        View card = treeCard();
        // Hiding removes the card at once and shows a toast, before the server has answered.
        card.findViewById(R.id.hide_button).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("Post hidden", ShadowToast.getTextOfLatestToast());
        waitFor(() -> { try { return tree().isHidden(); } catch (Exception e) { return false; } });
        assertEquals(View.GONE, feed().getChildAt(0).getVisibility());
    }

    @Test
    public void postActionsStartTheirScreens() throws Exception {
        View card = treeCard();
        card.findViewById(R.id.open_browser_button).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://img.example/tree", intent.getDataString());
        card.findViewById(R.id.share_button).performClick();
        intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The shared text is the post url followed by " - sent from Browsit".
        assertEquals("https://img.example/tree - sent from Browsit", intent.getStringExtra(Intent.EXTRA_TEXT));
        card.findViewById(R.id.view_profile_button).performClick();
        intent = started();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The profile opened is the post's author, alice.
        assertEquals("alice", intent.getStringExtra("username"));
        card.findViewById(R.id.more_options_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric shows no popup, so the item click goes straight to the listener the card set
        // on the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.subreddit_menu_item));
        intent = started();
        assertEquals(SubredditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pics", intent.getStringExtra("subreddit"));
    }

    @Test
    public void linkPostsOpenInTheAppsBrowser() throws Exception {
        // Clicking the thumbnail of a link post starts BrowserActivity, not an outside browser.
        treeCard().findViewById(R.id.thumbnailSection).performClick();
        Intent intent = started();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.browser_web_view);
        assertEquals("https://img.example/tree", shadowOf(web).getLastLoadedUrl());
        // The test plays the WebChromeClient's part: a received title becomes the activity title,
        // progress 40 shows on the bar, and 100 hides the bar.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Tree page");
        assertEquals("Tree page", browser.getTitle());
        ProgressBar progress = (ProgressBar) browser.findViewById(R.id.progressBar);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // Two history entries give back and forward somewhere to go. The menu items call goBack
        // and goForward once each, and open hands the last pushed url to an ACTION_VIEW intent.
        shadowOf(web).pushEntryToHistory("https://img.example/tree");
        shadowOf(web).pushEntryToHistory("https://img.example/next");
        shadowOf(browser).clickMenuItem(R.id.action_browser_back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(browser).clickMenuItem(R.id.action_browser_forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        shadowOf(browser).clickMenuItem(R.id.action_browser_open);
        intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://img.example/next", intent.getDataString());
    }

    @Test
    public void gifWebViewLoadsItsUrl() throws Exception {
        // The feed is built only to supply an activity as the view's context.
        treeCard();
        assertEquals("https://img.example/a.gif", shadowOf(new GifWebView(activity, "https://img.example/a.gif")).getLastLoadedUrl());
    }
}
