/*
 * Computes progress for an extra task that comes after the regular periods. It reuses the
 * TaskProgress constructor but scores band wear, ECG time and questionnaires against the
 * requirements array of a static ExtraTaskInfo. The public constructor only stores that info, and
 * loadWearIndex then builds the real snapshot at index getPeriodCount(). The info must be set
 * before loadWearIndex is called, because the base constructor calls the overridden compute
 * methods and they read it.
 */
package com.ralsavik.tcmmodule.managers;

import android.content.Context;

import com.ralsavik.tcmmodule.models.task.ExtraTaskInfo;
import com.ralsavik.tcmmodule.models.task.QuestionnaireRecord;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.Calendar;
import java.util.List;

public class ExtraTaskProgress extends TaskProgress {

    /**
     * Static, so every instance, including the one built by loadWearIndex, reads the info passed
     * to the most recent public constructor call.
     */
    private static ExtraTaskInfo taskInfo;

    public ExtraTaskProgress(ExtraTaskInfo info) {
        super();
        taskInfo = info;
    }

    protected ExtraTaskProgress(Context context, int pidx, Calendar begin, Calendar end) {
        super(context, pidx, begin, end);
    }

    public ExtraTaskProgress loadWearIndex(Context context) {
        int taskIndex = TaskProgress.getPeriodCount();

        Calendar[] boundsFake = new Calendar[2];
        boundsFake[0] = getLastBoundary();
        // getLastBoundary returns a fresh Calendar, so adding a year here leaves the shared
        // boundaries array untouched.
        boundsFake[0].add(Calendar.YEAR, 1);
        // Both bounds refer to the same Calendar object, so begin and end are equal.
        boundsFake[1] = boundsFake[0];
        return new ExtraTaskProgress(context, taskIndex, boundsFake[0], boundsFake[1]);
    }

    private Calendar getLastBoundary() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(boundaries[boundaries.length - 1]);

        return calendar;
    }

    @Override
    protected void computeBandProgress() {
        Logger.logDebug(taskInfo.toString());
        // Example: requirements[1] = 2 gives 120, and a wearTime of 90 then gives 75. A
        // requirement of 0 or less counts as complete.
        requiredWear = taskInfo.requirements[1] * 60;
        if (requiredWear > 0) {
            wearProgress = wearTime * 100 / requiredWear;
            if (wearProgress > 100) {
                wearProgress = 100;
            }
        } else {
            wearProgress = 100;
        }
    }

    @Override
    protected void computeEcgProgress() {
        requiredEcg = taskInfo.requirements[0] * 60;
        if (requiredEcg > 0) {
            ecgProgress = ecgWorn * 100 / requiredEcg;
            if (ecgProgress > 100) {
                ecgProgress = 100;
            }
        } else {
            ecgProgress = 100;
        }
    }

    @Override
    protected void computeQuestionnaireProgress(Context context) {
        // Records are looked up under periodCount, the same index loadWearIndex uses. If the
        // result is null, the counts keep their defaults.
        List<QuestionnaireRecord> answered = ProviderQueries.getQuestionnaireRecordsForTask(context, TaskProgress.getPeriodCount());

        if (answered != null) {
            questionnaireAnswered = answered.size();

            int requiredCount = taskInfo.requirements[2];
            if (requiredCount > 0) {
                questionnaireProgress = questionnaireAnswered * 100 / requiredCount;
            } else {
                questionnaireProgress = 100;
            }
        }
    }
}
