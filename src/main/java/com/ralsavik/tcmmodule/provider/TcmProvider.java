/*
 * Exposes the helper's eleven tables as a content provider under one authority, with a collection
 * URI and a numeric-id item URI for each table. A static matcher maps each URI to a code: each
 * even code is a whole table, and the next odd code is one row of the same table. getType turns
 * the code into a MIME type, and buildQueryInfo turns it into the table, alias, id column, default
 * sort order and selection handed back to BaseContentProvider. The data operations all forward
 * unchanged to that base class, and the database comes from the shared TcmDatabaseHelper.
 */
package com.ralsavik.tcmmodule.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.ralsavik.tcmmodule.provider.base.BaseContentProvider;
import com.ralsavik.tcmmodule.provider.datapages.DataPagesColumns;
import com.ralsavik.tcmmodule.provider.sleepstate.BandSleepStateColumns;
import com.ralsavik.tcmmodule.provider.news.NewsColumns;
import com.ralsavik.tcmmodule.provider.rawdata.RawDataColumns;
import com.ralsavik.tcmmodule.provider.readecgindex.ReadEcgIndexColumns;
import com.ralsavik.tcmmodule.provider.relax.RelaxIndexColumns;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportColumns;
import com.ralsavik.tcmmodule.provider.symptomrecord.SymptomRecordColumns;
import com.ralsavik.tcmmodule.provider.taskecgindex.TaskEcgIndexColumns;
import com.ralsavik.tcmmodule.provider.taskhwwearindex.TaskHwwearIndexColumns;
import com.ralsavik.tcmmodule.provider.taskquestionnaire.TaskQuestionnaireColumns;

public class TcmProvider extends BaseContentProvider {
    private static final String TAG = "TcmProvider";
    /**
     * URIs with no registered pattern match as NO_MATCH (-1), which gives getType's null and
     * buildQueryInfo's exception.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes come in pairs per table: 2n for the collection and 2n+1 for the '#' pattern, which
        // matches only a numeric last segment, e.g. rawdata/42 gives 7 while rawdata/abc gives
        // NO_MATCH. Both switches in buildQueryInfo and the one in getType depend on this
        // numbering.
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "band_sleep_state", 0);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "band_sleep_state/#", 1);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "datapages", 2);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "datapages/#", 3);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "news", 4);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "news/#", 5);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "rawdata", 6);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "rawdata/#", 7);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "read_ecg_index", 8);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "read_ecg_index/#", 9);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "relax_index", 10);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "relax_index/#", 11);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "sleep_report", 12);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "sleep_report/#", 13);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "symptom_record", 14);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "symptom_record/#", 15);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "task_ecg_index", 16);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "task_ecg_index/#", 17);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "task_hwwear_index", 18);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "task_hwwear_index/#", 19);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "task_questionnaire", 20);
        uriMatcher.addURI("com.ralsavik.tcmmodule.provider", "task_questionnaire/#", 21);
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        // Uses the process-wide helper, so the provider shares one SQLiteOpenHelper with any other
        // caller of getInstance.
        return TcmDatabaseHelper.getInstance(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes (even) map to dir types and single-row codes (odd) to item types, each
        // named after its table.
        switch (uriMatcher.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/band_sleep_state";
            case 1:
                return "vnd.android.cursor.item/band_sleep_state";
            case 2:
                return "vnd.android.cursor.dir/datapages";
            case 3:
                return "vnd.android.cursor.item/datapages";
            case 4:
                return "vnd.android.cursor.dir/news";
            case 5:
                return "vnd.android.cursor.item/news";
            case 6:
                return "vnd.android.cursor.dir/rawdata";
            case 7:
                return "vnd.android.cursor.item/rawdata";
            case 8:
                return "vnd.android.cursor.dir/read_ecg_index";
            case 9:
                return "vnd.android.cursor.item/read_ecg_index";
            case 10:
                return "vnd.android.cursor.dir/relax_index";
            case 11:
                return "vnd.android.cursor.item/relax_index";
            case 12:
                return "vnd.android.cursor.dir/sleep_report";
            case 13:
                return "vnd.android.cursor.item/sleep_report";
            case 14:
                return "vnd.android.cursor.dir/symptom_record";
            case 15:
                return "vnd.android.cursor.item/symptom_record";
            case 16:
                return "vnd.android.cursor.dir/task_ecg_index";
            case 17:
                return "vnd.android.cursor.item/task_ecg_index";
            case 18:
                return "vnd.android.cursor.dir/task_hwwear_index";
            case 19:
                return "vnd.android.cursor.item/task_hwwear_index";
            case 20:
                return "vnd.android.cursor.dir/task_questionnaire";
            case 21:
                return "vnd.android.cursor.item/task_questionnaire";
        }
        // Unknown URIs get null here rather than the exception buildQueryInfo throws.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The five data operations below add nothing and pass their arguments straight to
        // BaseContentProvider.
        return super.insert(uri, values);
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected boolean isReadOnly() {
        // Returning false marks the provider as writable.
        return false;
    }

    @Override
    protected BaseContentProvider.QueryInfo buildQueryInfo(Uri uri, String selection, String[] selectionArgs) {
        BaseContentProvider.QueryInfo queryInfo = new BaseContentProvider.QueryInfo();
        int match = uriMatcher.match(uri);
        // The item and collection codes of one table fall through to the same table settings; only
        // the selection built below differs between them.
        switch (match) {
            case 0:
            case 1:
                queryInfo.tableAlias = "band_sleep_state";
                // Every table uses _id, matching the INTEGER PRIMARY KEY AUTOINCREMENT column in
                // the helper's schema.
                queryInfo.idColumn = "_id";
                queryInfo.table = "band_sleep_state";
                // Each table's default sort order comes from its own column class, and the
                // constant's name varies between classes.
                queryInfo.sortOrder = BandSleepStateColumns.SORT_ORDER;
                break;
            case 2:
            case 3:
                queryInfo.tableAlias = "datapages";
                queryInfo.idColumn = "_id";
                queryInfo.table = "datapages";
                queryInfo.sortOrder = DataPagesColumns.SORT_ORDER;
                break;
            case 4:
            case 5:
                queryInfo.tableAlias = "news";
                queryInfo.idColumn = "_id";
                queryInfo.table = "news";
                queryInfo.sortOrder = NewsColumns.DEFAULT_SORT_ORDER;
                break;
            case 6:
            case 7:
                queryInfo.tableAlias = "rawdata";
                queryInfo.idColumn = "_id";
                queryInfo.table = "rawdata";
                queryInfo.sortOrder = RawDataColumns.DEFAULT_SORT_ORDER;
                break;
            case 8:
            case 9:
                queryInfo.tableAlias = "read_ecg_index";
                queryInfo.idColumn = "_id";
                queryInfo.table = "read_ecg_index";
                queryInfo.sortOrder = ReadEcgIndexColumns.DEFAULT_SORT_ORDER;
                break;
            case 10:
            case 11:
                queryInfo.tableAlias = "relax_index";
                queryInfo.idColumn = "_id";
                queryInfo.table = "relax_index";
                queryInfo.sortOrder = RelaxIndexColumns.DEFAULT_ORDER;
                break;
            case 12:
            case 13:
                queryInfo.tableAlias = "sleep_report";
                queryInfo.idColumn = "_id";
                queryInfo.table = "sleep_report";
                queryInfo.sortOrder = SleepReportColumns.DEFAULT_ORDER;
                break;
            case 14:
            case 15:
                queryInfo.tableAlias = "symptom_record";
                queryInfo.idColumn = "_id";
                queryInfo.table = "symptom_record";
                queryInfo.sortOrder = SymptomRecordColumns.SORT_ORDER;
                break;
            case 16:
            case 17:
                queryInfo.tableAlias = "task_ecg_index";
                queryInfo.idColumn = "_id";
                queryInfo.table = "task_ecg_index";
                queryInfo.sortOrder = TaskEcgIndexColumns.SORT_ORDER;
                break;
            case 18:
            case 19:
                queryInfo.tableAlias = "task_hwwear_index";
                queryInfo.idColumn = "_id";
                queryInfo.table = "task_hwwear_index";
                queryInfo.sortOrder = TaskHwwearIndexColumns.SORT_ORDER;
                break;
            case 20:
            case 21:
                queryInfo.tableAlias = "task_questionnaire";
                queryInfo.idColumn = "_id";
                queryInfo.table = "task_questionnaire";
                queryInfo.sortOrder = TaskQuestionnaireColumns.SORT_ORDER;
                break;
            default:
                // Any code not listed, including NO_MATCH, stops here before a selection is built.
                throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
        }
        // Single-item URIs carry the row id as their last path segment
        String lastPathSegment = null;
        // Only the odd, single-row codes take the id from the URI; collection codes leave
        // lastPathSegment null.
        switch (match) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
                lastPathSegment = uri.getLastPathSegment();
                break;
        }
        if (lastPathSegment != null) {
            if (selection != null) {
                // The id is ANDed with the caller's selection, which is wrapped in parentheses so
                // an OR inside it cannot widen the match beyond that row. For example, rawdata/42
                // with "sync=0 or type=1" becomes rawdata._id=42 and (sync=0 or type=1). The id is
                // inlined, so selectionArgs bind only the caller's own placeholders.
                queryInfo.selection = queryInfo.tableAlias + '.' + queryInfo.idColumn + '=' + lastPathSegment + " and (" + selection + ')';
            } else {
                // With no caller selection, news/5 becomes news._id=5.
                queryInfo.selection = queryInfo.tableAlias + '.' + queryInfo.idColumn + '=' + lastPathSegment;
            }
        } else {
            // Collection URIs keep the caller's selection unchanged, null included.
            queryInfo.selection = selection;
        }
        return queryInfo;
    }
}
