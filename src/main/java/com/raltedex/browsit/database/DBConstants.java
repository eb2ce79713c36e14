package com.raltedex.browsit.database;

/**
 * Bumping VERSION makes onUpgrade drop and recreate both tables, so all stored accounts and
 * subreddits are lost.
 */
public class DBConstants {

    //Database

    ///////////////////////////////
    // Versions:
    // 1: initial DB
    //
    public static final int VERSION = 1;

}
