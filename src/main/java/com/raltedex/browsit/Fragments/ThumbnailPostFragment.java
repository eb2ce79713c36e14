/*
 * Builds one card for a Reddit post from the fragment's argument bundle and wires every control on
 * it. onCreateView reads the arguments into fields, fills the title, meta and thumbnail or
 * self-text views, sizes the side button column, then attaches click handlers. Vote and hide
 * clicks change local state and icons at once and send the request to RedditOAuth on a new thread.
 * Other clicks start PostActivity, BrowserActivity, ProfileActivity, SubredditActivity or a system
 * view or share intent. When hosted by PostActivity, the card can ask that activity to reload
 * comments through the RefreshComments callback set in onAttach.
 */
package com.raltedex.browsit.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.browsit.R;
import com.raltedex.browsit.activities.BrowserActivity;
import com.raltedex.browsit.activities.PostActivity;
import com.raltedex.browsit.activities.ProfileActivity;
import com.raltedex.browsit.activities.SubredditActivity;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.DownloadImageTask;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.HtmlManipulator;
import com.raltedex.browsit.utilities.LinkHandler;
import com.raltedex.browsit.utilities.TimeHandler;

public class ThumbnailPostFragment extends Fragment {

    /**
     * Post data copied from the arguments in onCreateView; they keep their defaults when the card
     * is hidden.
     */
    String title, subreddit, domain, linkTitle,
            url, selftext, selftext_html,
            username, article, id;
    int time, points, comments;
    /**
     * Current vote state, read and written by the vote threads and used to pick which vote value
     * to send next.
     */
    boolean is_self, showing_comments = false, viewed, upvoted, downvoted;
    ImageView upvote_button, downvote_button, open_browser_button,
            hide_button, view_profile_button, view_subreddit_button,
            share_button, more_button;
    TextView titleTextView, subredditTextView, usernameTextView,
            timeTextView, linkTitleTextView, urlTextView,
            pointsTextView, commentsTextView, selfTextView;
    View view;
    /**
     * Set in onAttach only when the host is a PostActivity; otherwise it stays null.
     */
    RefreshComments mCallback;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching to the container, so the caller decides where the card goes.
        view = inflater.inflate(R.layout.thumbnail_post, container, false);

        // A hidden post returns before any other argument is read or any listener is set, leaving
        // an empty, collapsed card.
        if (getArguments().getBoolean("hidden")) {
            view.setVisibility(View.GONE);
            return view;
        }

        title = getArguments().getString("title");
        subreddit = getArguments().getString("subreddit");
        username = getArguments().getString("username");
        domain = getArguments().getString("domain");
        linkTitle = getArguments().getString("linkTitle");
        url = getArguments().getString("url");
        selftext = getArguments().getString("selftext");
        selftext_html = getArguments().getString("selftext_html");
        article = getArguments().getString("article");
        // The argument article prefixed with "t3_" is the id passed to both voteOnLink and
        // hideLink.
        id = "t3_" + article;

        time = getArguments().getInt("time");
        points = getArguments().getInt("points");
        comments = getArguments().getInt("comments");
        is_self = getArguments().getBoolean("is_self");
        // Only the key's presence counts, so even a stored false turns comment mode on.
        showing_comments = getArguments().containsKey("showing_comments");
        viewed = getArguments().getBoolean("viewed");
        upvoted = getArguments().getBoolean("upvoted");
        downvoted = getArguments().getBoolean("downvoted");

        // A likes value of "True" or "False", ignoring case, overrides the upvoted or downvoted
        // argument; any other string leaves them as given.
        String likes = getArguments().getString("likes");

        if (likes.equalsIgnoreCase("True"))
            upvoted = true;
        else if (likes.equalsIgnoreCase("False"))
            downvoted = true;

        upvote_button = (ImageView) view.findViewById(R.id.upvote_button);
        downvote_button = (ImageView) view.findViewById(R.id.downvote_button);
        open_browser_button = (ImageView) view.findViewById(R.id.open_browser_button);
        hide_button = (ImageView) view.findViewById(R.id.hide_button);
        view_profile_button = (ImageView) view.findViewById(R.id.view_profile_button);
        view_subreddit_button = (ImageView) view.findViewById(R.id.view_subreddit_button);
        share_button = (ImageView) view.findViewById(R.id.share_button);
        more_button = (ImageView) view.findViewById(R.id.more_options_button);

        titleTextView = (TextView) view.findViewById(R.id.titleText);
        subredditTextView = (TextView) view.findViewById(R.id.subredditText);
        usernameTextView = (TextView) view.findViewById(R.id.usernameText);
        timeTextView = (TextView) view.findViewById(R.id.timeText);
        linkTitleTextView = (TextView) view.findViewById(R.id.linkTitleText);
        urlTextView = (TextView) view.findViewById(R.id.urlText);
        selfTextView = (TextView) view.findViewById(R.id.self_text);
        pointsTextView = (TextView) view.findViewById(R.id.pointsText);
        commentsTextView = (TextView) view.findViewById(R.id.commentsText);

        // Only one coloured arrow is shown, and upvote wins if both flags were set.
        if (upvoted) {
            upvote_button.setImageResource(R.drawable.upvote_coloured);
        } else if (downvoted) {
            downvote_button.setImageResource(R.drawable.downvote_coloured);
        }

        // In comment mode the bottom section's text becomes a refresh prompt; its click handler
        // below calls the callback instead of opening comments.
        if (showing_comments) {
            TextView refreshTextView = (TextView) view.findViewById(R.id.refresh_comments);
            refreshTextView.setText("refresh comments");
        }
        
        titleTextView.setText(HtmlManipulator.replaceHtmlEntities(title));

        // Already viewed posts get a light grey title.
        if (viewed) {
            titleTextView.setTextColor(Color.rgb(200, 200, 200));
        }

        subredditTextView.setText(subreddit);
        usernameTextView.setText(username);
        timeTextView.setText(TimeHandler.utcToTimeAgo(time));
        linkTitleTextView.setText(linkTitle);
        urlTextView.setText(url);
        // Appending "" passes a String, since setText with an int would look the number up as a
        // resource id.
        pointsTextView.setText(points + "");
        commentsTextView.setText(comments + "");

        // Self posts with text hide the thumbnail block and show the HTML body; self posts without
        // text hide both the thumbnail section and the body.
        if (is_self) {
            if (selftext.length() > 0) {
                view.findViewById(R.id.thumbnail_block).setVisibility(View.GONE);

                if (!showing_comments) {
                    // The length check uses the plain text but the cut is taken from the HTML; for
                    // example 450 characters of text shows the first 300 HTML characters followed
                    // by a "(show more)" line.
                    if (selftext.length() > 300) {
                        LinkHandler.setTextViewHTML(selfTextView, selftext_html.substring(0, 300) + ".....<br><br>(show more)");
                    } else {
                        LinkHandler.setTextViewHTML(selfTextView, selftext_html);
                    }
                } else {
                    // The full body is shown only in comment mode, and only there are its links
                    // made tappable.
                    LinkHandler.setTextViewHTML(selfTextView, selftext_html);
                    selfTextView.setLinksClickable(true);
                    selfTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                view.findViewById(R.id.thumbnailSection).setVisibility(View.GONE);
                view.findViewById(R.id.self_text).setVisibility(View.GONE);
                selfTextView.setText(selftext);
            }
        } else {
            // Link posts never show a body; the thumbnail is loaded asynchronously, or a faded
            // hide icon is used when the thumbnail URL is empty.
            view.findViewById(R.id.self_text).setVisibility(View.GONE);

            if (!getArguments().getString("thumbnailURL").equalsIgnoreCase(""))
                new DownloadImageTask((ImageView) view.findViewById(R.id.thumbnail)).execute(getArguments().getString("thumbnailURL"));
            else {
                view.findViewById(R.id.thumbnail).setAlpha(0.2f);
                ((ImageView)view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.hide);
            }
        }

        // Registers a one-shot layout listener, so the button count is decided after the card is
        // measured, not now.
        setupButtons(view);

        upvote_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken now, as the thread may run after this page has left its activity.
                final Activity activity = getActivity();

                // Votes run off the UI thread because voteOnLink sends a network request; icon
                // changes are posted back with runOnUiThread before the request goes out.
                new Thread() {
                    @Override
                    public void run() {
                        // Tapping upvote toggles: an existing upvote is cleared and 0 is sent,
                        // otherwise the post becomes upvoted, any downvote is dropped and 1 is
                        // sent.
                        if (upvoted) {
                            upvoted = false;
                            downvoted = false;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    upvote_button.setImageResource(R.drawable.upvote);
                                    downvote_button.setImageResource(R.drawable.downvote);
                                }
                            });

                            RedditOAuth.voteOnLink(new AccountManager(activity), id, 0);
                        } else {
                            upvoted = true;
                            downvoted = false;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    upvote_button.setImageResource(R.drawable.upvote_coloured);
                                    downvote_button.setImageResource(R.drawable.downvote);
                                }
                            });

                            RedditOAuth.voteOnLink(new AccountManager(activity), id, 1);
                        }
                    }
                }.start();
            }
        });

        downvote_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                new Thread() {
                    @Override
                    public void run() {


                        // Mirror of the upvote handler: an existing downvote is cleared with 0,
                        // otherwise downvoted is set and -1 is sent.
                        if (downvoted) {
                            upvoted = false;
                            downvoted = false;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    upvote_button.setImageResource(R.drawable.upvote);
                                    downvote_button.setImageResource(R.drawable.downvote);
                                }
                            });

                            RedditOAuth.voteOnLink(new AccountManager(activity), id, 0);
                        } else {
                            upvoted = false;
                            downvoted = true;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    upvote_button.setImageResource(R.drawable.upvote);
                                    downvote_button.setImageResource(R.drawable.downvote_coloured);
                                }
                            });

                            RedditOAuth.voteOnLink(new AccountManager(activity), id, -1);
                        }

                    }
                }.start();
            }
        });

        open_browser_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInBrowser();
            }
        });

        hide_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePost();
            }
        });

        view_profile_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUser();
            }
        });

        view_subreddit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSubreddit();
            }
        });

        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        more_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overflow menu offers the same five actions as the side buttons, so actions
                // hidden by setupButtons stay reachable.
                PopupMenu menu = new PopupMenu(getActivity(), more_button);
                menu.getMenuInflater().inflate(R.menu.post_options, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.browser_menu_item:
                                openInBrowser();
                                break;
                            case R.id.share_menu_item:
                                share();
                                break;
                            case R.id.user_menu_item:
                                viewUser();
                                break;
                            case R.id.subreddit_menu_item:
                                viewSubreddit();
                                break;
                            case R.id.hide_menu_item:
                                hidePost();
                                break;

                            default:
                                break;
                        }
                        // Every item, including unknown ids, is reported as handled.
                        return true;
                    }
                });
                menu.show();

            }
        });

        // Opening comments from the title only applies in the feed, since in comment mode the post
        // is already open.
        view.findViewById(R.id.titleSection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showing_comments)
                    openComments();

            }
        });

        // Tapping the thumbnail opens comments for self posts outside comment mode and the in-app
        // browser for link posts; a self post in comment mode does nothing.
        view.findViewById(R.id.thumbnailSection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_self && !showing_comments)
                    openComments();
                else if (!is_self)
                    openLink();

            }
        });

        // In the feed this opens comments; in comment mode it asks the host to refresh, or does
        // nothing when no callback was attached.
        view.findViewById(R.id.bottomSection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showing_comments)
                    openComments();
                else if (mCallback != null)
                    mCallback.refreshComments();

            }
        });
        
        return view;
    }

    /**
     * Reuses the fragment's own argument bundle as the extras, adding article and post_author, so
     * PostActivity receives every argument this card was built from.
     */
    private void openComments() {
        Intent intent = new Intent(getActivity(), PostActivity.class);
        Bundle b = getArguments();
        b.putString("article", article);
        b.putString("post_author", username);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Opens the post link in the app's BrowserActivity, passing only the url.
     */
    private void openLink() {
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    private void openInBrowser() {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Outside comment mode the card collapses at once and the toast shows without waiting for the
     * hide request.
     */
    private void hidePost() {
        if (!showing_comments)
            view.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                // getActivity is called when the thread runs rather than when the click happens.
                RedditOAuth.hideLink(new AccountManager(getActivity()), id);
            }
        }.start();

        Toast.makeText(getActivity(), "Post hidden", Toast.LENGTH_SHORT).show();
    }

    private void viewUser() {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("username", username);
        startActivity(intent);
    }

    private void viewSubreddit() {
        Intent intent = new Intent(getActivity(), SubredditActivity.class);
        intent.putExtra("subreddit", subreddit);
        startActivity(intent);
    }

    /**
     * Shares only the link url plus a fixed suffix as plain text through the system chooser.
     */
    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url + " - sent from Browsit");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Decides which of the five optional side buttons fit in the height of post_content; the
     * upvote, downvote and more buttons are not affected.
     */
    private void setupButtons(final View view) {

        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Once laid out, show as many extra action buttons as fit beside the post content
            @Override
            public void onGlobalLayout() {

                // Sizes in dp, turned into pixels below with the screen density.
                int buttonSize = 32;
                int buttonPadding = 20;

                final float scale = getResources().getDisplayMetrics().density;
                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                // truncating.
                int buttonPaddingInPixels = (int) (buttonPadding * scale + 0.5f);
                int buttonSizeInPixels = (int) (buttonSize * scale + 0.5f);

                int availableHeightInPixels = view.findViewById(R.id.post_content).getHeight() - buttonPaddingInPixels;
                // Four button slots are reserved for controls that are always shown. With density
                // 2 and a content height of 500 px, available is 460, 460 / 64 = 7, minus 4 leaves
                // 3, so browser, share and profile show while subreddit and hide are gone.
                int buttonsToShow = (availableHeightInPixels / buttonSizeInPixels) - 4;

                // Buttons are revealed in a fixed priority order: browser, share, profile,
                // subreddit, hide.
                if (buttonsToShow > 0)
                    open_browser_button.setVisibility(View.VISIBLE);
                else
                    open_browser_button.setVisibility(View.GONE);

                if (buttonsToShow > 1)
                    share_button.setVisibility(View.VISIBLE);
                else
                    share_button.setVisibility(View.GONE);

                if (buttonsToShow > 2)
                    view_profile_button.setVisibility(View.VISIBLE);
                else
                    view_profile_button.setVisibility(View.GONE);

                if (buttonsToShow > 3)
                    view_subreddit_button.setVisibility(View.VISIBLE);
                else
                    view_subreddit_button.setVisibility(View.GONE);

                if (buttonsToShow > 4)
                    hide_button.setVisibility(View.VISIBLE);
                else
                    hide_button.setVisibility(View.GONE);

                // The listener removes itself after its first call so the count is computed once;
                // the older removal method is used below API 16, where the newer name is not
                // available.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Only a PostActivity host is cast to RefreshComments; a failed cast is rethrown with a
     * message naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PostActivity) {
            try {
                mCallback = (RefreshComments) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement RefreshComments");
            }
        }
    }

    /**
     * Implemented by the host activity so a tap on the bottom section in comment mode can ask it
     * to reload comments.
     */
    public interface RefreshComments {
        void refreshComments();
    }
}
