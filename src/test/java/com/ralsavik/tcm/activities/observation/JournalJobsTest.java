/*
 * Tests the journal's symptom entry, its date check, editing an entry down to nothing, and the
 * questionnaire with its fun facts, each starting from the splash screen against a StubServer.
 * Before each test, statics left from the previous test are dropped, the server is started on a
 * free port, and a user is registered and logged in with its profile and app flags set. The tests
 * tap through screens with follow, which takes the next started activity and builds it, and they
 * hand results back with returnResult. runRequestedSync then runs the sync the app asked for, and
 * the tests check the server's copy through the real sync API.
 */
package com.ralsavik.tcm.activities.observation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.QuestionnaireActivity;
import com.ralsavik.tcm.QuestionnairePage;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.SystemSync;
import com.ralsavik.tcm.activities.tasks.FunFactsActivity;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.BaseSyncService;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** Journal and symptoms, questionnaire and fun facts, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {
    /**
     * Used both to register the user and to log in locally, so both sides agree on the account.
     */
    private static final String PHONE = "0912345678";
    private StubServer server;
    /**
     * Kept so the tests can download what was uploaded, under this user's id and access token.
     */
    private RespRequestToken token;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by bodySelect; tests that use journal must call bodySelect first.
     */
    private JournalActivity journal;

    @Before
    public void signedUpUser() throws Exception {
        // Run before the server starts so nothing left from a previous test talks to it or holds
        // old database and sync objects.
        newProcess();
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // The verification code is fed straight back, so the user exists on the server and the
        // token is valid.
        token = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountManager.get(context).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        AccountHelper.login(context, token.user_id, PHONE);
        SharePreference.setLoginState(context, true);
        SharePreference.setPasswordSet(context, true);
        AccountHelper.saveProfile(context, "{\"Name\":\"Lin\",\"Sex\":\"F\"}");
        // Agreement status and task startup are preset so the start and main screens go straight
        // on without asking for them.
        SharePreference.setAgreementStatus(context, 1);
        SharePreference.setTaskStartup(context, true);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
        // Run again after the server stops so tasks still running from this test finish here
        // rather than in the next one.
        newProcess();
    }

    @Test
    public void symptomsChosenOnTheBodyAndTypedInAreStoredUploadedAndListed() throws Exception {
        BodySelectActivity body = bodySelect();
        body.findViewById(R.id.body_select_head).performClick();
        BodySelect2Activity head = follow(body, BodySelect2Activity.class);
        // The first child of the content view holds the body part views, each found by its tag.
        ViewGroup parts = (ViewGroup) ((ViewGroup) head.findViewById(R.id.body_select2_content)).getChildAt(0);
        parts.findViewWithTag("EYES").performClick();
        SymptomActivity eyes = follow(head, SymptomActivity.class);
        assertEquals("Eyes", text(eyes, R.id.textview_bodypart));
        // row builds a fresh view for position 1 from the adapter; checking its box is how the
        // test marks the symptom.
        View row = row((ListView) eyes.findViewById(R.id.listview_symptom), 1);
        assertEquals("Eye strain", text(row, R.id.symptom_item_text));
        ((CheckBox) row.findViewById(R.id.symptom_item_check)).setChecked(true);
        // The eyes and head screens are closed without results; the choice stays because it was
        // made on the adapter's rows.
        eyes.finish();
        head.finish();

        body.findViewById(R.id.body_select_custom).performClick();
        SymptomCustomActivity custom = follow(body, SymptomCustomActivity.class);
        ((EditText) custom.findViewById(R.id.symptom_custom_edit)).setText("Dizz");
        idle();
        ViewGroup options = (ViewGroup) custom.findViewById(R.id.symptom_custom_list);
        // Typing "Dizz" lists the typed text first and the matching known symptom second, so child
        // 1 picks the known symptom.
        assertEquals(2, options.getChildCount());   // the typed text, then "Dizziness"
        options.getChildAt(1).findViewById(R.id.symptom_custom_option).performClick();
        ((EditText) custom.findViewById(R.id.symptom_custom_edit)).setText("Cold nose");
        idle();
        // Child 0 is the typed text itself, so "Cold nose" is kept as a manual symptom.
        options.getChildAt(0).findViewById(R.id.symptom_custom_option).performClick();
        idle();
        custom.findViewById(R.id.snackbar_next).performClick();

        SymptomSubmitActivity submit = follow(custom, SymptomSubmitActivity.class);
        // Eye strain, Dizziness and Cold nose give 3.
        assertEquals("3 symptoms", text(submit, R.id.selected_symptom_number));
        submit.findViewById(R.id.btn_submit).performClick();
        // Results are passed back up in the order the screens were opened: submit to custom,
        // custom to body, body to journal.
        returnResult(custom, submit);
        returnResult(body, custom);
        returnResult(journal, body);

        // All three symptoms go into a single stored entry, so one data set is expected.
        assertEquals(1, ProviderQueries.getSymptomDataSets(context).size());
        runRequestedSync();
        ServerApiSyncData sync = new ServerApiSyncData();
        sync.setToken(token.access_token);
        // Downloads everything uploaded for this user since "0", the first entry being the one
        // just synced.
        SymptomDataSet up = sync.downloadSymptom(token.user_id, "0").symptom_data[0];
        // The two known symptoms come back as codes, in the order checked; the typed one is kept
        // as text among the manual symptoms.
        assertEquals("0303", up.getSymptomData()[0].getSymptomCode());
        assertEquals("0402", up.getSymptomData()[1].getSymptomCode());
        assertEquals("Cold nose", up.getManualSymptoms()[0]);

        waitFor(() -> journal.findViewById(R.id.journal_symptom_date_time_feels) != null);
        // The journal row joins the names with four spaces, known symptoms first, then the manual
        // one.
        assertEquals("Dizziness    Eye strain    Cold nose", text(journal, R.id.journal_symptom_date_time_feels));
    }

    @Test
    public void aFutureDateIsRefusedWithTheCodesMessage() {
        BodySelectActivity body = bodySelect();
        String today = text(body, R.id.body_select_date);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 1);
        // The picker is set one day past today and its positive button is pressed directly, as the
        // dialog would.
        body.datePicker.updateDate(future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH));
        body.datePicker.onClick(body.datePicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.error_future_time), ShadowToast.getTextOfLatestToast());
        // After the refusal the shown date stays today's.
        assertEquals(today, text(body, R.id.body_select_date));
    }

    @Test
    public void anEntryEditedToNoSymptomIsDeletedHereAndOnTheServer() throws Exception {
        BodySelectActivity body = bodySelect();
        body.findViewById(R.id.body_select_mood).performClick();
        SymptomActivity mood = follow(body, SymptomActivity.class);
        ((CheckBox) row((ListView) mood.findViewById(R.id.listview_symptom), 0).findViewById(R.id.symptom_item_check)).setChecked(true);
        idle();
        mood.findViewById(R.id.snackbar_next).performClick();
        SymptomSubmitActivity submit = follow(mood, SymptomSubmitActivity.class);
        submit.findViewById(R.id.btn_submit).performClick();
        returnResult(mood, submit);
        returnResult(body, mood);
        returnResult(journal, body);
        runRequestedSync();
        ServerApiSyncData sync = new ServerApiSyncData();
        sync.setToken(token.access_token);
        // The mood entry reached the server before it is edited.
        assertEquals("0101", sync.downloadSymptom(token.user_id, "0").symptom_data[0].getSymptomData()[0].getSymptomCode());

        waitFor(() -> journal.findViewById(R.id.journal_symptom_date_time_edit) != null);
        // Editing reopens the body screen with the entry, whose next button goes straight to the
        // submit screen.
        journal.findViewById(R.id.journal_symptom_date_time_edit).performClick();
        body = follow(journal, BodySelectActivity.class);
        body.findViewById(R.id.snackbar_next).performClick();
        submit = follow(body, SymptomSubmitActivity.class);
        ((CheckBox) row((ListView) submit.findViewById(R.id.listview_symptom), 1).findViewById(R.id.symptom_item_check)).setChecked(false);
        submit.findViewById(R.id.btn_submit).performClick();
        returnResult(body, submit);
        returnResult(journal, body);
        runRequestedSync();

        // The emptied entry is removed both on the server and locally, and the journal goes back
        // to its initial view.
        assertEquals(0, sync.downloadSymptom(token.user_id, "0").symptom_data.length);
        assertEquals(0, ProviderQueries.getSymptomDataSets(context).size());
        waitFor(() -> journal.findViewById(R.id.journal_symptom_initial).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aQuestionnaireAnsweredInItsPageIsStoredUploadedAndItsFunFactsShown() throws Exception {
        bodySelect().onBackPressed();   // the journal opens on the body; the user leaves it
        journal.findViewById(R.id.journal_tab_questionnaire).performClick();
        ViewGroup todo = (ViewGroup) journal.findViewById(R.id.journal_questionnaire_incomplete);
        // Polled because the questionnaire list is filled by background work after the tab is
        // tapped.
        waitFor(() -> todo.getChildCount() == 1);
        assertEquals("Type A Behavior", text(todo, R.id.journal_questionnaire_title));
        todo.getChildAt(0).performClick();
        QuestionnaireActivity quest = follow(journal, QuestionnaireActivity.class);
        assertEquals("Type A Behavior", text(quest, R.id.questionnaire_intro_title));
        WebView page = (WebView) quest.findViewById(R.id.questionnaire_content);
        // The questionnaire runs in a WebView on a bundled asset page; its script talks to the app
        // through the "android" interface used below.
        assertEquals("file:///android_asset/questionnaire/index.html", shadowOf(page).getLastLoadedUrl());
        quest.findViewById(R.id.questionnaire_intro_start).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());

        // the page's script, as index.html runs it: load the questions, answer each, submit
        Object android = shadowOf(page).getJavascriptInterface("android");
        // QuestionnairePage plays the page's script against the interface, picking each question's
        // first option and submitting.
        QuestionnairePage.answerFirstOptions(android);
        waitFor(() -> quest.findViewById(R.id.questionnaire_final_layout).getVisibility() == View.VISIBLE);
        QuestionnaireData[] stored = ProviderQueries.getQuestionnaireDataArray(context, 0);
        assertEquals("TypeABehavior", stored[0].quest_id);
        // The stored answer is the JSON the page submits: the questionnaire id and one option and
        // answer per question.
        assertEquals("{\"id\":\"TypeABehavior\",\"answers\":[{\"option\":\"q1\",\"answer\":\"Good\"},{\"option\":\"q2\",\"answer\":\"Well\"}]}",
                stored[0].getAnswerJsonStr());
        runRequestedSync();

        quest.findViewById(R.id.questionnaire_final_result).performClick();
        // The final result tap alone starts nothing; the page's exit call through the interface
        // starts FunFactsActivity.
        QuestionnairePage.js(android, "requireExit", true);   // onQuestionnaireCompleteQuit
        FunFactsActivity facts = follow(quest, FunFactsActivity.class);
        waitFor(() -> facts.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        // Each fun fact shows its question and the answer given earlier.
        assertEquals("Question q1", text(facts.findViewById(R.id.fun_fact_1), R.id.fun_fact_title));
        assertEquals("Good", text(facts.findViewById(R.id.fun_fact_1), R.id.fun_fact_my_answer));
        assertEquals("Question q2", text(facts.findViewById(R.id.fun_fact_2), R.id.fun_fact_title));

        // After the questionnaire's result reaches the journal, the entry moves to the completed
        // list with its see-result text.
        returnResult(journal, quest);
        ViewGroup done = (ViewGroup) journal.findViewById(R.id.journal_questionnaire_completed);
        waitFor(() -> done.getChildCount() == 1);
        assertEquals(context.getString(R.string.questionnaire_see_result), text(done, R.id.journal_questionnaire_start_text));
    }

    // ---- driving the app

    /**
     * Each test is a new run of the app: lets the app's tasks end, then drops what it keeps in
     * statics, which Robolectric carries from test to test.
     */
    private void newProcess() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every AsyncTask queued before it has ended. The wait is capped at 20 s and its outcome
        // is not checked.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(20, TimeUnit.SECONDS);
        TaskProgress.clearPeriods(context);
        // Setting these static fields to null makes the next use build new ones for the new test
        // instead of reusing the last test's objects.
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseSyncService.class, "syncAdapter", null);
    }

    /** From the start: the main screen's record tab, the journal's intro (no device yet), the journal again. */
    private BodySelectActivity bodySelect() {
        MainActivity main = openMain();
        journal = openJournal(main);
        journal.findViewById(R.id.journal_startup_go).performClick();
        // The first journal open shows its intro, whose go button starts the device settings
        // screen; only that intent is checked, the screen is never built.
        assertEquals(DeviceSettingActivity.class.getName(), next(journal).getComponent().getClassName());
        journal.finish();
        // Opened again after leaving the device screen, the journal goes straight to the body
        // screen, which follow takes below.
        journal = openJournal(main);   // opened again after the device screen: straight to the body
        return follow(journal, BodySelectActivity.class);
    }

    private static MainActivity openMain() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Five seconds of main looper time let the splash screen finish before the main screen is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return follow(splash, MainActivity.class);
    }

    private static JournalActivity openJournal(MainActivity main) {
        main.findViewById(R.id.main_tab_record).performClick();
        return follow(main, JournalActivity.class);
    }

    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return intent;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent it was started with, so its extras reach it as
        // they would on a device.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own starting intent serves as the request, matching the one the parent
        // recorded when it started the child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static String text(Object root, int id) {
        // Accepts an Activity or a View as the root; any other type fails with a
        // ClassCastException.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view for the position, not attached to
        // the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static void idle() {
        // Runs every main looper task already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 passes of 50 ms real sleep, about 20 s, idling the main looper each pass; the
        // assertion reads the condition once more.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the sync the app requested as the system does: binds the sync service and starts its
     * adapter, once the main screen's own sync is over (the app drops a sync asked for meanwhile).
     */
    private void runRequestedSync() throws Exception {
        // A sync the app asks for while its own sync is still running is dropped, so this waits
        // for that sync to end before taking the request.
        waitFor(() -> !DataSyncTask.isSyncing());
        Account account = AccountHelper.getCurrentAccount(context);
        SystemSync.takeRequest(account);
        CountDownLatch done = SystemSync.start(account);
        // Up to 1200 waits of 50 ms, about 60 s, idling the main looper between them so the sync's
        // posted work runs.
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            idle();
        }
        assertEquals("sync unfinished", 0, done.getCount());
    }
}
