/*
 * Shows one post and its full comment tree. onCreate reads the subreddit, article and post author
 * from the intent extras and adds a ThumbnailPostFragment for the post unless the extras carry a
 * "loadPost" key. It then starts a background thread that parses the comments response into
 * top-level Comment objects in parent_comments. That thread hands back to the UI thread, which
 * adds one CommentFragment per comment, depth first, in a single transaction. The RefreshComments
 * callback recreates the whole activity, but only once that loader thread has finished.
 */
package com.raltedex.browsit.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedex.browsit.Fragments.CommentFragment;
import com.raltedex.browsit.Fragments.ThumbnailPostFragment;
import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.Comment;
import com.raltedex.browsit.reddithandler.Post;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.ThemeHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends ActionBarActivity implements ThumbnailPostFragment.RefreshComments{

	/**
	 * post_author is copied into every comment fragment's arguments; it comes from the extras or
	 * from addPostToActivity.
	 */
	String article, subreddit, post_author;
	/**
	 * Written only by the loader thread, and read on the UI thread only after parsing has
	 * finished; it holds top-level comments, and replies are reached through getReplies.
	 */
	List<Comment> parent_comments = new ArrayList<Comment>();
	LinearLayout comments_list;
	TextView fetching_comments;
	AccountManager am;
	/**
	 * Kept so refreshComments can tell whether a load is still running.
	 */
	Thread commentLoader;
	/**
	 * True whenever the key is present, whatever its value; in that case onCreate adds no post
	 * fragment.
	 */
	boolean loadPost = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);
		setTitle("Comments");
		am = new AccountManager(this.getApplicationContext());
		Bundle b = getIntent().getExtras();
		subreddit = b.getString("subreddit");
		article = b.getString("article");
		post_author = b.getString("post_author");
		// The flag goes into the same bundle that becomes the post fragment's arguments below.
		b.putBoolean("showing_comments", true);
		fetching_comments = (TextView) findViewById(R.id.post_fetching_comments);
		loadPost = b.containsKey("loadPost");
		
		if(!loadPost) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        ThumbnailPostFragment post_fragment = new ThumbnailPostFragment();
	        post_fragment.setArguments(b);
	        fragmentTransaction.add(R.id.post_linear_layout, post_fragment);
	        fragmentTransaction.commit();
		}
		comments_list = (LinearLayout) findViewById(R.id.comments_list);
		loadComments();
	}
	
	private void loadComments() {
		commentLoader = new Thread() {
			public void run() {
				// Runs off the UI thread; everything from here to the runOnUiThread call must not
				// touch views.
				String JSONstring = RedditOAuth.getComments(am, subreddit, article);
				Log.i("comments", JSONstring);
				try { 
					JSONArray jsonPost = new JSONArray(JSONstring);
					// first item of this array is the post the comments belong to
					// so we can just use the next one, which is an array of all the comment objects, to get
					// all of the comment data
					JSONObject data = jsonPost.getJSONObject(1).getJSONObject("data");
					JSONArray children = data.getJSONArray("children");
					for(int i = 0; i < children.length(); i++) {
						// Only children of kind "t1" become comments; every other kind is skipped
						// without error.
						if(children.getJSONObject(i).getString("kind").equalsIgnoreCase("t1")) {
							JSONObject jsonComment = children.getJSONObject(i).getJSONObject("data");
							Comment comment = Comment.getCommentFromJSON(jsonComment);
							parent_comments.add(comment);
						}
					}
					// Fragments must be added on the UI thread, so the finished list is handed
					// over only after the loop completes.
					runOnUiThread(new Runnable() {
						public void run() {
							addCommentsToActivity();	
						}
					});
					
				} catch(JSONException e) {
					Log.e("temp", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							fetching_comments.setText("Unable to load comments");
						}
					});
				}
			}
		};
		commentLoader.start();
	}
	
	
	/**
	 * Builds the same argument keys the post fragment receives from the extras, plus
	 * showing_comments, and records the author so later comment fragments can receive it.
	 */
	private void addPostToActivity(Post p) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle b = new Bundle();
        b.putString("article", p.getId());
		b.putString("title", p.getTitle());
		b.putString("subreddit", p.getSubreddit());
		b.putString("username", p.getAuthor());
	    b.putInt("time", (int)p.getCreated_utc());
		b.putString("domain", p.getDomain());
		b.putString("linkTitle", p.getDomain());
		b.putString("url", p.getUrl());
		b.putInt("points", p.getScore());
		b.putInt("comments", p.getNum_comments());
		b.putString("thumbnailURL", p.getThumbnail());
		b.putBoolean("is_self", p.getIs_self());
		b.putString("selftext", p.getSelftext());
		b.putString("selftext_html", p.getSelftext_html());
		b.putBoolean("viewed", p.isVisited());
		b.putString("likes", p.getLikes());
		b.putBoolean("hidden", p.isHidden());
		b.putBoolean("showing_comments", true);
		post_author = p.getAuthor();
        ThumbnailPostFragment post_fragment = new ThumbnailPostFragment();
        post_fragment.setArguments(b);
        fragmentTransaction.add(R.id.post_linear_layout, post_fragment);
        fragmentTransaction.commit();
	}
	
	/**
	 * All comment fragments share one transaction, so the list appears in one step, in the order
	 * they were added.
	 */
	private void addCommentsToActivity() {
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		for(int i = 0; i < parent_comments.size(); i++) {
			addCommentsRecursive(parent_comments.get(i), 0, fragmentTransaction);
		}
		// Skipped while finishing. commitAllowingStateLoss avoids the exception a plain commit
		// throws once state has been saved.
		if(!isFinishing()) {
			fragmentTransaction.commitAllowingStateLoss();
			fetching_comments.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pre-order walk: a comment is added before its replies, each one level deeper. Example: A
	 * with reply B, B with reply C, then top-level D gives indents A 0, B 1, C 2, D 0.
	 */
	private void addCommentsRecursive(Comment c, int indent, FragmentTransaction fragmentTransaction) {
		addCommentToActivity(c, indent, fragmentTransaction);
		for(int j = 0; j < c.getReplies().size(); j++) {
			addCommentsRecursive(c.getReplies().get(j), indent + 1, fragmentTransaction);
		}
	}
	
	private void addCommentToActivity(Comment c, int indent, FragmentTransaction fragmentTransaction) {
		CommentFragment frag = new CommentFragment();
		Bundle b = new Bundle();
		b.putString("id", c.getId());
		b.putString("author", c.getAuthor());
		b.putString("body", c.getBody());
		b.putString("body_html", c.getBody_html());
		b.putInt("score", c.getScore());
		b.putInt("time", c.getCreated());
		b.putInt("gilded", c.getGilded());
		b.putInt("indent", indent);
		b.putString("post_author", post_author);
		b.putString("likes", c.getLikes());
		frag.setArguments(b);
		fragmentTransaction.add(R.id.comments_list, frag);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_post, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Without the super call nothing is written, including fragment manager state, so after
	 * recreate the fragments are built again from the extras instead of restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally saves no state
	}

	@Override
	public void refreshComments() {
		// While a load is running the request is ignored, so a refresh never races the loader's UI
		// update.
		if(!commentLoader.isAlive()) {
			recreate();
		}
	}

}
