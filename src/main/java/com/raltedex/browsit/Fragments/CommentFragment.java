package com.raltedex.browsit.Fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.browsit.R;
import com.raltedex.browsit.activities.ProfileActivity;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.LinkHandler;
import com.raltedex.browsit.utilities.TimeHandler;

public class CommentFragment extends Fragment {

    String id;
    String author;
    String body;
    String body_html;
    int score;
    int time;
    boolean edited;
    int gilded;
    int indent;
    boolean upvoted = false;
    boolean downvoted = false;
    TextView points_text;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        // get arguments from bundle
        id = getArguments().getString("id");
        author = getArguments().getString("author");
        body = getArguments().getString("body");
        body_html = getArguments().getString("body_html");
        score = getArguments().getInt("score");
        time = getArguments().getInt("time");
        gilded = getArguments().getInt("gilded");
        indent = getArguments().getInt("indent");
        edited = getArguments().getBoolean("edited");
        // "likes" arrives as a string: "true" marks an upvote and "false" a downvote, and any
        // other value leaves both flags false. A missing key also leaves the comment unvoted.
        if (getArguments().containsKey("likes")) {
            if (getArguments().getString("likes").equalsIgnoreCase("true")) upvoted = true;
            if (getArguments().getString("likes").equalsIgnoreCase("false")) downvoted = true;
        }
        String post_author = getArguments().getString("post_author");

        // create layout params (margin) if top-level comment (indent = 0)
        if (indent == 0) {
            // Only top-level comments get the 20 px top gap, separating each thread from the
            // previous one.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 20, 0, 0);
            view.setLayoutParams(params);
        }

        // calculate indent based on density (some phones have higher resolution than others)
        final float scale = getResources().getDisplayMetrics().density;

        // create layout params for "indent spacer" based on indent multiplier
        TextView spacer = (TextView) view.findViewById(R.id.comment_indent_spacer);
        // Width is indent times 10 dp converted to pixels and rounded, e.g. indent 2 at density
        // 1.5 gives (2*10*1.5)+0.5 = 30.5, cast to 30 px. Indent 0 yields a zero-width spacer.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) ((indent * 10 * scale) + 0.5f), // 10 is the indent multiplier
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spacer.setLayoutParams(params);
        // Nested comments show their depth number on a grey spacer; at depth 0 the spacer stays
        // blank.
        if (indent > 0) {
            spacer.setText("" + indent);
            spacer.setBackgroundColor(Color.rgb(244, 244, 244));
        }

        // set appropriate text in TextViews
        TextView comment_time = (TextView) view.findViewById(R.id.comment_time);
        // The trailing "*" marks an edited comment next to its age.
        comment_time.setText(TimeHandler.utcToTimeAgo(time) + (edited ? "*" : "")); // might need to translate this
        points_text = (TextView) view.findViewById(R.id.comment_score);
        points_text.setText(score + " points"); // this too

        // set color of points indicator based on like state
        if (upvoted) points_text.setTextColor(Color.rgb(255,139,96));
        if (downvoted) points_text.setTextColor(Color.rgb(148,148,255));

        // set text in username TextView, and add [S] if the author is the OP
        TextView comment_username = (TextView) view.findViewById(R.id.comment_username);
        // The OP tag compares names case-insensitively; author must not be null here, while a null
        // post_author simply gives no match.
        if (author.equalsIgnoreCase(post_author)) {
            comment_username.setText(author + " [S]");
            comment_username.setTextColor(Color.WHITE);
            comment_username.setBackgroundColor(Color.rgb(90, 135, 220));
            comment_username.setPadding(5, 0, 5, 0);
        } else comment_username.setText(author);

        // set text in gilded TextView if comment was gilded
        TextView comment_gilded = (TextView) view.findViewById(R.id.comment_gilded);
        // A gilded count of 0 or below hides the gilded view entirely rather than leaving blank
        // space.
        if (gilded > 0) comment_gilded.setText("Gilded x" + gilded); // this too
        else comment_gilded.setVisibility(View.GONE);

        // set text in body TextView
        TextView comment_body = (TextView) view.findViewById(R.id.comment_body);
        LinkHandler.setTextViewHTML(comment_body, body_html);
        comment_body.setLinksClickable(true);
        comment_body.setMovementMethod(LinkMovementMethod.getInstance());

        // set appropriate LinearLayout show dividers based on indent
        if (indent == 0) {
            ((LinearLayout) view).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        // initialize options dropdown menu button
        final ImageView comment_dropdown = (ImageView) view.findViewById(R.id.comment_dropdown);
        comment_dropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initialize popup menu
                PopupMenu popup = new PopupMenu(getActivity(), comment_dropdown);
                popup.getMenuInflater().inflate(R.menu.comment_options, popup.getMenu());

                // set action to take when menu item is clicked
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.comment_upvote:
                                upvote();
                                break;
                            case R.id.comment_downvote:
                                downvote();
                                break;
                            case R.id.comment_reply:
                                Toast.makeText(getActivity(), "Feature coming soon!",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.comment_view_profile:
                                viewUser(author);
                                break;
                            case R.id.comment_copy_text:
                                ClipboardManager clipboard = (ClipboardManager) getActivity().
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                // The body text serves as both the clip label and its content, so
                                // the plain body is copied, not body_html.
                                ClipData clip = ClipData.newPlainText(body, body);
                                clipboard.setPrimaryClip(clip);
                                break;
                        }
                        // Returning true marks every menu click as handled, including ids not
                        // matched by the switch.
                        return true;
                    }
                });

                // show popup menu
                popup.show();
            }
        });

        return view;
    }

    // launches profile activity to view author of comment
    private void viewUser(String username) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("username", username);
        startActivity(intent);
    }

    private void upvote() {
        // Voting the same way twice clears the vote: both flags go false and dir 0 is sent;
        // otherwise the opposite flag is cleared so at most one of upvoted and downvoted is true.
        if (upvoted) {
            upvoted = false;
            downvoted = false;
            // reset points indicator to default color
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    points_text.setTextColor(Color.rgb(145, 145, 145));
                }
            });
            // send request to Reddit's servers to reset like state to 0
            vote(0);
        } else {
            upvoted = true;
            downvoted = false;
            // turn points indicator orange (upvote color)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    points_text.setTextColor(Color.rgb(255,139,96));
                }
            });
            vote(1);
        }
    }

    private void downvote() {
        // Mirror of upvote(): a second downvote clears both flags and sends 0, otherwise the vote
        // becomes -1.
        if (downvoted) {
            upvoted = false;
            downvoted = false;
            // reset points indicator to default color
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    points_text.setTextColor(Color.rgb(145, 145, 145));
                }
            });
            // send request to Reddit's servers to reset like state to 0
            vote(0);
        } else {
            upvoted = false;
            downvoted = true;
            // turn points indicator blue (downvote color)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    points_text.setTextColor(Color.rgb(148,148,255));
                }
            });
            vote(-1);
        }
    }

    // sends request to Reddit's servers to manage like state
    private void vote(final int dir) {
        // Taken now, as the thread may run after this comment has left its activity.
        final Context context = getActivity();
        new Thread() {
            public void run() {
                // The "t1_" prefix turns the bare comment id into a full name for the vote call;
                // dir is 1, 0 or -1 as passed by upvote() and downvote(). The call runs on a new
                // thread so network work stays off the UI thread, and its outcome is not checked,
                // so the flags and colour already changed even if the request fails.
                RedditOAuth.voteOnLink(new AccountManager(context), "t1_" + id, dir);
            }
        }.start();
    }
}
