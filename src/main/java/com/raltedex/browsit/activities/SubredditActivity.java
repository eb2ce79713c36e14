/*
 * Lists a subreddit's posts, loading further pages as the user scrolls. onCreate resets the stored
 * sort to "hot", creates a PostsHolder and asks RedditHandler to fill the list. A scroll listener
 * then requests the next page near the bottom. Requests are gated by list growth or by 15 seconds
 * passing. A sort choice writes "post_sort" to shared preferences, removes every fragment and
 * starts again with a fresh PostsHolder, as onCreate does.
 */
package com.raltedex.browsit.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.PostsHolder;
import com.raltedex.browsit.reddithandler.RedditHandler;
import com.raltedex.browsit.utilities.ThemeHandler;

import java.util.List;

public class SubredditActivity extends ActionBarActivity {

	String subreddit;
	LinearLayout linearLayout;
	/**
	 * Child count recorded at the last growth check; a larger count means the previous page has
	 * arrived.
	 */
	int lastListCount = 0;
	PostsHolder ph;
	/**
	 * Starts at creation time, so the 15-second fallback cannot fire within 15 s of opening.
	 */
	long lastUpdate = System.currentTimeMillis();
	Menu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subreddit);
		ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);
		
		// Done before the first load, so every opening starts at "hot" whatever sort was chosen
		// before.
		setPostsToHot();

		subreddit = getIntent().getExtras().getString("subreddit");
		linearLayout = (LinearLayout)findViewById(R.id.subreddit_viewer_list);
		setTitle(subreddit);

		ph = new PostsHolder(subreddit, new AccountManager(this));
		RedditHandler.retrieveAndAddPosts(subreddit, this, R.id.subreddit_viewer_list, ph);
		final ScrollView page_scroll = (ScrollView)findViewById(R.id.subreddit_view_scroll);
		final SubredditActivity activity = this;
		page_scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// allow 2000 px above bottom
				if (page_scroll.getScrollY() >= (page_scroll.getChildAt(0).getHeight() -  page_scroll.getHeight()) - 2000) {
					// timeToUpdate also records the new count as a side effect. When it is true,
					// the short-circuit skips the time check. The 15-second branch recovers when a
					// page added no rows.
					if(timeToUpdate() || lastUpdate < (System.currentTimeMillis() - 15000)) {
						lastUpdate = System.currentTimeMillis();
						RedditHandler.retrieveAndAddPosts(subreddit, activity, R.id.subreddit_viewer_list, ph);
					}
				}
			}
		});
	}
	
	private void setPostsToHot() {
		SharedPreferences sharedPref = getSharedPreferences("com.raltedex.browsit", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("post_sort", "hot");
		editor.commit();
	}

	/**
	 * Returns true at most once per increase in the list's child count.
	 */
	private boolean timeToUpdate() {
		boolean updateView = false;
		if(linearLayout.getChildCount() > lastListCount) {
			lastListCount = linearLayout.getChildCount();
			updateView = true;
		}
		return updateView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so orderPosts can retitle the sort item.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean returnVal = true;
		int id = item.getItemId();
		
		if (id == R.id.menu_sort_hot) {
			orderPosts("hot");
		} else if(id == R.id.menu_sort_new) {
			orderPosts("new");
		} else if(id == R.id.menu_sort_controversial) {
			orderPosts("controversial");
		} else if(id == R.id.menu_sort_top) {
			orderPosts("top");
		} else if (id == R.id.action_settings) {
			// settings item is consumed without further action
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}
		
		return returnVal;
	}
	
	/**
	 * Stores the sort first, since a new load reads "post_sort", then removes every fragment and
	 * restarts paging, and the row count that paging compares, from the first page.
	 */
	private void orderPosts(final String sortOrder) {
		SharedPreferences sharedPref = getSharedPreferences("com.raltedex.browsit", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("post_sort", sortOrder);
		editor.commit();
		
		// getFragments is null before the first post arrives, and keeps a null where a fragment
		// was removed before; both are skipped.
		List<Fragment> al = getSupportFragmentManager().getFragments();
		if(al != null) for(Fragment frag : al) {
			if(frag != null)
				getSupportFragmentManager().beginTransaction().remove(frag).commit();
		}
		// A fresh holder restarts paging from the first page. Zeroing the count lets the next
		// growth check fire as soon as new rows appear.
		ph = new PostsHolder(subreddit, new AccountManager(this));
		lastListCount = 0;
		RedditHandler.retrieveAndAddPosts(subreddit, this, R.id.subreddit_viewer_list, ph);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shows the chosen order on the sort item, e.g. "sort: top".
				menu.findItem(R.id.action_sort).setTitle("sort: " + sortOrder);
			}
			
		});
	}
}
