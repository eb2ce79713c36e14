/*
 * Adds a selected-account layer on top of the database adapter. The selected account's row id is
 * kept in shared preferences under logged_in, with -1 meaning none. Adding an account stores it,
 * reloads it to get its new row id, and refreshes its subreddit list by making it the selected
 * account for the duration of the fetch. The token getters return the selected account's access
 * token, or else an anonymous token tied to a generated id kept in the same preferences and
 * renewed when it expires. A static flag lets other code learn once that the accounts changed.
 */
package com.raltedex.browsit.reddithandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.NetworkOnMainThreadException;

import com.raltedex.browsit.database.DatabaseAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

//Keeps track of user accounts
//Derives from DatabaseAdapter
//This is to insert functions: RedditOAuth(w/ AccountManager arg), Account(w/ AccountManager object)
//This also defines a context variable
public class  AccountManager extends DatabaseAdapter {
	private Context context;

	/**
	 * Static, so every instance shares it. changedAccounts sets it and the next justChangedAccount
	 * call clears it.
	 */
	private static boolean changed_accounts = false;
	public static void changedAccounts(){
		changed_accounts = true;
	}

	//Returns true if account has been changed within the last inquiry and resets afterwards
	//The next time it is called, it will only return true if the accounts have been changed after the last inquiry
	public static boolean justChangedAccount()
	{
		boolean returnVal = changed_accounts;
		changed_accounts = false;
		return returnVal;
	}

	public AccountManager(Context context) {
		super(context);
		this.context = context;
	}

	public Context getContext()
	{
			return  context;
	}

	/**
	 * Returns true when an account with the same name, ignoring case, was already stored and got
	 * replaced, and false when the account was new.
	 */
	public boolean addAcount(Account account)
	{
		List<Account> accounts = getUsers();
		boolean replace = false;
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).equals(account)) {
				updateUser(account);
				replace = true;
				break;
			}
		}
		if (!replace)
			insertUser(account);


		//Insert or update the subreddits for this account
		Account tempAccount = getUser(account.username);
		getAndInsertSubreddits(tempAccount);

		return replace;
	}

	private void getAndInsertSubreddits(Account account) {
		// The old rows are removed first, so a failed or empty fetch leaves the account with no
		// subreddits.
		deleteSubreddits(account.getId());
		// The subreddits are fetched with this account's own token: it is selected while they load.
		int logged_in = getLoggedInId();
		setLoggedInId(account.getId());
		List<String> subreddits = RedditHandler.getSubreddits(this);
		// The previous selection is restored, even when it was -1.
		setLoggedInId(logged_in);
		if (subreddits != null && subreddits.size()>0)
			insertSubreddits(account.getId(), subreddits);
	}

	/**
	 * Also repairs the stored id: if it matches no account, it is reset to -1. Example: a stored
	 * 7, with only accounts 3 and 5 in the table, returns false and writes -1.
	 */
	public boolean isLoggedIn()
	{
		List<Account> accounts = getUsers();

		int logged_in;

		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.raltedex.browsit.preference_file_key", Context.MODE_PRIVATE);
		logged_in = sharedPref.getInt("logged_in", -1);

		//Check logged_in works. If not set to -1
		boolean accountExists = false;
		for (Account a : accounts)
		{
			if (a.getId() == logged_in)
				accountExists = true;
		}

		if (!accountExists)
			setLoggedInId(-1);
		else
			return logged_in >= 0;
		return false;
	}

	public void updateRefreshToken() throws NetworkOnMainThreadException
	{
		int logged_in = getLoggedInId();
		Account account = getAccount();

		// If no account matches the stored id, getAccount returns null and nothing is refreshed.
		if ((logged_in >= 0) && account != null && (System.currentTimeMillis()/1000 >= account.getAccess_expire()))
		{
			String updateJSONstring = RedditOAuth.refreshToken(account.getRefresh_token());
			JSONObject updateStrings = null;
			try {
				updateStrings = new JSONObject(updateJSONstring);
				updateAccessToken(account.getId(), updateStrings.getString("access_token"),System.currentTimeMillis()/1000 + updateStrings.getInt("expires_in"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	public void setAccount(Account acc)
	{
		setAccount(acc.getUsername());
	}

	public void setAccount(String username)
	{
		List<Account> accounts = getUsers();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getUsername().equalsIgnoreCase(username)) {
				setLoggedInId(accounts.get(i).getId());
				break;
			}
		}
	}

	/**
	 * i is a position in the getUsers list, not a row id. Out-of-range values change nothing.
	 */
	public void setAccount(int i) {
		List<Account> accounts = getUsers();
		if (i >= 0 && i < accounts.size())
			setLoggedInId(accounts.get(i).getId());
	}


	@Deprecated
	public List<Account> getAccounts(){
		return getUsers();
	}


	public void setLoggedInId(int id) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.raltedex.browsit.preference_file_key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("logged_in", id);
		// commit writes synchronously, so the next read of logged_in sees the new id.
		editor.commit();
	}


	private int getLoggedInId()
	{
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.raltedex.browsit.preference_file_key", Context.MODE_PRIVATE);
		return sharedPref.getInt("logged_in", -1);
	}


	/**
	 * Falls back to the anonymous token when no account is selected or the stored id matches no
	 * account.
	 */
	public String getAccessToken() {
		Account account = getAccount();
		if (isLoggedIn())
			return account.getAccess_token();
		else
			return getAnonAccessToken();
	}

	private String getAnonAccessToken()
	{
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.raltedex.browsit.preference_file_key", Context.MODE_PRIVATE);
		String uuid = sharedPref.getString("anon_uuid", "");
		String access_token = sharedPref.getString("anon_access_token", "");
		int access_expire = sharedPref.getInt("anon_access_expire", -1);


		// The generated id is stored once and reused for every later anonymous token request.
		if (uuid == ""){
			uuid = UUID.randomUUID().toString();

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("anon_uuid", uuid);
			editor.commit();
		}

		// Requests a new token when none is stored, when no expiry is stored, or when the current
		// time in seconds has reached the expiry.
		if (access_token.equals("") || access_expire == -1 || System.currentTimeMillis()/1000 >= access_expire)
		{
			String jsonString = RedditOAuth.retrieveAnonAccessToken(uuid);
			try {
				JSONObject values = new JSONObject(jsonString);
				access_token = values.getString("access_token");
				// Narrowed to int seconds. If parsing fails, the old token and expiry are written
				// back unchanged.
				access_expire = (int) (System.currentTimeMillis()/1000 + values.getInt("expires_in"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("anon_access_token", access_token);
			editor.putInt("anon_access_expire", access_expire);
			editor.commit();
		}

		return access_token;
	}

	//Returns true if logged in and the refresh response gives a new token, which is stored with its expiry
	public boolean refreshAccessToken() {
		Account account = getAccount();
		// Refreshes whatever the expiry, unlike updateRefreshToken.
		if (isLoggedIn())
		{
			String jsonString = RedditOAuth.refreshToken(account.getRefresh_token());
			try {
				JSONObject json = new JSONObject(jsonString);
				updateAccessToken(account.getId(), json.getString("access_token"), System.currentTimeMillis()/1000 + json.getInt("expires_in"));
				return true;
			}
			catch (JSONException e) {
				return  false;
			}
		}
		return false;
	}

	public String getRefreshToken() {
		Account account = getAccount();
		return (account != null) ? account.getRefresh_token() : null;
	}

	public String getUsername()
	{
		Account account = getAccount();
		return (account != null) ? account.getUsername() : null;
	}

	/**
	 * Returns the account whose row id equals the stored logged_in value, or null when none
	 * matches.
	 */
	public Account getAccount()
	{
		List<Account> accounts = getUsers();
		for (Account account : accounts)
			if (getLoggedInId() == account.getId())
				return account;
		return null;
	}
}
