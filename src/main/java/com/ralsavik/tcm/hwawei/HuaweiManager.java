/*
 * Ties the Huawei token flow and data API to the app's account and local store. Token upload goes
 * through ServerApiSyncData with the account's auth token. refreshToken trades the stored refresh
 * token for a new pair through HuaweiTokenApi and saves it with AccountHelper. For wear time, a
 * task period's bounds from TaskProgress limit a heart-rate query on HuaweiDataApi. The points are
 * rewritten as heart-rate JSON for HrDataStore, and the spans it builds are summed into a
 * TaskHwwearIndex saved through ContentDbHelper. All network calls here block the calling thread.
 */
package com.ralsavik.tcm.hwawei;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.ralsavik.tcm.hwawei.models.HrData;
import com.ralsavik.tcm.hwawei.models.HuaweiData;
import com.ralsavik.tcm.hwawei.models.HuaweiInfo;
import com.ralsavik.tcm.hwawei.models.HuaweiToken;
import com.ralsavik.tcm.hwawei.models.UserInfo;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SimpleHuaweiToken;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Huawei cloud side of the band: keeps the Huawei tokens fresh, hands them to the app's server
 * (/api/set_hw_token), and turns the cloud's heart-rate points of a task period into that period's
 * band wear index.
 */
public class HuaweiManager {

    private final Context context;
    /**
     * Connect and read timeouts are 30 s. The object is shared by every call on this manager, so
     * its result code reflects whichever call ran last.
     */
    private final HuaweiDataApi dataApi = new HuaweiDataApi(30);
    /**
     * Copied from dataApi right after each heart-rate call, so user-info calls made in between do
     * not change it.
     */
    private int callGetDataResultCode = 0;

    public HuaweiManager(Context context) {
        this.context = context;
    }

    /**
     * Sends the token pair to the app's server as the current account. False without a signed-in
     * account or when the server does not answer 200.
     */
    public static boolean uploadHwToken(Context context, SimpleHuaweiToken token) {
        Account account = AccountHelper.getCurrentAccount(context);
        String authToken = AccountHelper.getAuthToken(context);
        // An empty auth token counts as signed out, the same as a null one.
        if (account == null || authToken == null || authToken.isEmpty()) {
            return false;
        }
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(authToken);
        try {
            ResponseBasic resp = api.setHwToken(account.name, token);
            Logger.logDebug("setHwToken:" + resp);
            // A null reply counts as failure, and the IOException path also ends in false, so
            // callers see one outcome for any failure.
            return resp != null && resp.isSucceed();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean uploadHwToken(Context context, HuaweiToken token) {
        // Only the two token strings are sent; scope and the error fields are dropped.
        return uploadHwToken(context, new SimpleHuaweiToken(token.access_token, token.refresh_token));
    }

    /**
     * Gets a new access token with the stored refresh token and stores the pair. Returns 0 when
     * stored, 101 when there is no refresh token or no reply, 1101 when Huawei refused it (the
     * user has to sign in again).
     */
    public int refreshToken() {
        String refreshToken = AccountHelper.getHuaweiRefreshToken(context);
        // An empty string is the no-token case. isEmpty is called directly, so AccountHelper must
        // return a non-null string here.
        if (refreshToken.isEmpty()) {
            return 101;
        }
        HuaweiToken token;
        try {
            token = new HuaweiTokenApi().refreshToken(refreshToken);
        } catch (IOException e) {
            e.printStackTrace();
            return 101;
        }
        if (token == null) {
            return 101;
        }
        // An OAuth error reply still parses into a HuaweiToken, with access_token null and error
        // set. This check tells a refusal apart from a missing reply.
        if (token.access_token == null) {
            Logger.logDebug("refreshToken error:" + token.error + "," + token.error_description);
            return 1101;
        }
        // Keeps the old refresh token when the reply omits one, so after a success the stored pair
        // always has a refresh token.
        AccountHelper.setHuaweiTokens(context, token.access_token,
                token.refresh_token != null ? token.refresh_token : refreshToken);
        return 0;
    }

    /**
     * Null when the cloud gave no user info.
     */
    public UserInfo getUserInfo(String accessToken) {
        try {
            UserInfo info = dataApi.getUserInfo(accessToken);
            if (info != null) {
                Logger.logDebug(info.toString());
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * HTTP status of the last heart-rate request, -1 when it got no reply, 0 before any.
     */
    public int getCallGetDataResultCode() {
        return callGetDataResultCode;
    }

    public boolean updateCurrentTaskWearTime(String accessToken) {
        return updateSpecTaskWearTime(accessToken, TaskProgress.getCurrentPeriodIndex());
    }

    /**
     * Every period before the current one, from the first task period (1) on.
     */
    public void updateAllPassedTaskWearTime(String accessToken) {
        int current = TaskProgress.getCurrentPeriodIndex();
        // Period indexes run from 1, so with current at 4 this updates periods 1, 2 and 3. Each
        // period gets its own request, and a failing period does not stop the rest.
        for (int taskId = 1; taskId < current; taskId++) {
            updateSpecTaskWearTime(accessToken, taskId);
        }
    }

    /**
     * Reads the period's heart-rate points (up to now) from the cloud and stores the period's wear
     * index: the spans HrDataStore makes of the points, their minutes summed, from the first
     * span's start to the last span's end. True when the cloud answered; a period without points
     * stores nothing.
     */
    public boolean updateSpecTaskWearTime(String accessToken, int taskId) {
        long[] bounds = TaskProgress.getPeriodBoundsMillis(taskId);
        // Caps the query at now for a period still running. For example, bounds 1000..5000 at now
        // 3000 query 1000..3000.
        long endTime = Math.min(bounds[1], System.currentTimeMillis());
        // A period that has not started yet (start at or after now) returns false without a
        // request.
        if (endTime <= bounds[0]) {
            return false;
        }
        HuaweiInfo info;
        try {
            info = dataApi.getHrData(accessToken, bounds[0], endTime);
            // Read right after the call so the status belongs to this heart-rate request.
            callGetDataResultCode = dataApi.getResultCode();
        } catch (IOException e) {
            e.printStackTrace();
            callGetDataResultCode = -1;
            return false;
        }
        // Null covers a non-2xx reply and an empty body, and the stored result code tells them
        // apart.
        if (info == null) {
            return false;
        }

        HrDataStore store = new HrDataStore();
        store.loadJson(toHrJson(info));
        List<HrDataStore.TimeSpan> spans = store.buildSpans();
        // With no spans nothing is stored, but true is still returned because the cloud did
        // answer.
        if (spans.size() > 0) {
            int minutes = 0;
            for (HrDataStore.TimeSpan span : spans) {
                // Only span minutes are summed, so gaps between spans are not counted. For
                // example, spans of 30 and 45 minutes store 75 even when the first start and last
                // end lie hours apart.
                minutes += span.durationMinutes;
            }
            TaskHwwearIndex index = new TaskHwwearIndex(taskId, spans.get(0).startTime,
                    spans.get(spans.size() - 1).endTime, minutes);
            Logger.logDebug(index.toString());
            // The account's index timestamp advances only when the row was saved, so a failed save
            // leaves the stored timestamp unchanged.
            if (ContentDbHelper.saveHwwearIndex(context, index)) {
                AccountHelper.updateTaskHwwearIndexTimestamp(context, index.timestamp);
            }
        }
        return true;
    }

    /**
     * The points as the wear service's heart-rate JSON ([{"hrp":"seconds,type,value"}]) that
     * HrDataStore reads, with type 0; only the times count for wear.
     */
    private String toHrJson(HuaweiInfo info) {
        List<HrData> records = new ArrayList<>();
        // A reply without samplePoints becomes "[]", which gives no spans.
        if (info.samplePoints != null) {
            for (HuaweiData point : info.samplePoints) {
                // startTime is divided by 1000 because the hrp string carries seconds. Integer
                // division drops the milliseconds, so 1500000000999 gives 1500000000.
                records.add(new HrData((point.startTime / 1000) + ",0," + point.value));
            }
        }
        return new Gson().toJson(records);
    }
}
