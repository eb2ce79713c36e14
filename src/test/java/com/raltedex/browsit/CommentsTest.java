/*
 * UI tests of the comment, profile and message screens, run through the real activities on
 * BrowsitTest's data. That data has post p1 "Cats" in r/pics with comment c1 by bob and alice's
 * reply c2. Each screen is reached by tapping and then building the next activity from the intent
 * the last one started, and results are awaited with waitFor. Server effects are checked through
 * RedditStub's recorded requests and messages, or by fetching the comments again and parsing them
 * with Comment.getCommentFromJSON.
 */
package com.raltedex.browsit;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltedex.browsit.activities.MessageActivity;
import com.raltedex.browsit.activities.PostActivity;
import com.raltedex.browsit.activities.ProfileActivity;
import com.raltedex.browsit.activities.SubredditActivity;
import com.raltedex.browsit.reddithandler.Comment;
import com.raltedex.browsit.reddithandler.RedditOAuth;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends BrowsitTest {

    /** Opens the comments of "Cats" (p1) from its card in r/pics, as a tap on its title does. */
    private PostActivity comments() throws InterruptedException {
        final SubredditActivity pics = Robolectric.buildActivity(SubredditActivity.class,
                new Intent().putExtra("subreddit", "pics")).setup().get();
        // r/pics shows two cards, so the wait ends once the first listing has loaded.
        waitFor(() -> ((ViewGroup) pics.findViewById(R.id.subreddit_viewer_list)).getChildCount() == 2);
        // A tap on the title section opens the comments; the started intent is captured and built
        // into PostActivity.
        card((ViewGroup) pics.findViewById(R.id.subreddit_viewer_list), "Cats").findViewById(R.id.titleSection).performClick();
        Intent intent = shadowOf(pics).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        // Two rows: c1 and its reply c2, flattened into one list.
        waitFor(() -> ((ViewGroup) post.findViewById(R.id.comments_list)).getChildCount() == 2);
        return post;
    }

    /**
     * The dropdown is opened by a click, and the popup shown last is returned.
     */
    private static PopupMenu dropdown(View comment) {
        comment.findViewById(R.id.comment_dropdown).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int item) {
        // Calls the popup's listener with the item directly, as a tap on that menu entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void commentsShowAsAnIndentedTreeUnderThePost() throws Exception {
        PostActivity post = comments();
        assertEquals("Cats", text(post.findViewById(R.id.post_linear_layout), R.id.titleText));
        assertEquals(View.GONE, post.findViewById(R.id.post_fetching_comments).getVisibility());
        ViewGroup list = (ViewGroup) post.findViewById(R.id.comments_list);
        View first = list.getChildAt(0), reply = list.getChildAt(1);
        // c1 in DATA has ups 3 and downs 0, giving 3 points; its age 200 shows as 3 minutes and
        // its gilded 2 as "Gilded x2".
        assertEquals("bob 3 points 3 minutes ago Gilded x2", text(first, R.id.comment_username) + " " + text(first, R.id.comment_score)
                + " " + text(first, R.id.comment_time) + " " + text(first, R.id.comment_gilded));
        // The markdown link is rendered, so only its text "link" remains.
        assertEquals("Nice link", text(first, R.id.comment_body).trim());
        // alice wrote p1, and her name on the reply carries " [S]".
        assertEquals("alice [S]", text(reply, R.id.comment_username));
        assertEquals(View.GONE, reply.findViewById(R.id.comment_gilded).getVisibility());
        // The spacer text holds the depth, 1 for a reply. Its width is 0 at the top level and
        // positive when nested.
        assertEquals("1", text(reply, R.id.comment_indent_spacer));
        assertEquals(0, first.findViewById(R.id.comment_indent_spacer).getLayoutParams().width);
        assertTrue(reply.findViewById(R.id.comment_indent_spacer).getLayoutParams().width > 0);
        assertEquals("refresh comments", text(post.findViewById(R.id.post_linear_layout), R.id.refresh_comments));
        // A tap on the bottom section refreshes the comments, which the server sees as a second
        // GET of p1's comments.
        post.findViewById(R.id.post_linear_layout).findViewById(R.id.bottomSection).performClick();
        waitFor(() -> Collections.frequency(stub.requests, "GET /r/pics/comments/p1") == 2);
    }

    @Test
    public void anUnknownArticleCannotLoadComments() throws Exception {
        // "nope" is no article in DATA, so the comment load fails and the status text reports it.
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("subreddit", "pics")
                .putExtra("article", "nope").putExtra("loadPost", true)).setup().get();
        waitFor(() -> text(post.getWindow().getDecorView(), R.id.post_fetching_comments).equals("Unable to load comments"));
    }

    @Test
    public void commentActionsVoteReplyViewAndCopy() throws Exception {
        // Votes are made as bob, so the server has a signed-in user to record them for.
        signIn("bob");
        PostActivity post = comments();
        final View first = ((ViewGroup) post.findViewById(R.id.comments_list)).getChildAt(0);
        choose(dropdown(first), R.id.comment_upvote);
        // The score turns this colour at once, before the server answers.
        assertEquals(Color.rgb(255, 139, 96), ((TextView) first.findViewById(R.id.comment_score)).getCurrentTextColor());
        // The server then reports likes "true" and score 4, one more than c1's 3.
        waitFor(() -> { try { return firstComment().getLikes().equals("true") && firstComment().getScore() == 4; } catch (Exception e) { return false; } });
        choose(dropdown(first), R.id.comment_downvote);
        // The score turns this colour for the downvote, again before the server answers.
        assertEquals(Color.rgb(148, 148, 255), ((TextView) first.findViewById(R.id.comment_score)).getCurrentTextColor());
        // The vote flips to likes "false" on the server.
        waitFor(() -> { try { return firstComment().getLikes().equals("false"); } catch (Exception e) { return false; } });
        choose(dropdown(first), R.id.comment_reply);
        assertEquals("Feature coming soon!", ShadowToast.getTextOfLatestToast());
        choose(dropdown(first), R.id.comment_view_profile);
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The profile opened is that of c1's author, bob.
        assertEquals("bob", intent.getStringExtra("username"));
        choose(dropdown(first), R.id.comment_copy_text);
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the raw markdown body on the clipboard, not the rendered text.
        assertEquals("Nice [link](https://l.example/x)", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    private Comment firstComment() throws Exception {
        // The comments answer is an array whose element 1 is the comment listing; its first child
        // is c1.
        return Comment.getCommentFromJSON(new JSONArray(RedditOAuth.getComments(am, "pics", "p1")).getJSONObject(1)
                .getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("data"));
    }

    private ProfileActivity profile() throws InterruptedException {
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("username", "alice")).setup().get();
        // alice's profile shows two entries, so the wait ends once the first page has loaded.
        waitFor(() -> ((ViewGroup) profile.findViewById(R.id.profile_post_list)).getChildCount() == 2);
        return profile;
    }

    @Test
    public void aProfileListsTheUsersPostsAndCommentsInOrder() throws Exception {
        ProfileActivity profile = profile();
        assertEquals("alice", profile.getTitle());
        ViewGroup list = (ViewGroup) profile.findViewById(R.id.profile_post_list);
        // Of alice's items, c2 (age 40) comes before p1 (age 100), the younger one first.
        assertEquals("Thanks", text(list.getChildAt(0), R.id.comment_body).trim());
        assertEquals("Cats", text(list.getChildAt(1), R.id.titleText));
    }

    @Test
    public void aMessageIsSentFromTheProfileAndAnEmptySubjectIsRefused() throws Exception {
        signIn("bob");
        ProfileActivity profile = profile();
        // The message action starts MessageActivity with the profile's user, alice, as "to".
        shadowOf(profile).clickMenuItem(R.id.action_message);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals("alice", intent.getStringExtra("to"));
        final ActivityController<MessageActivity> message = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        ((EditText) message.get().findViewById(R.id.message_text)).setText("Which lens? Fish & chips");
        message.get().findViewById(R.id.message_send).performClick();
        // The server's error text appears, the screen stays open and no message is recorded.
        waitFor(() -> text(message.get().getWindow().getDecorView(), R.id.message_errors).equals("please enter a subject"));
        assertFalse(message.get().isFinishing());
        assertTrue(stub.messages.isEmpty());
        ((EditText) message.get().findViewById(R.id.message_subject)).setText("Heron photo");
        message.get().findViewById(R.id.message_send).performClick();
        // With a subject the answer has no errors, so the screen toasts and finishes.
        waitFor(() -> message.get().isFinishing());
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // Subject and body reach the server unchanged, including the "&".
        assertEquals("alice|Heron photo|Which lens? Fish & chips", stub.messages.get(0).get("to") + "|" + stub.messages.get(0).get("subject") + "|" + stub.messages.get(0).get("text"));
    }
}
