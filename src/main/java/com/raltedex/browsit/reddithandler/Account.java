/*
 * Holds one user's tokens, karma counts, inbox count and token expiry. An account is built either
 * from a stored row or from a token pair, in which case its details are fetched over the network.
 * The network path calls RedditOAuth.getUserInfo, parses the JSON reply into the fields, then
 * saves the account through the AccountManager and takes the new row id. Accounts compare by
 * username, ignoring case.
 */
package com.raltedex.browsit.reddithandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	int id;
	/**
	 * Keeps this value if the profile reply cannot be parsed for a name.
	 */
	String username = "Error";
	String access_token;
	String refresh_token;
	int link_karma;
	int comment_karma;
	int inbox_count;
	/**
	 * Expiry of the access token, in seconds since the epoch.
	 */
	long access_expire;

	public Account(int _id, String _username, String _access_token, String _refresh_token, int _link_karma, int _comment_karma, int _inbox_count, long _access_expire) {
		this.id = _id;
		this.username = _username;
		this.access_token = _access_token;
		this.refresh_token = _refresh_token;
		this.link_karma = _link_karma;
		this.comment_karma = _comment_karma;
		this.inbox_count = _inbox_count;
		this.access_expire = _access_expire;
	}

	//Requires net connction
	public Account(String _access_token, String _refresh_token, AccountManager am)
	{
		this.access_token = _access_token;
		this.refresh_token = _refresh_token;
		// Also writes the account to the database before the constructor returns.
		getDetails(am);
	}

	/**
	 * Fields parsed before a missing key keep their new values, and the rest keep their old ones.
	 * The account is saved whether or not parsing succeeded.
	 */
	public void getDetails(AccountManager am)
	{
		try {
			String jsonString = RedditOAuth.getUserInfo(access_token);
			JSONObject json = new JSONObject(jsonString);
            this.username = json.getString("name");
            this.link_karma = json.getInt("link_karma");
            this.comment_karma = json.getInt("comment_karma");
            this.inbox_count = json.getInt("inbox_count");
			// Example: a reply with expires_in 3600, read at 1,000,000 seconds, gives an expiry of
			// 1,003,600.
			this.access_expire = System.currentTimeMillis()/1000 + json.getInt("expires_in");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// insertUser returns a long row id, which is narrowed to int here. The id is -1 if the
		// insert fails.
		setId((int)am.insertUser(this));
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setLink_karma(int link_karma) {
		this.link_karma = link_karma;
	}
	public void setComment_karma(int comment_karma) {
		this.comment_karma = comment_karma;
	}
	public void setInbox_count(int inbox_count) {
		this.inbox_count = inbox_count;
	}
	public int getId() {
		return id;
	}
	public int getLink_karma() {
		return link_karma;
	}
	public int getComment_karma() {
		return comment_karma;
	}
	public int getInbox_count() {
		return inbox_count;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	/**
	 * AccountManager.addAcount uses this to find a stored account with the same name.
	 */
	public boolean equals(Account a)
	{
		return this.getUsername().equalsIgnoreCase(a.getUsername());
	}

	public long getAccess_expire() {
		return access_expire;
	}

	public void setAccess_expire(long access_expire) {
		this.access_expire = access_expire;
	}

	@Override
	public String toString(){
		return getUsername();
	}

}
