/*
 * Lets the user pick the post sort order and saves each pick at once. onCreate checks the radio
 * button whose tag equals the stored "post_sort" value, "hot" when nothing is stored, before the
 * change listener is attached, so that first check is never written back. Each later pick commits
 * the checked button's tag.
 */
package com.raltedex.browsit.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltedex.browsit.R;
import com.raltedex.browsit.utilities.ThemeHandler;

/**
 * Shows and changes the post sort order stored under "post_sort".
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);
        setTitle("Settings");

        // "post_sort" lives in this preferences file, so code that reads the order must open the
        // same file name.
        final SharedPreferences sharedPref = getSharedPreferences("com.raltedex.browsit", MODE_PRIVATE);
        RadioGroup sortGroup = (RadioGroup) findViewById(R.id.settings_post_sort);
        // Each choice's tag holds the order it stands for.
        ((RadioButton) sortGroup.findViewWithTag(sharedPref.getString("post_sort", "hot"))).setChecked(true);
        // Attached after the initial check, so only user changes are saved.
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // commit writes synchronously, so the new order is on disk before the listener
                // returns.
                sharedPref.edit().putString("post_sort", (String) group.findViewById(checkedId).getTag()).commit();
            }
        });
    }
}
