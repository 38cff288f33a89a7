/*
 * Turns heart-rate readings into wear time. loadJson parses a JSON array into HrData records and
 * adds them to a list that is kept across calls. buildSpans sorts that list by timestamp and cuts
 * it into TimeSpan runs wherever two consecutive readings are more than MAX_GAP_SECONDS apart or
 * cross local midnight. groupByDay then merges neighbouring spans from the same local day into
 * DailyWear totals, so it expects the time-ordered list that buildSpans returns. All times are
 * epoch seconds held in int.
 */
package com.ralsavik.tcm.hwawei;

import com.google.gson.Gson;
import com.ralsavik.tcm.hwawei.models.HrData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HrDataStore {

    /**
     * Largest gap in seconds between consecutive readings that still counts as one span: a 2100 s
     * gap joins, a 2101 s gap splits.
     */
    private static int MAX_GAP_SECONDS = 2100;

    /**
     * Grows with every loadJson call and is sorted in place by buildSpans.
     */
    private List<HrData> records;

    public HrDataStore() {
        records = new ArrayList<>();
    }

    /**
     * A malformed array is printed and nothing is added. Records whose hrp does not parse keep
     * whatever timestamp, type and value they already held.
     */
    public void loadJson(String jsonArray) {

        Gson gson = new Gson();
        HrData[] results = null;

        try {
            results = gson.fromJson(jsonArray, HrData[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (results != null) {
            for (HrData record : results) {
                record.parseData();
                records.add(record);
            }
        }
    }

    public List<DailyWear> groupByDay(List<TimeSpan> spans) {

        List<DailyWear> dailyWears = new ArrayList<DailyWear>();

        if (spans.size() > 0) {

            for (TimeSpan span : spans) {
                // Spans shorter than 60 seconds have zero whole minutes and are dropped, so
                // single-reading spans never reach a day.
                if (span.durationMinutes > 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(((long) span.startTime) * 1000);
                    // Start is in whole seconds, so the millisecond field is already zero and
                    // spans on the same day get exactly equal midnight dates.
                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
                    dailyWears.add(new DailyWear(c.getTime(), span.startTime, span.endTime, span.durationMinutes));
                }
            }
        }

        // Only adjacent entries merge. For example, 60 and 30 minute spans on one day become a
        // single entry of 90 minutes that ends where the second span ends.
        if (dailyWears.size() > 1) {
            DailyWear prevDaily = null;
            List<DailyWear> newList = new ArrayList<>();
            for (DailyWear dailyWear : dailyWears) {
                if (prevDaily != null) {
                    if (dailyWear.date.getTime() == prevDaily.date.getTime()) {
                        prevDaily.endTime = dailyWear.endTime;
                        prevDaily.wearMinutes += dailyWear.wearMinutes;
                        continue;
                    } else {
                        newList.add(prevDaily);
                    }
                }
                prevDaily = dailyWear;
            }
            // Appends the entry still being built unless the last stored entry has the same start
            // time.
            if(newList.size() == 0 || prevDaily.startTime != newList.get(newList.size() - 1).startTime){
                newList.add(prevDaily);
            }
            dailyWears = newList;
        }

        return dailyWears;
    }

    public List<TimeSpan> buildSpans() {

        List<HrDataStore.TimeSpan> spans = new ArrayList<>();

        if (records.size() > 0) {

            int spanEnd;
            int spanStart;
            int prevChecking;

            long nextDayTimeInSeconds;

            // The gap and day checks below depend on ascending timestamp order, which
            // HrData.compareTo gives.
            Collections.sort(records);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis((long) records.get(0).timestamp * 1000);
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
            // The following local midnight in the default time zone; any reading at or beyond it
            // closes the current span.
            nextDayTimeInSeconds = c.getTimeInMillis() / 1000;
            nextDayTimeInSeconds += (24 * 60 * 60);

            spanStart = records.get(0).timestamp;
            spanEnd = spanStart;
            prevChecking = spanStart;
            for (int i = 1; i < records.size(); i++) {
                HrData record = records.get(i);

                if (record.timestamp < nextDayTimeInSeconds) {
                    // The gap is measured from the previous reading, not from spanStart. With
                    // readings at 1000, 2000 and 5000, the reading at 2000 joins (gap 1000) and
                    // 5000 starts a new span (gap 3000), leaving span 1000..2000 of 16 minutes.
                    if (record.timestamp - prevChecking <= MAX_GAP_SECONDS) {
                        spanEnd = record.timestamp;
                    } else {
                        // gap over threshold, close the span
                        spans.add(new TimeSpan(spanStart, spanEnd));
                        spanStart = record.timestamp;
                        spanEnd = record.timestamp;
                    }

                } else {
                    // end day
                    spans.add(new TimeSpan(spanStart, spanEnd));
                    spanStart = record.timestamp;
                    spanEnd = record.timestamp;
                    // Steps by whole days, so readings several days apart still get the next
                    // midnight after them.
                    while (nextDayTimeInSeconds <= record.timestamp) {
                        nextDayTimeInSeconds += (24 * 60 * 60);
                    }
                }
                prevChecking = record.timestamp;
            }

            // Adds the span still open after the loop. In the example above that is 5000..5000
            // with zero minutes, and a lone reading likewise yields one zero-length span.
            if (spanStart != 0 && (spans.size() == 0 || prevChecking != spans.get(spans.size() - 1).startTime)) {
                spans.add(new TimeSpan(spanStart, spanEnd));
            }
        }

        return spans;
    }

    @Override
    public String toString() {
        String result = "hrDataList.size = " + records.size();
        return "" + result;
    }


    public class TimeSpan {
        public final int startTime;
        public final int endTime;
        public final int durationMinutes;

        public TimeSpan(int start, int end) {
            startTime = start;
            endTime = end;
            // Whole minutes, truncated: 1000 s gives 16.
            durationMinutes = Math.abs(endTime - startTime) / 60;
        }

        @Override
        public String toString() {
            return startTime + ":" + endTime + ",duration:" + durationMinutes;
        }
    }

    /**
     * Mutable so that groupByDay can extend endTime and add to wearMinutes when it merges same-day
     * spans.
     */
    public class DailyWear {
        public Date date;
        public int startTime;
        public int endTime;
        public int wearMinutes;

        public DailyWear(Date date, int startTime, int endTime, int wearMinutes) {
            this.date = date;
            this.startTime = startTime;
            this.endTime = endTime;
            this.wearMinutes = wearMinutes;
        }

        @Override
        public String toString() {
            String strResult = new SimpleDateFormat("yy/MM/dd").format(date.getTime());
            return strResult + "," + startTime + ":" + endTime + ",wear:" + wearMinutes;
        }
    }
}
