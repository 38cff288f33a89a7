package com.ralsavik.tcmmodule.provider.news;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * Fluent filter and sort builder for news queries; each method returns this so conditions chain.
 */
public class NewsSelection extends BaseSelection<NewsSelection> {
    @Override
    protected Uri getContentUri() {
        return NewsColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns.
     * @return A {@code NewsCursor} object, which is positioned before the first entry, or null.
     */
    public NewsCursor query(ContentResolver contentResolver, String[] projection) {
        // Null when the resolver returns no cursor, so callers must check before iterating.
        // Nothing here closes the cursor, so the caller must.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;
        return new NewsCursor(cursor);
    }

    /**
     * {@code _id} must not be one of the given values
     */
    public NewsSelection whereIdNotIn(long... value) {
        whereNotIn("news._id", toObjectArray(value));
        return this;
    }

    /**
     * Sorts by {@code _id}.
     */
    public NewsSelection orderById(boolean desc) {
        orderBy("news._id", desc);
        return this;
    }

    /**
     * {@code news_id} must be one of the given values
     */
    public NewsSelection whereNewsIdIn(String... value) {
        // Strings go in as they are; the int and long variants box their arrays with toObjectArray
        // first.
        whereIn("news_id", value);
        return this;
    }

    /**
     * {@code unread} must be one of the given values
     */
    public NewsSelection whereUnreadIn(int... value) {
        whereIn("unread", toObjectArray(value));
        return this;
    }
}
