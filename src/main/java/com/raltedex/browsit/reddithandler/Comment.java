/*
 * Holds one parsed comment and builds comment trees from the API's JSON. getCommentFromJSON reads
 * each field of a comment's data object, then recurses into the "replies" listing for children of
 * kind "t1". It then copies everything into a new Comment through the setters, and replies is a
 * list in every case, empty when there are no replies. Getters exist for id, author, body,
 * body_html, likes, gilded, score, created and replies. The flair, parent, subreddit,
 * distinguished, saved, score_hidden and edited values are set but have no getter.
 */
package com.raltedex.browsit.reddithandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for one reddit comment and its replies.
 */
public class Comment {

    /**
     * likes is kept as text; CommentsTest compares it with "true" after an upvote and "false"
     * after a downvote.
     */
    String id, author, author_flair_text, body, body_html, likes, parent_id, subreddit, subreddit_id, distinguished;
    boolean edited, saved, score_hidden;
    /**
     * created takes created_utc as whole seconds in an int.
     */
    int gilded, score, created;
    /**
     * Child comments in API order; the tree has as many levels as the reply nesting.
     */
    List<Comment> replies;

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public String getBody_html() {
        return body_html;
    }

    public String getLikes() {
        return likes;
    }

    public int getGilded() {
        return gilded;
    }

    public int getScore() {
        return score;
    }

    public int getCreated() {
        return created;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthor_flair_text(String author_flair_text) {
        this.author_flair_text = author_flair_text;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBody_html(String body_html) {
        this.body_html = body_html;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setGilded(int gilded) {
        this.gilded = gilded;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public void setReplies(List<Comment> replies) {
        this.replies = replies;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setScore_hidden(boolean score_hidden) {
        this.score_hidden = score_hidden;
    }

    public void setSubreddit(String subreddit) {
        this.subreddit = subreddit;
    }

    public void setSubreddit_id(String subreddit_id) {
        this.subreddit_id = subreddit_id;
    }

    public void setDistinguished(String distinguished) {
        this.distinguished = distinguished;
    }

    public void setCreated(int created) {
        this.created = created;
    }

	/**
	 * Turns one "t1" data object into a Comment, recursing into its replies; every listed field
	 * must be present or JSONException is thrown.
	 */
	public static Comment getCommentFromJSON(JSONObject jsonObject) throws JSONException {


	// Extract comment data
	String id = jsonObject.getString("id");
	String author = jsonObject.getString("author");
	String author_flair_text = jsonObject.getString("author_flair_text");
	String body = jsonObject.getString("body");
	String body_html = jsonObject.getString("body_html");
	// Edited is always stored as false; the JSON field is not read.
	boolean edited = false;
	// getInt and getBoolean throw JSONException when the key is missing or the value cannot be
	// read as that type.
	int gilded = jsonObject.getInt("gilded");
	String likes = jsonObject.getString("likes");
	String parent_id = jsonObject.getString("parent_id");
	// The list is made before the children are read, so the loop below can append to it.
	List<Comment> replies = new ArrayList<Comment>();
	boolean saved = jsonObject.getBoolean("saved");
	int score = jsonObject.getInt("score");
	boolean score_hidden = jsonObject.getBoolean("score_hidden");
	String subreddit = jsonObject.getString("subreddit");
	String subreddit_id = jsonObject.getString("subreddit_id");
	String distinguished = jsonObject.getString("distinguished");
	int created = jsonObject.getInt("created_utc");
	
	boolean has_children;
	// Replies is an empty string when a comment has none and an object otherwise, so a non-empty
	// string form means there are children.
	if(jsonObject.get("replies").toString().length() > 0) {
		// Any non-empty form, normally the listing object, means the listing is read below.
		has_children = true;
	} else {
		has_children = false;
	}
	if(has_children) {
		// Replies is expected to be a listing: an object whose data holds a children array.
		JSONObject comments = jsonObject.getJSONObject("replies");
		JSONObject data = comments.getJSONObject("data");
		JSONArray children = data.getJSONArray("children");
		for(int i = 0; i < children.length(); i++) {
			// Children of any other kind are skipped, so they never appear in the tree.
			if(children.getJSONObject(i).getString("kind").equalsIgnoreCase("t1")) {
				// Each child's fields are under "data", the same shape this method takes at the
				// top level.
				JSONObject jsonChildComment = children.getJSONObject(i).getJSONObject("data");
				// Recursion depth equals reply nesting depth.
				Comment childComment = getCommentFromJSON(jsonChildComment);
				replies.add(childComment);
			}
		}
	}
	
	// The object is built only after every read has succeeded, so a JSONException leaves no
	// half-filled Comment.
	Comment comment = new Comment();
	comment.setId(id);
	comment.setAuthor(author);
	comment.setAuthor_flair_text(author_flair_text);
	comment.setBody(body);
	comment.setBody_html(body_html);
	comment.setEdited(edited);
	comment.setGilded(gilded);
	comment.setLikes(likes);
	comment.setParent_id(parent_id);
	comment.setReplies(replies);
	comment.setSaved(saved);
	comment.setScore(score);
	comment.setScore_hidden(score_hidden);
	comment.setSubreddit(subreddit);
	comment.setSubreddit_id(subreddit_id);
	comment.setDistinguished(distinguished);
	comment.setCreated(created);
	
	return comment;
}
}
