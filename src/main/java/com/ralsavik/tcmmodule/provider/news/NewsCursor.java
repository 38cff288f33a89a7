package com.ralsavik.tcmmodule.provider.news;

import android.database.Cursor;
import android.support.annotation.NonNull;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * Typed reader over news rows; each getter reads one named column of the current row.
 */
public class NewsCursor extends BaseCursor {
    public NewsCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Get the {@code _id} value.
     * Cannot be {@code null}.
     */
    public long getId() {
        // Read boxed and checked before unboxing, so a NULL fails with a message naming the column
        // instead of a bare unboxing error.
        Long res = readLong("_id");
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code news_id} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public String getNewsId() {
        // Non-null getters throw rather than return null. NewsContentValues rejects null for this
        // column, so a null here means the row was written some other way.
        String res = readString("news_id");
        if (res == null)
            throw new NullPointerException("The value of 'news_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code date} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public String getDate() {
        String res = readString("date");
        if (res == null)
            throw new NullPointerException("The value of 'date' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code unread} value.
     * Cannot be {@code null}.
     */
    public int getUnread() {
        // A NULL unread throws instead of reading as 0.
        Integer res = readInteger("unread");
        if (res == null)
            throw new NullPointerException("The value of 'unread' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code article} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public String getArticle() {
        String res = readString("article");
        if (res == null)
            throw new NullPointerException("The value of 'article' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code author} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public String getAuthor() {
        String res = readString("author");
        if (res == null)
            throw new NullPointerException("The value of 'author' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code news_link} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public String getNewsLink() {
        String res = readString("news_link");
        if (res == null)
            throw new NullPointerException("The value of 'news_link' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
