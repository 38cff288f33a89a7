/*
 * Base for SQLite-backed content providers. Each operation asks the subclass's buildQueryInfo for
 * a URI's table, alias, final selection and default sort, then runs against the helper's database.
 * Writes first pass checkWritable, and notify observers of the URI only when rows changed. Queries
 * read distinct, group by, having and limit from URI query parameters added by the static append
 * helpers. Each query also registers its cursor for change notifications on the same URI.
 */
package com.ralsavik.tcmmodule.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite-backed provider. The subclass maps each URI to its table through buildQueryInfo; the
 * selections pass distinct, group by, having and limit as query parameters of the URI.
 */
public abstract class BaseContentProvider extends ContentProvider {
    /**
     * These keys are shared by the append helpers and query, so both sides must use the same
     * constants.
     */
    public static final String QUERY_DISTINCT = "QUERY_DISTINCT";
    public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";
    public static final String QUERY_HAVING = "QUERY_HAVING";
    public static final String QUERY_LIMIT = "QUERY_LIMIT";

    /**
     * Filled by the subclass for each URI: insert reads only table, update and delete read table
     * and selection, and query reads all but idColumn.
     */
    public static class QueryInfo {
        public String table;
        public String tableAlias;
        public String idColumn;
        public String selection;
        public String sortOrder;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract boolean isReadOnly();

    protected abstract QueryInfo buildQueryInfo(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // No setup here; the subclass's helper opens the database on the first getWritableDatabase
        // or getReadableDatabase call.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkWritable(uri);
        // An insert needs only the table, so no selection or args are passed.
        QueryInfo queryInfo = buildQueryInfo(uri, null, null);
        long rowId = getDatabaseHelper().getWritableDatabase().insert(queryInfo.table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no
        // notification is sent.
        if (rowId == -1) {
            return null;
        }
        notifyChange(uri);
        // The new row id is appended to the given URI, e.g. a URI ending in items with row 42
        // becomes one ending in items/42.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQueryInfo(uri, null, null);
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int res = 0;
        // All inserts share one transaction and are committed together at endTransaction; a row
        // that fails is left out of the count without aborting the batch.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(queryInfo.table, null, v) != -1) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification covers the whole batch, and none is sent when nothing was inserted.
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQueryInfo(uri, selection, selectionArgs);
        // The selection is the one built by the subclass, which may differ from the caller's, but
        // the args are the caller's unchanged, so they bind to the built selection's placeholders
        // in order.
        int res = getDatabaseHelper().getWritableDatabase().update(queryInfo.table, values, queryInfo.selection, selectionArgs);
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQueryInfo(uri, selection, selectionArgs);
        int res = getDatabaseHelper().getWritableDatabase().delete(queryInfo.table, queryInfo.selection, selectionArgs);
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // parseBoolean gives false when the parameter is missing; the other three stay null, which
        // SQLite treats as no clause.
        boolean distinct = Boolean.parseBoolean(uri.getQueryParameter(QUERY_DISTINCT));
        String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
        String having = uri.getQueryParameter(QUERY_HAVING);
        String limit = uri.getQueryParameter(QUERY_LIMIT);
        QueryInfo queryInfo = buildQueryInfo(uri, selection, selectionArgs);
        // Aliasing the table lets the subclass's selection and sort order name columns through the
        // alias; a caller's sort order overrides the default.
        Cursor res = getDatabaseHelper().getReadableDatabase().query(distinct, queryInfo.table + " AS " + queryInfo.tableAlias,
                projection, queryInfo.selection, selectionArgs, groupBy, having,
                sortOrder == null ? queryInfo.sortOrder : sortOrder, limit);
        // Ties the cursor to the same URI that notifyChange uses, so writes through this provider
        // tell open cursors to reload.
        res.setNotificationUri(getContext().getContentResolver(), uri);
        return res;
    }

    private void checkWritable(Uri uri) {
        if (isReadOnly()) {
            // Thrown before any database access, so read-only providers never open a writable
            // database.
            throw new UnsupportedOperationException("The uri '" + uri + "' is read-only");
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    public static Uri appendDistinct(Uri uri, boolean distinct) {
        // Each helper returns a new URI with one parameter appended; a repeated key adds a second
        // value, and query reads only the first through getQueryParameter.
        return uri.buildUpon().appendQueryParameter(QUERY_DISTINCT, String.valueOf(distinct)).build();
    }

    public static Uri appendGroupBy(Uri uri, String groupBy) {
        return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
    }

    public static Uri appendHaving(Uri uri, String having) {
        return uri.buildUpon().appendQueryParameter(QUERY_HAVING, having).build();
    }

    public static Uri appendLimit(Uri uri, String limit) {
        return uri.buildUpon().appendQueryParameter(QUERY_LIMIT, limit).build();
    }
}
