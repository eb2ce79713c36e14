/*
 * Holds the fields of one reddit post and lets code read and set them one by one. A Post is filled
 * in one of two ways: getPostFromJSON reads a post's JSON data object with throwing getters and
 * sets part of the fields, or other code in this package, such as PostsHolder, calls the setters
 * itself and can also read the package-private fields directly. Any field that is never set keeps
 * the Java default of null, 0 or false. Each boolean flag has both an is accessor and a get
 * accessor, and both return the same field.
 */
package com.raltedex.browsit.reddithandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {

    // Contains the subreddit name the post was posted in
    String subreddit;
    // Contains the ID of the subreddit the post was posted in
    String subreddit_id;
    // Contains the selftext of the post (if it has selftext)
    String selftext;
    // Contains the HTMLised selfext
    String selftext_html;
    // Text that appears on the link
    String link_flair_text;
    // Contains the ID of the post
    String id;
    // Contains the username of the author of the post
    String author;
    // Contains the URL of the thumbnail
    String thumbnail;
    // Contains the reddit link to this post
    String permalink;
    // Contains the post's reddit ID NOT post id
    String name;
    // Contains the URL that this post references if it's not self
    String url;
    // Contains the post title
    String title;

    // Domain that a link post links to
    String domain;

    // Whether a user's vote on this post
    String likes;

    // Number of golds, comments, score and votes of the post
    int gilded, num_comments, score, downs, ups;

    // State flags of the post
    boolean visited, archived, clicked, over_18, edited, saved;
    /**
     * Every flag is false on a new Post until a setter runs, so false can mean either a false
     * value or a value that was never read.
     */
    boolean is_self, hidden, stickied;

    // Defines the post's created time
    long created, created_utc;

    public boolean isVisited() {
        return visited;
    }

    public String getSelftext_html() {
        return selftext_html;
    }

    public void setSelftext_html(String selftext_html) {
        this.selftext_html = selftext_html;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isClicked() {
        return clicked;
    }

    public boolean isOver_18() {
        return over_18;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isStickied() {
        return stickied;
    }

    public boolean isIs_self() {
        return is_self;
    }

    /**
     * Returns the title alone, so a post whose title was never set gives null here.
     */
    public String toString() {
        return getTitle();
    }

    public String getTitle() {
        return title;
    }

    public String getDomain() {
        return domain;
    }

    public String getSubreddit() {
        return subreddit;
    }

    public String getSelftext() {
        return selftext;
    }

    public String getLink_flair_text() {
        return link_flair_text;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSubreddit_id() {
        return subreddit_id;
    }

    public String getPermalink() {
        return permalink;
    }

    /**
     * name is separate from id: PostsHolder sets both from their own keys, while getPostFromJSON
     * sets only id.
     */
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getScore() {
        return score;
    }

    public int getGilded() {
        return gilded;
    }

    public int getNum_comments() {
        return num_comments;
    }

    public int getDowns() {
        return downs;
    }

    public int getUps() {
        return ups;
    }

    /**
     * These get forms of the flags read the same fields as the is forms above, so the two give
     * identical results.
     */
    public boolean getClicked() {
        return clicked;
    }

    public boolean getArchived() {
        return archived;
    }

    public boolean getOver_18() {
        return over_18;
    }

    public boolean getHidden() {
        return hidden;
    }

    public boolean getEdited() {
        return edited;
    }

    public boolean getSaved() {
        return saved;
    }

    public boolean getStickied() {
        return stickied;
    }

    public boolean getIs_self() {
        return is_self;
    }

    public boolean getVisited() {
        return visited;
    }

    public long getCreated() {
        return created;
    }

    public long getCreated_utc() {
        return created_utc;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSubreddit(String subreddit) {
        this.subreddit = subreddit;
    }

    public void setSelftext(String selftext) {
        this.selftext = selftext;
    }

    public void setLink_flair_text(String link_flair_text) {
        this.link_flair_text = link_flair_text;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGilded(int gilded) {
        this.gilded = gilded;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setNum_comments(int num_comments) {
        this.num_comments = num_comments;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setOver_18(boolean over_18) {
        this.over_18 = over_18;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setSubreddit_id(String subreddit_id) {
        this.subreddit_id = subreddit_id;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setDowns(int downs) {
        this.downs = downs;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setStickied(boolean stickied) {
        this.stickied = stickied;
    }

    public void setIs_self(boolean is_self) {
        this.is_self = is_self;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreated_utc(long created_utc) {
        this.created_utc = created_utc;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public void setUps(int ups) {
        this.ups = ups;
    }

    /**
     * The vote state is kept as text rather than as a boolean, exactly as the JSON reader passed
     * it in.
     */
    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    /**
     * Reads each key with a get method, so a missing key or a value that cannot be converted
     * throws JSONException. That happens before any Post exists, so the caller never gets a
     * partial result. This method leaves name, link_flair_text, archived, stickied, visited,
     * gilded, downs, ups and created unset.
     */
    public static Post getPostFromJSON(JSONObject obj) throws JSONException {
        String id = obj.getString("id");
        String author = obj.getString("author");
        boolean clicked = obj.getBoolean("clicked");
        String domain = obj.getString("domain");
        boolean hidden = obj.getBoolean("hidden");
        boolean is_self = obj.getBoolean("is_self");
        String likes = obj.getString("likes");
        int num_comments = obj.getInt("num_comments");
        boolean over_18 = obj.getBoolean("over_18");
        String permalink = obj.getString("permalink");
        boolean saved = obj.getBoolean("saved");
        int score = obj.getInt("score");
        String selftext = obj.getString("selftext");
        String selftext_html = obj.getString("selftext_html");
        String subreddit = obj.getString("subreddit");
        String subreddit_id = obj.getString("subreddit_id");
        String thumbnail = obj.getString("thumbnail");
        String title = obj.getString("title");
        String url = obj.getString("url");
        // edited is set to false for every post built here; the JSON is not consulted for it.
        boolean edited = false;
        // getInt converts any JSON number, so 1420070400.0 becomes 1420070400; setCreated_utc then
        // widens the int to long.
        int created_utc = obj.getInt("created_utc");
        // The object is created only after all the reads above have succeeded.
        Post post = new Post();
        post.setId(id);
        post.setAuthor(author);
        post.setClicked(clicked);
        post.setDomain(domain);
        post.setHidden(hidden);
        post.setIs_self(is_self);
        post.setLikes(likes);
        post.setNum_comments(num_comments);
        post.setOver_18(over_18);
        post.setPermalink(permalink);
        post.setSaved(saved);
        post.setScore(score);
        post.setSelftext(selftext);
        post.setSelftext_html(selftext_html);
        post.setSubreddit(subreddit);
        post.setSubreddit_id(subreddit_id);
        post.setThumbnail(thumbnail);
        post.setTitle(title);
        post.setUrl(url);
        post.setEdited(edited);
        post.setCreated_utc(created_utc);
        return post;
    }
}
