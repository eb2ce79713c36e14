/*
 * Stores accounts and the subreddit names each one follows in a local SQLite database with two
 * tables, users and subreddits, where each subreddit row carries the owning user's row id. The
 * nested helper creates both tables on first open and drops and recreates them when the schema
 * version rises. Every public method gets a database handle from the helper, does one query or a
 * few writes, and closes the handle before returning, so no connection stays open between calls.
 * Account rows are written by deleting any row with the same username and inserting a new one,
 * which gives the account a new row id each time.
 */
package com.raltedex.browsit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltedex.browsit.reddithandler.Account;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter {
    /**
     * Creates and upgrades the schema. Each method asks it for a database handle and closes that
     * handle itself.
     */
    DatabaseHelper helper;

    Context context;

    public DatabaseAdapter(Context context) {
        helper = new DatabaseHelper(context);
        // Opening once here makes onCreate or onUpgrade run when the adapter is built rather than
        // on the first query. The handle is not kept.
        helper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Replaces the account by username. Both this delete and the one inside insertUser remove the
     * old row. The returned value is the new row id from insertUser, or -1 if the insert fails.
     */
    public long updateUser(Account account)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] whereArgs = new String[]{account.getUsername()};
        db.delete(DatabaseHelper.ACCOUNT_TABLE_NAME, "username=?", whereArgs);
        // Closed before insertUser, which opens its own handle.
        db.close();

        return insertUser(account);
    }

    /**
     * Changes only the token and its expiry on the row with this id, leaving the other fields as
     * they are. Returns the number of rows changed, which is 0 when no row has that id.
     * access_expire is in seconds since the epoch.
     */
    public int updateAccessToken(int id, String access_token, long access_expire)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("access_token", access_token);
        cv.put(DatabaseHelper.ACCOUNT_access_expire, access_expire);
        String[] whereArgs = new String[]{id+""};

        int ret = db.update(DatabaseHelper.ACCOUNT_TABLE_NAME, cv, DatabaseHelper.ACCOUNT_id+"=?", whereArgs);

        db.close();
        return ret;
    }

    /**
     * Maps every account field except the id, so the database assigns a new id on insert.
     */
    private ContentValues accountToContentValues(Account account){
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.ACCOUNT_username, account.getUsername());
        initialValues.put(DatabaseHelper.ACCOUNT_access_token, account.getAccess_token());
        initialValues.put(DatabaseHelper.ACCOUNT_refresh_token, account.getRefresh_token());
        initialValues.put(DatabaseHelper.ACCOUNT_link_karma, account.getLink_karma());
        initialValues.put(DatabaseHelper.ACCOUNT_comment_karma, account.getComment_karma());
        initialValues.put(DatabaseHelper.ACCOUNT_inbox_count, account.getInbox_count());
        initialValues.put(DatabaseHelper.ACCOUNT_access_expire, account.getAccess_expire());
        return initialValues;
    }

    /**
     * Looks up an account by username. Returns null when no row matches. If several rows share the
     * name, each one read replaces the last, so the final row read is returned.
     */
    public Account getUser(String _username)
    {
        Account account = null;

        SQLiteDatabase db = helper.getWritableDatabase();

        String[] columns = new String[] {DatabaseHelper.ACCOUNT_id, DatabaseHelper.ACCOUNT_username, DatabaseHelper.ACCOUNT_access_token, DatabaseHelper.ACCOUNT_refresh_token, DatabaseHelper.ACCOUNT_link_karma, DatabaseHelper.ACCOUNT_comment_karma, DatabaseHelper.ACCOUNT_inbox_count, DatabaseHelper.ACCOUNT_access_expire};
        Cursor cursor = db.query(DatabaseHelper.ACCOUNT_TABLE_NAME, columns, DatabaseHelper.ACCOUNT_username + "=?", new String[]{String.valueOf(_username)}, null, null, null);

        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_id));
            String username = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_username));
            String access_token = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_access_token));
            String refresh_token= cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_refresh_token));
            int link_karma = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_link_karma));
            int comment_karma = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_comment_karma));
            int inbox_count = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_inbox_count));
            long access_expire = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_access_expire));
            account =  new Account(id, username, access_token, refresh_token,link_karma,comment_karma,inbox_count,access_expire);
        }

        cursor.close();
        db.close();
        return account;
    }

    /**
     * Returns every stored account in the order the unsorted query yields them. The list is empty
     * when there are none.
     */
    public List<Account> getUsers()
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        List <Account> accounts = new ArrayList<Account>();

        String[] columns = new String[] {DatabaseHelper.ACCOUNT_id, DatabaseHelper.ACCOUNT_username, DatabaseHelper.ACCOUNT_access_token, DatabaseHelper.ACCOUNT_refresh_token, DatabaseHelper.ACCOUNT_link_karma, DatabaseHelper.ACCOUNT_comment_karma, DatabaseHelper.ACCOUNT_inbox_count, DatabaseHelper.ACCOUNT_access_expire};
        Cursor cursor = db.query(DatabaseHelper.ACCOUNT_TABLE_NAME, columns, null, null, null, null, null);

        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_id));
            String username = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_username));
            String access_token = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_access_token));
            String refresh_token= cursor.getString(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_refresh_token));
            int link_karma = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_link_karma));
            int comment_karma = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_comment_karma));
            int inbox_count = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_inbox_count));
            long access_expire = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.ACCOUNT_access_expire));
            accounts.add( new Account(id, username, access_token, refresh_token,link_karma,comment_karma,inbox_count,access_expire));
        }

        cursor.close();
        db.close();
        return accounts;
    }

    /**
     * Deleting any row with this username first keeps one row per name. The new row gets a fresh
     * autoincrement id, so a caller holding the old id must reload the account. Returns the new
     * id, or -1 if the insert fails.
     */
    public long insertUser(Account account)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues initialValues = accountToContentValues(account);
        String[] whereArgs = new String[]{account.getUsername()};
        db.delete(DatabaseHelper.ACCOUNT_TABLE_NAME, "username=?", whereArgs);

        long id =  db.insert(DatabaseHelper.ACCOUNT_TABLE_NAME, null, initialValues);
        db.close();
        return id;
    }

    /**
     * Unlike the Account overload, this one inserts without first deleting a row with the same
     * username.
     */
    public long insertUser(String username, String access_token, String refresh_token, int link_karma, int comment_karma, int inbox_count)
    {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.ACCOUNT_username, username);
        initialValues.put(DatabaseHelper.ACCOUNT_access_token, access_token);
        initialValues.put(DatabaseHelper.ACCOUNT_refresh_token, refresh_token);
        initialValues.put(DatabaseHelper.ACCOUNT_link_karma, link_karma);
        initialValues.put(DatabaseHelper.ACCOUNT_comment_karma, comment_karma);
        initialValues.put(DatabaseHelper.ACCOUNT_inbox_count, inbox_count);
        // No expiry is given here, so 0 marks the token as expired and its first use refreshes it.
        initialValues.put(DatabaseHelper.ACCOUNT_access_expire, 0);
        long id =  db.insert(DatabaseHelper.ACCOUNT_TABLE_NAME, null, initialValues);
        db.close();
        return id;
    }

    /**
     * Wraps a single name in a list. Returns true on failure, the same as insertSubreddits.
     */
    public boolean insertSubbreddit(int user_id, String subreddit)
    {
        List<String> temp = new ArrayList<String>();
        temp.add(subreddit);
        return insertSubreddits(user_id, temp);
    }

    //returns:
    //  true    if any of them failed
    //  false   if all were successful
    public boolean insertSubreddits(int user_id, List<String> subreddits)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean fail = false;
        // Each name is inserted on its own. A failed insert does not stop the rest; it only sets
        // the flag.
        for (int i = 0; i < subreddits.size(); i++) {
            ContentValues initialValues = new ContentValues();
            // Holds the owning account's users.id. The string is stored as a number because the
            // column is declared INTEGER.
            initialValues.put(DatabaseHelper.SR_id, "" + user_id);
            initialValues.put(DatabaseHelper.SR_name, subreddits.get(i));

            if (db.insert(DatabaseHelper.SR_TABLE_NAME, null, initialValues) < 0) {
                fail = true;
            }
        }
        db.close();
        return fail;
    }

    /**
     * Returns the names stored for this user id, or an empty list if there are none.
     */
    public List<String> getSubbreddits(int user_id)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        List <String> subreddits = new ArrayList<String>();

        String[] columns = new String[] {DatabaseHelper.SR_name};
        // The user id goes straight into the where clause. Results sort case-insensitively by name.
        Cursor cursor = db.query(DatabaseHelper.SR_TABLE_NAME, columns, DatabaseHelper.SR_id+"="+user_id, null, null, null, "LOWER("+DatabaseHelper.SR_name+")");

        while (cursor.moveToNext())
        {
            String subreddit = cursor.getString(cursor.getColumnIndex(DatabaseHelper.SR_name));
            subreddits.add(subreddit);
        }

        cursor.close();
        db.close();
        return subreddits;
    }

    /**
     * Removes every subreddit row owned by this user id and returns how many rows were removed.
     */
    public int deleteSubreddits(int user_id)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] whereArgs = new String[]{user_id+""};
        int ret = db.delete(DatabaseHelper.SR_TABLE_NAME, "id=?", whereArgs);
        db.close();
        return ret;
    }

    /**
     * Holds the schema for both tables. The outer class uses its column-name constants directly.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "sr_database";  // Database Name

        private static final String ACCOUNT_TABLE_NAME = "users";   // Table Name
        private static final String ACCOUNT_id = "id";
        private static final String ACCOUNT_username = "username";
        private static final String ACCOUNT_access_token = "access_token";
        private static final String ACCOUNT_refresh_token = "refresh_token";
        private static final String ACCOUNT_link_karma = "link_karma";
        private static final String ACCOUNT_comment_karma = "comment_karma";
        private static final String ACCOUNT_inbox_count = "inbox_count";
        private static final String ACCOUNT_access_expire = "access_expire";

        /**
         * access_expire holds seconds since the epoch, as computed by the callers that set it.
         */
        private static final String ACCOUNT_create_table     = "CREATE TABLE " + ACCOUNT_TABLE_NAME +
                " (" + ACCOUNT_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ACCOUNT_username + " VARCHAR(255), " + ACCOUNT_access_token + " VARCHAR(255), "
                + ACCOUNT_refresh_token + " VARCHAR(255), " + ACCOUNT_link_karma + " INTEGER, " + ACCOUNT_comment_karma + " INTEGER, " + ACCOUNT_inbox_count + " INTEGER, " + ACCOUNT_access_expire + " INTEGER);";
        private static final String ACCOUNT_drop_table     = "DROP TABLE IF EXISTS " + ACCOUNT_TABLE_NAME + ";";


        private static final String SR_TABLE_NAME = "subreddits";   // Table Name
        private static final String SR_sr_id = "sr_id";             //This uses a artificial ID because multiple sr's can have the same user
        /**
         * Links each subreddit row to the users.id of its account. The outer class reads, inserts
         * and deletes rows by this column.
         */
        private static final String SR_id = "id";
        private static final String SR_name = "name";

        private static final String SR_create_table     = "CREATE TABLE " + SR_TABLE_NAME +
                " (" + SR_sr_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SR_name + " VARCHAR(255), " + SR_id + " INTEGER);";
        private static final String SR_drop_table     = "DROP TABLE IF EXISTS " + SR_TABLE_NAME + ";";

        public DatabaseHelper(Context context)
        {
            // Because DBConstants.VERSION is passed here, raising that constant makes onUpgrade
            // run on existing databases.
            super(context, DATABASE_NAME, null, DBConstants.VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(ACCOUNT_create_table);
            db.execSQL(SR_create_table);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
                // Upgrades do not migrate any data. Both tables are dropped and recreated, so
                // every stored account and subreddit is lost.
                db.execSQL(ACCOUNT_drop_table);
                db.execSQL(SR_drop_table);
                onCreate(db);
        }
    }
}
