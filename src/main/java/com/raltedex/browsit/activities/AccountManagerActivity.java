/*
 * Lists the saved accounts as radio buttons and completes OAuth sign-in when the activity is
 * opened again by a view intent carrying the redirect. Tapping Add Account opens the authorization
 * URL in a browser with a new random state, kept in the preferences, and closes this screen. The
 * redirect brings back error, code and state query parameters. A matching code is exchanged for
 * tokens on a worker thread, which stores and selects a new Account. Every selection change,
 * including the no-account radio, ends with AccountManager.changedAccounts().
 */
package com.raltedex.browsit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.Account;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.ThemeHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AccountManagerActivity extends ActionBarActivity {
    LinearLayout account_manager_linear;
    Button add_user_button;
    AccountManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);

        am = new AccountManager(getApplicationContext());
        ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);

        setTitle("Account Manager");


        account_manager_linear = (LinearLayout) findViewById(R.id.account_manager_linear);
        add_user_button = (Button) findViewById(R.id.add_user_button);
        RadioGroup account_radios = (RadioGroup) account_manager_linear.findViewById(R.id.account_radios);

        // Runs before the intent check, so the button is first enabled here and then disabled
        // again below while a redirect is being handled.
        refreshActivity();

        // Holds the state of the sign-in under way, from the add button to the redirect.
        final SharedPreferences sharedPref = getSharedPreferences("com.raltedex.browsit.preference_file_key", MODE_PRIVATE);
        Intent intent = getIntent();
        // Only a view intent, the redirect coming back from the browser, carries the authorization
        // result. A normal launch skips straight to wiring the buttons.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            add_user_button.setEnabled(false);
            add_user_button.setText("Authenticating...");

            Uri uri = intent.getData();

            final String error = uri.getQueryParameter("error");
            final String code = uri.getQueryParameter("code");
            String state = uri.getQueryParameter("state");
            // The state must equal the value passed to getUserAuthUrl in the add button handler,
            // and is used once. An error parameter, a missing code or any other state leaves the
            // button disabled and showing Authenticating...
            if (error == null && code != null && state != null && state.equals(sharedPref.getString("auth_state", null)))
            {
                sharedPref.edit().remove("auth_state").commit();
                // Exchange the authorization code for tokens off the UI thread
                new Thread() {
                    public void run() {
                        // The reply is parsed as JSON. If it has no access_token or refresh_token,
                        // a JSONException is thrown and only printed, and the activity stays open
                        // with the button still disabled.
                        String JSONstring = RedditOAuth.retrieveToken(code);

                        try {
                            JSONObject jsonObj = new JSONObject(JSONstring);

                            String access_token = jsonObj.getString("access_token");
                            String refresh_token = jsonObj.getString("refresh_token");

                            Account acc = new Account(access_token, refresh_token, am);
                            // The new account is stored, then made current, then listeners are
                            // told, and only after that does the screen close.
                            am.addAcount(acc);

                            am.setAccount(acc);

                            AccountManager.changedAccounts();

                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }.start();

            }

        }

        add_user_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The random state passed here is the value the redirect check in onCreate
                // expects back.
                String state = UUID.randomUUID().toString();
                sharedPref.edit().putString("auth_state", state).commit();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RedditOAuth.getUserAuthUrl(state)));
                startActivity(browserIntent);
                // This screen closes once the browser opens. The result returns through a later
                // view intent handled in onCreate.
                finish();
            }
        });

        RadioButton no_account_radio = (RadioButton) account_radios.findViewById(R.id.no_account_radio);
        no_account_radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id -1 marks that no account is logged in.
                am.setLoggedInId(-1);
                AccountManager.changedAccounts();
            }
        });

    }


    /**
     * Adds a radio button for each stored account whose username is not already shown, then checks
     * the row matching the logged-in user. Names are compared ignoring case, so calling this again
     * does not duplicate rows.
     */
    private void refreshActivity()
    {
        add_user_button.setEnabled(true);
        add_user_button.setText("Add Account");

        RadioGroup account_radios = (RadioGroup) findViewById(R.id.account_radios);
        for(final Account account : am.getAccounts())
        {
            boolean alreadyExists = false;
            int i = 0;
            for(; i < account_radios.getChildCount(); i++)
            {
                if(((RadioButton) account_radios.getChildAt(i)).getText().toString().equalsIgnoreCase(account.getUsername()))
                {
                    alreadyExists = true;
                    break;
                }
            }

            //If it doesn't already exist, add it
            if(!alreadyExists) {
                final RadioButton accountRadioButton = new RadioButton(this);
                accountRadioButton.setText(account.getUsername());
                accountRadioButton.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                accountRadioButton.setTextColor(Color.rgb(51, 51, 51));

                // Converts 10dp to pixels with rounding. At density 1.5 that is 10*1.5+0.5 = 15.5,
                // which the cast truncates to 15 px on each side.
                float scale = getResources().getDisplayMetrics().density;
                accountRadioButton.setPadding(
                        (int) ((10 * scale) + 0.5f),
                        (int) ((10 * scale) + 0.5f),
                        (int) ((10 * scale) + 0.5f),
                        (int) ((10 * scale) + 0.5f));
                accountRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selects by the button text, which holds the account username set above.
                        am.setAccount(accountRadioButton.getText().toString());
                        AccountManager.changedAccounts();
                    }
                });
                // Index 1 inserts each new row right after the group's first child. Accounts A
                // then B therefore end up ordered B, A.
                account_radios.addView(accountRadioButton, 1);
            }
        }


        for(int i = 0; i < account_radios.getChildCount(); i++)
        {
            // A row is checked only while an account is logged in and the row's text matches that
            // username ignoring case.
            if(am.isLoggedIn() && ((RadioButton) account_radios.getChildAt(i)).getText().toString().equalsIgnoreCase(am.getUsername()))
            {
                ((RadioButton) account_radios.getChildAt(i)).setChecked(true);
            }
        }
    }


    /**
     * The settings item is consumed with no action, and every other item falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
