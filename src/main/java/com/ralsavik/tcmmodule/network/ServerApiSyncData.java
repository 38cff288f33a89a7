/*
 * Wraps the server endpoints that sync one account's data: mission dates, sync states, device
 * info, relax model, profile, tutorials, unlocked features, avatar, symptoms, raw data, sleep and
 * relax reports, questionnaires, task ECG and wear indexes, firmware and APK info, a token and a
 * signature. Each public method builds a request body, asks the Retrofit proxy held in mAPI for a
 * Call, and passes that Call to executeApi from ServerApiBase, which returns the typed response or
 * throws IOException. The proxy is fixed when the object is constructed, so each instance uses
 * either the normal or the longer timeouts for all of its calls. Every request body extends
 * AccountContent, so each POST carries the account along with its payload.
 */
package com.ralsavik.tcmmodule.network;

import android.support.annotation.Keep;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.Call;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.analysis.models.RelaxModelData;
import com.ralsavik.tcmmodule.models.BleDeviceInfo;
import com.ralsavik.tcmmodule.models.SimpleHuaweiToken;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RawDataBase64;
import com.ralsavik.tcmmodule.network.models.RespDeviceInfo;
import com.ralsavik.tcmmodule.network.models.RespGetAvatar;
import com.ralsavik.tcmmodule.network.models.RespGetFirmware;
import com.ralsavik.tcmmodule.network.models.RespGetTcmApk;
import com.ralsavik.tcmmodule.network.models.RespGetTutorial;
import com.ralsavik.tcmmodule.network.models.RespHwToken;
import com.ralsavik.tcmmodule.network.models.RespHwwearIndex;
import com.ralsavik.tcmmodule.network.models.RespMissionDate;
import com.ralsavik.tcmmodule.network.models.RespQuestionnaire;
import com.ralsavik.tcmmodule.network.models.RespRelaxIndex;
import com.ralsavik.tcmmodule.network.models.RespRelaxModel;
import com.ralsavik.tcmmodule.network.models.RespRequestProfile;
import com.ralsavik.tcmmodule.network.models.RespSignature;
import com.ralsavik.tcmmodule.network.models.RespSlpReportData;
import com.ralsavik.tcmmodule.network.models.RespSymptomData;
import com.ralsavik.tcmmodule.network.models.RespSymptomTimestamp;
import com.ralsavik.tcmmodule.network.models.RespSyncStates;
import com.ralsavik.tcmmodule.network.models.RespTaskEcgIndex;
import com.ralsavik.tcmmodule.network.models.RespTempReport;
import com.ralsavik.tcmmodule.network.models.RespUnlockFeatures;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.network.models.Tutorial;
import com.ralsavik.tcmmodule.network.models.UnlockFeatures;
import com.ralsavik.tcmmodule.util.DeviceConfig;

import java.io.IOException;

@Keep
public class ServerApiSyncData extends ServerApiBase {

    public static final String TAG = ServerAuthenticate.class.getSimpleName();

    /**
     * Retrofit turns each annotated method into a POST to the given path, with the argument as the
     * body; the implementation is generated in getApi or getLongTimeoutApi. uploadTempSlpReport
     * and uploadTempRelaxIndex share the path /api/upload_temp_report, so the server can only tell
     * them apart by the data_type field that their body classes set.
     */
    private interface API {
        //----------------- Mission Table -------------------
        @POST("/api/check_mission_table")
        Call<RespMissionDate> checkMissionTable(@Body AccountContent desc);

        @POST("/api/check_sync_data_timestamp")
        Call<RespSyncStates> syncStates(@Body AccountContent desc);

        @POST("/api/set_device_info")
        Call<ResponseBasic> setDeviceInfo(@Body SetDeviceContent desc);

        @POST("/api/get_device_info")
        Call<RespDeviceInfo> getDeviceInfo(@Body AccountContent desc);

        //----------------- Relax Index に使うモデルデータ -------------------
        @POST("/api/get_relax_analysis")
        Call<RespRelaxModel> getRelaxModel(@Body AccountContent desc);

        /**
         * The body is the SetRelaxModelContent object itself, so Retrofit's converter serializes
         * it; its own toJson method is not involved in this call.
         */
        @POST("/api/set_relax_analysis")
        Call<ResponseBasic> setRelaxModel(@Body SetRelaxModelContent desc);

        //----------------- ユーザープロファイル -------------------
        @POST("/api/set_user_profile")
        @Headers("Accept-Charset: utf-8")
        Call<ResponseBasic> setProfile(@Body SetProfileContent desc);

        /**
         * Accept-Charset: utf-8 is sent only on the five profile and symptom endpoints; any new
         * endpoint that returns text in another script needs the header added explicitly.
         */
        @POST("/api/get_user_profile")
        @Headers("Accept-Charset: utf-8")
        Call<RespRequestProfile> requestProfile(@Body AccountContent desc);

        //----------------- Tutorials -------------------
        @POST("/api/upload_tutorial_status")
        Call<ResponseBasic> uploadTutorial(@Body SetTutorialContent desc);

        @POST("/api/get_tutorial_status")
        Call<RespGetTutorial> getTutorial(@Body AccountContent desc);

        //----------------- Unlock Features -------------------
        @POST("/api/upload_unlocked_features")
        Call<ResponseBasic> uploadUnlockFeatures(@Body UnlockFeaturesContent desc);

        @POST("/api/get_unlocked_features")
        Call<RespUnlockFeatures> getUnlockFeatures(@Body AccountContent desc);

        //----------------- アバター -------------------
        @POST("/api/get_equipment")
        Call<RespGetAvatar> getAvatar(@Body AccountContent desc);

        @POST("/api/update_equipment")
        Call<ResponseBasic> setAvatar(@Body AvatarStatesContent desc);

        //----------------- 症状 -------------------
        @POST("/api/upload_symptom")
        @Headers("Accept-Charset: utf-8")
        Call<ResponseBasic> uploadSymptoms(@Body SymptomsContent desc);

        @POST("/api/update_symptom")
        @Headers("Accept-Charset: utf-8")
        Call<ResponseBasic> updateSymptoms(@Body SymptomsContent desc);

        /**
         * Unlike upload and update, delete sends only an int array and sets no charset header.
         */
        @POST("/api/delete_symptom")
        Call<ResponseBasic> deleteSymptoms(@Body DeleteSymptomsContent desc);

        /**
         * Annotation order does not matter to Retrofit; this is the same POST-with-header setup as
         * the other symptom calls.
         */
        @Headers("Accept-Charset: utf-8")
        @POST("/api/download_symptom")
        Call<RespSymptomData> downloadSymptoms(@Body RequestSyncContent desc);

        @POST("/api/check_symptom_timestamp")
        Call<RespSymptomTimestamp> symptomTimestamp(@Body AccountContent desc);

        //----------------- 生データの保存 -------------------
        @POST("/api/upload_rawdata")
        Call<ResponseBasic> uploadRawData(@Body RawDataContent desc);

        //----------------- 睡眠レポート / リラックスレポート -------------------
        @POST("/api/upload_sleepreport")
        Call<ResponseBasic> uploadSlpReport(@Body SlpReportContent desc);

        @POST("/api/download_sleepreport")
        Call<RespSlpReportData> downloadSlpReport(@Body RequestSyncContent desc);

        @POST("/api/upload_relaxindex")
        Call<ResponseBasic> uploadRelaxIndex(@Body RelaxIndexContent desc);

        @POST("/api/download_relaxindex")
        Call<RespRelaxIndex> downloadRelaxIndex(@Body RequestSyncContent desc);

        @POST("/api/upload_temp_report")
        Call<ResponseBasic> uploadTempSlpReport(@Body TempSlpReportContent desc);

        /**
         * Same path as uploadTempSlpReport; only the body type, and with it the data_type value,
         * differs.
         */
        @POST("/api/upload_temp_report")
        Call<ResponseBasic> uploadTempRelaxIndex(@Body TempRelaxIndexContent desc);

        /**
         * One endpoint serves both kinds of temporary report, and TempReportContent.data_type
         * selects which kind is returned.
         */
        @POST("/api/download_temp_report")
        Call<RespTempReport> downloadTempReport(@Body TempReportContent desc);

        @POST("/api/upload_questionnaire")
        Call<ResponseBasic> uploadQuestionnaire(@Body QuestionnaireContent desc);

        @POST("/api/download_questionnaire")
        Call<RespQuestionnaire> downloadQuestionnaire(@Body RequestSyncContent desc);

        //----------------- タスクの心電レポート -------------------
        @POST("/api/upload_task_ecgindex")
        Call<ResponseBasic> uploadTaskEcgIndex(@Body TaskEcgIndexContent desc);

        /**
         * Update reuses the upload body class, so both requests carry the same fields, including
         * the timezone.
         */
        @POST("/api/update_task_ecgindex")
        Call<ResponseBasic> updateTaskEcgIndex(@Body TaskEcgIndexContent desc);

        @POST("/api/download_task_ecgindex")
        Call<RespTaskEcgIndex> downloadTaskEcgIndex(@Body RequestSyncContent desc);

        //----------------- タスクの HW Wear レポート -------------------
        @POST("/api/upload_hwwear_index")
        Call<ResponseBasic> uploadTaskHwwearIndex(@Body TaskHwwearIndexContent desc);

        @POST("/api/download_hwwear_index")
        Call<RespHwwearIndex> downloadTaskHwwearIndex(@Body RequestSyncContent desc);

        //----------------- アップデート -------------------
        @POST("/api/get_firmware")
        Call<RespGetFirmware> getFirmware(@Body AccountContent desc);

        //----------------- TCM APK ダウンロード もしくはアップデートチェック -------------------
        @POST("/api/get_tcmapk")
        Call<RespGetTcmApk> getTcmApk(@Body AccountContent desc);

        /**
         * Shares RespGetTcmApk with getTcmApk, so callers of either method read the same response
         * type.
         */
        @POST("/api/check_tcmapk_ver")
        Call<RespGetTcmApk> checkTcmApk(@Body AccountContent desc);

        //----------------- HwToken -------------------
        @POST("/api/set_hw_token")
        Call<ResponseBasic> setHwToken(@Body SetHwTokenContent desc);

        @POST("/api/get_hw_token")
        Call<RespHwToken> getHwToken(@Body AccountContent desc);

        //----------------- Signature -------------------
        @POST("/api/get_signature")
        Call<RespSignature> getSignature(@Body AccountContent desc);
    }

    /**
     * Assigned once in a constructor and never reassigned here; every public method goes through
     * it, so the timeouts chosen at construction apply to all calls on this instance.
     */
    private API mAPI;

    /**
     * Uses the normal timeout configuration.
     */
    public ServerApiSyncData() {
        super();
        mAPI = getApi();
    }

    /**
     * Picks the longer-timeout proxy because this overload was called; the boolean's value plays
     * no part, so new ServerApiSyncData(false) also gets the longer timeouts.
     */
    public ServerApiSyncData(boolean longTimeout) {
        super();
        mAPI = getLongTimeoutApi();
    }

    /**
     * Builds a new Retrofit instance on every call, with timeout arguments 10 and 30, and lets
     * Retrofit generate the API implementation. getLongTimeoutApi hard-codes the same base URL, so
     * a server change must be made in both methods.
     */
    private API getApi() {
        return getRetrofitWithTimeout("https://203.0.113.10:5000", 10, 30, true).create(API.class);
    }

    /**
     * Differs from getApi only in its timeout arguments, 20 and 60 instead of 10 and 30, each
     * doubled.
     */
    private API getLongTimeoutApi() {
        return getRetrofitWithTimeout("https://203.0.113.10:5000", 20, 60, true).create(API.class);
    }

    /**
     * Wraps the bare account string in an AccountContent and calls the endpoint that the interface
     * names checkMissionTable.
     */
    public RespMissionDate checkMissionDate(String account) throws IOException {
        return executeApi(mAPI.checkMissionTable(new AccountContent(account)));
    }

    /**
     * Takes a prebuilt AccountContent and posts it unchanged. The return type is declared as
     * ResponseBasic even though the endpoint yields RespSyncStates, so callers must cast to reach
     * fields specific to the sync states.
     */
    public ResponseBasic querySyncStates(AccountContent acct) throws IOException {
        return executeApi(mAPI.syncStates(acct));
    }

    /**
     * The tutorial object is nested in a SetTutorialContent next to the account.
     */
    public ResponseBasic setTutorial(String account, Tutorial tialTuto) throws IOException {
        return executeApi(mAPI.uploadTutorial(new SetTutorialContent(account, tialTuto)));
    }

    public RespGetTutorial getTutorial(String account) throws IOException {
        return executeApi(mAPI.getTutorial(new AccountContent(account)));
    }

    public ResponseBasic uploadUnlockFeatures(String account, UnlockFeatures unlockFts) throws IOException {
        return executeApi(mAPI.uploadUnlockFeatures(new UnlockFeaturesContent(account, unlockFts)));
    }

    public RespUnlockFeatures getUnlockFeatures(String account) throws IOException {
        return executeApi(mAPI.getUnlockFeatures(new AccountContent(account)));
    }

    /**
     * Unlike most setters, this one takes an AccountContent rather than a string;
     * SetProfileContent passes it to the AccountContent(AccountContent) super constructor.
     */
    public ResponseBasic setProfile(AccountContent account, Profile userProfile) throws IOException {
        return executeApi(mAPI.setProfile(new SetProfileContent(account, userProfile)));
    }

    /**
     * Posts the caller's AccountContent as is, with no wrapper body.
     */
    public RespRequestProfile requestProfile(AccountContent account) throws IOException {
        return executeApi(mAPI.requestProfile(account));
    }

    /**
     * The device info goes out in the deviceinfo field of SetDeviceContent.
     */
    public ResponseBasic setDeviceInfo(String account, BleDeviceInfo bleDevice) throws IOException {
        return executeApi(mAPI.setDeviceInfo(new SetDeviceContent(account, bleDevice)));
    }

    public RespDeviceInfo getDeviceInfo(String account) throws IOException {
        return executeApi(mAPI.getDeviceInfo(new AccountContent(account)));
    }

    /**
     * Builds the body in a local variable first; the request is otherwise the same as the other
     * setters.
     */
    public ResponseBasic setRelaxModel(String account, RelaxModelData modelData) throws IOException {
        SetRelaxModelContent content = new SetRelaxModelContent(account, modelData);
        return executeApi(mAPI.setRelaxModel(content));
    }

    public RespRelaxModel getRelaxModel(String account) throws IOException {
        return executeApi(mAPI.getRelaxModel(new AccountContent(account)));
    }

    /**
     * Upload and update share SymptomsContent, so the same array shape goes to both endpoints and
     * only the path differs.
     */
    public ResponseBasic uploadSymptom(String account, SymptomDataSet[] symptoms) throws IOException {
        return executeApi(mAPI.uploadSymptoms(new SymptomsContent(account, symptoms)));
    }

    public ResponseBasic updateSymptom(String account, SymptomDataSet[] symptoms) throws IOException {
        return executeApi(mAPI.updateSymptoms(new SymptomsContent(account, symptoms)));
    }

    /**
     * The ints named symptoms are carried in DeleteSymptomsContent's timestamp field.
     */
    public ResponseBasic deleteSymptom(String account, int[] symptoms) throws IOException {
        return executeApi(mAPI.deleteSymptoms(new DeleteSymptomsContent(account, symptoms)));
    }

    /**
     * The timestamp string is sent as given in RequestSyncContent; no parsing or validation
     * happens here.
     */
    public RespSymptomData downloadSymptom(String account, String timestamp) throws IOException {
        return executeApi(mAPI.downloadSymptoms(new RequestSyncContent(account, timestamp)));
    }

    /**
     * TempRelaxIndexContent fixes data_type to "relax_index", which is what separates this request
     * from uploadTempSleepReport on the shared path.
     */
    public ResponseBasic uploadTempRelaxIndex(String account, RelaxIndex idxs[]) throws IOException {
        return executeApi(mAPI.uploadTempRelaxIndex(new TempRelaxIndexContent(account, idxs)));
    }

    /**
     * TempSlpReportContent fixes data_type to "sleep_report".
     */
    public ResponseBasic uploadTempSleepReport(String account, SlpReportData reports[]) throws IOException {
        return executeApi(mAPI.uploadTempSlpReport(new TempSlpReportContent(account, reports)));
    }

    /**
     * Sends data_type "sleep_report" with a null data array. The tag matches the value set in
     * TempSlpReportContent, so a report uploaded with uploadTempSleepReport is requested back with
     * the same key.
     */
    public RespTempReport downloadTempSlpReport(String account) throws IOException {
        return executeApi(mAPI.downloadTempReport(new TempReportContent(account, "sleep_report", null)));
    }

    /**
     * Same request as downloadTempSlpReport with the tag "relax_index", matching
     * TempRelaxIndexContent.
     */
    public RespTempReport downloadTempRelaxIndex(String account) throws IOException {
        return executeApi(mAPI.downloadTempReport(new TempReportContent(account, "relax_index", null)));
    }

    /**
     * Posts to the permanent sleep-report endpoint, with the array in the sleepreport_data field;
     * the temporary variant uses the data field instead.
     */
    public ResponseBasic uploadSlpReport(String account, SlpReportData slpReports[]) throws IOException {
        return executeApi(mAPI.uploadSlpReport(new SlpReportContent(account, slpReports)));
    }

    public RespSlpReportData downloadSlpReport(String account, String timestamp) throws IOException {
        return executeApi(mAPI.downloadSlpReport(new RequestSyncContent(account, timestamp)));
    }


    /**
     * TaskEcgIndexContent reads DeviceConfig.getTimezone() when it is built, so the request
     * carries the timezone in effect at send time.
     */
    public ResponseBasic uploadTaskEcgIndex(String account, TaskEcgIndex ecgIndex[]) throws IOException {
        return executeApi(mAPI.uploadTaskEcgIndex(new TaskEcgIndexContent(account, ecgIndex)));
    }

    /**
     * Same body as uploadTaskEcgIndex, sent to the update path.
     */
    public ResponseBasic updateTaskEcgIndex(String account, TaskEcgIndex ecgIndex[]) throws IOException {
        return executeApi(mAPI.updateTaskEcgIndex(new TaskEcgIndexContent(account, ecgIndex)));
    }

    public RespTaskEcgIndex downloadTaskEcgIndex(String account, String timestamp) throws IOException {
        return executeApi(mAPI.downloadTaskEcgIndex(new RequestSyncContent(account, timestamp)));
    }

    /**
     * The body also carries a timezone taken when TaskHwwearIndexContent is built.
     */
    public ResponseBasic uploadTaskHwwearIndex(String account, TaskHwwearIndex index[]) throws IOException {
        return executeApi(mAPI.uploadTaskHwwearIndex(new TaskHwwearIndexContent(account, index)));
    }

    public RespHwwearIndex downloadTaskHwwearIndex(String account, String timestamp) throws IOException {
        return executeApi(mAPI.downloadTaskHwwearIndex(new RequestSyncContent(account, timestamp)));
    }

    /**
     * Array sent in the relaxindex_data field of RelaxIndexContent.
     */
    public ResponseBasic uploadRelaxIndex(String account, RelaxIndex index[]) throws IOException {
        return executeApi(mAPI.uploadRelaxIndex(new RelaxIndexContent(account, index)));
    }

    public RespRelaxIndex downloadRelaxIndex(String account, String timestamp) throws IOException {
        return executeApi(mAPI.downloadRelaxIndex(new RequestSyncContent(account, timestamp)));
    }

    /**
     * QuestionnaireContent adds the current device timezone, like the task index bodies.
     */
    public ResponseBasic uploadQuestionnaire(String account, QuestionnaireData data[]) throws IOException {
        return executeApi(mAPI.uploadQuestionnaire(new QuestionnaireContent(account, data)));
    }

    public RespQuestionnaire downloadQuestionnaire(String account, String timestamp) throws IOException {
        return executeApi(mAPI.downloadQuestionnaire(new RequestSyncContent(account, timestamp)));
    }

    public RespGetAvatar getAvatar(String account) throws IOException {
        return executeApi(mAPI.getAvatar(new AccountContent(account)));
    }

    /**
     * The two avatar strings are sent exactly as passed; their format is not checked here.
     */
    public ResponseBasic setAvatarStates(String account, String now_wearing, String unlocked) throws IOException {
        return executeApi(mAPI.setAvatar(new AvatarStatesContent(account, now_wearing, unlocked)));
    }

    /**
     * RawDataContent converts the RawData into a RawDataBase64 in its constructor, so that
     * conversion runs on the calling thread before the request is made.
     */
    public ResponseBasic uploadRawData(String account, RawData rawData) throws IOException {
        return executeApi(mAPI.uploadRawData(new RawDataContent(account, rawData)));
    }

    public RespGetFirmware getFirmware(String account) throws IOException {
        return executeApi(mAPI.getFirmware(new AccountContent(account)));
    }

    // For Get Download Url
    public RespGetTcmApk getApkUrl(String account) throws IOException {
        return executeApi(mAPI.getTcmApk(new AccountContent(account)));
    }

    // For Check Version
    public RespGetTcmApk checkApkVer(String account) throws IOException {
        // Uses the same account-only body as getApkUrl but calls the version-check path.
        return executeApi(mAPI.checkTcmApk(new AccountContent(account)));
    }

    /**
     * The token object is nested under the hwtoken field of SetHwTokenContent.
     */
    public ResponseBasic setHwToken(String account, SimpleHuaweiToken hwToken) throws IOException {
        return executeApi(mAPI.setHwToken(new SetHwTokenContent(account, hwToken)));
    }

    public RespHwToken getHwToken(String account) throws IOException {
        return executeApi(mAPI.getHwToken(new AccountContent(account)));
    }

    public RespSignature getSignature(String account) throws IOException {
        return executeApi(mAPI.getSignature(new AccountContent(account)));
    }

    /**
     * Private inner request body. Unlike the other bodies, it copies its account data from an
     * existing AccountContent through super(account).
     */
    private class SetProfileContent extends AccountContent {
        private Profile profile;

        SetProfileContent(AccountContent account, Profile profile) {
            super(account);
            this.profile = profile;
        }
    }

    /**
     * Nests a Tutorial under the tutorial field next to the account.
     */
    private class SetTutorialContent extends AccountContent {
        private Tutorial tutorial;

        SetTutorialContent(String account, Tutorial tutorial) {
            super(account);
            this.tutorial = tutorial;
        }
    }

    /**
     * The field name unlock_features differs in style from the Java parameter names; it is kept as
     * it is in the body.
     */
    private class UnlockFeaturesContent extends AccountContent {
        private UnlockFeatures unlock_features;

        UnlockFeaturesContent(String account, UnlockFeatures unlock_features) {
            super(account);
            this.unlock_features = unlock_features;
        }
    }

    /**
     * Shared by uploadSymptom and updateSymptom; the array reference is stored, not copied.
     */
    private class SymptomsContent extends AccountContent {
        public SymptomDataSet symptom_data[];

        SymptomsContent(String account, SymptomDataSet symptom_data[]) {
            super(account);
            this.symptom_data = symptom_data;
        }
    }

    /**
     * Holds the caller's int array under the name timestamp.
     */
    private class DeleteSymptomsContent extends AccountContent {
        public int timestamp[];

        DeleteSymptomsContent(String account, int timestamp[]) {
            super(account);
            this.timestamp = timestamp;
        }
    }

    /**
     * Adds the BLE device info to the account fields.
     */
    private class SetDeviceContent extends AccountContent {

        public BleDeviceInfo deviceinfo;

        SetDeviceContent(String account, BleDeviceInfo deviceinfo) {
            super(account);
            this.deviceinfo = deviceinfo;
        }
    }

    /**
     * Body for setRelaxModel; modeldata holds the caller's RelaxModelData reference.
     */
    private class SetRelaxModelContent extends AccountContent {
        public RelaxModelData modeldata;

        SetRelaxModelContent(String account, RelaxModelData data) {
            super(account);
            this.modeldata = data;
        }

        /**
         * Creates a new default Gson on each call and returns JSON for this object, including
         * modeldata and the fields inherited from AccountContent; with default Gson settings, null
         * fields are left out.
         */
        public String toJson() {
            return new Gson().toJson(this);
        }

    }

    /**
     * Adds the token object under hwtoken.
     */
    private class SetHwTokenContent extends AccountContent {
        public SimpleHuaweiToken hwtoken;

        SetHwTokenContent(String account, SimpleHuaweiToken simpleToken) {
            super(account);
            this.hwtoken = simpleToken;
        }
    }

    /**
     * Shared by the six timestamped downloads: symptoms, sleep reports, relax indexes,
     * questionnaires, task ECG and wear indexes.
     */
    private class RequestSyncContent extends AccountContent {
        public String timestamp;

        RequestSyncContent(String account, String timestamp) {
            super(account);
            this.timestamp = timestamp;
        }
    }

    /**
     * The data array is typed Object[]; both callers in this class pass null and set only
     * data_type.
     */
    private class TempReportContent extends AccountContent {
        public String data_type;
        public Object data[];

        TempReportContent(String account, String data_type, Object obj[]) {
            super(account);
            this.data_type = data_type;
            this.data = obj;
        }
    }

    /**
     * The field initializer sets data_type after super(account) returns, so every instance carries
     * "relax_index" no matter what account is passed.
     */
    private class TempRelaxIndexContent extends AccountContent {
        public String data_type = "relax_index";
        public RelaxIndex data[];

        TempRelaxIndexContent(String account, RelaxIndex idx[]) {
            super(account);
            this.data = idx;
        }
    }

    /**
     * Same pattern as TempRelaxIndexContent, with the tag "sleep_report" and the array typed
     * SlpReportData[].
     */
    private class TempSlpReportContent extends AccountContent {
        public String data_type = "sleep_report";
        public SlpReportData data[];

        TempSlpReportContent(String account, SlpReportData slpData[]) {
            super(account);
            this.data = slpData;
        }
    }

    /**
     * Body for the permanent sleep-report upload; the array goes in the sleepreport_data field.
     */
    private class SlpReportContent extends AccountContent {
        public SlpReportData sleepreport_data[];

        SlpReportContent(String account, SlpReportData slpReport[]) {
            super(account);
            this.sleepreport_data = slpReport;
        }
    }

    /**
     * Body for the permanent relax-index upload, with the array in relaxindex_data.
     */
    private class RelaxIndexContent extends AccountContent {
        public RelaxIndex relaxindex_data[];

        RelaxIndexContent(String account, RelaxIndex idx[]) {
            super(account);
            this.relaxindex_data = idx;
        }
    }

    /**
     * The timezone initializer runs once per instance, when the body is built. A body made before
     * a timezone change and sent afterwards still carries the old value.
     */
    private class TaskEcgIndexContent extends AccountContent {
        public TaskEcgIndex task_ecgindex[];
        private int timezone = DeviceConfig.getTimezone();

        TaskEcgIndexContent(String account, TaskEcgIndex ecgIdx[]) {
            super(account);
            this.task_ecgindex = ecgIdx;
        }
    }

    /**
     * Same timezone snapshot as TaskEcgIndexContent, around the wear index array.
     */
    private class TaskHwwearIndexContent extends AccountContent {
        public TaskHwwearIndex task_hwwearindex[];
        private int timezone = DeviceConfig.getTimezone();

        TaskHwwearIndexContent(String account, TaskHwwearIndex hwwearIdx[]) {
            super(account);
            this.task_hwwearindex = hwwearIdx;
        }
    }

    /**
     * Same timezone snapshot, around the questionnaire array.
     */
    private class QuestionnaireContent extends AccountContent {
        public QuestionnaireData questionnaires[];
        private int timezone = DeviceConfig.getTimezone();

        QuestionnaireContent(String account, QuestionnaireData data[]) {
            super(account);
            this.questionnaires = data;
        }
    }

    /**
     * Holds the two avatar strings unchanged next to the account.
     */
    private class AvatarStatesContent extends AccountContent {
        public String now_wearing;
        public String unlocked;

        AvatarStatesContent(String account, String now_wearing, String unlocked) {
            super(account);
            this.now_wearing = now_wearing;
            this.unlocked = unlocked;
        }
    }

    private class RawDataContent extends AccountContent {
        public RawDataBase64 rawdata;

        RawDataContent(String account, RawData data) {
            super(account);
            // Conversion happens here, at construction, so any failure inside RawDataBase64
            // surfaces in uploadRawData before the request is made.
            this.rawdata = new RawDataBase64(data);
        }
    }
}
