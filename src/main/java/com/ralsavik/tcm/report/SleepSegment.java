/*
 * Turns one stored sleep report into a segment for the daily report. Start and end are shifted by
 * the device time offset, and the report metrics are copied. The per-point stage list is parsed
 * and smoothed by four passes whose order matters, since each pass sees the output of the one
 * before. Postures are padded or cut to the stage count. Stage counts are then scaled to minutes
 * of the segment's real length. The counting uses stage codes 1 wake, 3 deep, -1 light and -2 REM,
 * with 0 marking a gap.
 */
package com.ralsavik.tcm.report;

import android.util.Log;

import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.util.DeviceConfig;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.util.Calendar;

/**
 * Class holding one sleep segment for daily report
 */

public class SleepSegment {
    public double sleepQI;
    public double totalSleepMinutes;
    public double deepSleepPercent;
    public double deepSlpSeg;
    public double sleepLatency;
    public double goBedTime;
    public double awakeMinutes;
    public double lightMinutes;
    public double remMinutes;
    public double deepSleepMinutes;
    public double dataQty;
    public double respDI;
    public double sleepEffect;
    /**
     * One stage code per point; any value other than 1, 3, -1 or -2 is left out of the stage
     * counts.
     */
    public int[] stages;
    /**
     * Matches the stage count in length whenever stages is non-empty.
     */
    public int[] postures;
    public Calendar startTime;
    public Calendar endTime;

    private SleepSegment() {
    }

    public static SleepSegment fromContent(SleepReportContent content) {
        SleepSegment segment = new SleepSegment();
        int deviceTimeOffset = DeviceConfig.resolveTimeOffset(content.timeOffset);

        segment.startTime = Calendar.getInstance();
        segment.startTime.setTimeInMillis((long) (content.sleepingTime + deviceTimeOffset) * 1000L);

        segment.endTime = Calendar.getInstance();
        segment.endTime.setTimeInMillis((long) (content.sleepOffTime + deviceTimeOffset) * 1000L);

        segment.dataQty = content.sleepReport.dataQty;
        segment.sleepQI = content.sleepReport.sleepQI;
        segment.respDI = content.sleepReport.respDI;
        segment.goBedTime = content.sleepReport.goBedTime;
        segment.sleepLatency = content.sleepReport.sleepLatency;
        segment.sleepEffect = content.sleepReport.sleepEffect;

        // Overwritten by the stage counting and scaling below.
        segment.totalSleepMinutes = content.sleepReport.totalSlpTime;
        // Percent of deep sleep in the report; for example, 90 deep of 360 total gives 25.0, and
        // the float literal keeps the division fractional.
        segment.deepSleepPercent = content.sleepReport.deepSlpTime * 100.0F / content.sleepReport.totalSlpTime;
        segment.deepSlpSeg = content.sleepReport.deepSlpSeg;

        // Parsed from a comma-separated string into one int per point.
        segment.stages = StringUtils.splitToInts(content.sleepStage, ",");

        // first fix 0 gaps
        fillZeroGaps(segment.stages);

        // then fill 1 gaps
        absorbShortRuns(segment.stages);

        // then delete -2 if it's too early
        clearEarlyRem(segment.stages);

        // must delete -2 after 1
        clearRemAfterAwake(segment.stages);

        int len = segment.stages.length;
        int[] postures = StringUtils.splitToInts(content.getPostures(), ",");
        // Example: 5 stages with 3 postures copies 3 and pads 2 zeros, while 7 postures keeps the
        // first 5. With no stages the parsed postures are kept as they are.
        if (postures.length != len && len != 0) {
            segment.postures = new int[len];
            int p;
            for (p = 0; p < len && p < postures.length; p++) {
                segment.postures[p] = postures[p];
            }
            while (p < len) {
                segment.postures[p] = 0;
                p++;
            }
        } else {
            segment.postures = postures;
        }

        segment.totalSleepMinutes = 0;
        segment.deepSleepMinutes = 0;
        segment.lightMinutes = 0;
        segment.remMinutes = 0;
        segment.awakeMinutes = 0;

        // Points with other codes, such as remaining 0 gaps, add to no count; the log shows them
        // as U.
        for (int ch : segment.stages) {
            switch (ch) {
                case 1:
                    segment.awakeMinutes++;
                    segment.totalSleepMinutes++;
                    break;
                case 3:
                    segment.deepSleepMinutes++;
                    segment.totalSleepMinutes++;
                    break;
                case -2:
                    segment.remMinutes++;
                    segment.totalSleepMinutes++;
                    break;
                case -1:
                    segment.lightMinutes++;
                    segment.totalSleepMinutes++;
                    break;
            }
        }

        Log.d("DailySleep", "T=" + segment.totalSleepMinutes + ", D=" + segment.deepSleepMinutes + ", L=" + segment.lightMinutes + ", R=" + segment.remMinutes + ", W=" + segment.awakeMinutes + ", U=" + (segment.stages.length - segment.totalSleepMinutes));

        // scale
        if (segment.totalSleepMinutes > 0.0) {
            // Counts are converted to minutes in proportion to the segment's length in whole
            // minutes. For example, 480 minutes with 400 counted points, 100 of them deep, gives
            // 100 * 480 / 400 = 120 deep minutes. With no counted points every count and the total
            // stay 0.
            int segmentMinutes = (content.sleepOffTime - content.sleepingTime) / 60;
            segment.deepSleepMinutes *= segmentMinutes;
            segment.deepSleepMinutes /= segment.totalSleepMinutes;

            segment.lightMinutes *= segmentMinutes;
            segment.lightMinutes /= segment.totalSleepMinutes;

            segment.remMinutes *= segmentMinutes;
            segment.remMinutes /= segment.totalSleepMinutes;

            segment.awakeMinutes *= segmentMinutes;
            segment.awakeMinutes /= segment.totalSleepMinutes;

            // The total becomes the full segment length, so the four stage minutes sum to it.
            segment.totalSleepMinutes = segmentMinutes;
        }

        return segment;
    }

    /**
     * Fills each run of fewer than 10 zeros once a nonzero point ends it. Because previousValue
     * starts at 1, a short gap at the start always fills as wake. Runs of 10 or more, and zeros at
     * the end of the array, stay 0. For example, [-1,0,0,3] becomes [-1,-1,-1,3]. Arrays shorter
     * than 2 are left as they are.
     */
    private static void fillZeroGaps(int[] sleepPoints) {
        int n = sleepPoints.length;
        if (n < 2) {
            return;
        }

        int startZero = -1;
        int endZero = -1;
        int previousValue = 1;
        for (int t = 0; t < n; t++) {
            int chart = sleepPoints[t];
            if (chart == 0) {
                if (startZero == -1) {
                    startZero = t;
                }
                endZero = t + 1;
            } else {
                if (startZero != -1) {
                    if ((endZero - startZero) < 10) {
                        // if previous value is the same as current value, fill all with that value
                        if (previousValue == chart) {
                            for (int x = startZero; x < endZero; x++) {
                                sleepPoints[x] = chart;
                            }
                            // else if previous is REM, fill all with light sleep, can't have REM right after zero
                        } else if (previousValue == -2) {
                            for (int x = startZero; x < endZero; x++) {
                                sleepPoints[x] = -1;
                            }
                            // else fill all with previous point
                        } else {
                            for (int x = startZero; x < endZero; x++) {
                                sleepPoints[x] = previousValue;
                            }
                        }
                    }
                    startZero = -1;
                    endZero = -1;
                }

                previousValue = chart;
            }
        }
    }

    /**
     * Any run of non-wake points, zeros included, is tested when a wake point ends it. For
     * example, [3,1,-1,-1,1] becomes all 1, while a run at the end of the array with no wake after
     * it is kept.
     */
    private static void absorbShortRuns(int[] sleepPoints) {
        int n = sleepPoints.length;
        if (n < 2) {
            return;
        }

        int startRun = -1;
        int endRun = -1;
        for (int t = 0; t < n; t++) {
            int chart = sleepPoints[t];
            if (chart != 1) {
                if (startRun == -1) {
                    startRun = t;
                }
                endRun = t + 1;
            } else {
                // turn non-wake runs of 3 points or fewer before a wake point into wake
                if (startRun != -1) {
                    if ((endRun - startRun) <= 3) {
                        for (int x = startRun; x < endRun; x++) {
                            sleepPoints[x] = chart;
                        }
                    }

                    startRun = -1;
                    endRun = -1;
                }
            }
        }
    }

    /**
     * A REM run that starts before index 30 becomes light when a non-REM point ends it, even if it
     * reaches past 30. The scan returns at the first non-REM point from index 30 on, or at a REM
     * run starting there. A REM run that reaches the end of the array is kept. For example, REM at
     * points 5 through 8 becomes light.
     */
    private static void clearEarlyRem(int[] sleepPoints) {
        // remove REM sleep within the first 30 points
        int n = sleepPoints.length;
        if (n < 2) {
            return;
        }

        int startRun = -1;
        int endRun = -1;
        for (int t = 0; t < n; t++) {
            int ch = sleepPoints[t];
            if (ch == -2) {
                if (startRun == -1) {
                    if (t < 30) {
                        startRun = t;
                    } else {
                        return;
                    }
                }
                endRun = t + 1;
            } else {
                if (startRun != -1) {
                    for (int x = startRun; x < endRun; x++) {
                        sleepPoints[x] = -1;
                    }
                    startRun = -1;
                    endRun = -1;

                }

                if (t >= 30) {
                    return;
                }
            }
        }
    }

    /**
     * A REM run becomes light when the non-REM point before it is wake; previous starts at 1, so a
     * REM run at the very start is converted too. The run only changes once a non-REM point ends
     * it, so a run reaching the end of the array is kept. For example, [1,-2,-2,-1] becomes
     * [1,-1,-1,-1], while [3,-2,-1] is unchanged.
     */
    private static void clearRemAfterAwake(int[] sleepPoints) {
        int n = sleepPoints.length;
        if (n < 2) {
            return;
        }

        int startRem = -1;
        int endRem = -1;
        int previous = 1;
        for (int t = 0; t < n; t++) {
            int ch = sleepPoints[t];
            if (ch == -2) {
                if (startRem == -1) {
                    startRem = t;
                }

                endRem = t + 1;

            } else {
                if (startRem != -1) {
                    if (previous == 1) {
                        for (int x = startRem; x < endRem; x++) {
                            sleepPoints[x] = -1;
                        }
                    }
                    startRem = -1;
                    endRem = -1;
                }

                previous = ch;
            }
        }
    }
}
