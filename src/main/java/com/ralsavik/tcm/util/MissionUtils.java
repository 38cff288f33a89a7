/*
 * Holds the mission image lookups and tracks, in a private preferences file, which mission
 * completions and mission-popup sections have been shown. Completion checks read TaskProgress
 * values, and markTaskShown records a completion as shown so it stops being reported. Popup
 * sections are recorded at the moment getPendingQuestionnaires returns them.
 */
package com.ralsavik.tcm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.managers.TaskProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Mission (task) helpers: the images shown for a mission, which completed missions still wait
 * for their completion popup, and which parts of the mission popup are still to be shown. What
 * has been shown is kept in the TCM_TASK_RECORD preferences, which are cleared with the other
 * mission caches.
 */
public class MissionUtils {
    private static final String PREFERENCES_NAME = "TCM_TASK_RECORD";
    /**
     * Key per mission index, e.g. MISSION_SHOWN_3.
     */
    private static final String MISSION_SHOWN_PREFIX = "MISSION_SHOWN_";
    /**
     * Key per mission and section, e.g. MISSION_POPUP_2_1 for mission 2's band section.
     */
    private static final String MISSION_POPUP_PREFIX = "MISSION_POPUP_";

    /** Sections of MainActivity's mission popup: the greeting, then one per mission part. */
    private static final int POPUP_GREETING = 0;
    private static final int POPUP_BAND = 1;
    private static final int POPUP_ECG = 2;
    private static final int POPUP_QUESTIONNAIRE = 3;

    /**
     * Every mission id gets the same flask image; the icon helpers below likewise return one
     * drawable per state whatever id they are given.
     */
    public static int getMissionImageId(int missionId) {
        return R.drawable.ic_progress_erlenmeyer_flask;
    }

    public static int getMissionIconRes(int missionId) {
        return getMissionImageId(missionId);
    }

    public static int getTaskIcon(int index) {
        return getMissionImageId(index);
    }

    public static int getTaskSmallIcon(int index) {
        return R.drawable.ic_lab_progress_active;
    }

    public static int getCompleteIcon(int taskId) {
        return R.drawable.ic_q_task_completed_hex;
    }

    public static int getCurrentIcon(int taskId) {
        return getMissionImageId(taskId);
    }

    public static int getIdleIcon(int taskId) {
        return R.drawable.ic_mission3_unfinished_hexagon;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when the task is a mission (index above 0), is complete and its completion has not
     * been shown yet.
     */
    public static boolean isTaskNewlyDone(Context context, TaskProgress task) {
        // Index 0 does not count as a mission, and a total progress below 100 means the mission is
        // not complete.
        if (task == null || task.taskIndex <= 0 || task.totalProgress < 100) {
            return false;
        }
        // The default of false means a mission never marked counts as not yet shown.
        return !getPreferences(context).getBoolean(MISSION_SHOWN_PREFIX + task.taskIndex, false);
    }

    public static void markTaskShown(Context context, int taskIndex) {
        // Callers must call this after showing a completion, or getPendingTasks and
        // getCompletedTasks keep returning that mission.
        getPreferences(context).edit().putBoolean(MISSION_SHOWN_PREFIX + taskIndex, true).apply();
    }

    /**
     * The missions before the current one that are complete and whose completion has not been
     * shown yet.
     */
    public static List<TaskProgress> getPendingTasks(Context context) {
        List<TaskProgress> tasks = new ArrayList<>();
        int currentIndex = TaskProgress.getCurrentPeriodIndex();
        // Starts at mission 1 and stops before both the current index and the period count, e.g.
        // current 3 with 5 periods checks 1 and 2.
        for (int index = 1; index < currentIndex && index < TaskProgress.getPeriodCount(); index++) {
            TaskProgress task = TaskProgress.getTask(context, index);
            if (isTaskNewlyDone(context, task)) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * The indexes of all missions, the current one included, that are complete and whose
     * completion has not been shown yet.
     */
    public static List<Integer> getCompletedTasks(Context context) {
        List<Integer> taskIds = new ArrayList<>();
        for (TaskProgress task : getPendingTasks(context)) {
            taskIds.add(task.taskIndex);
        }
        TaskProgress current = TaskProgress.getCurrentTask(context);
        // The current mission is added last, after the earlier ones, so the indexes stay in
        // ascending order.
        if (isTaskNewlyDone(context, current)) {
            taskIds.add(current.taskIndex);
        }
        return taskIds;
    }

    /**
     * The sections of the mission popup still to be shown for this mission: the greeting, and
     * one section for each part (band wear, ECG, questionnaire) that is not done yet. Each section
     * is shown once per mission, so the returned sections are recorded as shown.
     */
    public static List<Integer> getPendingQuestionnaires(Context context, TaskProgress task) {
        List<Integer> sections = new ArrayList<>();
        // An out-of-range index returns an empty list and records nothing.
        if (task == null || task.taskIndex <= 0 || task.taskIndex >= TaskProgress.getPeriodCount()) {
            return sections;
        }
        SharedPreferences preferences = getPreferences(context);
        // All sections are recorded through one editor and written with a single apply at the end.
        SharedPreferences.Editor editor = preferences.edit();
        String prefix = MISSION_POPUP_PREFIX + task.taskIndex + "_";
        int[] candidates = {POPUP_GREETING, POPUP_BAND, POPUP_ECG, POPUP_QUESTIONNAIRE};
        for (int section : candidates) {
            boolean pending;
            switch (section) {
                case POPUP_BAND:
                    pending = task.wearProgress < 100;
                    break;
                case POPUP_ECG:
                    pending = task.ecgProgress < 100;
                    break;
                case POPUP_QUESTIONNAIRE:
                    // 0 means the required questionnaire is not answered; -1 means there is none.
                    pending = task.questionnaireAnswered == 0;
                    break;
                default:
                    // The greeting always counts as pending, so it is shown once per mission
                    // whatever the progress.
                    pending = true;
                    break;
            }
            // For example, mission 2 with wearProgress 100, ecgProgress 40 and
            // questionnaireAnswered -1, with nothing recorded, returns [0, 2] and records both; a
            // later call returns an empty list.
            if (pending && !preferences.getBoolean(prefix + section, false)) {
                sections.add(section);
                editor.putBoolean(prefix + section, true);
            }
        }
        editor.apply();
        return sections;
    }
}
