/*
 * Shows one user's recent posts and comments. onCreate takes the username from the extras and uses
 * it as the title. addPosts starts a thread that refreshes the access token, fetches the user's
 * overview and walks its children. Each "t1" child is queued as a CommentFragment and each "t3"
 * child as a ThumbnailPostFragment, all in one transaction committed after the loop. The menu's
 * message item opens MessageActivity addressed to this user.
 */
package com.raltedex.browsit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.raltedex.browsit.Fragments.CommentFragment;
import com.raltedex.browsit.Fragments.ThumbnailPostFragment;
import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.Comment;
import com.raltedex.browsit.reddithandler.Post;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.ThemeHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity {

	String username;
	LinearLayout profile_post_list;
	AccountManager am;
	int link_karma, comment_karma;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		am = new AccountManager(this);
		ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);
		username = getIntent().getExtras().getString("username");
		setTitle(username);
		addPosts();
	}

	private void addPosts() {
		new Thread() {
			public void run() {
				// One transaction collects every entry, so the list appears at once in the order
				// of the response.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Refreshed before the request so the overview call uses a current token.
				am.refreshAccessToken();
				String jsonString = RedditOAuth.getUserOverview(am, username);
				try {
					JSONObject rootJSON = new JSONObject(jsonString);
					JSONArray listings = rootJSON.getJSONObject("data").getJSONArray("children");
					for(int i = 0; i < listings.length(); i++) {
						JSONObject thing = listings.getJSONObject(i);
						String type = thing.getString("kind");
						JSONObject jsonPost, jsonComment;
						Post post;
						Comment comment;
						// Children of any other kind fall through and add nothing.
						switch(type) {
							case("t1"):
								jsonComment = thing.getJSONObject("data");
								comment = Comment.getCommentFromJSON(jsonComment);
								addCommentToActivity(comment, ft);
								break;
							case("t3"):
								jsonPost = thing.getJSONObject("data");
								post = Post.getPostFromJSON(jsonPost);
								addPostToActivity(post, ft);
								break;
						}
					}
					// Skipped while finishing. Allowing state loss avoids an exception when the
					// thread finishes after state was saved.
					if(!isFinishing()) {
						ft.commitAllowingStateLoss();
					}
				} catch (JSONException e) {
				}
			}
		}.start();
	}
	
	private void addCommentToActivity(Comment c, FragmentTransaction fragmentTransaction) {
		CommentFragment frag = new CommentFragment();
		Bundle b = new Bundle();
		b.putString("id", c.getId());
		b.putString("author", c.getAuthor());
		b.putString("body", c.getBody());
		b.putString("body_html", c.getBody_html());
		b.putInt("score", c.getScore());
		b.putInt("time", c.getCreated());
		b.putInt("gilded", c.getGilded());
		b.putString("likes", c.getLikes());
		// Comments here get -1, outside the 0-and-up depth range PostActivity passes for threaded
		// comments.
		b.putInt("indent", -1);
		frag.setArguments(b);
		fragmentTransaction.add(R.id.profile_post_list, frag);
	}

	/**
	 * Same keys as PostActivity's post bundle, except showing_comments, which is not set here.
	 */
	private void addPostToActivity(Post p, FragmentTransaction fragmentTransaction) {
		ThumbnailPostFragment frag = new ThumbnailPostFragment();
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
        frag.setArguments(b);
        fragmentTransaction.add(R.id.profile_post_list, frag);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the message item is consumed here; every other item goes to the superclass.
		boolean returnValue = false;
		int id = item.getItemId();
		if (id == R.id.action_message) {
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("to", username);
			startActivity(intent);
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
