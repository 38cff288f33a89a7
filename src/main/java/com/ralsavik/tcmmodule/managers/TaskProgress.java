/*
 * Tracks a schedule of dated periods and builds per-period progress snapshots that combine band
 * wear, ECG recording time and questionnaire answers. Period dates arrive as "Y-M-D" strings
 * through updatePeriods, are saved as JSON and reloaded by initPeriods. rebuildBoundaries turns
 * them into midnight timestamps held in static state shared by every caller. getPeriodIndex and
 * getPeriodBounds map a time to a period and back, and getTask builds an instance whose
 * constructor loads the data and then runs the overridable compute hooks in a fixed order. Start
 * and finish state live in static fields mirrored to shared preferences.
 */
package com.ralsavik.tcmmodule.managers;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.task.QuestionnaireRecord;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskProgress {
    private static final String TASK_PERIOD_FILE = "TaskStop.jsn";

    private static boolean started;

    /**
     * 0, the starting value, means neither in progress nor finished.
     */
    private static int finishState; //1: in-progress, 2: finished
    private static int periodCount;

    /**
     * One [year, month, day] triple per period, with the month counted from 1. It is null until
     * periods are loaded or saved.
     */
    private static int[][] periodDates;
    /**
     * Midnight of each period date in local time, in milliseconds. Entry i is the exclusive end of
     * period i.
     */
    protected static long[] boundaries;
    /**
     * Set only when rebuildBoundaries succeeds, and the index lookups return 0 while it is false.
     */
    private static boolean periodsLoaded;

    /**
     * Indexed by period number, and entries 0 and the last are null.
     */
    protected static String[] taskNames = {
            null,
            "PittsburghSleepQualityIndex",
            "SF-36A",
            "SF-36B",
            "BerlinQuestionnaire",
            "LifestyleQuestionnaire",
            "TcmQuestionnaire",
            "AthensInsomniaScale",
            "EpworthSleepinessScale",
            "PittsburghSleepQualityIndex",
            "NutritionQuestionnaire",
            "ChalderFatigueScale",
            "AthensInsomniaScale",
            "EpworthSleepinessScale",
            "PittsburghSleepQualityIndex",
            "ChalderFatigueScale",
            "SF-36A",
            "SF-36B",
            "PittsburghSleepQualityIndex",
            null
    };

    public static final String[] extraTaskNames = {
            "TypeABehavior"
    };

    //questionnaire type names
    public static final String[] questionnaireTypes = {
            "PittsburghSleepQualityIndex",
            "BerlinQuestionnaire",
            "AthensInsomniaScale",
            "EpworthSleepinessScale",
            "TcmQuestionnaire",
            "NutritionQuestionnaire",
            "ChalderFatigueScale",
            "LifestyleQuestionnaire",
            "TypeABehavior",
            "SF-36A",
            "SF-36B"
    };

    static {
        // Runs once at class load so boundaries is never null.
        resetState();
    }

    protected TaskProgress() {
    }

    /**
     * The order matters: band progress needs wearTime, ECG progress needs ecgWorn, and the total
     * needs all three progress values. The answer counters are zeroed before the questionnaire
     * hook counts into them.
     */
    protected TaskProgress(Context context, int pidx, Calendar begin, Calendar end) {
        taskIndex = pidx;
        beginCalendar = begin;
        endCalendar = end;

        // Calls this class's private loadWearIndex, and a subclass method with the same name does
        // not replace it.
        loadWearIndex(context);

        computeBandProgress();

        ecgWorn = ProviderQueries.getSumRecordTimeForTask(context, pidx);

        computeEcgProgress();

        questionnaireAnswered = 0;
        otherAnswered = 0;

        computeQuestionnaireProgress(context);

        computeTotalProgress();
    }

    private void loadWearIndex(Context context) {
        TaskHwwearIndex taskWearIndex = ProviderQueries.getHwwearIndex(context, taskIndex);
        if (taskWearIndex == null) {
            endTime = 0;
            wearTime = 0;
        } else {
            // end_time is in seconds and is scaled to milliseconds.
            endTime = (long) taskWearIndex.end_time * DateUtils.SECOND_IN_MILLIS;
            wearTime = taskWearIndex.wear_time;
        }
    }

    protected void computeBandProgress() {
        // Example: 4320 is required, so a wearTime of 2160 gives 50, and anything above 4320 is
        // capped at 100.
        requiredWear = 3 * 24 * 60;
        wearProgress = (wearTime * 100) / requiredWear;
        if (wearProgress > 100) {
            wearProgress = 100;
        }
    }

    protected void computeEcgProgress() {
        // 960 is required, so an ecgWorn of 480 gives 50.
        requiredEcg = 20 * 48;
        ecgProgress = (ecgWorn * 100) / requiredEcg;
        if (ecgProgress > 100) {
            ecgProgress = 100;
        }
    }

    protected void computeQuestionnaireProgress(Context context) {
        List<QuestionnaireRecord> recordLst = ProviderQueries.getQuestionnaireRecords(context);
        // lastReq ends as the highest taskId among all records, and totalTrueReq ends as the
        // number of required records across every task.
        int lastReq = 0, totalTrueReq = 0;
        if (recordLst != null) {
            for (QuestionnaireRecord record : recordLst) {
                if (record.taskId > lastReq) {
                    lastReq = record.taskId;
                }

                if (record.taskId == taskIndex) {
                    if (record.attribute.required_type == 1) {
                        questionnaireAnswered++;
                    } else {
                        otherAnswered++;
                    }
                }

                if (record.attribute.required_type == 1) {
                    ++totalTrueReq;
                }
            }
        }
        // Any required answer for this period counts as complete. Otherwise questionnaireProgress
        // keeps its default of 0.
        if (questionnaireAnswered > 0) {
            questionnaireProgress = 100;
        } else {
            // When a later task already has records and the required answers across all tasks
            // number at least this index, the period is marked with -1. Example: taskIndex 2 with
            // required records for tasks 1 and 3 gives lastReq 3 and totalTrueReq 2, so the result
            // is -1.
            if (lastReq > taskIndex && totalTrueReq >= taskIndex) {
                questionnaireAnswered = -1;
            }
        }
    }

    protected void computeTotalProgress() {
        // Integer mean: 100, 50 and 0 give 50.
        totalProgress = (wearProgress + ecgProgress + questionnaireProgress) / 3;
    }

    //wear time
    public int taskIndex;
    public long endTime;
    public int wearTime;
    public int requiredWear;
    public int wearProgress;

    //ECG time
    public int ecgWorn;
    public int requiredEcg;
    public int ecgProgress;

    //Questionnaire
    public int questionnaireAnswered;
    public int questionnaireProgress;
    public int otherAnswered;  //answered non-required questionnaires

    //total progress
    public int totalProgress;

    public Calendar beginCalendar;
    public Calendar endCalendar;

    public static String[] getTaskNames() {
        return taskNames;
    }

    /**
     * Sets only the in-memory flag, and nothing is written to preferences here.
     */
    public static void setStarted() {
        if (!started) {
            started = true;
        }
    }

    public static boolean isStarted(Context context) {
        if (!started) {
            // Once either preference is true, the flag stays true and preferences are not read
            // again.
            started = SharePreference.getTaskStartup(context) || SharePreference.getTcmStartup(context);
        }
        return started;
    }

    public static void setFinished(Context context) {
        finishState = 2;
        SharePreference.setTaskFinishState(context, finishState);
    }

    public static boolean isFinished() {
        return finishState == 2;
    }

    public static void setInProgress(Context context) {
        finishState = 1;
        SharePreference.setTaskFinishState(context, finishState);
    }

    public static boolean isInProgress() {
        return finishState == 1;
    }

    public static int getPeriodCount() {
        return periodCount;
    }

    public static TaskProgress getCurrentTask(Context context) {
        Date date = Calendar.getInstance().getTime();
        return getTaskForDate(context, date);
    }

    public static Calendar[] getCurrentPeriodBounds() {
        Date date = Calendar.getInstance().getTime();
        int pidx = getPeriodIndex(date);
        return getPeriodBounds(pidx);
    }

    /**
     * Returns the first period whose boundary is later than time, so a time exactly on a boundary
     * falls in the next period. Past every boundary it returns periodCount. Example: with
     * boundaries at day 10 and day 20, day 15 is in period 1 and day 25 is in period 2.
     */
    public static int getPeriodIndex(long time) {
        if (!started || !periodsLoaded) {
            return 0;
        }
        for (int i = 0; i < periodCount; i++) {
            if (boundaries[i] > time) {
                return i;
            }
        }
        return TaskProgress.getPeriodCount();
    }

    public static int getPeriodIndex(Date date) {
        if (!started || !periodsLoaded) {
            return 0;
        }
        return getPeriodIndex(date.getTime());
    }

    public static int getCurrentPeriodIndex() {
        if (!started || !periodsLoaded) {
            return 0;
        }
        return getPeriodIndex(new Date());
    }

    public static TaskProgress getTaskForDate(Context context, Date date) {
        int pidx = getPeriodIndex(date);
        return getTask(context, pidx);
    }

    public static Calendar[] getPeriodBounds(int pidx) {
        Calendar periodBegin = Calendar.getInstance();
        Calendar periodEnd = Calendar.getInstance();

        // Indices past the last boundary, including periodCount, fall back to the last period, and
        // period 0 starts at the epoch.
        if (pidx <= boundaries.length - 1) {
            if (pidx == 0) {
                periodBegin.setTimeInMillis(0);
            } else {
                periodBegin.setTimeInMillis(boundaries[pidx - 1]);
            }
            periodEnd.setTimeInMillis(boundaries[pidx]);
        } else {
            // After resetState boundaries is {0}, so this gives an epoch-to-epoch range.
            periodBegin.setTimeInMillis(boundaries.length > 1 ? boundaries[boundaries.length - 2] : 0);
            periodEnd.setTimeInMillis(boundaries[boundaries.length - 1]);
        }

        return new Calendar[]{periodBegin, periodEnd};
    }

    public static long[] getPeriodBoundsMillis(int pidx) {
        long[] boundsUp = boundaries;
        long periodBeginMillis = 0, periodEndMillis = 0;

        if (pidx <= boundsUp.length - 1) {
            if (pidx == 0) {
                periodBeginMillis = 0;
            } else {
                periodBeginMillis = boundsUp[pidx - 1];
            }
            periodEndMillis = boundsUp[pidx];
        } else if (boundsUp.length > 1) {
            periodBeginMillis = boundsUp[boundsUp.length - 2];
            periodEndMillis = boundsUp[boundsUp.length - 1];
        }

        return new long[]{periodBeginMillis, periodEndMillis};
    }

    public static long[] getWindowBounds(int pidx) {
        long begin = Long.MAX_VALUE;
        long end = 0;

        // Only periods strictly between the first and the last have a window. The others get a
        // begin of Long.MAX_VALUE, which lies above the end of 0 and so makes an empty range.
        // Example: pidx 1 with periodCount 4 runs from a day after boundaries[1] to boundaries[2].
        if (pidx != 0 && pidx < periodCount - 1) {
            begin = boundaries[pidx] + DateUtils.DAY_IN_MILLIS;
            end = boundaries[pidx + 1];
        }

        return new long[]{begin, end};
    }

    public static TaskProgress getTask(Context context, int pidx) {
        Calendar[] bounds = getPeriodBounds(pidx);
        return new TaskProgress(context, pidx, bounds[0], bounds[1]);
    }

    public static String getTaskName(int pidx) {
        if (pidx < taskNames.length) {
            return taskNames[pidx];
        }
        return null;
    }

    /**
     * Each entry must split on '-' into exactly three integers. One bad entry rejects the whole
     * update, which then returns false.
     */
    public static boolean updatePeriods(Context context, String[] periods) {
        if (periods == null || periods.length <= 0) {
            return false;
        }

        String[] strBounds;
        int[][] intBounds = new int[periods.length][];
        int count = 0;
        for (int i = 0; i < periods.length; ++i) {
            strBounds = periods[i].split("-");
            if (strBounds.length != 3) {
                continue;
            }
            try {
                intBounds[i] = new int[]{Integer.valueOf(strBounds[0]), Integer.valueOf(strBounds[1]), Integer.valueOf(strBounds[2])};
                ++count;
            } catch (Exception e) {
            }
        }
        if (count > 0 && count == periods.length) {
            // A change is judged only by the length and by the first and last dates, so an edit to
            // a middle date with the same ends is not saved. The method returns true only when the
            // new dates were saved.
            if (periodDates == null
                    || periodDates.length != intBounds.length
                    || !Arrays.equals(periodDates[0], intBounds[0])
                    || !Arrays.equals(periodDates[periodDates.length - 1], intBounds[intBounds.length - 1])
                    ) {
                savePeriods(context, intBounds);
                return true;
            }
        }

        return false;
    }

    private static void savePeriods(Context context, int[][] periods) {
        periodDates = periods;
        // Memory and boundaries are updated before the file write.
        periodsLoaded = rebuildBoundaries();

        String contentJson = new Gson().toJson(periodDates);
        FileUtils.writeTextFile(context, TASK_PERIOD_FILE, contentJson);
    }

    public static void initPeriods(Context context) {
        // Runs only until periods load. If no usable file exists, periodsLoaded stays false and
        // the next call tries again.
        if (!periodsLoaded) {
            loadPeriodsFile(context);
            periodsLoaded = rebuildBoundaries();

            finishState = SharePreference.getTaskFinishState(context);
        }
    }

    public static void clearPeriods(Context context) {
        // resetState leaves finishState as it is.
        resetState();

        FileUtils.deleteFileIfExists(context, TASK_PERIOD_FILE);
    }

    private static void loadPeriodsFile(Context context) {
        int[][] periods = null;
        String buffer = FileUtils.readTextFile(context, TASK_PERIOD_FILE);
        // A null, empty or unparsable file leaves periodDates unchanged.
        if (buffer != null && buffer.length() > 0) {
            try {
                periods = new Gson().fromJson(buffer, int[][].class);
            } catch (Exception e) {
            }
        }

        if (periods != null) {
            periodDates = periods;
        }
    }

    private static boolean rebuildBoundaries() {
        if (periodDates != null) {
            periodCount = periodDates.length;
            boundaries = new long[periodCount];
            for (int i = 0; i < periodCount; ++i) {
                Calendar calendar = Calendar.getInstance();
                // Zeroing first clears the milliseconds, which set() below does not touch.
                calendar.setTimeInMillis(0);
                // Calendar months count from 0, so a stored month of 3 is passed as 2.
                calendar.set(periodDates[i][0], periodDates[i][1] - 1, periodDates[i][2], 0, 0, 0);
                boundaries[i] = calendar.getTimeInMillis();
            }

            return true;
        }

        return false;
    }

    private static void resetState() {
        started = false;
        periodsLoaded = false;
        periodDates = null;
        periodCount = 0;
        // A single 0 rather than an empty array keeps lookups such as boundaries[length - 1] in
        // range.
        boundaries = new long[]{0};
    }

    @Override
    public String toString() {
        String strlst = "index:" + this.taskIndex + "\n" +
                "begin:" + this.beginCalendar.getTime() + ",end:" + this.endCalendar.getTime() + "\n" +
                "[ecg]Worn:" + this.ecgWorn + ",required:" + this.requiredEcg + ",progress:" + this.ecgProgress + "\n" +
                "[band]Worn:" + this.wearTime + ",required:" + this.requiredWear + ",progress:" + this.wearProgress + "\n" +
                "[quest]Answered:" + this.questionnaireAnswered + ",progress:" + this.questionnaireProgress + "\n" +
                "progressTotal:" + this.totalProgress;
        return strlst;
    }
}
