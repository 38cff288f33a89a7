/*
 * Keeps per-user settings, change flags, sync timestamps and cached JSON beans as user data on the
 * app's Android account of type com.ralsavik.tcm.authaccount, and handles login, logout and
 * local-data cleanup around it. putUserData and getUserData back the typed setters and getters and
 * find their account by matching account names against the user stored in SharePreference. Until
 * SharePreference.setCurrentUser names an existing account, writes through them are dropped and
 * reads return the empty string. Values are strings: booleans as "T"/"F", numbers as decimal and
 * beans as Gson JSON.
 */
package com.ralsavik.tcmmodule.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.analysis.HrRelaxAnalyzer;
import com.ralsavik.tcmmodule.analysis.models.RtAnalysisBuffer;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.Achievements;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;
import com.ralsavik.tcmmodule.models.localstore.TaskOverview;
import com.ralsavik.tcmmodule.models.task.ExtraTaskInfo;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfilePhoto;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.SyncStates;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.StringUtils;

public final class AccountHelper {

    /**
     * Set true once a non-empty profile has been read or saved, after which hasProfile skips the
     * account lookup; only logout sets it back to false.
     */
    private static boolean profileCached = false;

    /**
     * Encodes booleans for the *_Changed keys; the readers test for "T" only, so "F" and an absent
     * value both read as false.
     */
    private static final String toFlag(boolean b) {
        return b ? "T" : "F";
    }

    /**
     * Each constant's name() is the literal user-data key on the account, so renaming a constant
     * changes where its value is stored and leaves values already stored under the old name
     * unread.
     */
    public enum AccountKey {
        Signature,
        PhoneNo,
        Profile, //bean Profile in json
        Profile_Changed,  //T if Profile info is changed
        Profile_CompleteCode,
        Shipping_Info,
        Shipping_Info_Changed,
        ProfilePhoto_Changed,
        KitMode_Changed,
        DeviceInfo_Changed,
        TutorialState_Changed,
        UnlockFeatures_Changed,
        RelaxModel_Changed,


        //local and cloud timestamps of the latest records
        Local_Symptom_Timestamp,
        Cloud_Symptom_Timestamp,
        Local_SleepReport_Timestamp,
        Cloud_SleepReport_Timestamp,
        Local_TaskEcgIndex_Timestamp,
        Cloud_TaskEcgIndex_Timestamp,
        Local_TaskHwwearIndex_Timestamp,
        Cloud_TaskHwwearIndex_Timestamp,

        Local_RelaxIndex_Timestamp,
        Cloud_RelaxIndex_Timestamp,

        Local_Questionnaire_Timestamp,
        Cloud_Questionnaire_Timestamp,

        // Flag set when the avatar states are changed
        Avatar_Changed,

        // current avatar states
        Avatar_States,

        Avatar_Unlock,

        // time at which the huawei token was stored
        Huwwei_Token_Timestamp,

        // stores current huawei token
        Huawei_Token,

        // stores current huawei refresh token
        Huawei_Refresh_Token,

        // stores task points
        Task_Points,

        // stores task overview bean JSON
        Task_Overview,

        // stores lottery overview info JSON
        Lottery_Overview,

        // stores achievements JSON
        Achievements,

        // stores user's rank
        User_Rank,

        // stores extra task JSON
        Extra_Task

    }
    //Authentication***********************************

    public static void login(Context context, String email, String phoneNo) {
        // More than one account of this type is present: local records, buffers, models and
        // preferences are wiped, and every account not named exactly email is removed. With
        // exactly one account nothing is cleared, whatever its name.
        if (getAccounts(context).length > 1) {
            //Clear data of the previous user
            clearLocalData(context);
            removeOtherAccounts(context, email);
        }
        // Runs before setCurrentUser, so it writes to the account of the previously stored user if
        // that account exists; otherwise it does nothing.
        setDeviceInfoChanged(context, false);
        // Must come before setPhoneNo, because putUserData finds its target account through this
        // stored name.
        SharePreference.setCurrentUser(context, email);
        setPhoneNo(context, phoneNo);

    }

    public static void logout(Context context) {
        // Raised first, before the login state and per-user preferences are cleared; the system
        // account itself is kept, so a later login can find it again.
        setDeviceInfoChanged(context, true);
        //This method does not delete the local account.
        SharePreference.removePreUserData(context);
        ProfilePhoto.deleteFile(context);
        TaskProgress.clearPeriods(context);
        SharePreference.setLoginState(context, false);
        // Forces the next hasProfile call to read the profile from the account again.
        profileCached = false;

    }

    //Account related**********************************

    public static void unpairDevice(Context context) {
        setDeviceInfoChanged(context, false);
        SharePreference.depairDeviceData(context);
    }

    private static void clearLocalData(Context context) {
        // Removes per-user analysis buffers, saved relax models, every listed provider table and
        // preferences; the accounts and their user data are left in place.
        RtAnalysisBuffer.deleteBufferFile(context);
        HrRelaxAnalyzer.clearSavedModels(context);
        deleteLocalRecords(context);
        SharePreference.removePreUserData(context);
    }

    public static void deleteLocalRecords(Context context) {
        // Each delete passes no selection and no arguments, which by ContentProvider convention
        // targets every row of that table; a provider table not listed here keeps its rows when
        // the user changes.
        Uri uri = Uri.parse("content://com.ralsavik.tcmmodule.provider/symptom_record");
        context.getContentResolver().delete(uri, null, null);

        Uri uri1 = Uri.parse("content://com.ralsavik.tcmmodule.provider/sleep_report");
        context.getContentResolver().delete(uri1, null, null);


        Uri uri3 = Uri.parse("content://com.ralsavik.tcmmodule.provider/datapages");
        context.getContentResolver().delete(uri3, null, null);

        Uri uri4 = Uri.parse("content://com.ralsavik.tcmmodule.provider/rawdata");
        context.getContentResolver().delete(uri4, null, null);

        Uri uri5 = Uri.parse("content://com.ralsavik.tcmmodule.provider/task_ecg_index");
        context.getContentResolver().delete(uri5, null, null);


        Uri uri2 = Uri.parse("content://com.ralsavik.tcmmodule.provider/task_hwwear_index");
        context.getContentResolver().delete(uri2, null, null);

        Uri uriRelaxIdx = Uri.parse("content://com.ralsavik.tcmmodule.provider/relax_index");
        context.getContentResolver().delete(uriRelaxIdx, null, null);

        Uri uriQuestionnaire = Uri.parse("content://com.ralsavik.tcmmodule.provider/task_questionnaire");
        context.getContentResolver().delete(uriQuestionnaire, null, null);

        Uri uriNews = Uri.parse("content://com.ralsavik.tcmmodule.provider/news");
        context.getContentResolver().delete(uriNews, null, null);

        Uri uriReportRa = Uri.parse("content://com.ralsavik.tcmmodule.provider/read_ecg_index");
        context.getContentResolver().delete(uriReportRa, null, null);

    }

    /**
     * Returns null when no account of this type exists or none has exactly the stored current
     * user's name; putUserData and getUserData treat null as nothing to write or read.
     */
    public static Account getCurrentAccount(Context context) {
        Account a = null;

        Account[] accts = getAccounts(context);

        if (accts.length > 0) {
            String curAccount = SharePreference.getCurrentUser(context);
            for (Account ac : accts) {
                if (ac.name.equals(curAccount)) {
                    a = ac;
                    break;
                }
            }
        }

        return a;
    }

    /**
     * Returns the content of the first account of this app's type, or null if there is none.
     */
    public static AccountContent getAccountContent(Context context) {
        Account[] accounts = getAccounts(context);
        AccountContent content = null;

        if (accounts.length > 0) {
            // Takes the first account AccountManager lists, not the one getCurrentAccount matches,
            // so with several accounts the two can differ.
            content = new AccountContent(accounts[0]);
        }
        return content;
    }

    /**
     * Returns the cached auth token of the current account, or an empty string if there is no current account.
     */
    public static String getAuthToken(Context mContext) {
        Account a = getCurrentAccount(mContext);
        String token = "";
        if (a != null) {
            AccountManager am = AccountManager.get(mContext);

            // peekAuthToken only reads the token AccountManager has cached for this account and
            // token type; it never prompts or contacts the authenticator, and gives null when
            // nothing is cached.
            token = am.peekAuthToken(a, "com.ralsavik.tcm.authtoken");
        }
        return token;
    }

    public static void putUserData(Context context, AccountKey key, String s) {
        Account account = getCurrentAccount(context);
        // With no current account the write is dropped without any error, so values set before
        // login are lost.
        if (account != null) {
            AccountManager manager = AccountManager.get(context);
            manager.setUserData(account, key.name(), s);
        }
    }

    public static String getUserData(Context context, AccountKey key) {
        Account a = getCurrentAccount(context);
        if (a != null) {
            AccountManager manager = AccountManager.get(context);
            String s = manager.getUserData(a, key.name());
            // A missing account and a missing key both end in the empty string, which the flag
            // readers take as false and the numeric getters as 0 or their own fallback.
            if (s != null) return s;
        }
        return ""; //never returns null
    }

    public static void saveSyncStates(Context context, SyncStates states) {
        Account ac = getCurrentAccount(context);
        if (ac != null) {
            // Copies the server-side timestamps into the Cloud_* keys as decimal strings; the
            // matching Local_* keys are advanced separately by the update...Timestamp methods.
            if (states != null) {
                AccountManager am = AccountManager.get(context);
                am.setUserData(ac, AccountKey.Cloud_Symptom_Timestamp.name(), String.valueOf(states.symptom_record));
                am.setUserData(ac, AccountKey.Cloud_SleepReport_Timestamp.name(), String.valueOf(states.sleepreport_record));
                am.setUserData(ac, AccountKey.Cloud_TaskEcgIndex_Timestamp.name(), String.valueOf(states.task_ecgindex_record));
                am.setUserData(ac, AccountKey.Cloud_TaskHwwearIndex_Timestamp.name(), String.valueOf(states.hwwear_record));
                am.setUserData(ac, AccountKey.Cloud_RelaxIndex_Timestamp.name(), String.valueOf(states.relaxindex_record));
                am.setUserData(ac, AccountKey.Cloud_Questionnaire_Timestamp.name(), String.valueOf(states.questionnaire));
            }
        }
    }

    private static void removeOtherAccounts(Context context, String loginName) {
        Account[] accts = AccountHelper.getAccounts(context);

        if (accts.length > 0) {
            AccountManager manager = AccountManager.get(context);
            for (Account ac : accts) {
                // The comparison is exact, so an account whose name differs from loginName only in
                // case is still removed.
                if (!loginName.equals(ac.name)) {
                    // API 22 added the removeAccount overload that takes an Activity; older
                    // devices use the three-argument form. Both start the removal asynchronously,
                    // so the account can still be listed right after this returns.
                    if (Build.VERSION.SDK_INT >= 22) {
                        manager.removeAccount(ac, null, null, null);
                    } else {
                        manager.removeAccount(ac, null, null);
                    }
                }
            }
        }
    }

    public static boolean isLoggedIn(Context mContext) {
        boolean loggedIn = SharePreference.getLoginState(mContext);
        if (!loggedIn) return false;

        // The stored flag says logged in but no account of this type remains: the session is torn
        // down and local data wiped, so this check has side effects and returns false.
        if (getAccounts(mContext).length == 0) {
            loggedIn = false;
            AccountHelper.logout(mContext);
            clearLocalData(mContext);
        }

        return loggedIn;
    }

    /**
     * Lists only accounts of the app's own type; login, isLoggedIn, removeOtherAccounts,
     * getCurrentAccount and getAccountContent all start from this list.
     */
    private static Account[] getAccounts(Context context) {
        AccountManager manager = AccountManager.get(context);
        return manager.getAccountsByType("com.ralsavik.tcm.authaccount");
    }

    //customized attributes**********************************

    public static void setSignature(Context context, String sig) {
        putUserData(context, AccountKey.Signature, sig);
    }

    public static String getSignature(Context context) {
        return getUserData(context, AccountKey.Signature);
    }

    public static void setPhoneNo(Context context, String number) {
        putUserData(context, AccountKey.PhoneNo, number);
    }

    public static String getPhoneNo(Context context) {
        return getUserData(context, AccountKey.PhoneNo);
    }

    public static boolean hasProfile(Context context) {
        // Only a found profile is cached; while the stored profile is empty, each call reads the
        // account again, so a profile saved later is still detected.
        if (!profileCached) {
            String profile = getProfile(context);
            profileCached = !profile.isEmpty();
        }
        return profileCached;
    }

    /**
     * The json must be a Profile object, because p.Name is read straight from the parsed result.
     * Profile_CompleteCode is set to the parsed ProfileList's complete code.
     */
    public static void saveProfile(Context mContext, String json) {
        // The raw JSON is stored and the cache flag set before any parsing, so if parsing below
        // throws, the stored profile stays and hasProfile reports true.
        AccountHelper.putUserData(mContext, AccountKey.Profile, json);
        profileCached = true;
        ProfileList.getInstance().createFromJsonStr(json);
        // isComplete() is read from the ProfileList rebuilt from this JSON on the line above, so
        // the two calls must stay in this order.
        setProfileCompleteCode(mContext, ProfileList.getInstance().isComplete());
        Profile p = new Gson().fromJson(json, Profile.class);
        SharePreference.setUserName(mContext, p.Name);
    }

    public static String getProfile(Context context) {
        return getUserData(context, AccountKey.Profile);
    }

    public static void setProfileChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.Profile_Changed, toFlag(flag));
    }

    public static boolean isProfileChanged(Context context) {
        String value = getUserData(context, AccountKey.Profile_Changed);
        return value.equals("T");
    }

    public static void setProfileCompleteCode(Context mContext, int ind) {
        Logger.logDebug("complteCode:" + ind);
        putUserData(mContext, AccountHelper.AccountKey.Profile_CompleteCode, String.valueOf(ind));
    }

    public static int getProfileCompleteCode(Context mContext) {
        // Reuses parseTimestamp as a plain integer parser: an absent or non-numeric value gives 0.
        return parseTimestamp(getUserData(mContext, AccountHelper.AccountKey.Profile_CompleteCode));
    }

    public static void setShippingInfo(Context context, String json) {
        putUserData(context, AccountKey.Shipping_Info, json);
    }

    public static String getShippingInfo(Context context) {
        return getUserData(context, AccountKey.Shipping_Info);
    }

    public static void setShippingInfoChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.Shipping_Info_Changed, toFlag(flag));
    }

    public static boolean isShippingInfoChanged(Context context) {
        String value = getUserData(context, AccountKey.Shipping_Info_Changed);
        return value.equals("T");
    }

    public static void setProfilePhotoChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.ProfilePhoto_Changed, toFlag(flag));
    }

    public static boolean isProfilePhotoChanged(Context context) {
        String value = getUserData(context, AccountKey.ProfilePhoto_Changed);
        return value.equals("T");
    }

    public static void setRelaxModelChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.RelaxModel_Changed, toFlag(flag));
    }

    public static boolean isRelaxModelChanged(Context context) {
        String value = getUserData(context, AccountKey.RelaxModel_Changed);
        return value.equals("T");
    }

    public static void setKitModeChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.KitMode_Changed, toFlag(flag));
    }

    public static boolean isKitModeChanged(Context context) {
        String value = getUserData(context, AccountKey.KitMode_Changed);
        return value.equals("T");
    }

    public static void setDeviceInfoChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.DeviceInfo_Changed, toFlag(flag));
    }

    public static boolean isDeviceInfoChanged(Context context) {
        String value = getUserData(context, AccountKey.DeviceInfo_Changed);
        return value.equals("T");
    }

    public static void setTutorialStateChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.TutorialState_Changed, toFlag(flag));
    }

    public static boolean isTutorialStateChanged(Context context) {
        String value = getUserData(context, AccountKey.TutorialState_Changed);
        return value.equals("T");
    }

    public static void setUnlockFeaturesChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.UnlockFeatures_Changed, toFlag(flag));
    }

    public static boolean isUnlockFeaturesChanged(Context context) {
        String value = getUserData(context, AccountKey.UnlockFeatures_Changed);
        return value.equals("T");
    }

    //timestamp mechanism***************************

    public static void updateSymptomsTimestamp(Context mContext, int timestamp) {
        // The local timestamp only moves forward: with 1000 stored, 900 is ignored and 1100
        // replaces it, unless the stored value lies ahead of the current time.
        String str = getUserData(mContext, AccountKey.Local_Symptom_Timestamp);
        int old = parseTimestamp(str);
        Logger.logDebug("[updateSymptomsTimestamp] current:" + str + ",new timestamp:" + timestamp);
        if (isNewerTimestamp(timestamp, old)) {
            putUserData(mContext, AccountKey.Local_Symptom_Timestamp, String.valueOf(timestamp));
        }
    }

    /**
     * The same forward-only rule as updateSymptomsTimestamp, applied to the sleep report key; the
     * four methods below repeat it for their own Local_* keys.
     */
    public static void updateSleepReportTimestamp(Context mContext, int timestamp) {
        String str = getUserData(mContext, AccountKey.Local_SleepReport_Timestamp);
        int old = parseTimestamp(str);
        Logger.logDebug("[updateSleepReportTimestamp] current:" + str + ",new timestamp:" + timestamp);
        if (isNewerTimestamp(timestamp, old)) {
            putUserData(mContext, AccountKey.Local_SleepReport_Timestamp, String.valueOf(timestamp));
        }
    }

    public static void updateTaskEcgIndexTimestamp(Context mContext, int timestamp) {
        String str = getUserData(mContext, AccountKey.Local_TaskEcgIndex_Timestamp);
        int old = parseTimestamp(str);
        Logger.logDebug("[updateTaskEcgIndexTimestamp] current:" + str + ",new timestamp:" + timestamp);
        if (isNewerTimestamp(timestamp, old)) {
            putUserData(mContext, AccountKey.Local_TaskEcgIndex_Timestamp, String.valueOf(timestamp));
        }
    }

    public static void updateRelaxIndexTimestamp(Context mContext, int timestamp) {
        String str = getUserData(mContext, AccountKey.Local_RelaxIndex_Timestamp);
        int old = parseTimestamp(str);
        Logger.logDebug("[updateRelaxIndexTimestamp] current:" + str + ",new timestamp:" + timestamp);
        if (isNewerTimestamp(timestamp, old)) {
            putUserData(mContext, AccountKey.Local_RelaxIndex_Timestamp, String.valueOf(timestamp));
        }
    }

    public static void updateTaskHwwearIndexTimestamp(Context mContext, int timestamp) {
        String str = getUserData(mContext, AccountKey.Local_TaskHwwearIndex_Timestamp);
        int old = parseTimestamp(str);
        Logger.logDebug("[updateTaskHwwearIndexTimestamp] current:" + str + ",new timestamp:" + timestamp);
        if (isNewerTimestamp(timestamp, old)) {
            putUserData(mContext, AccountHelper.AccountKey.Local_TaskHwwearIndex_Timestamp, String.valueOf(timestamp));
        }
    }

    public static void updateQuestionnaireTimestamp(Context mContext, int timestamp) {
        String str = getUserData(mContext, AccountKey.Local_Questionnaire_Timestamp);
        int old = parseTimestamp(str);
        Logger.logDebug("[updateQuestionnaireTimestamp] current:" + str + ",new timestamp:" + timestamp);
        if (isNewerTimestamp(timestamp, old)) {
            putUserData(mContext, AccountHelper.AccountKey.Local_Questionnaire_Timestamp, String.valueOf(timestamp));
        }
    }

    /**
     * Example: with old 2000 and a current time of 1500, new 1200 is accepted even though it is
     * smaller, because old lies in the future; with a current time of 2500 it is rejected. Equal
     * values count as newer only when old lies in the future.
     */
    private static boolean isNewerTimestamp(int newTime, int oldTime) {
        if (newTime > oldTime) {
            return true;
        } else {
            //a stored timestamp lying in the future is always replaced
            if (oldTime > DateUtils.currentUnixTime()) {
                return true;
            }
        }
        return false;
    }

    //Avatar reward feature*******************************************

    public static void setAvatarChanged(Context context, boolean flag) {
        putUserData(context, AccountKey.Avatar_Changed, toFlag(flag));
    }

    public static boolean isAvatarChanged(Context context) {
        String value = getUserData(context, AccountKey.Avatar_Changed);
        return value.equals("T");
    }

    public static void setAvatarStates(Context context, String unlockedAvatars) {
        // Avatar_Changed is raised on every save, even when the string equals the one already
        // stored.
        putUserData(context, AccountKey.Avatar_States, unlockedAvatars);
        setAvatarChanged(context, true);
    }

    public static String getAvatarStates(Context context) {
        return getUserData(context, AccountKey.Avatar_States);
    }

    //**************************************************************

    //Huawei Health API related*****************************************

    public static void setHuaweiToken(Context context, String newToken) {
        putUserData(context, AccountKey.Huawei_Token, newToken);
        // The store time comes from DateUtils.currentUnixTime(); the refresh token is left as it
        // was.
        putUserData(context, AccountKey.Huwwei_Token_Timestamp, String.valueOf(DateUtils.currentUnixTime()));
    }

    public static void setHuaweiTokens(Context context, String newToken, String refreshToken) {
        putUserData(context, AccountKey.Huawei_Token, newToken);
        putUserData(context, AccountKey.Huawei_Refresh_Token, refreshToken);
        // The three values are written by separate setUserData calls, one after another.
        putUserData(context, AccountKey.Huwwei_Token_Timestamp, String.valueOf(DateUtils.currentUnixTime()));
    }

    public static String getHuaweiToken(Context context) {
        return getUserData(context, AccountKey.Huawei_Token);
    }

    public static String getHuaweiRefreshToken(Context context) {
        return getUserData(context, AccountKey.Huawei_Refresh_Token);
    }

    //**************************************************************

    public static void setTaskPoints(Context context, String points) {
        putUserData(context, AccountKey.Task_Points, points);
    }

    public static int getTaskPoints(Context context) {
        // Points are stored as given by setTaskPoints and only parsed here.
        String pointsStr = getUserData(context, AccountKey.Task_Points);
        int points = 0;
        try {
            // Integer.valueOf throws on the empty string of a missing key, on non-digits and on
            // values beyond int range; each of these leaves points at 0.
            points = Integer.valueOf(pointsStr);
        } catch (Exception e) {
        }

        return points;
    }

    public static void setTaskOverview(Context context, TaskOverview taskOverview) {
        // Serialised fresh with a new Gson each time; the bean is stored as one JSON string under
        // Task_Overview.
        putUserData(context, AccountKey.Task_Overview, new Gson().toJson(taskOverview));
    }

    public static TaskOverview getTaskOverview(Context context) {
        String json = getUserData(context, AccountKey.Task_Overview);
        // Stays null both when nothing is stored, since Gson returns null for the empty string,
        // and when the stored JSON fails to parse, so callers must handle null.
        TaskOverview taskOverview = null;
        try {
            taskOverview = new Gson().fromJson(json, TaskOverview.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskOverview;
    }

    public static void setLotteryOverview(Context context, LotteryOverview lotteryOverview) {
        putUserData(context, AccountKey.Lottery_Overview, new Gson().toJson(lotteryOverview));
    }

    public static LotteryOverview getLotteryOverview(Context context) {
        String json = getUserData(context, AccountKey.Lottery_Overview);
        // The same null cases as getTaskOverview.
        LotteryOverview lotteryOverview = null;
        try {
            lotteryOverview = new Gson().fromJson(json, LotteryOverview.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lotteryOverview;
    }

    public static void setAchievements(Context context, Achievements achievements) {
        putUserData(context, AccountKey.Achievements, new Gson().toJson(achievements));
    }

    public static Achievements getAchievements(Context context) {
        String json = getUserData(context, AccountKey.Achievements);
        // The same null cases as getTaskOverview.
        Achievements achievements = null;
        try {
            achievements = new Gson().fromJson(json, Achievements.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return achievements;
    }

    /**
     * Example: "1500" gives 1500; null, the empty string and anything StringUtils.isNumeric
     * rejects give 0. getProfileCompleteCode uses it too.
     */
    public static int parseTimestamp(String tmp) {
        int digi;
        if (tmp != null && StringUtils.isNumeric(tmp)) {
            digi = Integer.valueOf(tmp).intValue();
        } else {
            digi = 0;
        }
        return digi;
    }

    public static void setUserRank(Context context, int rank) {
        putUserData(context, AccountKey.User_Rank, String.valueOf(rank));
    }

    public static int getUserRank(Context context) {
        String json = getUserData(context, AccountKey.User_Rank);
        // -1 stands for no rank: a missing key arrives as the empty string, Integer.valueOf
        // throws, and this default is returned.
        int rank = -1;
        try {
            rank = Integer.valueOf(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rank;
    }

    public static void setExtraTask(Context context, ExtraTaskInfo extraTaskInfo) {
        putUserData(context, AccountKey.Extra_Task, new Gson().toJson(extraTaskInfo));
    }

    public static ExtraTaskInfo getExtraTask(Context context) {
        String json = getUserData(context, AccountKey.Extra_Task);
        // Logs the raw stored JSON at debug level before parsing; the null cases match
        // getTaskOverview.
        Logger.logDebug(json);
        ExtraTaskInfo extraTaskInfo = null;
        try {
            extraTaskInfo = new Gson().fromJson(json, ExtraTaskInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraTaskInfo;
    }
}
