/*
 * Hosts the navigation drawer and a content area that shows one page of posts at a time. Choosing
 * a page in the drawer, or a sort order in the menu, replaces the content with a new
 * PlaceholderFragment for that page. When the fragment attaches, it builds a PostsHolder and calls
 * onSectionAttached, which asks RedditHandler to fill the list. The sort order is kept in shared
 * preferences under "post_sort". It is reset to "hot" at creation and whenever the page changes,
 * while orderPosts writes the chosen order and then rebuilds the same page. The fragment fetches
 * more posts as the user scrolls near the bottom.
 */
package com.raltedex.browsit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raltedex.browsit.Fragments.NavigationDrawerFragment;
import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.PostsHolder;
import com.raltedex.browsit.reddithandler.RedditHandler;
import com.raltedex.browsit.utilities.ThemeHandler;

public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String TAG = "aoeuhtns";
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private AccountManager am;
    /**
     * Name of the page that attached last. Each newly attached page is compared with it to decide
     * whether the sort order resets, and orderPosts reuses it to rebuild the same page.
     */
    private String currentPage = "Frontpage";
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    private PostsHolder currentPostsHolder = null;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Resets the stored order, so a fresh start loads its first page sorted by "hot".
        setPostsToHot();

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = "Frontpage";

        ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);

        am = new AccountManager(this);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public void onNavigationDrawerPageSelected(String page) {
        // update the main content by replacing fragments.
        mTitle = page;
        // Each selection creates a new fragment, and that fragment's onAttach starts the load
        // through onSectionAttached.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, PlaceholderFragment.newInstance(page));

        fragmentTransaction.commit();
    }

    @Override
    public void openAccountManager()
    {
        Intent intent = new Intent(this, AccountManagerActivity.class);
        startActivity(intent);
    }

    @Override
    public void openSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onSectionAttached(String page, PostsHolder ph) {
        // The sort order resets to "hot" only when the page changes, compared ignoring case.
        // Re-attaching the same page, as orderPosts does, keeps the order the user just chose.
        if(!page.equalsIgnoreCase(currentPage))
            setPostsToHot();

        currentPage = page;
        currentPostsHolder = ph;

        // Both branches make the same call, so every page, the frontpage included, loads through
        // retrieveAndAddPosts into R.id.linearList.
        switch (page)
        {
            case "Frontpage":
                RedditHandler.retrieveAndAddPosts(page, this, R.id.linearList, ph);
                break;
            default:
                RedditHandler.retrieveAndAddPosts(page, this, R.id.linearList, ph);
                break;
        }
    }

    /**
     * Called from onCreateOptionsMenu, so the action bar title shows the page selected last.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Each sort item goes through orderPosts, which stores its lowercase name as-is under
        // "post_sort".
        if (id == R.id.menu_sort_hot) {
            orderPosts("hot");
            return true;
        }
        else if (id == R.id.menu_sort_new) {
            orderPosts("new");
            return true;
        }
        else if (id == R.id.menu_sort_controversial) {
            orderPosts("controversial");
            return true;
        }
        else if (id == R.id.menu_sort_top) {
            orderPosts("top");
            return true;
        }
        else if (id == R.id.action_search) {
            // Search and sidebar only show a toast naming the item.
            Toast.makeText(this, "Search", Toast.LENGTH_SHORT).show();
            return true;
        }
        else if (id == R.id.action_sidebar) {
            Toast.makeText(this, "Sidebar", Toast.LENGTH_SHORT).show();
            return true;
        }
        else if (id == R.id.action_settings) {
            openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setPostsToHot()
    {
        // Resets the saved post sort order to "hot"
        SharedPreferences sharedPref = getSharedPreferences(
                "com.raltedex.browsit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("post_sort", "hot");
        // commit writes synchronously and returns only after the value is saved.
        editor.commit();
    }

    /**
     * Saves the new order and then rebuilds the current page. Because the page name does not
     * change, onSectionAttached does not reset the order back to hot.
     */
    private void orderPosts(String sortOrder)
    {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.raltedex.browsit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("post_sort", sortOrder);
        editor.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, PlaceholderFragment.newInstance(currentPage));
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment{
        /**
         * The fragment argument holding the page name.
         */
        private static final String ARG_PAGE = "page";

        /**
         * The list whose child count timeToUpdate compares to tell whether new posts have arrived.
         */
        LinearLayout linearLayout;

        /**
         * Returns a new instance of this fragment for the given page.
         */
        public static PlaceholderFragment newInstance(String page) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PAGE, page);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment()
        {
            super();
        }

        PostsHolder ph;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            linearLayout = (LinearLayout) rootView.findViewById(R.id.linearList);

            final ScrollView page_scroll = (ScrollView) rootView.findViewById(R.id.page_scroll_view);
            //Scroll Listener
            page_scroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener()  {

                @Override
                public void onScrollChanged() {
                    int scrollY = page_scroll.getScrollY();

                        // Fires within 2000 px of the bottom. With content 10000 px tall and a
                        // 1500 px viewport, the threshold is 10000-1500-2000 = 6500, so a scrollY
                        // of 6500 or more qualifies. It also needs new rows since the last check
                        // or 15 seconds since the last request. timeToUpdate runs only after the
                        // position test passes, and it records the row count as it goes. A page
                        // that has been replaced loads nothing.
                        if(isAdded() && scrollY >= page_scroll.getChildAt(0).getHeight()- page_scroll.getHeight()-2000 &&
                                (timeToUpdate() || lastUpdate < System.currentTimeMillis() - 15000))
                        {
                            // Stamped before the request, so later scroll events wait for new rows
                            // to appear or for another 15 seconds to pass.
                            lastUpdate = System.currentTimeMillis();
                            RedditHandler.retrieveAndAddPosts(getArguments().getString(ARG_PAGE), (ActionBarActivity) getActivity(), R.id.linearList, ph);
                        }

                }
            });

            return rootView;
        }

        /**
         * The listener sits on the window's observer, which outlives this page's views, so it is
         * removed with them.
         */
        ViewTreeObserver.OnScrollChangedListener scrollListener;

        @Override
        public void onDestroyView() {
            getView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            super.onDestroyView();
        }

        boolean gettingMorePosts = false;
        int lastListCount = 0;

        /**
         * Returns true once each time the list grows, because it stores the larger child count.
         * With a last count of 10, 20 rows give true, and a second call with 20 rows gives false.
         */
        private boolean timeToUpdate()
        {
            if(linearLayout.getChildCount() > lastListCount) {
                lastListCount = linearLayout.getChildCount();
                return true;
            }

            return false;
        }

        /**
         * Set when the fragment is constructed, so the 15-second fallback is not due right after
         * creation.
         */
        long lastUpdate = System.currentTimeMillis();


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Every attach builds a new PostsHolder and AccountManager, and onSectionAttached then
            // starts the first load into that holder. The scroll listener reuses the same holder
            // for later loads.
            ph = new PostsHolder(getArguments().getString(ARG_PAGE), new AccountManager(getActivity()));

            ((MainActivity) activity).onSectionAttached(
                    getArguments().getString(ARG_PAGE), ph);
        }
    }


}
