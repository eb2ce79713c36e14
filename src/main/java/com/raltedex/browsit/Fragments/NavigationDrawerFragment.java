/*
 * Builds the side drawer and passes every choice to the host activity. onAttach casts the activity
 * to NavigationDrawerCallbacks, so the host must implement it or attaching throws
 * ClassCastException. onCreateView fills the list through loadPages with "Frontpage" and the
 * signed-in account's subreddits, and onResume rebuilds it and returns to the frontpage after an
 * account change. The host calls setUp once the fragment's view exists to link the DrawerLayout
 * and the action-bar toggle. Until then selectPage and isDrawerOpen leave the drawer alone, while
 * onOptionsItemSelected needs setUp to have run.
 */
package com.raltedex.browsit.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: lists the pages (the frontpage and the signed-in account's saved
 * subreddits) and offers the account manager and the settings. The host activity is the callbacks
 * object.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The host activity, set in onAttach; the row, account and settings clicks and every
     * selectPage report through it.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stays null until setUp runs, which is why selectPage and isDrawerOpen test it before
     * touching the drawer.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's own view inside the activity layout, found in setUp; it is the view that is
     * opened, closed and tested for open.
     */
    private View mFragmentContainerView;
    private ListView pagesList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement the callbacks, so the failure
        // shows at attach time rather than at the first click.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onOptionsItemSelected calls, and the home button would
        // not reach the drawer toggle.
        setHasOptionsMenu(true);
        // The feed loads at start, with the account chosen now.
        AccountManager.justChangedAccount();
        // If setUp has not run yet, mDrawerLayout is null, so only the callback fires and the host
        // shows the frontpage.
        selectPage("Frontpage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        pagesList = (ListView) view.findViewById(R.id.drawer_pages);
        pagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds plain strings, so the clicked item is the page name itself,
                // e.g. "Cats" in row 1 once alice is signed in.
                selectPage((String) parent.getItemAtPosition(position));
            }
        });
        view.findViewById(R.id.drawer_accounts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.openAccountManager();
            }
        });
        view.findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.openSettings();
            }
        });
        // Must follow the findViewById above, because loadPages sets its adapter on pagesList.
        loadPages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // As AccountTest checks, justChangedAccount reports a change once and then false, so only
        // the first resume after a switch rebuilds the list. onCreate clears the flag first, so
        // the first resume does not reload a second time.
        if (AccountManager.justChangedAccount()) {
            loadPages();
            // The previous page may belong to an account that is no longer active, so the view
            // returns to the frontpage.
            selectPage("Frontpage");
        }
    }

    private void loadPages() {
        List<String> pages = new ArrayList<>();
        pages.add("Frontpage");
        // A new AccountManager is made on each load, so the list follows whichever account is
        // logged in now.
        AccountManager am = new AccountManager(getActivity());
        // With no login the list holds only "Frontpage", the count of 1 that AccountTest expects
        // after choosing no account.
        if (am.isLoggedIn())
            pages.addAll(am.getSubbreddits(am.getAccount().getId()));
        // A new adapter replaces the old one on every load rather than changing it in place.
        pagesList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, pages));
    }

    private void selectPage(String page) {
        // The drawer is closed before the host swaps content, so the new page is not hidden behind
        // the drawer.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerPageSelected(page);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, when there is no DrawerLayout to ask.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Joins the drawer to the action bar's home button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId must name the drawer's container in the activity layout, since this is the
        // view opened, closed and tested for open.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The anonymous subclass keeps the toggle's own open and close handling and adds a rebuild
        // of the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating makes the activity rebuild its menu, so the host can show different
                // items while the drawer is open or closed.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Registering the toggle as a listener is what lets it follow the drawer's slide and open
        // and close state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the home indicator to the drawer's current state right away instead of waiting
        // for the first open or close.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button item to open or close the drawer; any other item
        // goes to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The host activity implements this; the fragment reaches it only through mCallbacks.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerPageSelected(String page);

        void openAccountManager();

        void openSettings();
    }
}
