/*
 * Background task that refreshes the user's total task points from the server at most once per 60
 * seconds, caching the value through AccountHelper, plus static helpers for mission completion.
 * queryTotalMissionCompleted walks every mission period started so far, checking each through
 * TaskProgress and caching final outcomes in a private preferences file, and computeMultiplier
 * maps that count to a multiplier. clearTaskCaches wipes that file so completion states are
 * recomputed.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.IOException;

import org.json.JSONObject;

public class GetPointLevelTask extends AsyncTask<Void, Void, Integer> {

    private static final String PREFERENCES_NAME = "TCM_TASK_RECORD";
    private static final String MISSION_COMPLETED_PREFIX = "MISSION_DONE_";
    /**
     * Static, so the 60-second throttle is shared by every instance in the process.
     */
    private static int _lastUpdateTaskInfoTime = 0;

    protected String totalPoints;

    private final Context _context;

    public GetPointLevelTask(Context context) {
        _context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int cur_time = DateUtils.currentUnixTime();
        // Within the window the cached points are reported and the result is 0, the same as a
        // successful fetch.
        if (cur_time - _lastUpdateTaskInfoTime > 60) {
            _lastUpdateTaskInfoTime = DateUtils.currentUnixTime();
            return runApi();
        }
        else {
            totalPoints = String.valueOf(AccountHelper.getTaskPoints(_context));
            return 0;
        }
    }

    /**
     * Returns 0 after storing the parsed points, -1 when there is no account or the request throws
     * IOException.
     */
    private Integer runApi() {
        String response = "";
        ServerApiExploreTcm tcmApi;
        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);
        if(account != null){
            String userName = account.name;
            String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
            tcmApi = new ServerApiExploreTcm();
            tcmApi.setToken(token);
            try {
                response = tcmApi.getTotalPoints(userName);
                totalPoints = parseJsonString(response, "total_points");
                AccountHelper.setTaskPoints(_context, totalPoints);
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }
    @Override
    protected void onPostExecute(Integer result) {
        DebugLog.logVerbose(toString());
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Any parse failure or missing key yields an empty string, which runApi then stores as the
     * point total.
     */
    private String parseJsonString(String jsonString, String name) {
        String value = "";
        try {
            DebugLog.logVerbose(jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null) {
                value = jsonObject.getString(name);
            }
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Entries for keys never read stay null, and a failure partway leaves the earlier entries
     * filled.
     */
    private String[] parseJsonStrings(String jsonString, String[] names) {
        String[] values = new String[names.length];
        try {
            DebugLog.logVerbose(jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null) {
                for (int i = 0; i < names.length; i++)
                    values[i] = jsonObject.getString(names[i]);
            }
        } catch (Exception e) {
        }

        return values;
    }

    @Override
    public String toString() {
        return "totalPoints:" + totalPoints;
    }

    // Known completion states are cached in preferences under MISSION_COMPLETED_PREFIX + mission number.
    private static boolean isTaskCompleted(Context context, SharedPreferences sp, SharedPreferences.Editor editor, int missionNo) {
        // Only final outcomes are cached: progress of 100 or more stores true, an ended period
        // below 100 stores false, and a still-running mission is left uncached so it is rechecked
        // next time.
        boolean result = false;
        if (sp.contains(MISSION_COMPLETED_PREFIX + missionNo))
            return sp.getBoolean(MISSION_COMPLETED_PREFIX + missionNo, false);

        TaskProgress progress = TaskProgress.getTask(context, missionNo);
        if (progress.totalProgress >= 100) {
            result = true;
            editor.putBoolean(MISSION_COMPLETED_PREFIX + missionNo, true);
        }
        else if (progress.endCalendar.getTimeInMillis() < System.currentTimeMillis())
            editor.putBoolean(MISSION_COMPLETED_PREFIX + missionNo, false);
        return result;
    }
    public static void clearTaskCaches(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }


    /**
     * Missions are numbered from 1 to the current period index; all cache writes go through one
     * editor applied once after the loop.
     */
    public static int queryTotalMissionCompleted(Context context) {
        int totalStarted = TaskProgress.getCurrentPeriodIndex();
        int count = 0;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (int missionNo = 1; missionNo <= totalStarted; missionNo++)
            if (isTaskCompleted(context, sp, editor, missionNo)) count++;
        editor.apply();
        return count;
    }

    /**
     * Bands add a growing offset: 0–4 give count+1 (0→1, 4→5), 5–10 give count+5 (5→10, 10→15),
     * 11–16 give count+9 (11→20, 16→25), and 17 up, through the default, give count+13 (17→30,
     * 23→36). Negative counts also take count+13.
     */
    public static int computeMultiplier(int missionCountCompleted) {
        switch(missionCountCompleted) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: return missionCountCompleted + 1;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: return missionCountCompleted + 5;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: return missionCountCompleted + 9;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: return missionCountCompleted + 13;
            default: return missionCountCompleted + 13;
        }
    }
}
