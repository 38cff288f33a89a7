/*
 * Holds the news table's content URI and column names, which the news selection and values classes
 * use to address the same provider path.
 */
package com.ralsavik.tcmmodule.provider.news;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewsColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/news");

    public static final String DEFAULT_SORT_ORDER = null;

    /**
     * Starts with _ID, then lists the columns the news cursor getters read.
     */
    public static final String[] PROJECTION = {
        _ID,
        "news_id",
        "date",
        "unread",
        "article",
        "author",
        "news_link"
    };
}
