/*
 * Collects column values for a news row through chained setters, then writes them with update
 * against the news content URI, limited by an optional NewsSelection. Each setter stores its value
 * under the column name the cursor reads back and returns this so calls can chain. The string
 * setters throw IllegalArgumentException on null before storing anything, so a failed call leaves
 * earlier values unchanged; setUnread takes a primitive and cannot receive null.
 */
package com.ralsavik.tcmmodule.provider.news;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

public class NewsContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return NewsColumns.CONTENT_URI;
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where           The selection to use (can be {@code null}).
     */
    public int update(ContentResolver contentResolver, @Nullable NewsSelection where) {
        // A null selection sends a null clause and null arguments, so no filter reaches the
        // provider; the returned int is the row count the resolver reports.
        return contentResolver.update(getContentUri(), getValues(), where == null ? null : where.getSelection(), where == null ? null : where.getSelectionArgs());
    }

    public NewsContentValues setNewsId(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("newsId must not be null");
        values.put("news_id", value);
        return this;
    }

    public NewsContentValues setDate(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("date must not be null");
        values.put("date", value);
        return this;
    }

    public NewsContentValues setUnread(int value) {
        values.put("unread", value);
        return this;
    }

    public NewsContentValues setArticle(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("article must not be null");
        values.put("article", value);
        return this;
    }

    public NewsContentValues setAuthor(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("author must not be null");
        values.put("author", value);
        return this;
    }

    public NewsContentValues setNewsLink(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("newsLink must not be null");
        values.put("news_link", value);
        return this;
    }
}
