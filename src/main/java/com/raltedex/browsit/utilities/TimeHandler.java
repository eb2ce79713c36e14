/*
 * Turns an elapsed number of seconds, or a Unix timestamp in seconds, into a coarse English phrase
 * such as "3 days ago".
 */
package com.raltedex.browsit.utilities;

public class TimeHandler {

    public static String secondsToTimeAgo(int seconds) {
        String timeAgo;

        // Checks run from largest unit down, with a year as 365 days and a month as 31 days;
        // counts truncate, so 200000 seconds gives 200000 / 86400 = 2 days ago, and exactly 120
        // seconds gives "1 minute ago".
        if (seconds > 63072000) {
            //> 2 years ago
            timeAgo = seconds / 31536000 + " years ago";
        } else if (seconds > 31536000) {
            //> 1 year ago
            timeAgo = "1 year ago";
        } else if (seconds > 5356800) {
            //> 2 months ago
            timeAgo = seconds / 2678400 + " months ago";
        } else if (seconds > 2678400) {
            //> 1 month ago
            timeAgo = "1 month ago";
        } else if (seconds > 172800) {
            //> 2 days ago
            timeAgo = seconds / 86400 + " days ago";
        } else if (seconds > 86400) {
            //> 1 day ago
            timeAgo = "1 day ago";
        } else if (seconds > 7200) {
            //> 2 hours ago
            timeAgo = seconds / 3600 + " hours ago";
        } else if (seconds > 3600) {
            //> 1 hour ago
            timeAgo = "1 hour ago";
        } else if (seconds > 120) {
            //> 2 minutes ago
            timeAgo = seconds / 60 + " minutes ago";
        } else if (seconds > 60) {
            //> 1 minute ago
            timeAgo = "1 minute ago";
        } else if (seconds == 1) {
            //1 second ago
            timeAgo = "1 second ago";
        } else {
            //any other number of seconds up to 1 minute
            timeAgo = seconds + " seconds ago";
        }

        return timeAgo;
    }

    /**
     * Takes the timestamp in seconds since the epoch, not milliseconds.
     */
    public static String utcToTimeAgo(int utc) {
        // A timestamp in the future gives a negative difference, which reaches the last branch as
        // e.g. "-5 seconds ago".
        return secondsToTimeAgo((int) ((System.currentTimeMillis() / 1000) - utc));
    }
}
