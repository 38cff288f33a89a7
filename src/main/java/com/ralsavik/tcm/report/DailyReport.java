/*
 * Builds the summary for one selected day from provider queries: sleep segments, resting heart
 * rate, relax segments, relax time and the median relax value outside sleep. Sleep contents become
 * SleepSegment objects and relax indices become RelaxSegment lists, while earliest and latest
 * track the span they all cover. countRelaxOutsideSleep adds to one list of relax values shared
 * across all indices, so the median covers the whole day. The display range starts as the full
 * selected day, is capped at the current time and is then narrowed to the data span. The
 * constructor is private, so reports are only made through build.
 */
package com.ralsavik.tcm.report;

import android.content.Context;

import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class holding everything for daily report
 */

public class DailyReport {
    public long sleepTimeOfDay;
    /**
     * Holds the restHr of the last sleep content in the list; stays 0 when there is none.
     */
    public int sleepRestHr;
    public int restHeartRate;
    public LinkedList<SleepSegment> sleepSegments;
    /**
     * Relax seconds clipped to the selected day; left at 0 when there are no relax indices.
     */
    public int relaxSeconds;
    /**
     * Seconds of relax points that fall inside the day but outside every sleep period.
     */
    public int relaxOutsideSleep;
    /**
     * Upper median of the relax values counted outside sleep, 0 when there are none.
     */
    public int relaxMedian;
    public LinkedList<RelaxSegment> relaxSegments;
    public Calendar rangeStart;
    public Calendar rangeEnd;

    private DailyReport() {
    }

    public static DailyReport build(Context context, Calendar daySelected) {
        List<SleepReportContent> sleepingReports = ProviderQueries.getSleepReportContents(context, daySelected);
        List<RelaxIndex> relaxIndices = ProviderQueries.getRelaxIndexesOfDay(context, daySelected);

        DailyReport report = new DailyReport();
        report.sleepTimeOfDay = ProviderQueries.getSleepTimeOfDay(context, daySelected);
        report.restHeartRate = ProviderQueries.getRestHeartRate(context, daySelected);
        // Millisecond span covered by sleep and relax data; 0 marks that no segment has been seen
        // yet.
        long earliest = 0;
        long latest = 0;

        report.sleepSegments = new LinkedList<>();
        // first handle sleep report, create calendars
        if (sleepingReports != null) {
            for (SleepReportContent content : sleepingReports) {
                SleepSegment segment = SleepSegment.fromContent(content);
                report.sleepRestHr = content.restHr;
                report.sleepSegments.add(segment);

                long utcSegStart = segment.startTime.getTimeInMillis();
                long utcSegEnd = segment.endTime.getTimeInMillis();
                if (earliest == 0) {
                    earliest = utcSegStart;
                    latest = utcSegEnd;

                } else {
                    if (earliest > utcSegStart) {
                        earliest = utcSegStart;
                    }
                    if (latest < utcSegEnd) {
                        latest = utcSegEnd;
                    }
                }
            }
        }

        // count relax time outside sleep
        report.relaxOutsideSleep = 0;

        report.relaxSegments = new LinkedList<>();
        int relaxDuration = 0;
        // Only an index whose start equals the one just before it is skipped, so duplicates must
        // be adjacent to be dropped.
        int previousTimestamp = -1;
        if (relaxIndices.size() > 0) {
            LinkedList<Integer> relaxValues = new LinkedList<>();
            for (RelaxIndex index : relaxIndices) {

                if (index.starttime == previousTimestamp) {
                    continue;
                } else {
                    previousTimestamp = index.starttime;
                }

                LinkedList<RelaxSegment> segments = RelaxSegment.fromRelaxIndex(index);
                report.relaxSegments.addAll(segments);

                // collect relax points outside sleep time and count their time
                report.relaxOutsideSleep += countRelaxOutsideSleep(daySelected, report.sleepTimeOfDay, index, report.sleepSegments, relaxValues);

                // Start and end are unix seconds; the cast to long comes before multiplying, so
                // the milliseconds do not overflow int.
                long utcSegSt = (long) index.starttime * 1000L;
                long utcSegEd = (long) index.endtime * 1000L;

                if (earliest == 0 || earliest > utcSegSt) {
                    earliest = utcSegSt;
                }
                if (latest == 0 || latest < utcSegEd) {
                    latest = utcSegEd;
                }

                // Clipping to the range from midnight to midnight plus 86,400,000 ms keeps only
                // the part inside the selected day. For example, an index from 23:00 the day
                // before to 01:00 counts 3,600 seconds. The unclipped values have already widened
                // earliest and latest above.
                if (utcSegSt < daySelected.getTimeInMillis()) {
                    utcSegSt = daySelected.getTimeInMillis();
                }
                if (utcSegEd > daySelected.getTimeInMillis() + 60L * 24L * 60L * 1000L) {
                    utcSegEd = daySelected.getTimeInMillis() + 60L * 24L * 60L * 1000L;
                }

                relaxDuration += (int) ((utcSegEd - utcSegSt) / 1000L);
            }

            report.relaxSeconds = relaxDuration;
            int count = relaxValues.size();
            if (count == 0) {
                report.relaxMedian = 0;
            } else {
                Collections.sort(relaxValues);
                // With 4 values mid is 2, the upper of the two middle values; with 5 values mid is
                // 2, the exact middle.
                int mid = count / 2;
                report.relaxMedian = relaxValues.get(mid);
            }

        } else {
            report.relaxMedian = 0;
        }

        report.rangeStart = Calendar.getInstance();
        report.rangeEnd = Calendar.getInstance();

        long midNight = daySelected.getTimeInMillis();
        // Last millisecond of the selected day.
        long endOfDay = midNight + 24L * 60L * 60L * 1000L - 1L;
        long now = System.currentTimeMillis();

        // For today the range ends at the current time instead of at the end of the day.
        if (endOfDay > now) {
            endOfDay = now;
        }

        // The range is then narrowed to the data span; for example, data from 01:30 to 07:15 on a
        // past day gives a range of 01:30 to 07:15.
        if (earliest > midNight) {
            midNight = earliest;
        }

        if (latest < endOfDay) {
            endOfDay = latest;
        }

        report.rangeStart.setTimeInMillis(midNight);
        report.rangeEnd.setTimeInMillis(endOfDay);

        return report;
    }

    /**
     * Appends relax values of points inside the day and outside every sleep period to relaxValues.
     * Returns the number of points appended by this call times seconds per point.
     */
    private static int countRelaxOutsideSleep(Calendar daySelected, long sleepTimeOfDay, RelaxIndex index, List<SleepSegment> sleepSegments, List<Integer> relaxValues) {
        // get midnight of the selected day, in unix timestamp
        int startTimeOfDay = (int) (daySelected.getTimeInMillis() / 1000L);
        // Day bounds in unix seconds; the check below keeps points equal to either bound.
        int endTimeOfDay = startTimeOfDay + 60 * 60 * 24; // plus one day

        // step 1: get starttime & endtime of relax index
        int relaxStart = index.starttime;
        // The index's points are spread evenly over this many seconds.
        int relaxDuration = index.endtime - index.starttime;

        byte[] relaxBytes = index.getRiBytes();
        int xPoints = relaxBytes.length;

        // step2: sleep segments
        int segCount = sleepSegments.size();
        // Sleep periods as unix seconds, rebuilt on each call from the same segments.
        List<Integer> segStart = new LinkedList<>();
        List<Integer> segEnd = new LinkedList<>();
        for (int seg = 0; seg < segCount; seg++) {
            SleepSegment segment = sleepSegments.get(seg);
            segStart.add((int) (segment.startTime.getTimeInMillis() / 1000L));
            segEnd.add((int) (segment.endTime.getTimeInMillis() / 1000L));
        }

        // A nonzero sleepTimeOfDay adds one more period, running from it to the end of the
        // selected day.
        if (sleepTimeOfDay != 0) {
            segStart.add((int) (sleepTimeOfDay / 1000L));
            segEnd.add((int) ((daySelected.getTimeInMillis() + 24L * 60L * 60L * 1000L) / 1000L));
            segCount++;
        }

        // step 3: count
        int valuesBefore = relaxValues.size();
        for (int x = 0; x < xPoints; x++) {
            // Multiplying before dividing keeps the offset exact; for example, starttime 1000,
            // duration 600 and 10 points put point 3 at 1000 + 1800 / 10 = 1180.
            int unixTs = relaxStart + (x * relaxDuration / xPoints);

            // If this point is not within the selected day, skip
            if (unixTs < startTimeOfDay || unixTs > endTimeOfDay) {
                continue;
            }

            boolean duringSleep = false;

            // Is this point during sleep?
            for (int seg = 0; seg < segCount; seg++) {
                // Bounds are strict, so a point exactly at a period's start or end counts as
                // outside sleep.
                if (unixTs > segStart.get(seg) && unixTs < segEnd.get(seg)) {
                    duringSleep = true;
                    break;
                }
            }

            if (!duringSleep) {
                relaxValues.add((int) relaxBytes[x]);
            }
        }

        if (xPoints == 0) {
            return 0;
        } else {
            // Each appended point stands for duration / points seconds, so 10 points over 600
            // seconds with 4 appended returns 240. An empty byte array returns 0 instead of
            // dividing by zero.
            return ((relaxValues.size() - valuesBefore) * relaxDuration) / xPoints;
        }
    }
}
