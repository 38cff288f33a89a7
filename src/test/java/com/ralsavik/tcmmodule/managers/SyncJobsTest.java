/*
 * Runs sync, analytics and the web screens through the app's own classes against a local
 * StubServer. Each test starts the server on a free port and points ServerApiBase at it through a
 * system property. Before and after each test it clears the app's static sync adapter and database
 * helper, so one Robolectric application never leaks into the next. signUpAndLogIn creates the
 * server user and the Android account the app reads. runRequestedSync then does the system's part
 * of a sync, and waitFor idles the main looper while background threads work. The long test
 * uploads one install's data, wipes the app and checks that log-in and consent bring it all back.
 */
package com.ralsavik.tcmmodule.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.WebNewsActivity;
import com.ralsavik.tcm.activities.authorization.Login2Activity;
import com.ralsavik.tcm.activities.profile.AgreementActivity;
import com.ralsavik.tcm.activities.tasks.FunFactsActivity;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcmmodule.analysis.HrRelaxAnalyzer;
import com.ralsavik.tcmmodule.analysis.models.RelaxModelData;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.Encryptor;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.Hasher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** Data sync, analytics and the web pages, run through the app's own classes against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * The same credentials sign up first and log in again on the second install.
     */
    private static final String PHONE = "0886912345678";
    private static final String PASSWORD = "secret12";
    /**
     * Sync requests and the adapter call are keyed by this authority, so it must be the app's own.
     */
    private static final String AUTHORITY = "com.ralsavik.tcmmodule.provider";
    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, read back with port().
        server = StubServer.start(0);
        // Set before any app class builds a request, so every call goes to the local server.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // Cleared before the test touches app code in this application.
        newProcess();
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
        // Cleared again so the next test's application starts without this one's adapter or
        // helper.
        newProcess();
    }

    /** The app's static sync adapter and database helper would keep one test's application in the next. */
    private static void newProcess() {
        // Fields are reached by name through reflection; a renamed field makes these calls throw.
        ReflectionHelpers.setStaticField(BaseSyncService.class, "syncAdapter", null);
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
    }

    /** Sign-up by code and password, then the account and token as the log-in screens store them. */
    private Account signUpAndLogIn() throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // The verify code is taken from the server's answer instead of from the user.
        RespRequestToken token = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        auth.setToken(token.access_token);
        // The password goes out hashed, then encrypted with a key from generateKey(8); only
        // errcode 200 is checked.
        String sent = Encryptor.encrypt(Hasher.hash(PASSWORD), Encryptor.generateKey(8));
        assertEquals(200, auth.setPassword(new AccountContent(token.user_id), sent).errcode);
        // Account and token types must equal the ones the app looks up, or AccountHelper sees no
        // account and counts the user as logged out.
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        AccountManager manager = AccountManager.get(app);
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        // Writes the account entries and the preferences the log-in screens set; the login flag
        // alone would not count.
        AccountHelper.login(app, token.user_id, PHONE);
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
        return account;
    }

    /**
     * What Android does with a requested sync: binds the sync service of the manifest and starts
     * the sync through the adapter's binder as the system, then waits for it to report back.
     */
    private void runRequestedSync(Account account) throws Exception {
        // Robolectric only records the request, so the test confirms one exists and then performs
        // the sync itself.
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0);
        // Found through the manifest by the sync adapter action in the app's package, so the
        // service class is never named here.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<? extends Service> controller =
                Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(controller.get().onBind(intent));
        final BlockingQueue<SyncResult> done = new ArrayBlockingQueue<>(1);
        // The call is made as the system uid, where a real sync comes from.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Heartbeats are ignored; the queue holds one result, and a second onFinished would make
        // add throw IllegalStateException.
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            @Override public void onFinished(SyncResult result) { done.add(result); }
        }, AUTHORITY, account, new Bundle());
        waitFor(() -> !done.isEmpty());
        // The service is destroyed only after the result arrived, ending its lifecycle.
        controller.destroy();
    }

    /** Runs the main thread's due work until the condition holds; background work runs meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 s; the condition is checked before each round,
        // and the final assert fails if it never held.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T> T json(String json, Class<T> type) {
        // Gson parses leniently here, which lets the test's JSON use unquoted keys and
        // single-quoted strings.
        return new Gson().fromJson(json, type);
    }

    @Test
    public void whatOneInstallSyncsUpASecondInstallGetsBack() throws Exception {
        Account account = signUpAndLogIn();
        // Seconds; this one value is every row's timestamp and the expected sync mark for every
        // category.
        int now = DateUtils.currentUnixTime() - 10;
        // Each category is inserted with its local timestamp set to now; both the Local_ and
        // Cloud_ marks are compared with it after the sync.
        ContentDbHelper.insertSymptomSet(app, json("{timestamp:" + now + ",date:'2026-01-02',time_index:3,symptoms:[{time:1,code:'A1'}]}", SymptomDataSet.class));
        ContentDbHelper.insertSlpReportData(app, json("{timestamp:" + now + ",timeoffset:8,date:'2026-01-02',slp_start:" + (now - 30000)
                + ",slp_end:" + (now - 3000) + ",report:'1,2,3,4,5,6,7,8,9,10,11',stage:'W3,D2',posture:'',rest_hr:55}", SlpReportData.class));
        AccountHelper.updateSleepReportTimestamp(app, now);
        ContentDbHelper.insertRelaxIndex(app, json("{timestamp:" + now + ",timeoffset:8,date:'2026-01-02',enddate:'2026-01-02',starttime:"
                + (now - 600) + ",endtime:" + now + ",rate:5,hr:'AQI=',relax:'AwQ='}", RelaxIndex.class));
        AccountHelper.updateRelaxIndexTimestamp(app, now);
        ContentDbHelper.insertTaskEcgIndex(app, json("{timestamp:" + now + ",task_id:2,device_id:'X1-7',date:'2026-01-02',record_time:9,rr_timestamp:"
                + (now - 900) + "}", TaskEcgIndex.class));
        AccountHelper.updateTaskEcgIndexTimestamp(app, now);
        ContentDbHelper.saveHwwearIndex(app, json("{timestamp:" + now + ",task_id:2,start_time:" + (now - 7200) + ",end_time:" + now + ",wear_time:120}", TaskHwwearIndex.class));
        AccountHelper.updateTaskHwwearIndexTimestamp(app, now);
        ContentDbHelper.insertQuestionnaire(app, json("{timestamp:" + now + ",task_id:2,date:'2026-01-02',quest_id:'Q7',answers:{id:'Q7',answers:[{option:'1',answer:'b'}]}}", QuestionnaireData.class));
        AccountHelper.updateQuestionnaireTimestamp(app, now);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\",\"Sex\":\"F\",\"Height\":\"172\"}");
        AccountHelper.setProfileChanged(app, true);
        // The default model plus one row of four ints; its JSON must come back unchanged after the
        // second install.
        String model = new RelaxModelData(new RelaxModelData().model, new int[][] {{60, 900, 1, 10}}).toJson();
        HrRelaxAnalyzer.storeModels(app, model);
        AccountHelper.setRelaxModelChanged(app, true);
        SharePreference.setStatsStartup(app, true);
        AccountHelper.setTutorialStateChanged(app, true);
        SharePreference.setUnlockReport(app, 1);
        AccountHelper.setUnlockFeaturesChanged(app, true);
        ContentDbHelper.insertRawData(app, new RawData("X1-7", 158, 1, 0, now - 60, now, 0, 4, new byte[] {1, 2, 3, 4}));

        // The fun facts of the questionnaire wait for the sync that uploads it.
        ActivityController<FunFactsActivity> funFacts = Robolectric.buildActivity(FunFactsActivity.class,
                new Intent(app, FunFactsActivity.class).putExtra("TimeStamp", now)).setup();
        // Hidden before the sync; the same screen must show its data once the upload is done.
        assertEquals(View.GONE, funFacts.get().findViewById(R.id.data_layout).getVisibility());
        // Only recorded under Robolectric; runRequestedSync carries it out.
        TcmSyncAdapter.requestSync(app);
        runRequestedSync(account);
        // The screen updates on the main looper, which waitFor idles.
        waitFor(() -> funFacts.get().findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        funFacts.pause().stop().destroy();

        AccountManager manager = AccountManager.get(app);
        // After the sync both marks equal now in every category.
        for (String category : new String[] {"Symptom", "SleepReport", "TaskEcgIndex", "TaskHwwearIndex", "RelaxIndex", "Questionnaire"}) {
            assertEquals(category, String.valueOf(now), manager.getUserData(account, "Local_" + category + "_Timestamp"));
            assertEquals(category, String.valueOf(now), manager.getUserData(account, "Cloud_" + category + "_Timestamp"));
        }
        assertEquals(0, SharePreference.getLastSyncState(app));
        assertFalse(AccountHelper.isProfileChanged(app));
        assertEquals(0, ProviderQueries.getNonZeroIds(app).size());

        // A second install: the app's data cleared, then the user logs in on the log-in screen.
        manager.removeAccountExplicitly(account);
        // Closed before deleting, so no open handle points at the removed file.
        TcmDatabaseHelper.getInstance(app).close();
        app.deleteDatabase("tcmapplication.db");
        // Each file name minus .xml is the name getSharedPreferences takes; commit writes the
        // clear synchronously.
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        // delete is not recursive: a subdirectory that still has content stays.
        for (File file : app.getFilesDir().listFiles()) {
            file.delete();
        }
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class,
                new Intent(app, Login2Activity.class).putExtra("PhoneNo", PHONE)).setup().get();
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        // 200 ms of looper time first, then a real-time poll until the next activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent consentAgain = shadowOf(login).getNextStartedActivity();
        // The log-in restores the account but leads to the agreement screen instead of the main
        // one.
        assertEquals(AgreementActivity.class.getName(), consentAgain.getComponent().getClassName());
        assertEquals("Lin", SharePreference.getUserName(app));
        // The cloud mark came back with the log-in, before any sync ran.
        assertEquals(String.valueOf(now), manager.getUserData(account, "Cloud_Symptom_Timestamp"));
        assertTrue(SharePreference.getStatsStartup(app));
        assertEquals(1, SharePreference.getUnlockReport(app));

        // The consent signed again opens the main screen with the log-in sync.
        FileUtils.writeTextFile(app, "signature.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
                + "<path d=\"M1 1 L30 15\" stroke=\"black\"/></svg>");
        AgreementActivity consent = Robolectric.buildActivity(AgreementActivity.class, consentAgain).setup().get();
        ((EditText) consent.findViewById(R.id.profile_agreement_name)).setText("Lin");
        consent.findViewById(R.id.profile_agreement_next).performClick();
        waitFor(() -> shadowOf(consent).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        // Waiting also for isSyncing to be false ensures the log-in sync is over before the other
        // marks and rows are read.
        waitFor(() -> String.valueOf(now).equals(manager.getUserData(account, "Local_Questionnaire_Timestamp")) && !DataSyncTask.isSyncing());
        for (String category : new String[] {"Symptom", "SleepReport", "TaskEcgIndex", "TaskHwwearIndex", "RelaxIndex"}) {
            assertEquals(category, String.valueOf(now), manager.getUserData(account, "Local_" + category + "_Timestamp"));
        }
        // Every category comes back with the values inserted before the wipe.
        assertEquals("2026-01-02", ProviderQueries.getSymptomDataSetsAfter(app, 0)[0].getSymptomDate());
        assertEquals("1,2,3,4,5,6,7,8,9,10,11", ProviderQueries.getSleepReports(app, 0).get(0).report);
        assertEquals("AwQ=", ProviderQueries.getRelaxIndexes(app, 0).get(0).relax);
        assertEquals(now - 900, ProviderQueries.getEcgIndexesAfter(app, 0).get(0).rr_timestamp);
        assertEquals(120, ProviderQueries.getHwwearIndexes(app, 0).get(0).wear_time);
        assertEquals("Q7", ProviderQueries.getQuestionnaireDataArray(app, 0)[0].quest_id);
        assertEquals(model, HrRelaxAnalyzer.loadSavedModels(app));
        assertTrue(AccountHelper.getProfile(app).contains("172"));
    }

    @Test
    public void analyticsCallsReachTheMixpanelClient() throws Exception {
        // The client AnalyticsTracker.init made when the application started.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN");
        AnalyticsTracker.identify("user-9");
        AnalyticsTracker.identifyUserProfile("user-9", PHONE, new JSONObject("{\"Name\":\"Lin\",\"Height\":\"172\"}"));
        AnalyticsTracker.identifyEcg("X1-7", 158);
        AnalyticsTracker.identifyBand("B2-1", "HUAWEI Band 2");
        // Both the event and the people identity follow identify and identifyUserProfile.
        assertEquals("user-9", mixpanel.getDistinctId());
        assertEquals("user-9", mixpanel.getPeople().getDistinctId());
        assertEquals("YOUR_GCM_SENDER_ID", mixpanel.getPeople().getPushRegistrationId());
        assertEquals("X1-7", mixpanel.getSuperProperties().getString("ecgId"));
        assertEquals("HUAWEI Band 2", mixpanel.getSuperProperties().getString("bandType"));

        // The band service's events: Bluetooth switched off, then the service ends.
        ServiceController<RtMonitorService> service = Robolectric.buildService(RtMonitorService.class).create();
        // The state change is broadcast to the running service; idle delivers it on the main
        // looper.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        // The client writes its store on its own thread, so the test polls for both events.
        waitFor(() -> stored("events").contains("TCM - SERVICE-Bluetooth_Disabled") && stored("events").contains("TCM - SERVICE_onDestroy"));
        // The stored phone is a trailing part of PHONE; on failure the message shows the whole
        // people data.
        assertTrue(stored("people"), stored("people").contains("\"$phone\":\"912345678\",\"$name\":\"Lin\""));
    }

    /** What the client keeps in its own store (events, people) until it sends it. */
    private String stored(String table) {
        File db = app.getDatabasePath("mixpanel");
        StringBuilder data = new StringBuilder();
        // No database yet means nothing stored, so "" is returned instead of an error.
        if (db.exists()) {
            // Opened read-only; try-with-resources closes the cursor and the database.
            try (SQLiteDatabase store = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = store.query(table, new String[] {"data"}, null, null, null, null, null)) {
                while (rows.moveToNext()) data.append(rows.getString(0));
            }
        }
        return data.toString();
    }

    @Test
    public void theInfoScreensOpenTheStandInsPages() throws Exception {
        signUpAndLogIn();
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\"}");
        SharePreference.setAgreementStatus(app, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_more).performClick();
        // Idling runs the tab switch the click posted.
        shadowOf(Looper.getMainLooper()).idle();

        // Pages come from the same local server and port as the API.
        String site = "http://127.0.0.1:" + server.port();
        assertEquals(site + "/support.html", openedPage(main, R.id.more_support, 0));
        assertEquals(site + "/support.html", openedPage(main, R.id.more_contact_us, 0));
        assertEquals(site + "/terms.html", openedPage(main, R.id.more_legal_terms, 0));
        assertEquals(site + "/privacy.html", openedPage(main, R.id.more_legal_privacy, 0));
        assertEquals(site + "/tcm.html", openedPage(main, R.id.more_about_tcm, R.id.about_tcm_web));
        assertEquals(site + "/xresearch.html", openedPage(main, R.id.more_about_xresearch, R.id.about_xresearch_web));
        // Nothing in the app starts the news page; it is started as the manifest declares it.
        WebNewsActivity news = Robolectric.buildActivity(WebNewsActivity.class).setup().get();
        // getLastLoadedUrl gives the URL the screen passed to its WebView.
        assertEquals(site + "/news.html", shadowOf((WebView) news.findViewById(R.id.web_content)).getLastLoadedUrl());
    }

    /** Taps a row (and on an About screen its web row); returns the page the web screen loaded. */
    private String openedPage(Activity from, int row, int webRow) throws Exception {
        from.findViewById(row).performClick();
        // Robolectric only records started intents, so the next screen is built from the recorded
        // one.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // About screens recurse one level through their web row; webRow 0 ends the recursion.
        if (webRow != 0) return openedPage(screen, webRow, 0);
        String url = shadowOf((WebView) screen.findViewById(R.id.web_content)).getLastLoadedUrl();
        // A real request to the local server must answer 200, so the page exists as well as being
        // named.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        return url;
    }
}
