/*
 * Sends a private message to the user named in the "to" extra and shows the outcome. onCreate
 * reads the recipient through getExtras(), so the starting intent must carry extras. The send
 * button reads the subject and body at click time and hands them to sendMessage. sendMessage calls
 * RedditOAuth.sendMessage on a new thread, then returns to the UI thread to toast and finish or to
 * show the error text that getErrors extracts from the answer.
 */
package com.raltedex.browsit.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.browsit.R;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.RedditOAuth;
import com.raltedex.browsit.utilities.ThemeHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a private message to the user named by the "to" extra. The answer decides the outcome:
 * without errors the screen closes, otherwise the errors are shown and the screen stays.
 */
public class MessageActivity extends ActionBarActivity {
    String to;
    EditText subject_text, message_text;
    TextView errors_text;
    /**
     * Built on the application context and read by the send thread for the signed-in account.
     */
    AccountManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ThemeHandler.setThemeColour(this, ThemeHandler.RED_COLOR);
        setTitle("Message");
        am = new AccountManager(getApplicationContext());

        to = getIntent().getExtras().getString("to");
        ((TextView) findViewById(R.id.message_to)).setText("to: " + to);
        subject_text = (EditText) findViewById(R.id.message_subject);
        message_text = (EditText) findViewById(R.id.message_text);
        errors_text = (TextView) findViewById(R.id.message_errors);

        findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time, so a second click after editing sends the
                // new text.
                sendMessage(subject_text.getText().toString(), message_text.getText().toString());
            }
        });
    }

    private void sendMessage(final String subject, final String text) {
        // The network call runs off the main thread, and each click starts its own thread.
        new Thread() {
            public void run() {
                final String errors = getErrors(RedditOAuth.sendMessage(am, to, subject, text));
                // View changes, finish() and toasts must run on the main thread, hence the hop
                // back.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty string means the answer had an errors list with no entries.
                        if (errors.isEmpty()) {
                            Toast.makeText(MessageActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            errors_text.setText(errors);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the messages of the answer's errors, one a line, "" when there are none; an answer
     * without an errors list is an error itself.
     */
    private static String getErrors(String answer) {
        try {
            // Each entry in errors is itself an array, and its second element is the message text,
            // e.g. "please enter a subject" when the subject is blank.
            JSONArray errors = new JSONObject(answer).getJSONObject("json").getJSONArray("errors");
            StringBuilder messages = new StringBuilder();
            for (int i = 0; i < errors.length(); i++)
                messages.append(errors.getJSONArray(i).getString(1)).append("\n");
            // Trim drops the newline after the last message, and no entries give "".
            return messages.toString().trim();
        } catch (JSONException e) {
            // Reached when the answer is not JSON or lacks json.errors. An empty answer, which
            // RemoteData-style requests return on failure, gets the bare message with nothing
            // appended.
            return answer.isEmpty() ? "Unable to send message" : "Unable to send message: " + answer;
        }
    }
}
