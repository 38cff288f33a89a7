/*
 * Renders strings with HTML-style markup into a TextView, choosing the fromHtml variant by API
 * level so the parsed result matches on both sides of the split.
 */
package com.ralsavik.tcm.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

/**
 * Shows strings that carry HTML style markup (bold, colour, line breaks) in a TextView.
 */
public class TextFormatter {

    @SuppressWarnings("deprecation")
    public static void setStyledText(Context context, TextView textView, String text) {
        // A null string clears the view rather than being passed to fromHtml.
        if (text == null) {
            textView.setText("");
            return;
        }
        // The two-argument fromHtml exists from API 24; legacy mode matches the older call.
        if (Build.VERSION.SDK_INT >= 24) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(text));
        }
    }
}
