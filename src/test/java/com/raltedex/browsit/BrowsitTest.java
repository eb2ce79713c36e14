/*
 * Base for the Robolectric tests: before each test it starts RedditStub on DATA and makes an
 * AccountManager for the test application, and it stops the server after each test. The helpers
 * drive the app as a user would. signIn runs the whole add-account flow, and waitFor polls while
 * letting posted main-thread work run. card and text find views by title and id.
 */
package com.raltedex.browsit;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltedex.browsit.activities.AccountManagerActivity;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.RemoteData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redditstub.RedditStub;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the reddit stand-in on this small data set. Frontpage orders: hot p5 p2
 * p1 p4 p3, new p3 p1 p2 p4 p5, top p5 p2 p1 p4 p3, controversial p4 p1 p3 ...; in pics: hot p5,
 * new p1, top p5, controversial p4.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowsitTest {
    /**
     * 70 repetitions of "word " give p2 a 350-character selftext.
     */
    static final String LONG_TEXT = "word ".repeat(70);
    /**
     * Keys and most values are unquoted. r/pics holds three posts, p1, p4 and p5, yet CommentsTest
     * waits for two cards there, matching page_size 2. Post p1 carries comment c1 by bob with
     * alice's reply c2.
     */
    static final String DATA = "{page_size: 2, token_lifetime: 3600, subreddits: [pics, news, cats], users: ["
            + "{name: alice, link_karma: 10, comment_karma: 20, inbox_count: 3, subscriptions: [pics, news, Cats]},"
            + "{name: bob, link_karma: 1, comment_karma: 2, inbox_count: 0, subscriptions: [news]}], posts: ["
            + "{id: p1, subreddit: pics, author: alice, age: 100, ups: 10, downs: 2, title: 'Cats', url: 'https://img.example/cat',"
            + " thumbnail: 'https://img.example/images/sunset.png', comments: [{id: c1, author: bob, age: 200, ups: 3, downs: 0, gilded: 2,"
            + " body: 'Nice [link](https://l.example/x)', replies: [{id: c2, author: alice, age: 40, ups: 1, downs: 0, body: 'Thanks'}]}]},"
            + "{id: p2, subreddit: news, author: bob, age: 4000, ups: 100, downs: 0, title: 'News', selftext: '" + LONG_TEXT + "'},"
            + "{id: p3, subreddit: cats, author: bob, age: 50, ups: 1, downs: 5, title: 'Kitten', url: 'https://c.example/', thumbnail: ''},"
            + "{id: p4, subreddit: pics, author: alice, age: 9000, ups: 40, downs: 38, title: 'Split', url: 'https://s.example/', thumbnail: ''},"
            + "{id: p5, subreddit: pics, author: alice, age: 20000, ups: 500, downs: 0, title: 'Trees & <leaves>',"
            + " url: 'https://img.example/tree', thumbnail: 'https://img.example/images/forest.png'}]}";

    protected RedditStub stub;
    protected AccountManager am;

    @Before
    public void startStub() throws Exception {
        stub = RedditStub.start(DATA);
        // A new AccountManager per test on the application context; tests read and change account
        // state through it.
        am = new AccountManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /**
     * Up to 200 tries 50 ms apart, about 10 seconds. Each round idles the main looper so
     * runOnUiThread posts and AsyncTask results run, and the final assert fails the test if the
     * condition never held.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The redirect back to the app that the authorize page links to for this user. */
    protected static Intent redirect(String authorizePage, String user) {
        // Finds the href whose link text is exactly the user name, e.g. ">alice<". The test fails
        // if the page has no link for that user.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">" + user + "<").matcher(authorizePage);
        assertTrue(link.find());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1)));
    }

    /** Signs in through Add Account, the stand-in's authorize page and the redirect to AccountManagerActivity. */
    protected static ActivityController<AccountManagerActivity> signIn(String user) throws InterruptedException {
        // This first activity only produces the authorize URL, through the intent it starts when
        // Add Account is clicked.
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        manager.findViewById(R.id.add_user_button).performClick();
        String authorizeUrl = shadowOf(manager).getNextStartedActivity().getDataString();
        final ActivityController<AccountManagerActivity> controller = Robolectric.buildActivity(
                AccountManagerActivity.class, redirect(RemoteData.readContents(authorizeUrl), user)).setup();
        // The sign-in counts as done once the activity finishes itself.
        waitFor(() -> controller.get().isFinishing());
        return controller;
    }

    /**
     * Matches a card by its titleText; fail throws, so the null return is never reached.
     */
    protected static View card(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.titleText).equals(title))
                return list.getChildAt(i);
        fail("no card " + title);
        return null;
    }

    /**
     * id must name a TextView inside parent, or the cast throws.
     */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
