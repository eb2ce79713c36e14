/*
 * Paints an activity's support action bar a solid colour; the activities here call it right after
 * setContentView.
 */
package com.raltedex.browsit.utilities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBarActivity;

/**
 * Colours an activity's action bar.
 */
public class ThemeHandler {

    public static final int RED_COLOR = Color.rgb(200, 0, 30);

    public static void setThemeColour(ActionBarActivity activity, int colour) {
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colour));
    }
}
