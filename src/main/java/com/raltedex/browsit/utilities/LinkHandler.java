/*
 * Renders API HTML in a TextView with links that open inside the app. The text is first
 * entity-decoded, then parsed by Html.fromHtml. Each resulting URLSpan is swapped for a
 * ClickableSpan that starts BrowserActivity with the link's url and its visible text.
 */
package com.raltedex.browsit.utilities;

import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.raltedex.browsit.activities.BrowserActivity;

/**
 * Shows the API's escaped HTML in a TextView, with each link opening in BrowserActivity.
 */
public class LinkHandler {

    public static void setTextViewHTML(TextView textView, String html) {
        // Decoding must come first, since the markup arrives escaped and fromHtml would otherwise
        // show the tags as text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(HtmlManipulator.replaceHtmlEntities(html)));
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            final String title = text.subSequence(start, end).toString();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), BrowserActivity.class);
                    intent.putExtra("url", span.getURL());
                    intent.putExtra("title", title);
                    view.getContext().startActivity(intent);
                }
            }, start, end, text.getSpanFlags(span));
            // Removing the URLSpan leaves the new span as the only clickable one over that text.
            text.removeSpan(span);
        }
        textView.setText(text);
    }
}
