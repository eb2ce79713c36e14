package com.raltedex.browsit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.raltedex.browsit.activities.MainActivity;
import com.raltedex.browsit.activities.SettingsActivity;
import com.raltedex.browsit.activities.SubredditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends BrowsitTest {

    /**
     * Builds and starts a MainActivity and returns only once its first page of two cards is in, so
     * tests that act on the feed find their cards.
     */
    private MainActivity main() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(activity, R.id.linearList).getChildCount() == 2);
        return activity;
    }

    private static ViewGroup list(AppCompatActivity activity, int id) {
        return (ViewGroup) activity.findViewById(id);
    }

    /**
     * Reads the order the app keeps under post_sort in the com.raltedex.browsit preferences (mode
     * 0 is private); gives null while none has been stored.
     */
    private static String sort(Context context) {
        return context.getSharedPreferences("com.raltedex.browsit", 0).getString("post_sort", null);
    }

    /**
     * Joins the card titles in order, each followed by '|', so the cards Cats and Split give
     * "Cats|Split|". Tests match a page with contains, so it may sit among other cards.
     */
    private static String titles(ViewGroup list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.append(text(list.getChildAt(i), R.id.titleText)).append('|');
        return titles.toString();
    }

    /** Draws the screen for a while, so that the drawer's animation runs to its end. */
    private static void settle(AppCompatActivity activity) {
        // The bitmap is only a target for the draw calls and is never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms move the main looper 800 ms on, with a draw between steps so the
        // animation advances frame by frame.
        for (int i = 0; i < 40; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Scrolling alone does not notify OnScrollChangedListeners here. The reflective call below
     * does, so the page's listener gets to ask for the next page.
     */
    private static void scroll(ScrollView scroll) throws Exception {
        scroll.scrollTo(0, 10);
        // What the view root does on its next frame after a scroll.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
    }

    @Test
    public void frontpageShowsPostCardsAfterAnAnonymousToken() throws Exception {
        MainActivity activity = main();
        assertEquals("Frontpage", activity.getSupportActionBar().getTitle());
        assertEquals("[POST /api/v1/access_token, GET /hot]", stub.requests.subList(0, 2).toString());
        final View link = card(list(activity, R.id.linearList), "Trees & <leaves>");
        // Link card fields in order: subreddit, author, age, the url's host as domain, the url,
        // score 500 and 0 comments.
        assertEquals("pics alice 5 hours ago img.example https://img.example/tree 500 0", text(link, R.id.subredditText) + " " + text(link, R.id.usernameText) + " "
                + text(link, R.id.timeText) + " " + text(link, R.id.linkTitleText) + " " + text(link, R.id.urlText) + " " + text(link, R.id.pointsText) + " " + text(link, R.id.commentsText));
        waitFor(() -> ((ImageView) link.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        View self = card(list(activity, R.id.linearList), "News");
        // A long self text is cut: the card starts with its first 200 characters and ends with
        // (show more). Self posts have an empty thumbnail, so their thumbnail block is gone.
        assertTrue(text(self, R.id.self_text).startsWith(LONG_TEXT.substring(0, 200).trim()));
        assertTrue(text(self, R.id.self_text).trim().endsWith("(show more)"));
        assertEquals(View.GONE, self.findViewById(R.id.thumbnail_block).getVisibility());
    }

    @Test
    public void scrollingNearTheBottomAppendsTheNextPage() throws Exception {
        final MainActivity activity = main();
        scroll((ScrollView) activity.findViewById(R.id.page_scroll_view));
        // The second page is appended rather than swapped in: four cards, Trees & <leaves> still
        // first and the next page's Cats third.
        waitFor(() -> list(activity, R.id.linearList).getChildCount() == 4);
        assertEquals("Trees & <leaves>", text(list(activity, R.id.linearList).getChildAt(0), R.id.titleText));
        assertEquals("Cats", text(list(activity, R.id.linearList).getChildAt(2), R.id.titleText));
    }

    /**
     * Counts the observer's scroll listeners by reading the private mOnScrollChangedListeners
     * field and calling that collection's own size method, both by reflection.
     */
    private static int scrollListeners(View view) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        field.setAccessible(true);
        Object listeners = field.get(view.getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    @Test
    public void sortingTheFrontpageRebuildsItInThatOrder() throws Exception {
        final MainActivity activity = main();
        // Taken before the sort. If the old page's listener stayed behind after the rebuild, the
        // count would be one higher.
        int listeners = scrollListeners(activity.findViewById(R.id.page_scroll_view));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_new);
        // Sorting by new replaces the page with a fresh first page of two, Kitten first. Waiting
        // on the title as well as the count keeps the old page's two cards from passing.
        waitFor(() -> list(activity, R.id.linearList).getChildCount() == 2
                && text(list(activity, R.id.linearList).getChildAt(0), R.id.titleText).equals("Kitten"));
        assertEquals("new", sort(activity));
        // The replaced page's scroll listener has gone with it.
        assertEquals(listeners, scrollListeners(activity.findViewById(R.id.page_scroll_view)));
        // The new order pages on scroll too; its third card is News.
        scroll((ScrollView) activity.findViewById(R.id.page_scroll_view));
        waitFor(() -> list(activity, R.id.linearList).getChildCount() == 4);
        assertEquals("News", text(list(activity, R.id.linearList).getChildAt(2), R.id.titleText));
    }

    @Test
    public void aSubredditPagesOnScrollAndSortsAgainAndAgain() throws Exception {
        final SubredditActivity activity = Robolectric.buildActivity(SubredditActivity.class,
                new Intent().putExtra("subreddit", "pics")).setup().get();
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Each row pairs a sort with titles its first page of pics must show, joined as titles()
        // joins them. The menu items below are clicked in the same order.
        String[][] orders = {{"new", "Cats|Split|"}, {"top", "Trees & <leaves>|Cats|"}, {"controversial", "Split|Cats|"}};
        int[] items = {R.id.menu_sort_new, R.id.menu_sort_top, R.id.menu_sort_controversial};
        for (int i = 0; i < 3; i++) {
            final String page = orders[i][1];
            // Later rounds replace a page that has settled, so only the new page's two cards
            // remain.
            final int count = i == 0 ? 4 : 2;
            // The first sort comes before the first page has arrived; the load already under way
            // still adds its two posts.
            shadowOf(activity).clickMenuItem(items[i]);
            waitFor(() -> list(activity, R.id.subreddit_viewer_list).getChildCount() == count
                    && titles(list(activity, R.id.subreddit_viewer_list)).contains(page));
            // The toolbar's sort item shows the chosen order in its title.
            assertEquals("sort: " + orders[i][0], bar.getMenu().findItem(R.id.action_sort).getTitle());
            assertEquals(orders[i][0], sort(activity));
            // Each new order pages on scroll again.
            scroll((ScrollView) activity.findViewById(R.id.subreddit_view_scroll));
            // pics holds one post more than a page, so scrolling adds exactly one card.
            waitFor(() -> list(activity, R.id.subreddit_viewer_list).getChildCount() == count + 1);
        }
    }

    @Test
    public void choosingASavedSubredditInTheDrawerOpensIt() throws Exception {
        signIn("alice");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home button opens the drawer. settle lets its animation finish so that isDrawerOpen
        // reports the end state.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        ListView pages = (ListView) activity.findViewById(R.id.drawer_pages);
        // With alice signed in, the drawer lists four entries, with the subreddit news at position
        // 2.
        assertEquals(4, pages.getCount());
        assertEquals("news", pages.getItemAtPosition(2));
        shadowOf(pages).performItemClick(2);
        settle(activity);
        // Choosing a page rebuilds the content, hence the null check in the wait. The news
        // subreddit shows one post.
        waitFor(() -> list(activity, R.id.linearList) != null && list(activity, R.id.linearList).getChildCount() == 1);
        assertEquals("News", text(list(activity, R.id.linearList).getChildAt(0), R.id.titleText));
        assertEquals("news", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void settingsOpenFromMenuAndDrawerAndChangeTheSortOrder() throws Exception {
        MainActivity activity = main();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Each getNextStartedActivity call takes an intent off Robolectric's queue. The second
        // call therefore sees the drawer's intent, not the menu's again.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.drawer_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The order is stored before the settings screen is built, so the screen opens with new
        // checked. commit writes at once.
        activity.getSharedPreferences("com.raltedex.browsit", 0).edit().putString("post_sort", "new").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.settings_sort_new)).isChecked());
        // Clicking top stores top straight away, with no separate save step.
        settings.findViewById(R.id.settings_sort_top).performClick();
        assertEquals("top", sort(settings));
    }

    @Test
    public void searchAndSidebarShowToasts() throws Exception {
        MainActivity activity = main();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals("Search", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_sidebar);
        assertEquals("Sidebar", ShadowToast.getTextOfLatestToast());
    }
}
