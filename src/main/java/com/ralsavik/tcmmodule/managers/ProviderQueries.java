/*
 * Wraps content-resolver queries over the data pages, ECG index, hardware-wear index, sleep
 * report, relaxation index, symptom record, questionnaire, raw data, news and read-ECG-index
 * tables as static helpers that each take a Context. Most methods build a fresh selection or query
 * object, add filters, an ordering and an optional limit, query with a column projection (null
 * loads every column), then walk the cursor and turn rows into ints, PageBuffers or model objects.
 * No state is shared between calls. A few methods chain others: getRawPagesFrom uses
 * getLastStartTime, getPagesBetween uses getStartTimeOfPage, and getRawDataRange uses
 * getLatestTimestampOfType. Missing results come back as 0, {0, 0}, empty lists or null, depending
 * on the method.
 */
package com.ralsavik.tcmmodule.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcmmodule.analysis.PostureCodec;
import com.ralsavik.tcmmodule.analysis.SleepStageCodec;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.QuestionnaireAttribute;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.QuestionnaireRecord;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.provider.datapages.DataPagesCursor;
import com.ralsavik.tcmmodule.provider.datapages.DataPagesSelection;
import com.ralsavik.tcmmodule.provider.taskecgindex.TaskEcgIndexCursor;
import com.ralsavik.tcmmodule.provider.taskecgindex.TaskEcgIndexSelection;
import com.ralsavik.tcmmodule.provider.taskhwwearindex.TaskHwwearIndexCursor;
import com.ralsavik.tcmmodule.provider.taskhwwearindex.TaskHwwearIndexSelection;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportCursor;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportQuery;
import com.ralsavik.tcmmodule.provider.relax.RelaxIndexCursor;
import com.ralsavik.tcmmodule.provider.relax.RelaxIndexQuery;
import com.ralsavik.tcmmodule.provider.symptomrecord.SymptomRecordCursor;
import com.ralsavik.tcmmodule.provider.symptomrecord.SymptomRecordSelection;
import com.ralsavik.tcmmodule.provider.taskquestionnaire.TaskQuestionnaireCursor;
import com.ralsavik.tcmmodule.provider.taskquestionnaire.TaskQuestionnaireSelection;
import com.ralsavik.tcmmodule.provider.rawdata.RawDataCursor;
import com.ralsavik.tcmmodule.provider.rawdata.RawDataSelection;
import com.ralsavik.tcmmodule.provider.news.NewsCursor;
import com.ralsavik.tcmmodule.provider.news.NewsSelection;
import com.ralsavik.tcmmodule.provider.readecgindex.ReadEcgIndexCursor;
import com.ralsavik.tcmmodule.provider.readecgindex.ReadEcgIndexSelection;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper queries on the content provider tables.
 */

public class ProviderQueries {

    // —————————————————————— DataPagesCursor ——————————————————————

    /**
     * Gets the start time of the last data page with the specified page index.
     * The result is 0 if not found.
     */
    public static int getLastStartTime(Context context, int pageIndex) {
        // Several rows can share a page index and no ordering is set, so "last" is the final row
        // in the provider's default order. Only _id and starttime are projected because nothing
        // else is read.
        DataPagesSelection selection = new DataPagesSelection();
        selection.wherePageIndexIn(pageIndex);
        String[] columns = { "_id", "starttime" };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        // A null cursor and an empty result both give 0, so callers cannot tell "not found" from a
        // stored start time of 0.
        if (cursor == null) return 0;
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToLast();
        int timestamp = cursor.getStartTime();
        cursor.close();
        return timestamp;
    }

    /**
     * Gets the first and last page index of the ver-7 data pages.
     * The result is {0, 0} if not found.
     */
    public static int[] getRtDbPageIndex(Context context) {
        // The ver-7 pages are sorted by ascending _id, so the first and last rows give the page
        // indexes of the lowest-_id and highest-_id ver-7 pages, not the smallest and largest page
        // index values.
        DataPagesSelection selection = new DataPagesSelection();
        int[] vers = { 7 };
        selection.whereVerIn(vers);
        selection.orderByIdAscending();
        String[] columns = { "pageindex" };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new int[] {0, 0};
        if (cursor.getCount() == 0) {
            cursor.close();
            return new int[] {0, 0};
        }
        int pageIndexStart = 0, pageIndexEnd = 0;
        cursor.moveToFirst();
        // Each end is read in its own try block, so a failure on one end leaves only that slot at
        // 0. For example, a readable first row with index 12 and an unreadable last row gives {12,
        // 0}.
        try {
            pageIndexStart = cursor.getPageIndex();
        } catch (Exception ignored) { }
        cursor.moveToLast();
        try {
            pageIndexEnd = cursor.getPageIndex();
        } catch (Exception ignored) { }
        cursor.close();
        return new int[] {pageIndexStart, pageIndexEnd};
    }

    /**
     * Gets the first and last start time of the ver-7 data pages.
     * The result is {0, 0} if not found.
     */
    public static int[] getRecordTimeIndex(Context context) {
        // Unlike getRtDbPageIndex, this sorts by start time, so the first and last rows are the
        // smallest and largest ver-7 start times whatever their insertion order.
        DataPagesSelection selection = new DataPagesSelection();
        int[] vers = { 7 };
        selection.whereVerIn(vers);
        selection.orderByStartTimeAscending();
        String[] columns = { "starttime" };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        int startTimeStart = 0, startTimeEnd = 0;
        if (cursor == null || cursor.getCount() == 0) {
            return new int[] {startTimeStart, startTimeEnd};
        }
        cursor.moveToFirst();
        startTimeStart = cursor.getStartTime();
        cursor.moveToLast();
        startTimeEnd = cursor.getStartTime();
        cursor.close();
        return new int[] {startTimeStart, startTimeEnd};
    }

    /**
     * Gets the ver and the start time of each ver-7 and ver-8 data page.
     * When pageIndex is positive, only pages starting before the last page with that page index are included.
     */
    public static List<int[]> getRawPagesFrom(Context context, int pageIndex) {
        // With a positive pageIndex, the cut-off is the start time from getLastStartTime. If that
        // page index is absent, the cut-off is 0 and only pages with a start time below 0 could
        // pass the filter. Each entry is {ver, starttime}, in _id order.
        DataPagesSelection selection = new DataPagesSelection();
        if (pageIndex > 0) {
            int startTime = getLastStartTime(context, pageIndex);
            selection.whereVerIn(7, 8).and().whereStartTimeLessThan(startTime).orderByIdAscending();
        } else {
            selection.whereVerIn(7, 8).orderByIdAscending();
        }
        String[] columns = { "ver", "starttime" };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        List<int[]> result = new ArrayList<>();
        // moveToNext starts before the first row, so the loop reads every row. An empty or null
        // cursor leaves the list empty rather than returning null.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) result.add(new int[] {cursor.getVer(), cursor.getStartTime()});
        }
        return result;
    }

    /**
     * Gets at most 400 data pages stored after the first ver-7 page with the specified page index.
     * Ver-7 pages with a repeated start time are skipped.
     */
    public static List<PageBuffer> getPagesAfter(Context context, int pageIndex) {
        // Get the ID of the first ver-7 data page with the specified page index.
        DataPagesSelection selection;
        // id stays 0 when pageIndex is not positive or when no ver-7 page has that index. The main
        // query then takes the first 400 ver-7 and ver-8 pages by _id.
        long id = 0;
        if (pageIndex > 0) {
            selection = new DataPagesSelection();
            int[] vers = { 7 };
            selection.whereVerIn(vers).and();
            selection.wherePageIndexIn(pageIndex).orderByIdAscending();
            // Only _id is projected. The first row in ascending _id order is the anchor, the
            // earliest ver-7 page with the requested index.
            DataPagesCursor cursor = selection.query(context.getContentResolver(), new String[] { "_id" });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getId();
            }
            // A new selection is needed so the ver-7 and page-index filters of the anchor lookup
            // do not carry over into the main query.
            selection = new DataPagesSelection();
        } else {
            selection = new DataPagesSelection();
        }
        selection.whereVerIn(7, 8);    // Load both ver 7 and ver 8
        // With an anchor, a database-side limit would also count rows before the anchor. For
        // example, an anchor at the 500th row with a limit of 400 would return only rows the loop
        // then skips.
        if (id == 0) selection.limit(400);  // Load up to 400 pages.
        selection.orderByIdAscending();
        String[] columns = {
                "_id",
                "pageindex",
                "starttime",
                "ver",
                "raw"
        };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new ArrayList<>();
        List<Integer> startTimes = new ArrayList<>();
        List<PageBuffer> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            // With an anchor, the query has no row limit and the 400-page limit is applied here
            // to the pages after the anchor. The strict comparison excludes the anchor page itself;
            // with id 0, every row with a positive ID passes.
            if (cursor.getId() <= id) continue;
            // The size check runs before the add, so the list never grows past 400, and it runs
            // after the anchor skip, so rows up to the anchor are not counted.
            if (results.size() >= 400) break;
            boolean skip = false;
            // Only ver-7 pages are deduplicated, by start time, and the first one in _id order
            // wins; ver-8 pages are always kept. For example, ver-7 start times 100, 100 and 160
            // give two pages, and a ver-8 page at 100 is still added.
            if (cursor.getVer() == 7) {
                int startTime = cursor.getStartTime();
                if (startTimes.contains(startTime)) skip = true;
                else startTimes.add(startTime);
            }
            if (skip) continue;
            // Each result is a PageBuffer keyed by the row's page index, holding that row's raw
            // bytes added at position 0.
            PageBuffer page = new PageBuffer(cursor.getPageIndex());
            page.addPage(0, cursor.getRaw());
            results.add(page);
        }
        cursor.close();
        return results;
    }

    /**
     * Gets up to [limit] data pages starting at the specified start time.
     * @param startTime The start time of the desired range.
     * @param limit The page limit to query at a time.
     */
    public static List<PageBuffer> getPages(Context context, int startTime, int limit) {
        // Get the ID of the first ver-7 data page with the specified startTime.
        DataPagesSelection selection;
        // A start time of 0 or below returns an empty list at once, so the anchor lookup and the
        // main query both require a positive start time.
        long id = 0;
        if (startTime > 0) {
            selection = new DataPagesSelection();
            int[] vers = { 7 };
            selection.whereVerIn(vers).and();
            selection.whereStartTimeIn(startTime).orderByIdAscending();
            // The anchor is the lowest-_id ver-7 page whose start time equals startTime exactly.
            // If none matches, id stays 0 and the anchor check below skips nothing.
            DataPagesCursor cursor = selection.query(context.getContentResolver(), new String[] { "_id" });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getId();
            }
        } else {
            return new ArrayList<>();
        }
        selection = new DataPagesSelection();
        selection.whereVerIn(7, 8).and();    // Load both ver 7 and ver 8
        // Here the limit is applied in the database together with the start-time lower bound,
        // unlike getPagesAfter. Rows dropped by the loop below therefore still count toward the
        // limit, and fewer than limit pages can come back.
        selection.whereStartTimeGreaterOrEqual(startTime);
        selection.limit(limit);  // Load up to [limit] pages.
        selection.orderByIdAscending();
        String[] columns = {
                "_id",
                "pageindex",
                "starttime",
                "ver",
                "raw"
        };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new ArrayList<>();
        List<Integer> startTimes = new ArrayList<>();
        List<PageBuffer> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The comparison is strict, so the anchor page itself is kept, unlike getPagesAfter.
            // Rows with a lower _id are skipped even if their start time is at or above startTime.
            if (cursor.getId() < id) continue;
            boolean skip = false;
            // Same ver-7 start-time deduplication as in getPagesAfter: a later ver-7 row repeating
            // an earlier start time is dropped, and ver-8 rows pass through.
            if (cursor.getVer() == 7) {
                int startTimeThis = cursor.getStartTime();
                if (startTimes.contains(startTimeThis)) skip = true;
                else startTimes.add(startTimeThis);
            }
            if (skip) continue;
            PageBuffer page = new PageBuffer(cursor.getPageIndex());
            page.addPage(0, cursor.getRaw());
            results.add(page);
        }
        cursor.close();
        return results;
    }

    /**
     * Gets all the data pages with the specified ver.
     */
    public static List<PageBuffer> getAllPages(Context context, int ver) {
        List<PageBuffer> result = new ArrayList<>();
        DataPagesSelection selection = new DataPagesSelection();
        selection.whereVerIn(ver);
        selection.orderByIdAscending();
        String[] columns = { "pageindex" };
        // The first query projects only pageindex. It is used to count the pages and choose
        // between one full load and batched loads.
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        Logger.logDebug("getDataPage counts:" + cursor.getCount());
        if (cursor == null || cursor.getCount() <= 0) return result;
        // When the count fits in one batch, the counting cursor is closed and a second query
        // reloads the same rows with their raw bytes.
        if (cursor.getCount() <= 400) {
            cursor.close();
            // At most 400 pages: load them with a single query.
            selection = new DataPagesSelection();
            selection.whereVerIn(ver);
            selection.orderByIdAscending();
            columns = new String[] {"pageindex", "raw"};
            cursor = selection.query(context.getContentResolver(), columns);
            if (cursor == null || cursor.getCount() <= 0) return result;
            while (cursor.moveToNext()) {
                PageBuffer page = new PageBuffer(cursor.getPageIndex());
                page.addPage(0, cursor.getRaw());
                result.add(page);
            }
            cursor.close();
        } else {
            // count is the total number of pages. Each batch subtracts its own row count, and the
            // loop stops when count reaches 0 or a batch comes back empty. For example, 950 pages
            // load as batches of 400, 400 and 150, leaving count at 550, 150, then 0.
            int count = cursor.getCount();
            int startTime = 0;
            while (count > 0) {  // Load until there is no data page left.
                selection = new DataPagesSelection();
                selection.whereVerIn(ver);
                // The resume point is the start time of the previous batch's last row, and the
                // filter is strictly greater. A page sharing that exact start time is therefore
                // not fetched by the next batch. The first batch uses 0.
                selection.and().whereStartTimeGreaterThan(startTime);
                selection.limit(400);  // Loads up to 400 pages.
                selection.orderByIdAscending();
                columns = new String[] {"pageindex", "starttime", "raw"};
                cursor = selection.query(context.getContentResolver(), columns);
                if (cursor == null || cursor.getCount() <= 0) return result;
                while (cursor.moveToNext()) {
                    PageBuffer page = new PageBuffer(cursor.getPageIndex());
                    page.addPage(0, cursor.getRaw());
                    result.add(page);
                }
                count -= cursor.getCount();
                // The last row is taken in _id order, not in start-time order, so the next lower
                // bound is the start time of the highest-_id page in this batch.
                cursor.moveToLast();
                startTime = cursor.getStartTime();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Gets the data pages with the specified ver in batches of 400,
     * up to the start time of the last page whose datalen is below pageLen.
     */
    public static List<PageBuffer> getIncompletePages(Context context, int ver, int pageLen) {
        // The first query finds the pages of this ver whose datalen is below pageLen, in _id
        // order. It is used only for their count and for the start time of the last one.
        List<PageBuffer> result = new ArrayList<>();
        DataPagesSelection selection = new DataPagesSelection();
        selection.whereVerIn(ver);
        selection.and().whereDataLenLessThan(pageLen);
        selection.orderByIdAscending();
        DataPagesCursor cursor = selection.query(context.getContentResolver(), new String[] {"_id", "starttime"});
        if (cursor == null || cursor.getCount() <= 0) return result;
        cursor.moveToLast();
        // timestampEnd is the start time of the highest-_id short page and becomes the inclusive
        // upper bound for every batch.
        int timestampEnd = cursor.getStartTime();
        int count = cursor.getCount();
        cursor.close();
        int start = 0;
        // count is the number of short pages, but each batch subtracts every page it loads in the
        // range. The loop can therefore stop before reaching timestampEnd. For example, 3 short
        // pages with 1000 pages in range end after one batch of 400, since count drops to -397.
        while (count > 0) {
            selection = new DataPagesSelection();
            selection.whereVerIn(ver);
            // Batches resume after the start time of the previous batch's last row, with a strict
            // comparison, in the same way as getAllPages, starting from 0.
            selection.and().whereStartTimeGreaterThan(start);
            selection.and().whereStartTimeLessOrEqual(timestampEnd);
            selection.limit(400);  // Loads up to 400 pages.
            selection.orderByIdAscending();
            String[] columns = {"pageindex", "starttime", "raw"};
            cursor = selection.query(context.getContentResolver(), columns);
            if (cursor == null || cursor.getCount() <= 0) return result;
            while (cursor.moveToNext()) {
                PageBuffer page = new PageBuffer(cursor.getPageIndex());
                page.addPage(0, cursor.getRaw());
                result.add(page);
            }
            count -= cursor.getCount();
            cursor.moveToLast();
            start = cursor.getStartTime();
            cursor.close();
        }
        return result;
    }

    // —————————————————————— TaskEcgIndexCursor ——————————————————————

    public static List<TaskEcgIndex> getEcgIndexes(Context context, int taskId) {
        // The projection is null, so each TaskEcgIndex is built from a row with every column. A
        // null cursor returns null, while a task with no rows gives an empty list.
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        selection.whereTaskId(taskId);
        TaskEcgIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<TaskEcgIndex> result = new ArrayList<>();
        while (cursor.moveToNext()) result.add(new TaskEcgIndex(cursor));
        cursor.close();
        return result;
    }
    
    /**
     * Only rr_timestamp is projected. The list follows the provider's default order, since no
     * ordering is set.
     */
    public static List<Integer> getRrTimestamps(Context context, int taskId) {
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        selection.whereTaskId(taskId);
        String[] columns = { "rr_timestamp" };
        TaskEcgIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<Integer> result = new ArrayList<>();
        while (cursor.moveToNext()) result.add(cursor.getRrTimestamp());
        cursor.close();
        return result;
    }
    
    /**
     * Sums record_time over every ECG index row with no filter. The _id ordering does not change
     * the sum, and the sum is a plain int.
     */
    public static int getSumRecordTime(Context context) {
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        selection.orderByIdAscending();
        String[] columns = { "record_time" };
        TaskEcgIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        int sum = 0;
        while (cursor.moveToNext()) sum += cursor.getRecordTime();
        cursor.close();
        return sum;
    }

    /**
     * Same summation as getSumRecordTime, restricted to rows of one task id. No rows or a null
     * cursor gives 0.
     */
    public static int getSumRecordTimeForTask(Context context, int taskId) {
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        selection.whereTaskId(taskId);
        String[] columns = { "record_time" };
        TaskEcgIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        int sum = 0;
        while (cursor.moveToNext()) sum += cursor.getRecordTime();
        cursor.close();
        return sum;
    }

    /**
     * Rows are matched by the rr_timestamp of the given index rather than by its own id, and the
     * first row after ordering by _id with the true flag is used. The default of -1 for the
     * timestamp lets callers tell "not found" apart from a timestamp of 0.
     */
    public static int[] getEcgTimestampAndRecordTime(Context context, TaskEcgIndex ecgIndex) {
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        selection.whereRrTimestamp(ecgIndex.rr_timestamp).orderBy("_id", true);
        String[] columns = { "timestamp", "record_time" };
        TaskEcgIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new int[] {-1, 0};
        if (cursor.getCount() == 0) {
            cursor.close();
            return new int[] {-1, 0};
        }
        cursor.moveToNext();
        int timestamp = -1, recordTime = 0;
        // Both reads share one try block. If the timestamp is read and record_time then throws,
        // the result is {timestamp, 0}.
        try {
            timestamp = cursor.getTimestamp();
            recordTime = cursor.getRecordTime();
        } catch (Exception ignored) { }
        cursor.close();
        return new int[] {timestamp, recordTime};
    }

    // —————————————————————— TaskHwwearIndexCursor ——————————————————————

    /** Gets the latest hardware-wear index record (highest _id) whose task_id is below 100. */
    public static TaskHwwearIndex getLatestHwwearIndex(Context context) {
        // The projection is null, so the whole row is loaded. Only the row at the cursor's first
        // position is turned into the result, and rows with task_id of 100 or more never qualify.
        TaskHwwearIndexSelection selection = new TaskHwwearIndexSelection();
        selection.whereTaskIdLt(100).orderBy("_id", true);
        TaskHwwearIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        TaskHwwearIndex result = new TaskHwwearIndex(cursor);
        cursor.close();
        return result;
    }

    /**
     * Task ids come back in ascending task_id order. Duplicates are kept as they appear, since
     * nothing filters them.
     */
    public static List<Integer> getTaskIds(Context context) {
        TaskHwwearIndexSelection selection = new TaskHwwearIndexSelection();
        selection.orderByTaskIdAscending();
        String[] columns = { "task_id" };
        TaskHwwearIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        List<Integer> result = new ArrayList<>();
        if (cursor == null) return result;
        if (cursor.getCount() == 0) {
            cursor.close();
            return result;
        }
        while (cursor.moveToNext()) result.add(cursor.getTaskId());
        cursor.close();
        return result;
    }

    /**
     * The single task id is wrapped in a one-element array for the filter. When several rows
     * match, only the first is used.
     */
    public static TaskHwwearIndex getHwwearIndex(Context context, int taskId) {
        TaskHwwearIndexSelection selection = new TaskHwwearIndexSelection();
        selection.whereTaskId(new int[] { taskId });
        TaskHwwearIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        TaskHwwearIndex result = null;
        cursor.moveToNext();
        try {
            // A failure while building the object gives null, the same result as a missing row.
            result = new TaskHwwearIndex(cursor);
        } catch (Exception ignored) { }
        cursor.close();
        return result;
    }

    // —————————————————————— SlpReportCursor ——————————————————————

    /** Gets the total sleep minutes. */
    public static int getTotalSleepMinutes(Context context) {
        // Rows whose stage equals the empty string are excluded by the filter. The timestamp
        // ordering does not affect the total.
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereStageNotIn("");
        selection.orderBy("timestamp", false);
        String[] columns = { "slp_time", "slpoff_time" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        int result = 0;
        while (cursor.moveToNext()) result += (cursor.getSleepOffTime() - cursor.getSleepTime()) / 60;
        cursor.close();
        return result;
    }

    /** Gets the first timestamp of the sleep report of the specified sleepTime. */
    public static int getFirstSleepTimestamp(Context context, int sleepTime) {
        // Matches reports whose slp_time equals sleepTime exactly. The row at the first position
        // after ordering by timestamp with the false flag gives the result, and -1 marks "not
        // found".
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereSleepTimeIn(sleepTime);
        selection.orderBy("timestamp", false);
        String[] columns = { "timestamp" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return -1;
        cursor.moveToFirst();
        int result = cursor.getTimestamp();
        cursor.close();
        return result;
    }

    /** Gets the total count of the sleep reports. */
    public static int getSleepRecordCount(Context context) {
        // Only the row count matters, so a single small column is projected; the ordering has no
        // effect on the count.
        SleepReportQuery selection = new SleepReportQuery();
        selection.orderBy("timestamp", false);
        String[] columns = { "timestamp" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     * Gets all the distinct dates of sleep reports.
     */
    public static LinkedList<Calendar> getSleepDates(Context context) {
        SleepReportQuery selection = new SleepReportQuery();
        selection.orderBy("timestamp", false);
        String[] columns = { "date" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        LinkedList<Calendar> dates = new LinkedList<>();
        while (cursor.moveToNext()) {
            // The date column is split on "-" into year, month and day. Rows with fewer than three
            // parts are skipped, while non-numeric parts throw NumberFormatException out of the
            // method.
            String[] dateStr = cursor.getDate().split("-");
            if (dateStr.length<3) continue;
            int year = Integer.parseInt(dateStr[0]);
            int month = Integer.parseInt(dateStr[1]);
            int day = Integer.parseInt(dateStr[2]);
            Calendar today = Calendar.getInstance();
            // Clearing the time to 0 first resets the milliseconds, which set() leaves untouched.
            // Two Calendars for the same day then compare equal in the contains check below.
            today.setTimeInMillis(0);
            // Calendar months are zero-based, hence month-1. The contains check keeps only the
            // first Calendar for each date, preserving the timestamp ordering of first appearance.
            today.set(year, month-1, day, 0, 0, 0);
            if (!dates.contains(today)) dates.add(today);
        }
        cursor.close();
        return dates;
    }

    /**
     * Checks if the SleepReport record with the specified sleepTime exists.
     * @param sleepTime The key for selection.
     */
    public static boolean hasSleepRecord(Context context, int sleepTime) {
        // Only the count is needed. Any row whose slp_time equals sleepTime makes the result true.
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereSleepTimeIn(sleepTime);
        String[] columns = { "_id" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return false;
        return cursor.getCount() > 0;
    }

    /**
     * Gets the SleepReport data records whose timestamp is after the specified one from the database.
     * @param timestamp records with exactly this timestamp or an earlier one are left out.
     */
    public static List<SlpReportData> getSleepReports(Context context, int timestamp) {
        // The projection is null, so every column reaches SlpReportData. A null cursor returns
        // null, while no matching rows give an empty list.
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereTimestampAfter(timestamp);
        SleepReportCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<SlpReportData> slpReports = new ArrayList<>();
        while (cursor.moveToNext()) slpReports.add(new SlpReportData(cursor));
        cursor.close();
        return slpReports;
    }

    /**
     * Gets the first sleep time, in milliseconds, of the sleep reports selected one day after the specified date.
     */
    public static long getSleepTimeOfDay(Context context, Calendar date) {
        // The calendar's millisecond instant is converted to seconds and moved forward by 86400
        // seconds, one day. For example, a calendar at second S gives time = S + 86400.
        int time = (int) (date.getTimeInMillis()/1000) + 86400;
        SleepReportQuery selection1 = new SleepReportQuery();
        // Picks reports that started before that instant and ended at or after it, that is, a
        // sleep spanning the moment one day after the date. Sorting by slp_time makes the first
        // row the matching report with the earliest sleep start.
        selection1.whereSleepTimeBefore(time).and().whereSleepOffTimeAtLeast(time);
        selection1.orderBy("slp_time");
        String[] columns = new String[] {"slp_time"};
        SleepReportCursor cursor = selection1.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        if (cursor.moveToNext()) {
            int timestamp = cursor.getSleepTime();
            cursor.close();
            // The seconds value is multiplied by 1000L, so the product is computed as a long and
            // cannot overflow int.
            return timestamp*1000L;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Gets the SleepReportContent objects of the specified date.
     * @param date The date for query.
     */
    public static List<SleepReportContent> getSleepReportContents(Context context, Calendar date) {
        // The date is formatted as yyyy-MM-dd to match the date column exactly. Reports from other
        // dates are not considered, even if they overlap this day.
        String dateStr = TimeFormatter.format(date, "yyyy-MM-dd");
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereDateIn(dateStr);
        selection.orderBy("timestamp");
        SleepReportCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<SleepReportContent> contents = new ArrayList<>();
        while (cursor.moveToNext()) {
            int timestamp = cursor.getTimestamp();
            Integer timeOffset = cursor.getTimeOffset();
            String date2 = cursor.getDate();
            int sleepTime = cursor.getSleepTime();
            int sleepOffTime = cursor.getSleepOffTime();
            String report = cursor.getReport();
            // A missing rest heart rate becomes 0 rather than failing.
            int restHr = cursor.getRestHr() != null? cursor.getRestHr(): 0;
            String stage = cursor.getStage();
            String posture = cursor.getPosture();

            // The report text must split into exactly 11 comma-separated fields. Any other count
            // drops the row from the results.
            String[] reportStr = report.split(",");
            if (reportStr.length == 11) {
                contents.add(new SleepReportContent(timestamp, timeOffset.intValue(), date2,
                        sleepTime, sleepOffTime, reportStr,
                        StringUtils.joinInts(SleepStageCodec.decode(stage), ","), StringUtils.joinInts(PostureCodec.decodePostures(posture), ","),
                        restHr));
            }
        }
        cursor.close();
        // Keep only the reports that do not overlap any later report.
        List<SleepReportContent> result = new ArrayList<>();
        // Each report is compared only with reports after it in timestamp order. A report that
        // overlaps a later one is dropped, so in a chain of overlapping reports only the last
        // survives.
        for (int i=0; i<contents.size();) {
            SleepReportContent content = contents.get(i);
            boolean hasOverlap = false;
            for (int j=i+1; j<contents.size(); ++j) {
                SleepReportContent another = contents.get(j);
                // The test is inclusive, so touching ends count as overlap. For example, A
                // 100–200, B 150–300 and C 400–500 keep B and C; A 100–200 with B 200–300 also
                // drops A.
                if (content.sleepingTime <= another.sleepOffTime && content.sleepOffTime >= another.sleepingTime) {
                    hasOverlap = true;
                    break;
                }
            }
            if (!hasOverlap) result.add(content);
            ++i;
        }

        // The survivors are reordered by SleepReportContent's own compareTo, not by the timestamp
        // order used for the overlap check.
        Collections.sort(result);
        return result;
    }

    /**
     * Gets the sleep time and sleep-off time of each sleep report record without appendix in the specified date.
     * The first int[0] is sleep time; the second int[1] is sleep-off time.
     * The returned list is ordered by record ID.
     */
    public static List<int[]> getSleepIntervals(Context context, Calendar date) {
        // The date string must match the stored date exactly. The rows are ordered by _id and
        // carry only the three columns needed here.
        String dateStr = TimeFormatter.format(date, "yyyy-MM-dd");
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereDateIn(dateStr).orderBy("_id");
        String[] columns = { "slp_time", "slpoff_time", "appendix" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        // No matching rows give null, but rows that all carry an appendix give an empty list, so
        // callers must handle both cases.
        if (cursor == null || cursor.getCount() == 0) return null;
        List<int[]> intervals = new ArrayList<>();
        while (cursor.moveToNext()) {
            if (cursor.getAppendix() == null) intervals.add(new int[] {cursor.getSleepTime(), cursor.getSleepOffTime()});
        }
        cursor.close();
        return intervals;
    }

    public static long getMinSleepId(Context context) {
        SleepReportQuery selection = new SleepReportQuery();
        // Only rows with timestamp exactly 0 qualify. The first row after ordering by _id with the
        // true flag supplies the id.
        selection.whereTimestampIn(0).orderBy("_id", true);
        String[] columns = { "_id" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToNext();
        long id = 0;
        try {
            // A failure to read the id is printed and leaves 0, the same value as "not found".
            id = cursor.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return id;
    }

    /**
     * Gets the sleep intervals selected by the specified range.
     * The first int[0] is sleep time and the second int[1] is sleep-off time, which are both in seconds.
     */
    public static List<int[]> getSleepIntervalsInRange(Context context, int[] sleepRange) {
        List<int[]> result = new ArrayList<>();
        SleepReportQuery selection1 = new SleepReportQuery();
        // Selects every report with slp_time ≤ sleepRange[1] and slpoff_time ≥ sleepRange[0], so
        // any overlap counts, including touching ends. For example, the range {1000, 2000}
        // includes 500–1000 and excludes 2001–3000. sleepRange needs at least two elements.
        selection1.whereSleepTimeAtMost(sleepRange[1]).and().whereSleepOffTimeAtLeast(sleepRange[0]).orderByIdAscending();
        String[] columns = new String[] {"slp_time", "slpoff_time"};
        SleepReportCursor cursor = selection1.query(context.getContentResolver(), columns);
        if (cursor == null) return result;
        while (cursor.moveToNext()) {
            result.add(new int[] {cursor.getSleepTime(), cursor.getSleepOffTime()});
        }
        return result;
    }

    /** Gets a SleepReportContent object with the specified timestamp1 (in seconds). */
    public static SleepReportContent getSleepReportContent(Context context, int timestamp1) {
        SleepReportQuery selection = new SleepReportQuery();
        // The bounds are strict, so timestamp1 must lie inside a report, not on its start or end.
        // With limit 1, only one row is fetched, the first after ordering by _id with the true
        // flag.
        selection.whereSleepTimeBefore(timestamp1).and().whereSleepOffTimeAfter(timestamp1).limit(1).orderBy("_id", true);
        SleepReportCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        SleepReportContent result = null;
        cursor.moveToFirst();
        int timestamp = cursor.getTimestamp();
        Integer timeOffset = cursor.getTimeOffset();
        String date2 = cursor.getDate();
        int sleepTime = cursor.getSleepTime();
        int sleepOffTime = cursor.getSleepOffTime();
        String report = cursor.getReport();
        int restHr = cursor.getRestHr() != null? cursor.getRestHr(): 0;
        String stage = cursor.getStage();
        String posture = cursor.getPosture();

        // If the report field count is not 11, the result is null even though a matching row
        // exists, the same as "not found".
        String[] reportStr = report.split(",");
        if (reportStr.length == 11) {
            result = new SleepReportContent(timestamp, timeOffset.intValue(), date2,
                    sleepTime, sleepOffTime, reportStr,
                    StringUtils.joinInts(SleepStageCodec.decode(stage), ","), StringUtils.joinInts(PostureCodec.decodePostures(posture), ","),
                    restHr);
        }
        cursor.close();
        return result;
    }

    /** Gets the last SlpReportData object. */
    public static SlpReportData getLatestSleepReport(Context context) {
        SleepReportQuery selection = new SleepReportQuery();
        // Only rows with timestamp 0 qualify, ordered by slpoff_time with the true flag. The row
        // at the first position becomes the result, with every column loaded.
        selection.whereTimestampIn(0).orderBy("slpoff_time", true);
        SleepReportCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        SlpReportData result = new SlpReportData(cursor);
        cursor.close();
        return result;
    }

    public static int[] getSleepTimesById(Context context, long id) {
        SleepReportQuery selection = new SleepReportQuery();
        // Looks up one row by its _id. A missing row gives {0, 0}, as does a failure while reading
        // either time.
        selection.whereId(id);
        String[] columns = new String[] {"slp_time", "slpoff_time"};
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new int[] {0, 0};
        if (cursor.getCount() == 0) {
            cursor.close();
            return new int[] {0, 0};
        }
        cursor.moveToNext();
        int sleepTime = 0, sleepOffTime = 0;
        try {
            sleepTime = cursor.getSleepTime();
            sleepOffTime = cursor.getSleepOffTime();
        } catch (Exception ignored) { }
        cursor.close();
        return new int[] {sleepTime, sleepOffTime};
    }

    public static long getFirstRecordId(Context context, int sleepTime) {
        SleepReportQuery selection = new SleepReportQuery();
        // The sort and the limit of 1 make the cursor hold at most one row: the first by _id with
        // the true flag among rows whose slp_time equals sleepTime.
        selection.whereSleepTimeIn(sleepTime).orderBy("_id", true).limit(1);
        String[] columns = new String[] {"_id"};
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        long recordId = 0;
        try { recordId = cursor.getId(); } catch (Exception ignored) { }
        cursor.close();
        return recordId;
    }

    public static int getRestHeartRate(Context context, Calendar date) {
        // The calendar's instant in seconds. The window reaches back 86400*60 = 5,184,000 seconds,
        // 60 days, and forward to just before one day after it.
        int timeStart = (int) (date.getTimeInMillis()/1000);
        SleepReportQuery selection = new SleepReportQuery();
        // Rows are scanned in slpoff_time order with the true flag, and the first positive rest_hr
        // is returned. Null or non-positive values are skipped, and 0 means none in the window.
        selection.whereSleepOffTimeAtLeast(timeStart-86400*60).and()
                .whereSleepOffTimeBefore(timeStart+86400).orderBy("slpoff_time", true);
        String[] columns = { "rest_hr" };
        SleepReportCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        while (cursor.moveToNext()) {
            Integer restHr = cursor.getRestHr();
            if (restHr != null && restHr > 0) {
                cursor.close();
                return restHr;
            }
        }
        cursor.close();
        return 0;
    }

    // —————————————————————— RelaxIndexCursor ——————————————————————

    public static boolean hasRelaxRecord(Context context, int timestamp) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Existence check by exact start time, using only the row count.
        selection.whereStartTimeIn(timestamp);
        String[] columns = { "_id" };
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return false;
        return cursor.getCount() > 0;
    }

    public static boolean isRelaxEmpty(Context context) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // One row is enough to decide, hence limit 1. Only rows with a time offset above 0 count,
        // so a table holding only other rows is reported empty here, unlike isEmpty.
        selection.whereTimeOffsetAbove(0).limit(1);
        String[] columns = { "_id" };
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() <= 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public static boolean isEmpty(Context context) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Any row at all makes the table non-empty; unlike isRelaxEmpty, no filter is applied.
        selection.limit(1);
        String[] columns = { "_id" };
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return true;
        boolean empty = cursor.getCount() <= 0;
        cursor.close();
        return empty;
    }

    public static LinkedList<Calendar> getRelaxDates(Context context) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        selection.orderBy("timestamp", false);
        String[] columns = { "date", "enddate" };
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        // Both date and enddate are collected for every record, in timestamp order, so a record
        // that crosses midnight contributes both of its days.
        LinkedList<String> dates = new LinkedList<>();
        while (cursor.moveToNext()) {
            dates.add(cursor.getDate());
            dates.add(cursor.getEndDate());
        }
        cursor.close();
        LinkedList<Calendar> result = new LinkedList<>();
        String preDate = null;
        for (String date: dates) {
            // A date equal to the one just handled is skipped before parsing; the contains check
            // below still removes repeats that are not adjacent.
            if (date.equals(preDate)) continue;
            String[] dateStr = date.split("-");
            if (dateStr.length >= 3) {
                int year = Integer.parseInt(dateStr[0]);
                int month = Integer.parseInt(dateStr[1]);
                int day = Integer.parseInt(dateStr[2]);
                Calendar today = Calendar.getInstance();
                // As in getSleepDates, the time is cleared so that Calendars for the same day are
                // equal; months are zero-based, hence month-1.
                today.setTimeInMillis(0);
                today.set(year, month-1, day, 0, 0, 0);
                if (!result.contains(today)) result.add(today);
            }
            preDate = date;
        }
        return result;
    }

    /**
     * Gets the relaxation indexes in the specified date.
     * @param date The date for query.
     */
    public static List<RelaxIndex> getRelaxIndexesOfDay(Context context, Calendar date) {
        // The day is the window [dateTime, dateTime + 86400) in seconds. A record qualifies when
        // it starts before the window ends and ends after it begins.
        int dateTime = (int) (date.getTimeInMillis()/1000);
        RelaxIndexQuery selection = new RelaxIndexQuery();
        selection.whereStartTimeBefore(dateTime + 86400).and().whereEndTimeAfter(dateTime)
                .orderByTimestamp(true);
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<RelaxIndex> indexes = new ArrayList<>();
        while (cursor.moveToNext()) {
            boolean hasOverlap = false;
            // A row overlaps an accepted index when their spans intersect strictly and the row's
            // end is more than 60 seconds past the accepted start. For example, with 1000–2000
            // accepted, 1500–2500 is dropped (1500 > 60) but 900–1050 is kept (50).
            for (RelaxIndex relaxIndex: indexes) {
                if (cursor.getStartTime() < relaxIndex.endtime &&
                        cursor.getEndTime() > relaxIndex.starttime &&
                        cursor.getEndTime() - relaxIndex.starttime > 60) hasOverlap = true;
            }
            // Rows whose timestamp is 0 are kept even when they overlap. Accepted rows are
            // compared in the order the cursor returns them.
            if (!hasOverlap || cursor.getTimestamp() == 0) indexes.add(new RelaxIndex(cursor));
        }
        cursor.close();
        return sortByStartTime(indexes);
    }

    /**
     * Selection sort: it repeatedly takes the smallest starttime out of the input and appends it,
     * which leaves the passed list empty. Because the comparison is strict, ties keep their
     * original order.
     */
    private static List<RelaxIndex> sortByStartTime(List<RelaxIndex> before) {
        List<RelaxIndex> after = new ArrayList<>();
        while (before.size() > 0) {
            int min = Integer.MAX_VALUE, minIdx = 0;
            for (int i=0; i<before.size(); ++i) {
                RelaxIndex relaxIndex = before.get(i);
                if (relaxIndex.starttime < min) {
                    min = relaxIndex.starttime;
                    minIdx = i;
                }
            }
            RelaxIndex min1 = before.remove(minIdx);
            after.add(min1);
        }
        return after;
    }

    public static RelaxIndex getFirstRelaxIndex(Context context) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Only rows with timestamp 0 qualify. The first row after ordering by _id with the true
        // flag is turned into a RelaxIndex with every column.
        selection.whereTimestampIn(0).orderBy("_id", true);
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        RelaxIndex result = new RelaxIndex(cursor);
        cursor.close();
        return result;
    }

    public static long[] getRelaxIdAndStart(Context context) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Same row choice as getFirstRelaxIndex, but only the id and start time are read, returned
        // as longs in {id, starttime} order.
        selection.whereTimestampIn(0).orderBy("_id", true);
        String[] columns = new String[] {"_id", "starttime"};
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new long[] {0, 0};
        if (cursor.getCount() == 0) {
            cursor.close();
            return new long[] {0, 0};
        }
        cursor.moveToNext();
        long recordId = 0, startTime = 0;
        // Both reads share one try block. If the id is read and the start time then throws, the
        // result is {id, 0}.
        try {
            recordId = cursor.getId();
            startTime = cursor.getStartTime();
        } catch (Exception ignored) { }
        cursor.close();
        return new long[] {recordId, startTime};
    }

    // —————————————————————— SymptomRecordCursor ——————————————————————

    /** Gets all the available SymptomRecord records. */
    public static List<SymptomDataSet> getSymptomDataSets(Context context) {
        SymptomRecordSelection selection = new SymptomRecordSelection();
        // Rows are ordered by date with the true flag, then by time index ascending within a date.
        selection.orderBy("date", true).orderByTimeIndexAscending();
        String[] columns = {
                "timestamp", "date", "time_index",
                "symptoms", "manual_symptoms"
        };
        SymptomRecordCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<SymptomDataSet> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            SymptomDataSet record = new SymptomDataSet(cursor);
            // && binds tighter than ||, so a record is kept if its first symptom entry is
            // non-blank or its manual symptoms are non-null. For example, an empty symptom array
            // with manual symptoms is kept, while a blank first entry with null manual symptoms is
            // dropped.
            if ((record.getSymptomData().length > 0 && !record.getSymptomData()[0].isBlank() ||
                    record.getManualSymptoms() != null)) results.add(record);
        }
        cursor.close();
        return results;
    }

    /** Gets the SymptomRecord records whose timestamp is after the specified one, as an array. */
    public static SymptomDataSet[] getSymptomDataSetsAfter(Context context, int timestamp) {
        SymptomRecordSelection selection = new SymptomRecordSelection();
        // Unlike getSymptomDataSets, no content filter is applied. Blank records after the
        // timestamp are returned too, as an array.
        selection.whereTimestampGt(timestamp);
        String[] columns = {
                "timestamp", "date", "time_index",
                "symptoms", "manual_symptoms"
        };
        SymptomRecordCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<SymptomDataSet> results = new ArrayList<>();
        while (cursor.moveToNext()) results.add(new SymptomDataSet(cursor));
        return results.toArray(new SymptomDataSet[0]);
    }

    /**
     * Gets the SymptomDataSet object with the specified date.
     * @param date The date for query.
     * @param timeIndex The time index to specify the symptom data set in a day.
     */
    public static SymptomDataSet getSymptomDataSet(Context context, String date, int timeIndex) {
        SymptomRecordSelection selection = new SymptomRecordSelection();
        // The date string and the time index together pick one record, and only the first matching
        // row is read.
        selection.whereDate(date).and().whereTimeIndex(timeIndex);
        String[] columns = {
                "timestamp", "date", "time_index",
                "symptoms", "manual_symptoms"
        };
        SymptomRecordCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToNext();
        SymptomDataSet result = new SymptomDataSet(cursor);
        cursor.close();
        // A row with no usable content returns null, the same as a missing row, using the same
        // rule as getSymptomDataSets.
        if ((result.getSymptomData().length > 0 && !result.getSymptomData()[0].isBlank() ||
                result.getManualSymptoms() != null)) return result;
        return null;
    }

    /** Gets the modified SymptomRecord records, split into records with symptoms and blank records. */
    public static List<List<SymptomDataSet>> getSymptomDataGroups(Context context) {
        SymptomRecordSelection selection = new SymptomRecordSelection();
        // Only rows flagged as modified are read, ordered by date with the true flag.
        selection.whereModified(true).orderBy("date", true);
        String[] columns = {
                "timestamp", "date", "time_index",
                "symptoms", "manual_symptoms"
        };
        SymptomRecordCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<List<SymptomDataSet>> results = new ArrayList<>();
        List<SymptomDataSet> addList = new ArrayList<>();
        List<SymptomDataSet> deleteList = new ArrayList<>();
        while (cursor.moveToNext()) {
            SymptomDataSet record = new SymptomDataSet(cursor);
            // Records with an empty symptom array land in neither list. Content goes to the first
            // list and blank records to the second, so the result always holds exactly two lists,
            // in that order.
            if (record.getSymptomData().length > 0) {
                if (!record.getSymptomData()[0].isBlank() || record.getManualSymptoms() != null)
                    addList.add(record);
                else deleteList.add(record);
            }
        }
        cursor.close();
        results.add(addList);
        results.add(deleteList);
        return results;
    }

    // —————————————————————— TaskEcgIndexCursor ——————————————————————

    /** Gets the ECG index records whose timestamp is after the specified one. */
    public static List<TaskEcgIndex> getEcgIndexesAfter(Context context, int timestamp) {
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        // Returns every ECG index row with a timestamp above the given one, with all columns; a
        // null cursor gives null.
        selection.whereTimestampGt(timestamp);
        TaskEcgIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<TaskEcgIndex> results = new ArrayList<>();
        while (cursor.moveToNext()) results.add(new TaskEcgIndex(cursor));
        cursor.close();
        return results;
    }

    // —————————————————————— TaskHwwearIndexCursor ——————————————————————

    /** Gets the hardware-wear index records whose timestamp is after the specified one. */
    public static List<TaskHwwearIndex> getHwwearIndexes(Context context, int timestamp) {
        TaskHwwearIndexSelection selection = new TaskHwwearIndexSelection();
        // Same pattern for hardware-wear index rows: a timestamp strictly greater than the
        // argument, every column, and null only for a null cursor.
        selection.whereTimestampGt(timestamp);
        TaskHwwearIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<TaskHwwearIndex> results = new ArrayList<>();
        while (cursor.moveToNext()) results.add(new TaskHwwearIndex(cursor));
        cursor.close();
        return results;
    }

    // —————————————————————— RelaxIndexCursor ——————————————————————

    /** Gets the relaxation index records whose timestamp is after the specified one. */
    public static List<RelaxIndex> getRelaxIndexes(Context context, int timestamp) {
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Relaxation rows after the timestamp, with no overlap filtering or sorting, unlike
        // getRelaxIndexesOfDay.
        selection.whereTimestampAfter(timestamp);
        RelaxIndexCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<RelaxIndex> results = new ArrayList<>();
        while (cursor.moveToNext()) results.add(new RelaxIndex(cursor));
        cursor.close();
        return results;
    }

    // —————————————————————— TaskQuestionnaireCursor ——————————————————————

    /** Gets the attributes of all TaskQuestionnaire records. */
    public static List<QuestionnaireRecord> getQuestionnaireRecords(Context context) {
        TaskQuestionnaireSelection selection = new TaskQuestionnaireSelection();
        // Each row's attribute column holds JSON that Gson parses into QuestionnaireAttribute,
        // paired with the row's task id, in ascending _id order.
        selection.orderByIdAscending();
        String[] columns = { "task_id", "attribute" };
        TaskQuestionnaireCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<QuestionnaireRecord> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                QuestionnaireAttribute attr =
                        new Gson().fromJson(cursor.getAttribute(), QuestionnaireAttribute.class);
                results.add(new QuestionnaireRecord(cursor.getTaskId(), attr));
            } catch (Exception ignored) { }
        }
        return results;
    }

    /** Gets the TaskQuestionnaire records of the specified TaskId. */
    public static List<QuestionnaireRecord> getQuestionnaireRecordsForTask(Context context, int taskId) {
        TaskQuestionnaireSelection selection = new TaskQuestionnaireSelection();
        // Same parsing as getQuestionnaireRecords, limited to one task id, with no ordering set.
        selection.whereTaskId(taskId);
        String[] columns = { "task_id", "attribute" };
        TaskQuestionnaireCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<QuestionnaireRecord> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                QuestionnaireAttribute attr =
                        new Gson().fromJson(cursor.getAttribute(), QuestionnaireAttribute.class);
                results.add(new QuestionnaireRecord(cursor.getTaskId(), attr));
            } catch (Exception ignored) { }
        }
        return results;
    }

    /**
     * Gets the QuestionnaireData whose timestamp is after the specified one from the database.
     * @param timestamp records with exactly this timestamp or an earlier one are left out.
     */
    public static QuestionnaireData[] getQuestionnaireDataArray(Context context, int timestamp) {
        TaskQuestionnaireSelection selection = new TaskQuestionnaireSelection();
        // Every column is loaded, since QuestionnaireData is built from the whole row; the list is
        // returned as an array.
        selection.whereTimestampGt(timestamp);
        TaskQuestionnaireCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        List<QuestionnaireData> datas = new ArrayList<>();
        while (cursor.moveToNext()) datas.add(new QuestionnaireData(cursor));
        return datas.toArray(new QuestionnaireData[0]);
    }

    // —————————————————————— RawDataCursor ——————————————————————

    public static List<Long> getNonZeroIds(Context context) {
        RawDataSelection selection = new RawDataSelection();
        // Reads the ids of rows whose sync flag is false, in ascending _id order.
        selection.whereSyncIs(false).orderByIdAscending();
        String[] columns = { "_id" };
        RawDataCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return null;
        List<Long> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = 0;
            try {
                id = cursor.getId();
            } catch (Exception ignored) { }
            // Ids that are 0, or that could not be read, are left out. The id is then read again
            // from the cursor for the add.
            if (id != 0) results.add(cursor.getId());
        }
        cursor.close();
        return results;
    }

    public static boolean hasRecordAt(Context context, int timestamp) {
        RawDataSelection selection = new RawDataSelection();
        int[] types = { 7 };
        // True when any type-7 raw-data row has exactly this timestamp.
        selection.whereTypeIn(types).and().whereTimestampIn(timestamp);
        String[] columns = { "_id" };
        RawDataCursor cursor = selection.query(context.getContentResolver(), columns);
        boolean result = false;
        if (cursor!= null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    public static RawData getRawData(Context context, long rawDataId) {
        RawDataSelection selection = new RawDataSelection();
        // Looks up a single row by id, with every column, and builds RawData from the first row.
        selection.whereIdIn(rawDataId);
        RawDataCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        if (cursor != null) {
            RawData result = new RawData(cursor);
            cursor.close();
            return result;
        } else {
            return null;
        }
    }

    public static int getLatestTimestamp(Context context) {
        RawDataSelection selection = new RawDataSelection();
        // Ascending timestamp order with limit 1 yields the smallest timestamp among type-7 rows,
        // or 0 when there are none.
        selection.whereTypeIn(7).orderByTimestampAscending().limit(1);
        String[] columns = { "timestamp" };
        RawDataCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        cursor.moveToFirst();
        int result = cursor.getTimestamp();
        cursor.close();
        return result;
    }

    // —————————————————————— DataPagesCursor ——————————————————————

    public static int getFirstStartTime(Context context) {
        DataPagesSelection selection = new DataPagesSelection();
        int[] vers = { 7 };
        // Ascending start-time order with limit 1 yields the smallest ver-7 start time, or 0 when
        // there are none.
        selection.whereVerIn(vers).orderByStartTimeAscending().limit(1);
        String[] columns = { "starttime" };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        cursor.moveToFirst();
        int startTime = cursor.getStartTime();
        cursor.close();
        return startTime;
    }

    public static List<PageBuffer> getPagesByVersion(Context context, int startTime) {
        DataPagesSelection selection = new DataPagesSelection();
        selection.whereVerIn(7, 8).and().whereStartTimeLessThan(startTime);    // Query ver 7 and ver 8; only ver-7 pages are kept
        selection.orderByIdAscending();
        String[] columns = { "pageindex", "ver", "raw" };
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new ArrayList<>();
        List<Integer> pageIndexes = new ArrayList<>();
        List<PageBuffer> results = new ArrayList<>();
        // Ver-7 pages are deduplicated by page index, and the first one in _id order wins, so
        // repeated indexes from later rows are dropped.
        while (cursor.moveToNext()) {
            boolean skip = true;
            if (cursor.getVer() == 7) {
                int pageIndex = cursor.getPageIndex();
                if (!pageIndexes.contains(pageIndex)) {
                    pageIndexes.add(pageIndex);
                    skip = false;
                }
            }
            if (skip) continue;
            PageBuffer page = new PageBuffer(cursor.getPageIndex());
            page.addPage(0, cursor.getRaw());
            results.add(page);
        }
        cursor.close();
        return results;
    }

    public static List<PageBuffer> getPagesBetween(Context context, int[] startTimeRange) {
        // The lower bound is the start time of the ver-7 page picked by getStartTimeOfPage for
        // startTimeRange[0]. It can lie before that value, and it is 0 when no page qualifies. The
        // upper bound startTimeRange[1] is exclusive.
        int startTimeStart = getStartTimeOfPage(context, startTimeRange[0]);
        DataPagesSelection selection = new DataPagesSelection();
        selection.whereVerIn(7, 8).and();    // Load both ver 7 and ver 8
        selection.whereStartTimeGreaterOrEqual(startTimeStart).and().whereStartTimeLessThan(startTimeRange[1]);
        selection.orderByIdAscending();
        String[] columns = {"pageindex", "ver", "raw"};
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return new ArrayList<>();
        List<Integer> pageIndexes = new ArrayList<>();
        List<PageBuffer> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Deduplication here is by page index across both vers, so a ver-8 page that reuses
            // the index of an earlier ver-7 page is dropped, unlike getPagesAfter.
            if (pageIndexes.contains(cursor.getPageIndex())) continue;
            else pageIndexes.add(cursor.getPageIndex());
            PageBuffer page = new PageBuffer(cursor.getPageIndex());
            page.addPage(0, cursor.getRaw());
            results.add(page);
        }
        cursor.close();
        return results;
    }

    public static int getStartTimeOfPage(Context context, int timestamp) {
        DataPagesSelection selection = new DataPagesSelection();
        int[] vers = {7};
        // Among ver-7 pages starting at or before timestamp, one row is taken after ordering by
        // _id with the true flag. Its start time, or 0, is the result.
        selection.whereVerIn(vers).and().whereStartTimeLessOrEqual(timestamp)
                .orderById(true).limit(1);
        String[] columns = {"starttime"};
        DataPagesCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        cursor.moveToFirst();
        int result = cursor.getStartTime();
        cursor.close();
        return result;
    }

    // —————————————————————— RawDataCursor ——————————————————————

    public static int getLatestTimestampOfType(Context context, int time) {
        RawDataSelection selection = new RawDataSelection();
        // Among type-7 rows with a timestamp at or before time, one row is taken after ordering by
        // _id with the true flag, and 0 means none.
        selection.whereTypeIn(7).and().whereTimestampLe(time)
                .orderById(true).limit(1);
        String[] columns = { "timestamp" };
        RawDataCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        cursor.moveToFirst();
        int result = cursor.getTimestamp();
        cursor.close();
        return result;
    }

    public static List<RawData> getRawDataRange(Context context, int[] timeRange) {
        // The lower, inclusive bound comes from getLatestTimestampOfType, which gives 0 when
        // nothing matches.
        int timeLatest = getLatestTimestampOfType(context, timeRange[0]);
        RawDataSelection selection = new RawDataSelection();
        // The range runs from that record's timestamp, inclusive, to timeRange[1], exclusive, so a
        // record that began before timeRange[0] is included. For example, with {1000, 2000} and a
        // record at 950, rows from 950 up to 1999 are returned. No rows give null rather than an
        // empty list.
        selection.whereTypeIn(7).and().whereTimestampLt(timeRange[1])
                .and().whereTimestampGe(timeLatest).orderByTimestampAscending();
        RawDataCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<RawData> result = new ArrayList<>();
        while (cursor.moveToNext()) result.add(new RawData(cursor));
        cursor.close();
        return result;
    }

    // —————————————————————— NewsCursor ——————————————————————

    /** Gets all the news records. */
    public static List<News> getNewsList(Context context) {
        NewsSelection selection = new NewsSelection();
        // Every news row is loaded in _id order with the true flag. No rows, or a null cursor,
        // give an empty list rather than null.
        selection.orderById(true);
        NewsCursor cursor = selection.query(context.getContentResolver(), null);
        List<News> result = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0) return result;
        while (cursor.moveToNext()) result.add(new News(cursor));
        cursor.close();
        return result;
    }

    /** Gets the latest news ID on the device. The result is "0" if not found. */
    public static String getLatestNewsId(Context context) {
        NewsSelection selection = new NewsSelection();
        // The first row after ordering by _id with the true flag supplies news_id. The string "0"
        // is returned when there are no rows.
        selection.orderById(true).limit(1);
        String[] columns = {"news_id"};
        NewsCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return "0";
        cursor.moveToFirst();
        String result = cursor.getNewsId();
        cursor.close();
        return result;
    }

    /** Gets the total count of unread news. */
    public static int getNewsCount(Context context) {
        NewsSelection selection = new NewsSelection();
        // Counts rows whose unread column equals 1.
        selection.whereUnreadIn(1);
        String[] columns = {"news_id"};
        NewsCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /** Gets the count of all news records, selecting those whose ID is not 0. */
    public static int getNewsCountAll(Context context) {
        NewsSelection selection = new NewsSelection();
        // Counts rows whose _id is not 0.
        selection.whereIdNotIn(0L);
        String[] columns = {"news_id"};
        NewsCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null) return 0;
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /** Gets the ID of the news according to news ID. The result is 0 if not found. */
    public static long getNewsIdOf(Context context, String newsId) {
        NewsSelection selection = new NewsSelection();
        // Returns the _id of the first row with this news_id, or 0 when none.
        selection.whereNewsIdIn(newsId);
        String[] columns = {"_id"};
        NewsCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        cursor.moveToFirst();
        long result = cursor.getId();
        cursor.close();
        return result;
    }

    /** Gets the news according to news ID. The result is null if not found. */
    public static News getNews(Context context, String newsId) {
        NewsSelection selection = new NewsSelection();
        // Same lookup as getNewsIdOf, but every column is loaded into a News object.
        selection.whereNewsIdIn(newsId);
        NewsCursor cursor = selection.query(context.getContentResolver(), null);
        if (cursor == null || cursor.getCount() == 0) return null;
        cursor.moveToFirst();
        News result = new News(cursor);
        cursor.close();
        return result;
    }

    // —————————————————————— ReadEcgIndexCursor ——————————————————————

    public static int getEcgRawPageIndex(Context context) {
        ReadEcgIndexSelection selection = new ReadEcgIndexSelection();
        // The page column of the lowest-_id row, or 0 when the table is empty or the query fails.
        selection.orderByIdAscending().limit(1);
        String[] columns = new String[] {"page"};
        ReadEcgIndexCursor cursor = selection.query(context.getContentResolver(), columns);
        if (cursor == null || cursor.getCount() == 0) return 0;
        cursor.moveToFirst();
        int page = cursor.getPage();
        cursor.close();
        return page;
    }
}
