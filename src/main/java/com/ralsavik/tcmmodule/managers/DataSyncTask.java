/*
 * Reconciles one account's data with the server. sync() sets a process-wide in-progress flag and
 * broadcasts start, then syncByFlags walks a bit mask that picks which kinds of records to
 * reconcile, in a fixed order. For the timestamped kinds, a local and a cloud stamp kept as
 * account user data decide between upload, download or nothing. Change markers read through
 * AccountHelper drive the remaining kinds. Most server calls turn a missing response into a
 * recorded failure and an errcode of 300 into handleInvalidToken, and finishSync stores a
 * successful state and time only when no failure was recorded. When a login sync is pending,
 * temporary reports are pulled after the flagged steps.
 */
package com.ralsavik.tcmmodule.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcmmodule.analysis.HrRelaxAnalyzer;
import com.ralsavik.tcmmodule.analysis.models.RelaxModelData;
import com.ralsavik.tcmmodule.analysis.models.SleepReportAppendix;
import com.ralsavik.tcmmodule.managers.AccountHelper.AccountKey;
import com.ralsavik.tcmmodule.models.BleDeviceInfo;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfilePhoto;
import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;
import com.ralsavik.tcmmodule.network.ServerApiLottery;
import com.ralsavik.tcmmodule.network.ServerApiProfilePhoto;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespDeviceInfo;
import com.ralsavik.tcmmodule.network.models.RespGetFirmware;
import com.ralsavik.tcmmodule.network.models.RespGetTcmApk;
import com.ralsavik.tcmmodule.network.models.RespHwwearIndex;
import com.ralsavik.tcmmodule.network.models.RespQuestionnaire;
import com.ralsavik.tcmmodule.network.models.RespRelaxIndex;
import com.ralsavik.tcmmodule.network.models.RespRelaxModel;
import com.ralsavik.tcmmodule.network.models.RespSlpReportData;
import com.ralsavik.tcmmodule.network.models.RespSymptomData;
import com.ralsavik.tcmmodule.network.models.RespTaskEcgIndex;
import com.ralsavik.tcmmodule.network.models.RespTempReport;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.network.models.Tutorial;
import com.ralsavik.tcmmodule.network.models.UnlockFeatures;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each instance is bound to one account and to the token peeked when it is built, while the two
 * static flags are shared by every instance in the process.
 */
public class DataSyncTask {
    /**
     * syncing makes a second sync() call return at once while one runs. loginSyncPending stays
     * true until one sync downloads both kinds of temporary report, so a failed attempt is retried
     * by later syncs.
     */
    private static boolean syncing = false, loginSyncPending = false;

    private Context context;
    private AccountManager accountManager;
    private Account account;
    private ServerApiSyncData syncApi;
    /**
     * The token peeked at construction; besides syncApi it is handed to the photo and shipping
     * APIs, which are created fresh per call.
     */
    private String authToken;
    /**
     * Per-run trace that every step appends to; finishSync writes it out as one debug message.
     */
    private StringBuilder log;
    /**
     * Reset at the start of each sync() and set by recordSyncFailure; finishSync reads it to
     * decide whether this run counts as successful.
     */
    private boolean syncFailed;

    public DataSyncTask(Context context, Account account) {
        this.context = context;
        this.accountManager = AccountManager.get(context);
        this.account = account;
        this.syncApi = new ServerApiSyncData();
        // peekAuthToken only returns a token already cached by the account manager and may give
        // null; the static starters check for a cached token before building an instance.
        authToken = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
        syncApi.setToken(authToken);
        log = new StringBuilder();
    }

    /**
     * Must be called before a starter for the next sync() to also download temporary reports;
     * neither starter sets this flag itself.
     */
    public static void markLoginSync() {
        loginSyncPending = true;
    }

    /**
     * True whenever no login sync is pending, including while no sync is running at all.
     */
    public static boolean isBackgroundSync() {
        return !loginSyncPending;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * LocalBroadcastManager delivers only to receivers inside this app process that registered for
     * the given action string.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Runs every selected step on the calling thread and returns only when all of them, and any
     * login-sync downloads, are done.
     */
    public void sync(short flags) {
        // A call made while another sync runs is logged and dropped, not queued.
        if (!syncing) {
            syncing = true;
            syncFailed = false;

            AnalyticsTracker.trackTcm("SYNC_BEGIN");
            broadcastAction("com.ralsavik.SyncProcessor.ACTION_START_SYNCING");
            try {
                syncByFlags(flags);
                // Runs after the flagged steps, so the temporary downloads compare against cloud
                // stamps those steps may have just advanced.
                if (loginSyncPending) {
                    // View levels are recomputed and the pending flag cleared only when both
                    // temporary downloads succeed; the login-sync-complete action is broadcast
                    // either way, so listeners cannot take it as proof of success.
                    if (downloadTempReports()) {
                        ViewLevelManager.updateRiViewLevel(context);
                        ViewLevelManager.updateSleepViewLevel(context);
                        loginSyncPending = false;
                    }
                    broadcastAction("com.ralsavik.SyncProcessor.ACTION_LOGINSYNC_COMPLETE");
                }
                // If a step throws, finishSync is skipped: no complete action and no last-sync
                // state are written, though the finally block still clears syncing.
                finishSync();
            } finally {
                syncing = false;
            }
        } else {
            Logger.logDebug("still inSyncing, request failed");
        }
    }

    /**
     * Each bit selects one step, and steps run in this fixed order, not bit order: 0x2 ECG index,
     * 0x4 hwwear index, 0x1 sleep report, 0x8 relax index, 0x80 symptoms, 0x10 relax model, 0x20
     * questionnaire, 0x40 device info, 0x100 profile, 0x800 avatar, 0x200 firmware, 0x400 app
     * version, 0x1000 tutorial, 0x2000 unlock features. Example: a mask of 0x9 runs
     * syncSleepReport and then syncRelaxIndex.
     */
    private void syncByFlags(short syncType) {
        if ((syncType & 0x2) > 0)
            syncTaskEcgIndex();
        if ((syncType & 0x4) > 0)
            syncTaskHwwearIndex();
        if ((syncType & 0x1) > 0)
            syncSleepReport();
        if ((syncType & 0x8) > 0)
            syncRelaxIndex();
        if ((syncType & 0x80) > 0)
            syncSymptoms();
        if ((syncType & 0x10) > 0)
            syncRelaxModel();
        // The two temporary uploads ignore the mask and run on every sync for as long as their
        // preference flag stays set.
        if (SharePreference.getUploadTempRi(context))
            uploadTempRelaxIndex();
        if (SharePreference.getUploadTempSleep(context))
            uploadTempSleepReport();
        if ((syncType & 0x20) > 0)
            syncQuestionnaire();
        if ((syncType & 0x40) > 0)
            syncDeviceInfo();
        if ((syncType & 0x100) > 0)
            syncProfile();
        if ((syncType & 0x800) > 0)
            syncAvatar();
        if ((syncType & 0x200) > 0)
            checkFirmwareVersion();
        if ((syncType & 0x400) > 0) {
            // Stays 0 when the package lookup throws, which then passes the check below only if
            // the stored new version is 0 or less.
            int versionCode = 0;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Once a newer server version is stored, the check stops until the installed version
            // reaches it: installed 10 with stored 12 skips, installed 12 checks again.
            if (versionCode >= SharePreference.getNewApkVer(context))
                checkApkVersion(versionCode);
        }
        if ((syncType & 0x1000) > 0) {
            // This step and the next both need their bit and a change marker; the bit alone sends
            // nothing.
            if (AccountHelper.isTutorialStateChanged(context))
                uploadTutorialState();
        }
        if ((syncType & 0x2000) > 0) {
            if (AccountHelper.isUnlockFeaturesChanged(context))
                uploadUnlockFeatures();
        }
        // full sync: also push raw data and drop raw data older than two days
        if (syncType == 32767
                && !RawDataUploader.isUploading()) {
            // 32767 is 0x7FFF, all fifteen low bits set, so only a mask exactly equal to it runs
            // this block; 0x3FFF selects every step above yet skips it, as does an upload already
            // in progress.
            RawDataUploader uploader = new RawDataUploader(context, account);
            uploader.syncRawData();
            // The deletes run only after syncRawData returns: first rows already marked synced,
            // then rows older than the current time minus 172800 seconds.
            ContentDbHelper.deleteSyncedRawData(context);
            ContentDbHelper.deleteRawDataByType(context, DateUtils.currentUnixTime() - 172800);
        }
    }

    /**
     * Clears syncing before broadcasting so receivers of the complete action already see
     * isSyncing() as false.
     */
    private void finishSync() {
        syncing = false;
        AnalyticsTracker.trackTcm("SYNC_COMPLETED");
        broadcastAction("com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE");
        // After a failure the stored time is left unchanged and the state keeps the last value
        // recordSyncFailure wrote.
        if (!syncFailed) {
            SharePreference.setLastSyncState(context, 0);
            SharePreference.setLastSyncTime(context, DateUtils.currentUnixTime());
        }
        Logger.logDebug(log.toString());
    }

    /**
     * With saved models present the data only ever goes up, and only when the change marker is
     * set; without them it only comes down.
     */
    private void syncRelaxModel() {
        boolean fileExist = HrRelaxAnalyzer.hasSavedModels(context);
        log.append("\n[syncRelaxModelData] fileExist:"
                + fileExist + "\n");

        if (fileExist) {
            if (AccountHelper.isRelaxModelChanged(context)) {
                uploadRelaxModel();
            } else {
                log.append("No Sync Action\n");
            }
        } else {
            // The fallback runs on any failed download, including a refusal or errcode 300, and
            // stores the JSON of a newly constructed RelaxModelData.
            if(!downloadRelaxModel()){
                String emptyFeature = new RelaxModelData().toJson();
                HrRelaxAnalyzer.storeModels(context, emptyFeature);
            }
        }
    }

    /**
     * Returns true only when the server accepts; an empty stored string, or models whose
     * getModels() is null, sends nothing and records no failure.
     */
    private boolean uploadRelaxModel() {
        log.append("setRelaxModelData\n");

        String strModels = HrRelaxAnalyzer.loadSavedModels(context);
        if (strModels.length() > 0) {
            RelaxModelData modeldata = new RelaxModelData(strModels);
            if (modeldata.getModels() != null) {
                ResponseBasic response = null;
                try {
                    // An IOException leaves response null, so it is handled exactly like no answer
                    // and recorded as an upload failure; every download and upload below follows
                    // the same pattern.
                    response = this.syncApi.setRelaxModel(account.name,modeldata);
                } catch (IOException e) {
                }
                if (response == null) {
                    log.append("Error when setRelaxModelData\n");
                    recordSyncFailure(SyncAction.UPLOAD);
                } else if (response.isSucceed()) {
                    // The marker is cleared only after acceptance, so any failure leaves the
                    // upload pending for the next sync.
                    AccountHelper.setRelaxModelChanged(context, false);
                    return true;
                } else if (response.errcode == 300) {
                    handleInvalidToken();
                }
            }
        }
        return false;
    }

    /**
     * Overwrites the stored models with the server copy on success; syncRelaxModel calls this only
     * when no saved models exist.
     */
    private boolean downloadRelaxModel() {
        log.append("getRelaxModelData: ");

        RespRelaxModel resp = null;

        try {
            resp = this.syncApi.getRelaxModel(account.name);
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when getRelaxModelData\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            RelaxModelData modeldata = resp.modeldata;

            log.append("Feature size=" + modeldata.getFeatures().length + "\n");

            String features = modeldata.toJson();
            HrRelaxAnalyzer.storeModels(context, features);
            return true;
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
        return false;
    }

    /**
     * Every timestamped kind below uses the same stamp decision as this method, differing only in
     * the keys and the server calls.
     */
    private void syncQuestionnaire() {
        String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_Questionnaire_Timestamp.name());
        String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_Questionnaire_Timestamp.name());

        // A missing or non-numeric stamp counts as 0, so an account with nothing stored downloads
        // starting from 0.
        int localTimestamp = StringUtils.isNumeric(localTimestampStr) ? Integer.valueOf(localTimestampStr) : 0;
        int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;

        log.append("\n[syncQuestionnare] LocalStamp:"
                + localTimestampStr + " CloudStamp:" + cloudTimestampStr
                + "\n");

        // Worked cases: local 1000 with cloud 900 uploads using 900. Local 1000 with cloud 2000 at
        // now 1500 finds the cloud stamp not in the past and re-uploads using 999; at now 3000 it
        // downloads using 1000. Local 0 always downloads.
        if (localTimestamp == cloudTimestamp) {
            log.append("No sync action\n");
        } else if (localTimestamp > cloudTimestamp) {
            log.append("Upload\n");
            uploadQuestionnaire(cloudTimestamp);
        } else {
            if (localTimestamp != 0 && !isNotFuture(cloudTimestamp)) {
                log.append("Timestamp Error: future data been uploaded\n");
                uploadQuestionnaire(localTimestamp - 1);
            } else {
                log.append("Download\n");
                downloadQuestionnaire(localTimestamp);
            }
        }
    }

    /**
     * Strict comparison, so a cloud stamp equal to the current time counts as future.
     */
    private boolean isNotFuture(int cloudTimestamp) {
        return (DateUtils.currentUnixTime() > cloudTimestamp);
    }

    /**
     * The parameter is whichever stamp the caller chose, the cloud stamp or the local stamp minus
     * one, and it goes straight to the query.
     */
    private void uploadQuestionnaire(int cloudTimestamp) {
        QuestionnaireData[] uploadArray = ProviderQueries
                .getQuestionnaireDataArray(context, cloudTimestamp);

        if (uploadArray != null) {
            // The local stamp is reread here and becomes the cloud stamp on acceptance, so both
            // match and the next sync does nothing for this kind.
            String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_Questionnaire_Timestamp.name());
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadQuestionnaire(account.name,uploadArray);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when upload questionnaire\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed() || response.isDataDuplicate()) {
                accountManager.setUserData(account,AccountKey.Cloud_Questionnaire_Timestamp.name(),localTimestampStr);
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
    }

    /**
     * Sends the local stamp as a string and saves whatever comes back; this method writes no stamp
     * itself.
     */
    private void downloadQuestionnaire(int localTimestamp) {
        RespQuestionnaire resp = null;
        try {
            resp = this.syncApi.downloadQuestionnaire(account.name,String.valueOf(localTimestamp));
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when download questionnaire\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            ContentDbHelper.saveQuestionnaires(context,resp.questionnaires);
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Uploads when a marker is set, downloads only when no marker is set and the kit mode calls
     * for it.
     */
    private void syncDeviceInfo() {
        boolean changed = AccountHelper.isDeviceInfoChanged(context);
        boolean kitmodeChanged = AccountHelper.isKitModeChanged(context);

        String deviceName = SharePreference.getDeviceName(context);
        log.append("\n[syncDeviceInfo] DeviceName:" + deviceName + ",DeviceChanged:" + changed + ",kitModeChanged;" + kitmodeChanged + "\n");
        if (changed || kitmodeChanged) {
            // Example: only the device marker set with an empty name is logged as logout and
            // nothing is sent; a kit-mode change uploads even with no name.
            if ((changed && deviceName.length() > 0) || kitmodeChanged) {
                uploadDeviceInfo();
            }else{
              log.append("Logout, No Sync Action\n");
            }
        } else {
            // With no markers set, kit mode 0 or 2, or kit mode 1 or 3 with a stored name, needs
            // nothing; kit mode 1 or 3 with no name, or any other kit-mode value, downloads.
            int kitmode = SharePreference.getKitMode(context);
            if ((kitmode == 1 || kitmode == 3) && deviceName.length() > 0) {
                log.append("No Sync Action\n");
            } else if(kitmode == 0 || kitmode == 2){
                log.append("No Sync Action\n");
            }else{
                if (downloadDeviceInfo())
                    log.append("Success\n");
            }
        }
    }

    /**
     * Needs a stored MAC or a positive kit mode, otherwise it returns false with no request and no
     * recorded failure.
     */
    private boolean uploadDeviceInfo() {
        log.append("setDeviceInfoData\n");

        int kitmode = SharePreference.getKitMode(context);
        String mac = SharePreference.getMac(context);
        if(mac.length() > 0 || kitmode > 0) {
            ResponseBasic response = null;

            String deviceName = SharePreference.getDeviceName(context);
            String deviceId = SharePreference.getDeviceID(context);
            // The record is stamped with the time of this upload, not with when the device
            // changed.
            int timestamp = DateUtils.currentUnixTime();
            BleDeviceInfo br = new BleDeviceInfo(timestamp, kitmode, deviceId,
                    deviceName, mac);
            try {
                response = this.syncApi.setDeviceInfo(account.name, br);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when setDeviceInfoData\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed()) {
                // Both markers are cleared together because this one request carries the name, id,
                // MAC and kit mode at once.
                AccountHelper.setDeviceInfoChanged(context, false);
                AccountHelper.setKitModeChanged(context,false);
                return true;
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
        return false;
    }

    private boolean downloadDeviceInfo() {
        log.append("getDeviceInfoData ");

        RespDeviceInfo resp = null;
        try {
            resp = this.syncApi.getDeviceInfo(account.name);
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when getDeviceInfoData\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            BleDeviceInfo deviceInfo = resp.deviceinfo;
            // The BLE device is stored only when the server sent a non-empty MAC, so an empty one
            // leaves the local device settings as they are; kit mode is stored in every case.
            if(deviceInfo.mac!=null && deviceInfo.mac.length()>0){
                SharePreference.setBleDevice(context, deviceInfo.mac,deviceInfo.name, deviceInfo.id);
            }
            SharePreference.setKitMode(context, deviceInfo.kitmode);
            AccountHelper.setDeviceInfoChanged(context, false);
            AccountHelper.setKitModeChanged(context, false);

            return true;
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
        return false;
    }

    /**
     * Upload-only: nothing is ever downloaded for the avatar, and an unchanged avatar sends
     * nothing.
     */
    private void syncAvatar() {
        log.append("\n[syncAvatar]\n");
        if(AccountHelper.isAvatarChanged(context))
            uploadAvatar();
    }

    private void uploadAvatar() {
        String avatarStates=AccountHelper.getAvatarStates(context);
        ResponseBasic response = null;
        try {
            // The third argument is null on every call from this class.
            response = syncApi.setAvatarStates(account.name,avatarStates,null);
        } catch (IOException e) {
        }
        if (response == null) {
            log.append("Error when setAvatarStates\n");
            recordSyncFailure(SyncAction.UPLOAD);
        } else if (response.isSucceed()) {
            log.append("upload AvatarSates success\n");
            AccountHelper.setAvatarChanged(context,false);
        } else if (response.errcode == 300) {
            handleInvalidToken();
        }
    }

    private void syncSymptoms() {
        String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_Symptom_Timestamp.name());
        String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_Symptom_Timestamp.name());

        int localTimestamp = StringUtils.isNumeric(localTimestampStr) ? Integer.valueOf(localTimestampStr) : 0;
        int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;

        log.append("\n[syncSymptoms] LocalStamp:" + localTimestampStr + " CloudStamp:" + cloudTimestampStr + "\n");

        // Starts true so that equal stamps still run the modified-record pass; a failed upload or
        // download skips that pass for this sync.
        boolean succeed = true;
        if (localTimestamp == cloudTimestamp) {
            log.append("No sync action\n");
        } else if (localTimestamp > cloudTimestamp) {
            log.append("Upload\n");
            succeed = uploadSymptoms(cloudTimestamp);
        } else {
            if (localTimestamp != 0 && !isNotFuture(cloudTimestamp)) {
                log.append("Timestamp Error: future data been uploaded\n");
                succeed = uploadSymptoms(localTimestamp - 1);
            } else {
                log.append("Download\n");
                succeed = downloadSymptoms(localTimestamp);
            }
        }

        if (succeed) updateAndDeleteModifiedSymptoms();
    }

    private boolean uploadSymptoms(int localTimestamp) {
        // A null array returns false with no request, which also skips the modified-record pass.
        SymptomDataSet[] uploadArray = ProviderQueries.getSymptomDataSetsAfter(context, localTimestamp);

        if (uploadArray != null) {
            String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_Symptom_Timestamp.name());
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadSymptom(account.name,uploadArray);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when upload symptoms\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed() || response.isDataDuplicate()) {
                accountManager.setUserData(account,AccountKey.Cloud_Symptom_Timestamp.name(),localTimestampStr);
                return true;
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
        return false;
    }

    /**
     * Group 0 holds records to update and group 1 records to delete. Updates go first; deletes run
     * only after the update is accepted or answered with errcode 509, and resetSymptomSets runs
     * only after each stage that ran succeeded. Example: two updates and one delete with a failed
     * update leave all three for the next sync.
     */
    private void updateAndDeleteModifiedSymptoms() {
        List<List<SymptomDataSet>> groups = ProviderQueries.getSymptomDataGroups(context);
        // Needs getSymptomDataGroups to return at least two lists; fewer would throw on the get
        // calls.
        SymptomDataSet[] updateArray = groups.get(0).toArray(new SymptomDataSet[0]);
        SymptomDataSet[] deleteArray = groups.get(1).toArray(new SymptomDataSet[0]);

        if (updateArray.length > 0 || deleteArray.length > 0) {
            log.append("updateAndDeleteModifiedSymptoms\n");
            ResponseBasic response = null;

            if (updateArray.length >  0) {
                try {
                    response = this.syncApi.updateSymptom(account.name,updateArray);
                } catch (IOException e) {
                }
                if (response == null) {
                    log.append("Error when update symptoms\n");
                    recordSyncFailure(SyncAction.UPDATE);
                } else if (response.isSucceed() || response.errcode == 509) {
                    if (deleteArray.length > 0) {
                        if (deleteSymptoms(deleteArray))
                            ContentDbHelper.resetSymptomSets(context);
                    } else {
                        ContentDbHelper.resetSymptomSets(context);
                    }
                } else if (response.errcode == 300) {
                    handleInvalidToken();
                }
            } else if (deleteArray.length > 0) {
                if (deleteSymptoms(deleteArray))
                    ContentDbHelper.resetSymptomSets(context);
            }
        }
    }

    /**
     * Identifies each record to the server by its record timestamp alone.
     */
    private boolean deleteSymptoms(SymptomDataSet[] deleteArray) {
        log.append("postDeleteSymptomData\n");
        ResponseBasic response = null;

        int[] timestamps = new int[deleteArray.length];
        for (int i = 0; i < deleteArray.length; i++) {
            timestamps[i] = deleteArray[i].getRecordTimeStamp();
        }
        try {
            response = this.syncApi.deleteSymptom(account.name,timestamps);
        } catch (IOException e) {
        }
        if (response == null) {
            log.append("Error when delete symptoms\n");
            recordSyncFailure(SyncAction.DELETE);
        } else if (response.isSucceed() || response.errcode == 510) {
            for (SymptomDataSet ss : deleteArray)
                ContentDbHelper.deleteSymptomSets(context, ss.getRecordTimeStamp());
            return true;
        } else if (response.errcode == 300) {
            handleInvalidToken();
        }
        return false;
    }

    /**
     * Returns true only on success; syncSymptoms uses that to decide whether to run the
     * modified-record pass.
     */
    private boolean downloadSymptoms(int localTimestamp) {
        RespSymptomData resp = null;
        try {
            resp = this.syncApi.downloadSymptom(account.name,String.valueOf(localTimestamp));
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when download symptoms\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            ContentDbHelper.saveSymptomSets(context, resp.symptom_data);
            return true;
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
        return false;
    }

    /**
     * Same stamp decision as syncQuestionnaire, using the sleep-report keys.
     */
    private void syncSleepReport() {
        String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_SleepReport_Timestamp.name());
        String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_SleepReport_Timestamp.name());

        int localTimestamp = StringUtils.isNumeric(localTimestampStr) ? Integer.valueOf(localTimestampStr) : 0;
        int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;

        log.append("\n[syncSleepReport] LocalStamp:" + localTimestampStr + " CloudStamp:" + cloudTimestampStr + "\n");
        if (localTimestamp == cloudTimestamp) {
            log.append("No sync action\n");
        } else if (localTimestamp > cloudTimestamp) {
            log.append("upload\n");
            uploadSleepReport(cloudTimestamp);
        } else {
            if (localTimestamp != 0 && !isNotFuture(cloudTimestamp)) {
                log.append("Timestamp Error: future data been uploaded\n");
                uploadSleepReport(localTimestamp - 1);
            } else {
                log.append("Download\n");
                downloadSleepReport(localTimestamp);
            }
        }
    }

    private void uploadSleepReport(int cloudTimestamp) {
        // This array is never null: loadSleepReports either returns one or throws, so an empty
        // array is sent when no report matches.
        SlpReportData[] slpArray = loadSleepReports(cloudTimestamp);

        if (slpArray != null) {
            String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_SleepReport_Timestamp.name());
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadSlpReport(account.name,slpArray);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when upload sleepreport\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed() || response.isDataDuplicate()) {
                accountManager.setUserData(account, AccountKey.Cloud_SleepReport_Timestamp.name(), localTimestampStr);
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
    }

    /**
     * toArray on an empty list gives an empty array, not null.
     */
    private SlpReportData[] loadSleepReports(int cloudTimestamp) {
        List<SlpReportData> slpList = ProviderQueries.getSleepReports(context, cloudTimestamp);
        return slpList.toArray(new SlpReportData[0]);
    }

    /**
     * Sends the local stamp and passes the returned reports to saveSleepReports, which moves the
     * local stamp.
     */
    private void downloadSleepReport(int localTimestamp) {
        RespSlpReportData resp = null;
        try {
            resp = this.syncApi.downloadSlpReport(account.name,String.valueOf(localTimestamp));
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when upload sleepreport\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            saveSleepReports(resp.sleepreport_data);
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    private void saveSleepReports(SlpReportData[] reports) {
        if (reports != null && reports.length > 0) {
            // Sorted by SlpReportData's own ordering first, so that ordering decides which copy of
            // a repeated start time is inserted first.
            Arrays.sort(reports);

            List<Integer> tsList = new ArrayList<>();
            int maxTimestamp = 0;

            for (SlpReportData sd : reports) {
                // The first report with a start time is inserted directly; a later one in the same
                // batch first deletes the slp_start to slp_end range. Example: starts 100, 100,
                // 200 delete a range only for the second 100.
                if (!tsList.contains(sd.slp_start)) {
                    tsList.add(sd.slp_start);
                } else {
                    int[] timeRange = {sd.slp_start, sd.slp_end};
                    ContentDbHelper.deleteSlpReportRange(context, timeRange);
                }
                // A report whose appendix names a time change also deletes the range from
                // getOriginalSleepTime() before the insert.
                if (sd.appendix != null) {
                    SleepReportAppendix appendix = new SleepReportAppendix(sd.appendix);

                    if (appendix.getTimeChangedBy() != null)
                        ContentDbHelper.deleteSlpReportRange(context, appendix.getOriginalSleepTime());
                }
                ContentDbHelper.insertSlpReportData(context, sd);
                // The highest server stamp in the batch becomes the local stamp; if all are 0, the
                // stamp is left alone.
                if (sd.timestamp > maxTimestamp) maxTimestamp = sd.timestamp;
            }

            if (maxTimestamp != 0)
                AccountHelper.updateSleepReportTimestamp(context, maxTimestamp);
        }
    }

    /**
     * Same stamp decision as syncQuestionnaire, using the ECG-index keys.
     */
    private void syncTaskEcgIndex() {
        String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_TaskEcgIndex_Timestamp.name());
        String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_TaskEcgIndex_Timestamp.name());

        int localTimestamp = StringUtils.isNumeric(localTimestampStr) ? Integer.valueOf(localTimestampStr) : 0;
        int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;

        log.append("\n[syncTaskEcgIndex] LocalStamp:"
                + localTimestampStr + " CloudStamp:"
                + cloudTimestampStr + "\n");
        if (localTimestamp == cloudTimestamp) {
            log.append("No sync action\n");
        } else if (localTimestamp > cloudTimestamp) {
            log.append("Upload\n");
            uploadTaskEcgIndex(cloudTimestamp);
        } else {
            if (localTimestamp != 0 && !isNotFuture(cloudTimestamp)) {
                log.append("Timestamp Error: future data been uploaded\n");
                uploadTaskEcgIndex(localTimestamp - 1);
            } else {
                log.append("Download\n");
                downloadTaskEcgIndex(localTimestamp);
            }
        }
    }

    private void uploadTaskEcgIndex(int cloudTimestamp) {
        // As with sleep reports, the loader returns an array or throws, so the null check always
        // passes.
        TaskEcgIndex[] ecgIndexArray = loadTaskEcgIndexes(cloudTimestamp);

        if (ecgIndexArray != null) {
            String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_TaskEcgIndex_Timestamp.name());
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadTaskEcgIndex(account.name,ecgIndexArray);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when upload TaskEcgIndex\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed() || response.isDataDuplicate()) {
                accountManager.setUserData(account,AccountKey.Cloud_TaskEcgIndex_Timestamp.name(),localTimestampStr);
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
    }

    private TaskEcgIndex[] loadTaskEcgIndexes(int cloudTimestamp) {
        List<TaskEcgIndex> ecgIndexList = ProviderQueries.getEcgIndexesAfter(context, cloudTimestamp);
        return ecgIndexList.toArray(new TaskEcgIndex[0]);
    }

    /**
     * Sends the local stamp and passes the returned records to saveTaskEcgIndexes.
     */
    private void downloadTaskEcgIndex(int localTimestamp) {
        RespTaskEcgIndex resp = null;
        try {
            resp = this.syncApi.downloadTaskEcgIndex(account.name,String.valueOf(localTimestamp));
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when downloadTaskEcgIndex\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            saveTaskEcgIndexes(resp.task_ecgindex);
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Skips any record whose rr_timestamp is already known for its task_id, checking both the
     * database and records inserted earlier in this batch.
     */
    private void saveTaskEcgIndexes(TaskEcgIndex[] ecgIndexArray) {
        if (ecgIndexArray != null && ecgIndexArray.length > 0) {
            Arrays.sort(ecgIndexArray);

            int taskId = ecgIndexArray[0].task_id;
            List<Integer> rrTimestampList = ProviderQueries.getRrTimestamps(context, taskId); //for every taskId
            if (rrTimestampList == null) rrTimestampList = new ArrayList<>();

            int maxTimestamp = 0;

            for (TaskEcgIndex ecgIndex : ecgIndexArray) {
                // The known list is reloaded from the database whenever task_id differs from the
                // previous record's, and a null query result is treated as an empty list.
                if (taskId != ecgIndex.task_id) {
                    taskId = ecgIndex.task_id;
                    rrTimestampList = ProviderQueries.getRrTimestamps(context, taskId);
                    if (rrTimestampList == null) rrTimestampList = new ArrayList<>();
                }
                if (!rrTimestampList.contains(ecgIndex.rr_timestamp)) {
                    ContentDbHelper.insertTaskEcgIndex(context, ecgIndex);
                    rrTimestampList.add(ecgIndex.rr_timestamp);
                }
                // Counted even for skipped records, so the local stamp still advances past data
                // that was already present.
                if (ecgIndex.timestamp > maxTimestamp) maxTimestamp = ecgIndex.timestamp;
            }

            if (maxTimestamp != 0)
                AccountHelper.updateTaskEcgIndexTimestamp(context, maxTimestamp);
        }
    }

    /**
     * Same stamp decision as syncQuestionnaire, using the hwwear-index keys.
     */
    private void syncTaskHwwearIndex() {
        String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_TaskHwwearIndex_Timestamp.name());
        String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_TaskHwwearIndex_Timestamp.name());

        int localTimestamp = StringUtils.isNumeric(localTimestampStr) ? Integer.valueOf(localTimestampStr) : 0;
        int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;

        log.append("\n[syncTaskHwwearIndex] LocalStamp:"
                + localTimestampStr + " CloudStamp:"
                + cloudTimestampStr + "\n");
        if (localTimestamp == cloudTimestamp) {
            log.append("No sync action\n");
        } else if (localTimestamp > cloudTimestamp) {
            log.append("Upload\n");
            uploadTaskHwwearIndex(cloudTimestamp);
        } else {
            if (localTimestamp != 0 && !isNotFuture(cloudTimestamp)) {
                log.append("Timestamp Error: future data been uploaded\n");
                uploadTaskHwwearIndex(localTimestamp - 1);
            } else {
                log.append("Download\n");
                downloadTaskHwwearIndex(localTimestamp);
            }
        }
    }

    private void uploadTaskHwwearIndex(int cloudTimestamp) {
        TaskHwwearIndex[] hwwearIndexArray = loadTaskHwwearIndexes(cloudTimestamp);

        if (hwwearIndexArray != null) {
            String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_TaskHwwearIndex_Timestamp.name());
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadTaskHwwearIndex(account.name,hwwearIndexArray);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when upload TaskHwwearIndex\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed()) {
                accountManager.setUserData(account, AccountKey.Cloud_TaskHwwearIndex_Timestamp.name(), localTimestampStr);
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
    }

    private TaskHwwearIndex[] loadTaskHwwearIndexes(int cloudTimestamp) {
        List<TaskHwwearIndex> hwwearIndexList = ProviderQueries.getHwwearIndexes(context, cloudTimestamp);
        return hwwearIndexList.toArray(new TaskHwwearIndex[0]);
    }

    private void downloadTaskHwwearIndex(int localTimestamp) {
        RespHwwearIndex resp = null;
        try {
            resp = this.syncApi.downloadTaskHwwearIndex(account.name, String.valueOf(localTimestamp));
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when downloadTaskHwwearIndex\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            saveTaskHwwearIndexes(resp.task_hwwearindex);
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Only records that saveHwwearIndex reports as saved count toward the stamp, so a batch with
     * none saved leaves it unchanged.
     */
    private void saveTaskHwwearIndexes(TaskHwwearIndex[] hwwearIndexArray) {
        if (hwwearIndexArray != null && hwwearIndexArray.length > 0) {
            Arrays.sort(hwwearIndexArray);
            int maxTimestamp = 0;
            for (TaskHwwearIndex ss : hwwearIndexArray) {
                if (ContentDbHelper.saveHwwearIndex(context, ss)) {
                    if (ss.timestamp > maxTimestamp) maxTimestamp = ss.timestamp;
                }
            }
            if (maxTimestamp != 0)
                AccountHelper.updateTaskHwwearIndexTimestamp(context, maxTimestamp);
        }
    }

    /**
     * Same stamp decision as syncQuestionnaire, using the relax-index keys.
     */
    private void syncRelaxIndex() {
        String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_RelaxIndex_Timestamp.name());
        String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_RelaxIndex_Timestamp.name());

        int localTimestamp = StringUtils.isNumeric(localTimestampStr) ? Integer.valueOf(localTimestampStr) : 0;
        int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;

        log.append("\n[syncRelaxIndex] LocalStamp:"
                + localTimestampStr + " CloudStamp:"
                + cloudTimestampStr + "\n");
        if (localTimestamp == cloudTimestamp) {
            log.append("No sync action\n");
        } else if (localTimestamp > cloudTimestamp) {
            log.append("Upload\n");
            uploadRelaxIndex(cloudTimestamp);
        } else {
            if (localTimestamp != 0 && !isNotFuture(cloudTimestamp)) {
                log.append("Timestamp Error: future data been uploaded\n");
                uploadRelaxIndex(localTimestamp - 1);
            } else {
                log.append("Download\n");
                downloadRelaxIndex(localTimestamp);
            }
        }
    }

    private void uploadRelaxIndex(int cloudTimestamp) {
        RelaxIndex[] riArray = loadRelaxIndexes(cloudTimestamp);

        if (riArray != null) {
            String localTimestampStr = accountManager.getUserData(account, AccountKey.Local_RelaxIndex_Timestamp.name());
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadRelaxIndex(account.name,riArray);
            } catch (IOException e) {
            }
            if (response == null) {
                log.append("Error when upload RelaxIndex\n");
                recordSyncFailure(SyncAction.UPLOAD);
            } else if (response.isSucceed() || response.isDataDuplicate()) {
                accountManager.setUserData(account, AccountKey.Cloud_RelaxIndex_Timestamp.name(), localTimestampStr);
            } else if (response.errcode == 300) {
                handleInvalidToken();
            }
        }
    }

    private RelaxIndex[] loadRelaxIndexes(int cloudTimestamp) {
        List<RelaxIndex> riList = ProviderQueries.getRelaxIndexes(context, cloudTimestamp);
        return riList.toArray(new RelaxIndex[0]);
    }

    private void downloadRelaxIndex(int localTimestamp) {
        RespRelaxIndex resp = null;
        try {
            resp = this.syncApi.downloadRelaxIndex(account.name, String.valueOf(localTimestamp));
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when downloadRelaxIndex\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            saveRelaxIndexes(resp.relaxindex);
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Inserts every record without a duplicate check; the highest timestamp becomes the local
     * stamp.
     */
    private void saveRelaxIndexes(RelaxIndex[] riArray) {
        if (riArray != null && riArray.length > 0) {
            Arrays.sort(riArray);
            int maxTimestamp = 0;
            for (RelaxIndex ss : riArray) {
                ContentDbHelper.insertRelaxIndex(context, ss);
                if (ss.getTimestamp() > maxTimestamp) maxTimestamp = ss.getTimestamp();
            }
            if (maxTimestamp != 0)
                AccountHelper.updateRelaxIndexTimestamp(context, maxTimestamp);
        }
    }

    /**
     * Sends only the record from getFirstRelaxIndex. Failures are logged but not recorded, so they
     * never affect the sync state, and the preference stays set so the upload repeats next sync.
     * With no local record the preference is cleared without a request.
     */
    private void uploadTempRelaxIndex(){
        RelaxIndex ri = ProviderQueries.getFirstRelaxIndex(context);
        if(ri!=null) {
            log.append("\n[uploadTempRelaxIndex]\n");
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadTempRelaxIndex(account.name, new RelaxIndex[]{ri});
            } catch(Exception ioe) {
            }

            if(response!=null) {
                if (response.isSucceed()) {
                    log.append("Success");
                    SharePreference.setUploadTempRi(context, false);
                } else {
                    log.append("code:" + response.errcode);
                }
            }else{
                log.append("Failed");
            }
        }else{
            SharePreference.setUploadTempRi(context,false);
        }
    }

    /**
     * Same scheme as uploadTempRelaxIndex, sending the record from getLatestSleepReport and
     * clearing the sleep preference.
     */
    private void uploadTempSleepReport(){
        SlpReportData sd =ProviderQueries.getLatestSleepReport(context);
        if(sd!=null) {
            log.append("\n[uploadTempSleepReport]\n");
            ResponseBasic response = null;
            try {
                response = this.syncApi.uploadTempSleepReport(account.name,new SlpReportData[]{sd});
            } catch(Exception ioe) {
            }
            if(response!=null) {
                if (response.isSucceed()) {
                    log.append("Success");
                    SharePreference.setUploadTempSleep(context,false);
                } else {
                    log.append("code:" + response.errcode);
                }
            }else{
                log.append("Failed");
            }
        }else{
            SharePreference.setUploadTempSleep(context, false);
        }
    }

    private boolean downloadTempReports(){
        // The single & evaluates both downloads even when the first fails, so each login sync
        // tries both kinds; the result is true only if both succeed.
        return (downloadTempRelaxIndex()&downloadTempSlpReport());
    }

    /**
     * Returns true on success or errcode 505; any other answer, 300 included, returns false and
     * keeps the login sync pending.
     */
    private boolean downloadTempRelaxIndex() {
        log.append("\n[downloadTempRelaxIndex]\n");
        RespTempReport resp = null;
        try {
            resp =  this.syncApi.downloadTempRelaxIndex(account.name);
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when download TempRelaxIndex\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_RelaxIndex_Timestamp.name());
            int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;
            for(RelaxIndex ri : resp.temp_relaxindex){
                // Inserted only if no local record exists at its start time and its stamp is newer
                // than the cloud relax-index stamp. Example: with cloud 500, a record stamped 600
                // at a free start time is inserted, one stamped 400 is skipped.
                if(!ProviderQueries.hasRelaxRecord(context,ri.starttime) && ri.getTimestamp() > cloudTimestamp) {
                    ri.setTimestamp(0);
                    long rowId = ContentDbHelper.insertRelaxIndex(context, ri);
                    // A row id of 0 or less is simply not logged; it does not change the return
                    // value.
                    if(rowId>0)
                        log.append("Insert TempRelaxIndex\n");
                }else{
                    log.append("TempRelaxIndex is already complete\n");
                }
            }
            return true;
        } else if(resp.errcode == 505) {
            log.append("No Temp relaxIndex\n");
            return true;
        }else if (resp.errcode == 300) {
            handleInvalidToken();
        }
        return false;
    }

    /**
     * Mirrors downloadTempRelaxIndex for sleep records, matched by slp_start and compared with the
     * cloud sleep-report stamp, with errcode 503 as the accepted empty answer.
     */
    private boolean downloadTempSlpReport(){
        log.append("\n[downloadTempSlpReport]\n");
        RespTempReport resp = null;
        try {
            resp = this.syncApi.downloadTempSlpReport(account.name);
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when download TempSlpReport\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            String cloudTimestampStr = accountManager.getUserData(account, AccountKey.Cloud_SleepReport_Timestamp.name());
            int cloudTimestamp = StringUtils.isNumeric(cloudTimestampStr) ? Integer.valueOf(cloudTimestampStr) : 0;
            for(SlpReportData sr : resp.temp_sleepreport_data){
                if(!ProviderQueries.hasSleepRecord(context,sr.slp_start) && sr.timestamp > cloudTimestamp) {
                    sr.setTimestamp(0);
                    long rowId = ContentDbHelper.insertSlpReportData(context, sr);
                    if(rowId>0)
                        log.append("Insert TempSleepReport\n");
                }else{
                    log.append("TempSleepReport is already complete\n");
                }
            }
            return true;
        }else if(resp.errcode == 503) {
            log.append("No Temp report\n");
            return true;
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
        return false;
    }

    /**
     * Three independent markers; each upload clears only its own marker on success, so one failing
     * upload does not block the others.
     */
    private void syncProfile(){
        boolean profileChanged = AccountHelper.isProfileChanged(context);
        boolean profilePhotoChanged = AccountHelper.isProfilePhotoChanged(context);
        boolean shippingInfoChanged = AccountHelper.isShippingInfoChanged(context);

        log.append("\n[uploadProfile] profilePhotoChanged:"+profilePhotoChanged+" profileChanged:"+profileChanged+" shippingInfoChanged:"+shippingInfoChanged+"\n");

        if(profileChanged||profilePhotoChanged||shippingInfoChanged) {
            // Fetched once and shared by whichever uploads run below.
            AccountContent content = AccountHelper.getAccountContent(context);

            if (profileChanged)
                uploadProfileContent(content);
            if (profilePhotoChanged)
                uploadProfilePhoto(content);
            if (shippingInfoChanged)
                uploadShippingInfo(content);
        }else{
            log.append("No Action\n");
        }
    }

    /**
     * The stored profile string only gates the step; the JSON actually sent is parsed from
     * ProfileList's complete profile string. A refusal and a missing answer both record an UPDATE
     * failure, which marks the run failed without changing the stored state.
     */
    private void uploadProfileContent(AccountContent content){
        log.append("[uploadProfileContent]\n");
        String profileContent = AccountHelper.getProfile(context);
        Profile profile = null;
        if(profileContent!=null && profileContent.length()>0){
            profile = new Gson().fromJson(ProfileList.getInstance().getCompleteProfileStr(), Profile.class);
        }
        if(profile!=null) {
            ResponseBasic t = null;
            try {
                t = this.syncApi.setProfile(content, profile);
            } catch (IOException e) {
            }
            if (t != null) {
                if (t.isSucceed()) {
                    AccountHelper.setProfileChanged(context, false);
                    log.append(t.respmsg + "\n");
                } else {
                    log.append("Error when uploadProfileContent:" + t.respmsg + "\n");
                    recordSyncFailure(SyncAction.UPDATE);
                }
            } else {
                log.append("Error when uploadProfilePhoto\n");
                recordSyncFailure(SyncAction.UPDATE);
            }
        }
    }

    /**
     * Uses its own API object with the token peeked at construction and the file from
     * ProfilePhoto.getFile.
     */
    private void uploadProfilePhoto(AccountContent content){
        log.append("[uploadProfilePhoto]\n");
        ServerApiProfilePhoto api = new ServerApiProfilePhoto();

        ResponseBasic t = null;
        try {
            t = api.uploadPhotoFile(authToken,content, ProfilePhoto.getFile(context));
        } catch (IOException e) {
        }
        if(t!=null) {
            if (t.isSucceed()) {
                AccountHelper.setProfilePhotoChanged(context, false);
                log.append(t.respmsg + "\n");
            } else {
                log.append("Error when uploadProfilePhoto:" + t.respmsg + "\n");
                recordSyncFailure(SyncAction.UPDATE);
            }
        }else{
            log.append("Error when uploadProfilePhoto\n");
            recordSyncFailure(SyncAction.UPDATE);
        }
    }

    /**
     * A null or empty stored string skips the request and leaves the marker set, so the step
     * repeats on each sync until info is stored.
     */
    private void uploadShippingInfo(AccountContent content){
        log.append("[uploadShippingInfo]\n");
        String shippingInfoStr = AccountHelper.getShippingInfo(context);
        ShippingInfo shippingInfo = null;
        if(shippingInfoStr!=null && shippingInfoStr.length()>0){
            shippingInfo = new Gson().fromJson(shippingInfoStr, ShippingInfo.class);
        }
        if(shippingInfo!=null){
            ServerApiLottery api = new ServerApiLottery(authToken);

            ResponseBasic t = null;
            try {
                t = api.uploadShippingInfoSync(account.name,shippingInfo);
            } catch (IOException e) {
            }

            if(t!=null) {
                if (t.isSucceed()) {
                    AccountHelper.setShippingInfoChanged(context, false);
                    log.append(t.respmsg + "\n");
                } else {
                    log.append("Error when uploadShippingInfo:" + t.respmsg + "\n");
                    recordSyncFailure(SyncAction.UPDATE);
                }
            }else{
                log.append("Error when uploadShippingInfo\n");
                recordSyncFailure(SyncAction.UPDATE);
            }
        }
    }


    /**
     * Downloads the firmware file only when the server version is newer than the stored one.
     */
    private void checkFirmwareVersion(){
        log.append("\n[checkFwVer]\n");
        RespGetFirmware resp = null;
        try {
            resp = this.syncApi.getFirmware(account.name);
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when checkFwVer\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            int currentVersion = SharePreference.getLatestFwVer(context);
            log.append("Current:"+currentVersion+",Latest:"+resp.version+"\n");
            if(resp.version>currentVersion){
                // The stored version advances only when downloadFile returns 0, so a failed
                // download is retried next sync. Example: stored 5, server 7, successful download
                // stores 7, and the next check finds 7 not greater than 7.
                int result = FileUtils.downloadFile(context ,resp.url, "fw.zip");
                if(result==0){
                    log.append("Download File Done\n");
                    SharePreference.setLatestFwVer(context, resp.version);
                }else{
                    log.append("Error when download FwFile\n");
                    recordSyncFailure(SyncAction.DOWNLOAD);
                }
            }
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Only records a newer version number and downloads nothing; that stored number then gates
     * this check in syncByFlags.
     */
    private void checkApkVersion(int currentVersion){
        log.append("\n[checkApkVer]\n");
        RespGetTcmApk resp = null;
        try {
            resp = this.syncApi.checkApkVer(account.name);
        } catch (IOException e) {
        }
        if (resp == null) {
            log.append("Error when checkApkVer\n");
            recordSyncFailure(SyncAction.DOWNLOAD);
        } else if (resp.isSucceed()) {
            log.append("Current:"+currentVersion+",Latest:"+resp.version+"\n");
            if(resp.version>currentVersion){
                SharePreference.setNewApkVer(context, resp.version);
            }
        } else if (resp.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Sends the state from buildTutorial and clears the marker only on success.
     */
    private void uploadTutorialState(){
        log.append("\n[uploadTutorialState]\n");
        Tutorial tutorial = buildTutorial();
        ResponseBasic response = null;
        try {
            response = syncApi.setTutorial(account.name,tutorial);
        } catch (IOException e) {
        }
        if (response == null) {
            log.append("Error when uploadTutorialState\n");
            recordSyncFailure(SyncAction.UPDATE);
        } else if (response.isSucceed()) {
            log.append("upload success\n");
            AccountHelper.setTutorialStateChanged(context,false);
        } else if (response.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * required, intro_ques and avatar are always sent as 1. tag is 1 when the completed kit equals
     * the current kit mode or is 3: kit 3 with mode 1 gives 1, kit 2 with mode 1 gives 0. Page
     * fields become 1 only for startup flags that are true; otherwise they keep Tutorial's own
     * value.
     */
    private Tutorial buildTutorial(){
        Tutorial tutorial = new Tutorial();
        tutorial.kit = SharePreference.getKitComplete(context);
        tutorial.required = 1;
        tutorial.intro_ques = 1;
        tutorial.avatar = 1;

        int kitmode = SharePreference.getKitMode(context);
        if(tutorial.kit==kitmode || tutorial.kit==3){
            tutorial.tag = 1;
        }else{
            tutorial.tag = 0;
        }
        // sync signature
        String nickName = AccountHelper.getSignature(context);
        tutorial.signature = nickName;

        if(SharePreference.getStatsStartup(context))
            tutorial.page_status = 1;
        if(SharePreference.getJournalStartup(context))
            tutorial.page_journal = 1;
        if(SharePreference.getTcmStartup(context))
            tutorial.page_tcm = 1;
        if(SharePreference.getTaskStartup(context))
            tutorial.page_mission = 1;
        return tutorial;
    }

    private void uploadUnlockFeatures(){
        log.append("\n[uploadUnlockFeatures]\n");
        UnlockFeatures features = buildUnlockFeatures();
        ResponseBasic response = null;
        try {
            response = syncApi.uploadUnlockFeatures(account.name,features);
        } catch (IOException e) {
        }
        if (response == null) {
            log.append("Error when uploadUnlockFeatures\n");
            recordSyncFailure(SyncAction.UPDATE);
        } else if (response.isSucceed()) {
            log.append("upload success\n");
            AccountHelper.setUnlockFeaturesChanged(context,false);
        } else if (response.errcode == 300) {
            handleInvalidToken();
        }
    }

    /**
     * Copies three unlock preferences as they are, with no checks or transformations.
     */
    private UnlockFeatures buildUnlockFeatures(){
        UnlockFeatures features = new UnlockFeatures();
        features.report_unlocked = SharePreference.getUnlockReport(context);
        features.ri_unlocked = SharePreference.getRiViewUnlock(context);
        features.sleep_unlocked = SharePreference.getSleepViewUnlock(context);
        return features;
    }

    /**
     * Only DOWNLOAD and UPLOAD change the stored sync state; UPDATE and DELETE just mark the run
     * failed.
     */
    private enum SyncAction {
        DOWNLOAD,
        UPLOAD,
        UPDATE,
        DELETE
    }

    /**
     * Stores 1 for a download failure and 2 for an upload failure; later failures in the same run
     * overwrite earlier ones, so the stored value reflects the last of these.
     */
    private void recordSyncFailure(SyncAction action) {
        syncFailed = true;
        if (action == SyncAction.DOWNLOAD) {
            SharePreference.setLastSyncState(context, 1);
        } else if (action == SyncAction.UPLOAD) {
            SharePreference.setLastSyncState(context, 2);
        }
    }

    private void handleInvalidToken() {
        Logger.logDebug("handleInvalidToken:" + AccountHelper.isLoggedIn(context));

        // Does nothing unless a user is logged in, and logs out first, so later errcode 300
        // answers in the same run act only while isLoggedIn still returns true.
        if (!AccountHelper.isLoggedIn(context))
            return;
        else
            AccountHelper.logout(context);

        String token = this.accountManager.peekAuthToken(this.account, "com.ralsavik.tcm.authtoken");

        // The first argument of invalidateAuthToken is the account type, here the authaccount
        // string; clearing the cached token means getAuthToken below cannot simply hand it back.
        this.accountManager.invalidateAuthToken("com.ralsavik.tcm.authaccount", token);
        try {
            // getResult() blocks until the authenticator answers and throws on the main thread;
            // any exception is only logged. When the bundle holds an intent under "intent", that
            // activity is started.
            Bundle bundle = this.accountManager.getAuthToken(this.account, "com.ralsavik.tcm.authtoken", null, true, null, null).getResult();
            Intent intent = (Intent) bundle.get("intent");
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Logger.logDebug(ex.getMessage());
        }
    }

    /**
     * 4096 is 0x1000, so of the flagged steps only the tutorial upload can run, next to the
     * preference-gated temporary uploads; the temporary downloads happen only if markLoginSync was
     * called first.
     */
    public static void startLoginSync(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account account = AccountHelper.getCurrentAccount(context);
        if (account != null && manager.peekAuthToken(account, "com.ralsavik.tcm.authtoken") != null)
            new DataSyncTask(context, account).sync((short) 4096);
    }

    /**
     * Runs the whole sync on the caller's thread, and does nothing at all without a current
     * account or a cached token.
     */
    public static void startSync(Context context, short syncType) {
        AccountManager manager = AccountManager.get(context);
        Account account = AccountHelper.getCurrentAccount(context);
        if (account != null && manager.peekAuthToken(account, "com.ralsavik.tcm.authtoken") != null)
            new DataSyncTask(context, account).sync(syncType);
    }
}
