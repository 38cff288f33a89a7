/*
 * Merges the days that have sleep or relax records and turns them into calendar data or daily
 * reports. loadCalendarStatus returns its result directly, while the two report loaders call
 * onStart on the caller's thread. They then do their work on a new thread and report to the
 * LoadCallback from that thread.
 */
package com.ralsavik.tcm.services;

import android.content.Context;

import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcmmodule.managers.ProviderQueries;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecordLoader {

    /**
     * Result of loadCalendarStatus: dates is set on every return path, empty mirrors the
     * provider's emptiness check, and lastDate stays null when there is no sleep date.
     */
    public static class CalendarStatus {

        public List<Calendar> dates;
        public boolean empty;
        public Calendar lastDate;

    }


    public static CalendarStatus loadCalendarStatus(Context context) {
        CalendarStatus results = new CalendarStatus();

        // 沒資料
        results.empty = ProviderQueries.isEmpty(context);
        // With no records the method stops early with an empty list, leaving lastDate null.
        if (results.empty) {
            results.dates = new LinkedList<Calendar>();
            return results;
        }

        List<Calendar> sleepDates = ProviderQueries.getSleepDates(context);

        List<Calendar> relaxDates = ProviderQueries.getRelaxDates(context);

        // 聯集
        List<Calendar> all = new LinkedList<Calendar>();
        all.addAll(sleepDates);
        all.addAll(relaxDates);

        // lastDate is the final sleep entry in the order the query returns it, taken before
        // sorting.
        if (sleepDates != null && sleepDates.size() > 0) {
            results.lastDate = sleepDates.get(sleepDates.size() - 1);
        }

        // 排序
        Collections.sort(all);

        // 去重
        Calendar previous = null;
        List<Calendar> distinct = new LinkedList<Calendar>();
        for (Calendar calendar : all) {
            // Sorting made equal days adjacent, so checking only the previous entry removes
            // repeats: [d1, d1, d2] becomes [d1, d2].
            if (calendar.equals(previous)) continue;
            distinct.add(calendar);
            previous = calendar;
        }
        results.dates = distinct;

        return results;
    }

    public static void loadDailyReport(final Context context, final LoadCallback callback, final Calendar today) {
        callback.onStart(null);

        final Thread task = new Thread(new Runnable() {


            @Override
            public void run() {
                try {
                    DailyReport report = DailyReport.build(context, today);
                    // A null report counts as an error; an exception thrown by onSuccess is also
                    // caught below and reported through onError.
                    if (report == null)
                        callback.onError(new Exception("Not found"));
                    else
                        callback.onSuccess(report);
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
        task.start();
    }

    public static void loadRecentReports(final Context context, final Calendar today, final LoadCallback callback) {
        callback.onStart(null);

        final Thread task = new Thread(new Runnable() {


            @Override
            public void run() {
                try {
                    List<Calendar> sleepDates = ProviderQueries.getSleepDates(context);

                    List<Calendar> relaxDates = ProviderQueries.getRelaxDates(context);

                    // 聯集
                    List<Calendar> all = new LinkedList<Calendar>();
                    all.addAll(sleepDates);
                    all.addAll(relaxDates);

                    // 排序
                    Collections.sort(all);

                    // 計算範圍
                    Calendar seed = Calendar.getInstance();
                    // Zeroing the instant first keeps the current seconds and milliseconds out of
                    // the boundaries, since set only overwrites year through minute.
                    seed.setTimeInMillis(0);
                    seed.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0);
                    long end = seed.getTimeInMillis();
                    // Month arithmetic clamps the day: today 31 May gives end 31 May 00:00 and
                    // start 28 or 29 Feb 00:00; a record stamped after midnight today falls
                    // outside.
                    seed.add(Calendar.MONTH, -3);
                    long start = seed.getTimeInMillis();

                    // 三個月內 + 去重
                    Calendar previous = null;
                    List<Calendar> last3m = new LinkedList<Calendar>();
                    for (Calendar day : all) {
                        // Both bounds are inclusive; previous advances only on kept days, so
                        // repeats remain adjacent for the check.
                        if (day.getTimeInMillis() <= end && day.getTimeInMillis() >= start && !day.equals(previous)) {
                            last3m.add(day);
                            previous = day;
                        }
                    }

                    // 產生近期日報
                    List<DailyReport> results = new LinkedList<DailyReport>();
                    for (Calendar day : last3m) {
                        DailyReport dr = DailyReport.build(context, day);
                        // Days with no report are skipped silently, so the list may be shorter
                        // than last3m or empty.
                        if (dr != null) {
                            results.add(dr);
                        }
                    }

                    // 回傳
                    callback.onSuccess(results);
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });

        task.start();
    }

}
