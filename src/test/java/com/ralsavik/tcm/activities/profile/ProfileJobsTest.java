/*
 * Drives the profile, profile photo, consent signature and fresh-install restore flows through the
 * app's real activities under Robolectric, against a StubServer started on a free port for each
 * test. The @Before registers a new phone number through ServerApiAuthenticate and clears the
 * app's static caches. Most tests then call logIn and reach their first screen with
 * nextAfterSplash. Navigation is followed by taking started intents from the application shadow
 * (nextStarted) and building the named activity (controller/open). Background uploads are awaited
 * by idling the main looper in polling loops. Each result is checked on the device (AccountHelper,
 * SharePreference, files) and on the server, read back through ServerApiSyncData with the same
 * token.
 */
package com.ralsavik.tcm.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.SystemSync;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.authorization.Login2Activity;
import com.ralsavik.tcm.activities.authorization.SignatureActivity;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.TutorialActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.views.FaceView;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.BaseSyncService;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfilePhoto;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiProfilePhoto;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.Tutorial;
import com.ralsavik.tcmmodule.util.Encryptor;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.Hasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Profile, photo, kit, consent and signature, and a fresh install getting them
 * back, run through the app's screens against the server stand-in. The user has signed up (with
 * the app's ServerApiAuthenticate) and is logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ProfileJobsTest {
    /**
     * The number used to register and log in; the fresh-install test drops its first four
     * characters and types the rest, "13912345678", into the login screen.
     */
    private static final String PHONE = "008613912345678";
    /**
     * A basic profile with no health fields, used as already filled in. The chronic-illness test
     * adds health fields by replacing "}", which works because this string has only the one
     * closing brace.
     */
    private static final String PROFILE = "{\"Name\":\"Lin Mei\",\"Sex\":\"F\",\"DoB\":\"1990-05-01\","
            + "\"Height\":\"165\",\"Weight\":\"52\",\"Residence\":\"Shanghai\"}";
    private StubServer server;
    private Context app;
    /**
     * The account id and access token the registration returned; logIn stores them on the device
     * account, and sync() and the photo API use the token to read back what the app uploaded.
     */
    private String userId;
    private String token;

    /**
     * Runs before every test: a new server, the app pointed at it, and a user who has registered
     * and set a password but is not yet logged in on the device.
     */
    @Before
    public void signedUp() throws Exception {
        // Robolectric's spinner otherwise reports a selection without its view
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Port 0 lets the server pick a free port, which is then written into the property the
        // app's API clients use for their host.
        server = StubServer.start(0);
        // Set before the registration below so that it reaches this server; the server-failure
        // test relies on a new value of this property taking effect between two saves.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // each test is a new process: the caches the app keeps in static fields start empty
        ProfileList.getInstance().reset();
        clearStatic(AccountHelper.class, "profileCached", false);
        clearStatic(BaseSyncService.class, "syncAdapter", null);
        // Registration in the order the app's sign-up uses: check the number, get a verification
        // code (handed straight back by this server), register with it to get a token, then set
        // the password with that token on the same client.
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        auth.checkPhoneNo(PHONE);
        RespRequestToken t = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        auth.setToken(t.access_token);
        // The password "secret12" is hashed and encrypted before upload; the fresh-install test
        // later types the same plain text into the login screen.
        auth.setPassword(new AccountContent(t.user_id), Encryptor.encrypt(Hasher.hash("secret12"), Encryptor.generateKey(8)));
        userId = t.user_id;
        token = t.access_token;
    }

    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Clears both system properties so a later test class does not aim at a closed port or keep
     * the spinner setting.
     */
    @After
    public void stopServer() {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    /**
     * Leaves the device in the state a finished login does: an account holding the auth token, the
     * user recorded in AccountHelper, and the login and password flags set. The fresh-install test
     * skips it because it logs in through the screens.
     */
    private void logIn() {
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token);
        AccountHelper.login(app, userId, PHONE);
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
    }

    /**
     * A logged-in user with no stored profile goes from the splash to the basic profile, then the
     * health profile, then the agreement. Both the locally stored JSON and the server's copy must
     * hold every entered value.
     */
    @Test
    public void aNewUsersProfileIsCheckedStoredOnTheAccountAndUploaded() throws Exception {
        logIn();
        BasicProfileActivity basic = open(nextAfterSplash(), BasicProfileActivity.class);
        ((EditText) row(basic, 0).findViewById(R.id.editText_value)).setText("Lin Mei");
        // Only the name and sex are filled, so the first press of next must be refused.
        row(basic, 1).findViewById(R.id.radioBtn_female).performClick();
        basic.findViewById(R.id.profile_base_next).performClick();
        assertEquals(basic.getString(R.string.profile_fill_next_notice), ShadowToast.getTextOfLatestToast());
        // nextStarted(1) allows a single round of looper time, enough to see that no screen was
        // started.
        assertNull("no date of birth: stays", nextStarted(1));

        row(basic, 2).findViewById(R.id.textView_value).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so (1990, 4, 1) is 1 May 1990 and is expected to be
        // stored as "1990-05-01".
        date.updateDate(1990, 4, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The spinners show units ("165cm", "52kg"); the assertions below expect the stored
        // profile to hold the bare numbers "165" and "52".
        pick(row(basic, 3), "165cm");
        pick(row(basic, 4), "52kg");
        pick(row(basic, 5), "Shanghai");
        basic.findViewById(R.id.profile_base_next).performClick();

        HealthProfileActivity health = open(nextStarted(100), HealthProfileActivity.class);
        // Index 2 of the sport-days choices, which the assertions expect to store as "3-4 days a
        // week".
        choose(row(health, 1), 2);
        choose(row(health, 2), 1);
        time(row(health, 4), 23, 30);
        // 7:00 is entered as hour 7, minute 0 and expected to be stored zero-padded as "07:00".
        time(row(health, 5), 7, 0);
        row(health, 7).findViewById(R.id.radio_btn_no).performClick();
        row(health, 8).findViewById(R.id.radio_btn_no).performClick();
        health.findViewById(R.id.profile_base_next).performClick();
        // Row 10 (chronic illness) is still unanswered, so next opens a ConfirmDialog that offers
        // to skip it or fill it in.
        assertTrue("chronic illness missing: asked", ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertNotNull(dialogButton("Skip"));
        // "Fill in" must only close the dialog and keep the user on this screen.
        dialogButton("Fill in").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull("fill in: stays", nextStarted(1));
        // Answering no is expected to store Chronic_Illness as "None".
        row(health, 10).findViewById(R.id.radio_btn_no).performClick();
        health.findViewById(R.id.profile_base_next).performClick();

        // Reaching the agreement screen means the save finished; the same field checks then run
        // over the stored copy and the uploaded copy.
        open(nextStarted(100), AgreementActivity.class);
        Profile stored = new Gson().fromJson(AccountHelper.getProfile(app), Profile.class);
        Profile uploaded = sync().requestProfile(new AccountContent(userId)).profile;
        for (Profile p : new Profile[] {stored, uploaded}) {
            assertEquals("Lin Mei", p.Name);
            assertEquals("F", p.Sex);
            assertEquals("1990-05-01", p.DoB);
            assertEquals("165", p.Height);
            assertEquals("52", p.Weight);
            assertEquals("Shanghai", p.Residence);
            assertEquals("3-4 days a week", p.SportDays);
            assertEquals("23:30", p.SleepTime);
            assertEquals("07:00", p.WakeupTime);
            assertEquals("None", p.Chronic_Illness);
        }
        // The changed flag is cleared only once the upload has gone through, so false here
        // confirms the server accepted it.
        assertFalse(AccountHelper.isProfileChanged(app));
        assertEquals("female: the Lisa avatar", 1, SharePreference.getAvatar(app));
    }

    /**
     * An existing user edits the weight from More. The More screen must show the new value when
     * resumed, and the server must hold the whole profile with only the weight changed.
     */
    @Test
    public void theProfileEditedFromMoreIsUploadedAgain() throws Exception {
        MainActivity main = open(setUpUser(), MainActivity.class);
        openProfileSection(main, 0);
        // Kept as a controller, not just an activity, so it can be paused and resumed after the
        // edit screen closes.
        ActivityController<MoreBasicActivity> moreBasic = controller(nextStarted(100), MoreBasicActivity.class);
        moreBasic.get().findViewById(R.id.profile_base_next).performClick();
        BasicProfileActivity edit = open(nextStarted(100), BasicProfileActivity.class);
        pick(row(edit, 4), "55kg");
        edit.findViewById(R.id.profile_base_next).performClick();
        // The edit screen finishes after its upload, so the server is not queried before this
        // returns.
        waitUntilFinishing(edit);

        // The pause and resume make the More screen reload the profile it shows.
        moreBasic.pause().resume();
        assertEquals("55kg", ((TextView) moreBasic.get().findViewById(R.id.textview_weight)).getText().toString());
        Profile uploaded = sync().requestProfile(new AccountContent(userId)).profile;
        assertEquals("55", uploaded.Weight);
        assertEquals("Lin Mei", uploaded.Name);
    }

    /**
     * The first save is made while nothing listens at the server address and must show the
     * server-exception toast. A second save after the address is restored must upload the edit.
     */
    @Test
    public void aBasicProfileSavedAgainAfterTheServerFailedStillLacksTheHealthProfile() throws Exception {
        BasicProfileActivity edit = editBasicFromMore();
        pick(row(edit, 4), "55kg");
        // the first save finds no server: nothing listens on that port
        String server = System.getProperty(ServerApiBase.SERVER_PROPERTY);
        // A ServerSocket on port 0 gets a free port, and the try-with-resources closes it at once,
        // so the save below is refused a connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + socket.getLocalPort());
        }
        edit.findViewById(R.id.profile_base_next).performClick();
        String failed = edit.getString(R.string.msg_server_exception);
        // Up to 100 rounds of looper idling plus 50 ms of real time, about five seconds, for the
        // failing request to report back as a toast.
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The real address is restored before the second press of next, so this upload reaches the
        // server.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, server);
        edit.findViewById(R.id.profile_base_next).performClick();
        waitUntilFinishing(edit);

        assertEquals("55", sync().requestProfile(new AccountContent(userId)).profile.Weight);
        // the upload carried every field, the health ones empty: the missions still wait for them
        assertEquals(ProfileList.COMPLETE_BASIC, AccountHelper.getProfileCompleteCode(app));
    }

    /**
     * Double quotes inside the name must survive the JSON the app stores and the JSON it uploads,
     * unchanged and unescaped in the parsed result.
     */
    @Test
    public void aNameTypedWithQuotesIsStoredAndUploadedAsTyped() throws Exception {
        BasicProfileActivity edit = editBasicFromMore();
        ((EditText) row(edit, 0).findViewById(R.id.editText_value)).setText("Lin \"Mimi\" Mei");
        edit.findViewById(R.id.profile_base_next).performClick();
        waitUntilFinishing(edit);

        assertEquals("Lin \"Mimi\" Mei", new Gson().fromJson(AccountHelper.getProfile(app), Profile.class).Name);
        assertEquals("Lin \"Mimi\" Mei", sync().requestProfile(new AccountContent(userId)).profile.Name);
    }

    /**
     * Illnesses already on the account are shown again in their dialog and confirmed without
     * change; the upload must still hold the same two illnesses.
     */
    @Test
    public void chronicIllnessesReopenedFromMoreAndConfirmedAreUploadedAsTheyWere() throws Exception {
        // Adds the health fields to PROFILE by replacing its closing brace, giving a complete
        // profile with two chronic illnesses.
        String profile = PROFILE.replace("}", ",\"SportDays\":\"3-4 days a week\",\"SportTime\":\"30-60 minutes\","
                + "\"SleepTime\":\"23:30\",\"WakeupTime\":\"07:00\",\"Food_Allergy\":\"None\",\"General_Allergy\":\"None\","
                + "\"Chronic_Illness\":\"High blood pressure, Asthma\"}");
        logIn();
        AccountHelper.saveProfile(app, profile);
        // Same agreement status that setUpUser sets, so the splash routes to MainActivity as the
        // next line expects.
        SharePreference.setAgreementStatus(app, 0);
        sync().setProfile(new AccountContent(userId), new Gson().fromJson(profile, Profile.class));
        MainActivity main = open(nextAfterSplash(), MainActivity.class);
        openProfileSection(main, 1);
        MoreHealthActivity moreHealth = open(nextStarted(100), MoreHealthActivity.class);
        moreHealth.findViewById(R.id.profile_base_next).performClick();
        HealthProfileActivity edit = open(nextStarted(100), HealthProfileActivity.class);
        // the illnesses are looked at in their dialog and confirmed unchanged
        row(edit, 10).findViewById(R.id.radio_btn_yes).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        edit.findViewById(R.id.profile_base_next).performClick();
        waitUntilFinishing(edit);

        Profile uploaded = sync().requestProfile(new AccountContent(userId)).profile;
        // Compared as sets split on ", " so the order of the illnesses in the upload does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("High blood pressure", "Asthma")),
                new HashSet<>(Arrays.asList(uploaded.Chronic_Illness.split(", "))));
    }

    /**
     * A gallery picture cropped to a square becomes the profile photo. It is uploaded when the
     * profile screen is left, and the More tab then draws the cropped image, not the picked one.
     */
    @Test
    public void aPhotoPickedForTheProfileIsSavedUploadedAndShownInMore() throws Exception {
        ActivityController<MainActivity> main = controller(setUpUser(), MainActivity.class);
        main.get().findViewById(R.id.main_tab_more).performClick();
        idle();
        main.get().findViewById(R.id.more_header).performClick();
        // The main screen is paused and stopped while the profile screen is on top, and restarted
        // at the end so it redraws the header with the new photo.
        main.pause().stop();
        MoreProfileActivity more = open(nextStarted(100), MoreProfileActivity.class);
        more.findViewById(R.id.blank_profile_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // the gallery hands back a picture, the crop app writes its square into the given file
        Intent gallery = startedForResult(more, Intent.ACTION_GET_CONTENT);
        File picked = File.createTempFile("picked", ".png");
        // The picked picture is 800x600 and blue, and the crop result is 512x512 and red, so the
        // colour drawn later tells which one the app kept.
        writePng(new FileOutputStream(picked), 800, 600, Color.BLUE);
        shadowOf(more).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = startedForResult(more, "com.android.camera.action.CROP");
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop result is written through the content resolver to the output URI the app put in
        // its crop request, as a crop app would.
        writePng(app.getContentResolver().openOutputStream(output), 512, 512, Color.RED);
        shadowOf(more).receiveResult(crop, Activity.RESULT_OK, null);
        // The photo is marked changed until it is uploaded; the back button is what triggers the
        // upload.
        assertTrue(AccountHelper.isProfilePhotoChanged(app));

        more.findViewById(R.id.profile_base_back).performClick();
        waitUntilFinishing(more);
        assertFalse("uploaded", AccountHelper.isProfilePhotoChanged(app));
        ServerApiProfilePhoto photos = new ServerApiProfilePhoto();
        photos.setToken(token);
        String uploaded = photos.getPhoto(new AccountContent(userId)).photo64;
        // The server must hold exactly the bytes of the file the app saved, Base64 encoded.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(ProfilePhoto.getFile(app).toPath())), uploaded);

        main.restart().start().resume();
        idle();
        // Red at the centre proves the main screen draws the cropped image.
        assertEquals(Color.RED, centrePixel(main.get().findViewById(R.id.more_profile_image)));
    }

    /**
     * A signature drawn on the pad is saved as SVG, the name is entered and the agreement
     * completed. This must upload the signature, open the main screen, and leave the kit for the
     * sync adapter to send with the tutorial state.
     */
    @Test
    public void theConsentSignedOnThePadIsSavedUploadedSetsTheKitAndLandsOnMain() throws Exception {
        logIn();
        AccountHelper.saveProfile(app, PROFILE);
        // With a stored profile but no agreement status, the splash routes to the agreement
        // screen.
        ActivityController<AgreementActivity> agreement = controller(nextAfterSplash(), AgreementActivity.class);
        agreement.get().findViewById(R.id.signature_image_layout).performClick();
        agreement.pause().stop();
        ActivityController<SignatureActivity> sign = controller(nextStarted(100), SignatureActivity.class);
        View pad = sign.get().findViewById(R.id.signature_pad);
        // One stroke: down at (50,50), ten moves 20 ms apart stepping 20 px right and 8 px down,
        // then up at 240 ms at (250,130), the end of the last step.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50 + 20 * i, 50 + 8 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 250, 130, 0));
        sign.get().findViewById(R.id.save_button).performClick();
        // The signature screen is destroyed before the file is read, so whatever it writes on
        // closing is already on disk.
        sign.pause().stop().destroy();
        String svg = FileUtils.readTextFile(app, "signature.svg");
        assertTrue(svg.contains("<svg"));

        agreement.restart().start().resume();
        ((EditText) agreement.get().findViewById(R.id.profile_agreement_name)).setText("Lin Mei");
        agreement.get().findViewById(R.id.profile_agreement_next).performClick();
        // nextStarted(100) also gives the agreement's upload time to run before the server is
        // queried.
        assertEquals(MainActivity.class.getName(), nextStarted(100).getComponent().getClassName());
        assertEquals(0, SharePreference.getAgreementStatus(app));
        // The server's signature must be the very SVG text saved on the device.
        assertEquals(svg, sync().getSignature(userId).signature);

        // The consent sets the kit (ECG patch and band); the device setup shows both and the
        // sync adapter sends it with the tutorial state
        MainActivity main = open(new Intent(app, MainActivity.class), MainActivity.class);
        // The stats startup button opens device setup, where both devices of the kit must be
        // shown.
        main.findViewById(R.id.stats_startup_go).performClick();
        DeviceSettingActivity devices = open(nextStarted(100), DeviceSettingActivity.class);
        assertEquals(View.VISIBLE, devices.findViewById(R.id.device_ecg).getVisibility());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.device_huawei).getVisibility());
        runSyncAdapter();
        assertFalse(AccountHelper.isKitModeChanged(app));
        // Once the adapter has run, the kit-mode changed flag is cleared and the server holds kit
        // mode 3.
        assertEquals(3, sync().getDeviceInfo(userId).deviceinfo.kitmode);
        assertEquals("Lin Mei", sync().getTutorial(userId).signature);
    }

    /**
     * The server already holds a profile, a photo, a signature and a tutorial state for the
     * account. Logging in through the tutorial on an empty device must bring all of them back into
     * local storage.
     */
    @Test
    public void aFreshInstallLoggingIntoTheAccountGetsProfilePhotoKitAndConsentBack() throws Exception {
        // what the first install uploaded
        AccountContent account = new AccountContent(userId);
        sync().setProfile(account, new Gson().fromJson(PROFILE, Profile.class));
        File photo = File.createTempFile("photo", ".png");
        writePng(new FileOutputStream(photo), 64, 64, Color.GREEN);
        File svg = File.createTempFile("signature", ".svg");
        Files.write(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"90\" height=\"30\"><path d=\"M1 1L80 20\"/></svg>".getBytes());
        ServerApiProfilePhoto photos = new ServerApiProfilePhoto();
        // Both uploads must succeed (errcode 200) so the data being restored is really on the
        // server.
        assertEquals(200, photos.uploadPhotoFile(token, account, photo).errcode);
        assertEquals(200, photos.uploadSignatureFile(token, account, svg).errcode);
        Tutorial tutorial = new Tutorial();
        tutorial.kit = 3;
        tutorial.signature = "Lin Mei";
        assertEquals(200, sync().setTutorial(userId, tutorial).errcode);

        // No login state is stored, so the splash routes to the tutorial; the login button is on
        // page 3 of its pager.
        TutorialActivity tour = open(nextAfterSplash(), TutorialActivity.class);
        ((ViewPager) tour.findViewById(R.id.tutorial_viewpager)).setCurrentItem(3);
        idle();
        tour.findViewById(R.id.auth_login1_login2).performClick();
        Login2Activity login = open(nextStarted(100), Login2Activity.class);
        ((EditText) login.findViewById(R.id.phoneno)).setText(PHONE.substring(4));
        ((EditText) login.findViewById(R.id.password)).setText("secret12");
        // The receiver is registered before the login is submitted, so the broadcast sent when the
        // login sync ends cannot be missed.
        final CountDownLatch synced = new CountDownLatch(1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                synced.countDown();
            }
        }, new IntentFilter("com.ralsavik.SyncProcessor.ACTION_LOGINSYNC_COMPLETE"));
        login.findViewById(R.id.btn_submit).performClick();
        // Up to 200 rounds, as the login must authenticate before the main screen is started.
        assertEquals(MainActivity.class.getName(), nextStarted(200).getComponent().getClassName());
        // The restored data is written during the login sync, so the checks below wait for its
        // completion broadcast.
        await(synced);

        assertEquals("Lin Mei", new Gson().fromJson(AccountHelper.getProfile(app), Profile.class).Name);
        // The photo must come back byte for byte, and the signature SVG as the same text.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(ProfilePhoto.getFile(app).toPath())));
        assertEquals(3, SharePreference.getKitComplete(app));
        assertEquals(0, SharePreference.getAgreementStatus(app));
        assertEquals(new String(Files.readAllBytes(svg.toPath())), FileUtils.readTextFile(app, "signature.svg"));
        assertEquals("Lin Mei", AccountHelper.getSignature(app));
    }

    /** A logged-in user with profile and consent, as the splash routes it: the main screen. */
    /** From the main screen's More tab to the profile screen, where the section at position is tapped. */
    private void openProfileSection(MainActivity main, int position) throws Exception {
        // The More tab is a page of the main screen; idle lets it attach before its header is
        // tapped.
        main.findViewById(R.id.main_tab_more).performClick();
        idle();
        main.findViewById(R.id.more_header).performClick();
        MoreProfileActivity more = open(nextStarted(100), MoreProfileActivity.class);
        ListView nav = more.findViewById(R.id.listview_profile_navigator);
        // Idling lays out the list so that getChildAt finds the section row; the row view,
        // position and id are all passed to the click.
        idle();
        nav.performItemClick(nav.getChildAt(position), position, position);
    }

    /** The user of setUpUser opens the basic profile from More and taps edit. */
    private BasicProfileActivity editBasicFromMore() throws Exception {
        // Starts from the main screen of a user with a complete basic profile, on the edit screen
        // of the basic profile.
        MainActivity main = open(setUpUser(), MainActivity.class);
        openProfileSection(main, 0);
        MoreBasicActivity moreBasic = open(nextStarted(100), MoreBasicActivity.class);
        moreBasic.findViewById(R.id.profile_base_next).performClick();
        return open(nextStarted(100), BasicProfileActivity.class);
    }

    /**
     * The profile is put both on the device and on the server, so checks after an edit compare
     * against a known starting profile. Returns the intent the splash starts, expected to open
     * MainActivity.
     */
    private Intent setUpUser() throws Exception {
        logIn();
        AccountHelper.saveProfile(app, PROFILE);
        SharePreference.setAgreementStatus(app, 0);
        sync().setProfile(new AccountContent(userId), new Gson().fromJson(PROFILE, Profile.class));
        return nextAfterSplash();
    }

    /**
     * A new client for each call, carrying the test user's token so it reads and writes that
     * user's data directly on the server.
     */
    private ServerApiSyncData sync() {
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(token);
        return api;
    }

    /**
     * setup runs the splash through create, start and resume; the screen it routes to is collected
     * from the started intents.
     */
    private Intent nextAfterSplash() throws InterruptedException {
        Robolectric.buildActivity(StartActivity.class).setup();
        return nextStarted(100);
    }

    /**
     * Runs the main looper (tasks run on their threads) until the app starts an activity; null if
     * none within tenths of a second. System screens (permission requests) are passed over.
     */
    private static Intent nextStarted(int tenths) throws InterruptedException {
        // Each round runs the main looper for 100 ms of scheduled time and then sleeps 50 ms of
        // real time, so work on background threads can post back. Intents without a component are
        // implicit system requests and are dropped. After the given number of rounds null is
        // returned.
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Fails with "no screen opened" when nextStarted returned null, and fails if the started
     * screen is not the expected class, before building and setting it up.
     */
    private static <T extends Activity> ActivityController<T> controller(Intent intent, Class<T> type) {
        assertNotNull("no screen opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        return controller(intent, type).get();
    }

    /**
     * Up to 200 rounds of idling plus 50 ms, about ten seconds, for the screen to finish after its
     * background save.
     */
    private static void waitUntilFinishing(Activity a) throws InterruptedException {
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(a.isFinishing());
    }

    /**
     * Takes intents started for a result until one has the given action; the ones passed over are
     * consumed.
     */
    private static Intent startedForResult(Activity a, String action) {
        while (true) {
            Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
            if (action.equals(next.getAction())) return next;
        }
    }

    /** The button of the latest dialog labelled so; null if none. */
    private static Button dialogButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        }
        return null;
    }

    /** The row at a position of the profile list. */
    private static View row(Activity a, int position) {
        // getChildAt counts only laid-out rows, so the first visible position is subtracted; a row
        // outside the laid-out ones gives null.
        idle();
        ListView list = a.findViewById(R.id.listview_profile);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Picks an entry of a row's spinner. */
    private static void pick(View row, String item) {
        // Selects by equality with the adapter item, so the label must match exactly; with no
        // match the selection stays as it was.
        Spinner spinner = row.findViewById(R.id.profile_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idle();
    }

    /** Taps a row that opens a list of choices, then the choice at index. */
    private static void choose(View row, int index) {
        row.performClick();
        idle();
        // The dialog's list is measured and laid out by hand so that getChildAt(index) returns the
        // choice row.
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        items.getChildAt(index).performClick();
        idle();
    }

    /**
     * Opens a row's time picker, sets the hour and minute, and confirms with the positive button.
     */
    private static void time(View row, int hour, int minute) {
        row.performClick();
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs main-looper tasks already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the whole bitmap with one colour, so any pixel of the decoded image shows it. PNG is
     * lossless, so the quality argument does not change the pixels. The stream is closed here.
     */
    private static void writePng(OutputStream out, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Draws the view into a bitmap of its own size and reads the centre pixel; the view must
     * already be laid out, since createBitmap rejects a width or height of 0.
     */
    private static int centrePixel(FaceView face) {
        Bitmap b = Bitmap.createBitmap(face.getWidth(), face.getHeight(), Bitmap.Config.ARGB_8888);
        face.draw(new Canvas(b));
        return b.getPixel(face.getWidth() / 2, face.getHeight() / 2);
    }

    /**
     * Up to 600 waits of 100 ms, about a minute, idling the main looper between them so work
     * posted back from other threads runs.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 600 && !latch.await(100, TimeUnit.MILLISECONDS); i++) {
            idle();
        }
        assertEquals(0, latch.getCount());
    }

    /** Runs the app's sync adapter for the account as Android's sync manager does. */
    private void runSyncAdapter() throws Exception {
        // SystemSync.start runs the adapter for the current account and returns a latch that is
        // counted down when the run ends.
        CountDownLatch done = SystemSync.start(AccountHelper.getCurrentAccount(app));
        await(done);
    }
}
