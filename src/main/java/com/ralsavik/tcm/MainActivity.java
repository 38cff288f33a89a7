/*
 * Runs the main screen: a four-page ViewPager whose tab buttons, top status bar and overlay popups
 * follow two devices. The ECG monitor is reached through the RtMonitorService binder handed over
 * by the base activity, and the band through a separately bound BandService. Local broadcasts from
 * those services and from sync code arrive in ServiceEventReceiver. Most of them end in
 * updateEcgState, which derives ecgState and, only when it changes, has updateEcgView redraw the
 * views and inform the current tab. One Handler, created in onInitialize, runs every delayed step.
 * Background tasks check sync, news, APK updates, levels and lottery chances.
 */
package com.ralsavik.tcm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.RangeSink;
import com.ralsavik.at202.flash.SequenceCounter;
import com.ralsavik.at202.flash.WaveformSink;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.BleProfileServiceReadyActivity;
import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.chart.views.HeartView;
import com.ralsavik.chart.views.ProgressTextView;
import com.ralsavik.tcm.activities.DownloadUpdateActivity;
import com.ralsavik.tcm.activities.how.How1Activity;
import com.ralsavik.tcm.activities.lottery.utils.ChanceChecker;
import com.ralsavik.tcm.activities.more.SettingDeviceActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.DeviceTutorialActivity;
import com.ralsavik.tcm.activities.observation.JournalActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.fragments.MainTabListener;
import com.ralsavik.tcm.fragments.MoreFragment;
import com.ralsavik.tcm.fragments.StatsFragment;
import com.ralsavik.tcm.fragments.TaskFragment;
import com.ralsavik.tcm.fragments.TcmFragment;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.hwawei.models.HuaweiDevice;
import com.ralsavik.tcm.hwawei.pairing.HuaweiStartupActivity;
import com.ralsavik.tcm.notifications.NewsNotificationHelper;
import com.ralsavik.tcm.services.BandService;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcm.services.TcmFileProvider;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcm.util.LevelUtils;
import com.ralsavik.tcm.util.MissionUtils;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.views.BravoView;
import com.ralsavik.tcm.views.FaceView;
import com.ralsavik.tcm.views.ShowcaseLayout;
import com.ralsavik.tcm.views.progress.LevelProgressAnimation;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.GetPointLevelTask;
import com.ralsavik.tcmmodule.network.LoginSyncTask;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.UpdateNewsIndexTask;
import com.ralsavik.tcmmodule.network.models.LotteryChance;
import com.ralsavik.tcmmodule.network.models.RespGetTcmApk;
import com.ralsavik.tcmmodule.network.models.RespNewLotteryChance;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Main activity of the application that presents major views.
 */
public class MainActivity extends BleProfileServiceReadyActivity<RtMonitorService.ServiceBinder>
        implements ViewPager.OnPageChangeListener, View.OnClickListener, WaveformSink,
        RangeSink, ChanceChecker.ChanceCallback {

    /**
     * Sizes tabButtons and the adapter's fragment array and is returned by getCount, so tab
     * indexes 0 to 3 match pager positions. Adding a tab needs a new button, a new getItem case
     * and a new title.
     */
    private final int pageCount = 4;

    /**
     * Unix seconds of the last live-data check started by loadLiveData. It is static, so the
     * 120-second throttle there also spans a recreated activity.
     */
    private static int lastSyncTime;
    /**
     * Assigned only in onInitialize. Every postDelayed and removeCallbacks in this class goes
     * through it, so nothing may post before that method has run.
     */
    private Handler handler = null;

    /**
     * Kit mode read from SharePreference, and -1 until onStart or a tap reads it. The code treats
     * 1 as ECG monitor only, 2 as band only and 3 as both. bindBandService binds only for 2 or
     * more, and slideTopBarIn and slideTopBarOut do nothing below 1.
     */
    private int kitMode = -1;
    /**
     * True between onStart and onStop. Background task callbacks check it, so no update dialog,
     * level popup or task badge is raised while the screen is not started.
     */
    private static boolean activityVisible;

    public static boolean loginPending;
    public static boolean syncPending;
    public static boolean busyFlag;
    public static boolean refreshFlag;
    /** Indicates whether TCM measurement procedure is ongoing. */
    public static boolean taskStarted;
    /**
     * Copied from SharePreference in onCreate. The live heart row opens LiveEcgActivity only when
     * this is true.
     */
    public static boolean ecgEnabled;
    /** Set when the lab (TCM tab) or journal tutorial should play; cleared once it has shown. */
    public static boolean tutorialPending;
    /** Set when the mission (task tab) tutorial should play; cleared once it has shown. */
    public static boolean taskTutorialPending;
    /** Set to play the body-select showcase again; cleared once it has been set up. */
    public static boolean resetShowcase;
    public static boolean switchToJournal;

    /** The navigation buttons. */
    private Button[] tabButtons = null;
    /** The root layout of the main page. */
    private ViewGroup rootLayout = null;
    /** The top bar of the main page. */
    private RelativeLayout topBar = null;
    /** The top title bar container of the main page. */
    private FrameLayout topTitle = null;
    /** The current tab index. */
    private int currentPage = 0;

    /** The top container that represents all the fragments. */
    private ViewPager mainPager = null;
    /** The pager adapter. */
    private MainPagerAdapter pagerAdapter = null;
    /** The update indicators on the tabs. */
    private ImageView tabUpdateStatsIcon;
    /**
     * Task tab badge. It is shown when a completed mission or an open lottery window is found, and
     * hidden whenever loadLiveData starts a new check.
     */
    private ImageView tabUpdateTaskIcon = null;
    /**
     * TCM tab badge. It is shown once NewsIndexSyncTask sets newNewsAvailable and hidden when the
     * news screen returns its result.
     */
    private ImageView tabUpdateNewsIcon = null;
    /**
     * More tab badge, driven only by updateFirmwareIcon from newApkAvailable and
     * deviceUpdateAvailable.
     */
    private ImageView tabUpdateFirmwareIcon = null;

    /**
     * Band icon in the top bar. It is activated only while updateBandStatus sees a connected band,
     * and it switches to the setup image when the band kit is not ready.
     */
    private ImageView topBandIcon = null;
    /** The top bar icon that shows ECG status. */
    private ImageView topEcgIcon = null;
    /**
     * Shown while the ECG device reports that it is charging, through the ACTION_DEVICE_CHARGING
     * broadcast.
     */
    private ImageView ecgChargingIcon;
    /**
     * Shown while updateEcgState finds a firmware update on a ready device. It is hidden at the
     * start of every pass.
     */
    private ImageView ecgUpdateIcon;
    /**
     * Bluetooth-off markers. Each one is toggled only when its device is set up; see
     * hideBluetoothOffIcons.
     */
    private ImageView bandBluetoothOffIcon;
    private ImageView ecgBluetoothOffIcon;

    /**
     * Heart-rate row. It shows only on page 0 while the device records with the RR stream enabled;
     * see updateLiveHeart.
     */
    private View liveHeartView = null;
    private HeartView heartView = null;
    private ProgressTextView heartTextView = null;

    /** The layout that show ECG status, pairing buttons and etc. */
    private ViewGroup liveLayout = null;
    /**
     * liveText, livePercentText and liveIcon are written together through setLiveText,
     * setLivePercentText or setEcgStatusText. Only the percent variant makes the percentage and
     * progress icon visible.
     */
    private TextView liveText = null;
    private TextView livePercentText = null;
    private ImageView liveIcon = null;
    private TextView liveInfoText = null;
    private Button liveExpandButton = null;
    /**
     * Top bar area that opens the device popup, the setup layer or the Bluetooth popup, depending
     * on kit mode. inflateTopBar makes it invisible on the more tab, where it keeps its space.
     */
    private View topSensorsView;
    /**
     * The setup layer appears when the tapped kit has no device configured yet. Its start button
     * opens DeviceSettingActivity.
     */
    private View deviceSetupView;
    private View deviceSetupImage;
    private ImageView bandSetupIcon;
    private ImageView ecgSetupIcon;

    /** The layout shows the symptom record dialog. */
    private View symptomPopup;
    /** The symptom dialog. */
    private View symptomPopupView;
    /** Answering symptom question. */
    private Button symptomInputButton;
    /** Dismisses the symptom popup. */
    private Button symptomFineButton;
    /** The button to cancel symptom question hint. */
    private TextView symptomLaterText;

    /**
     * Visible only in state 0 (no pairing). It starts pairing with request code 16168.
     */
    private Button ecgPairingButton = null;
    /**
     * Visible only while deviceUpdateAvailable is true. It opens SettingDeviceActivity.
     */
    private Button ecgUpdateButton = null;

    private ImageButton deviceCloseButton = null;

    /** The layout show Bluetooth off dialog. */
    private View bluetoothPopup;
    /** The Bluetooth off dialog. */
    private View bluetoothPopupView = null;

    /** Level up popup. */
    private View levelPopup = null;
    private View levelDialog = null;
    private View levelUpUnlocked = null;
    private TextView levelUpTitle = null;
    private BravoView levelUpImage = null;
    private TextView levelUpName = null;
    private ImageView levelIcon = null;
    private TextView levelTitle = null;
    private TextView levelText = null;
    private ProgressBar levelProgress = null;
    private ProgressTextView levelBonus = null;
    private Button levelOkButton = null;
    private LinearLayout levelOneLayout;
    private LinearLayout levelUpLayout;
    private ImageView levelDotsBg;
    private TextView levelOneText;

    /** The layout shows the other devices popup. */
    private View devicePopup = null;
    /** The content of the device popup. */
    private View devicePopupContent = null;
    /** The layout shows the band info. */
    private View bandDeviceView = null;
    private View bandDivider1;
    private View bandDivider2;
    private TextView bandMoreText;
    /** Text shows the connection status of the band. */
    private TextView bandStatsText = null;
    /** The icon shows the battery of the band (if available). */
    private ImageView bandBatteryIcon = null;
    /** Text shows the battery of the band (if available). */
    private TextView bandBatteryPercent;
    /** To install the Huawei Health app or set up the band. */
    private Button bandSettingButton = null;
    /** The band name. */
    private TextView bandName = null;
    /** The band image view. */
    private ImageView bandIcon = null;

    /** The layout shows the ECG info. */
    private View ecgDeviceView = null;
    private ImageView ecgIcon = null;
    private View ecgDivider1;
    private View ecgDivider2;
    private TextView ecgMoreText;
    /** Text shows the connection status of the ECG device. */
    private TextView ecgStatsText = null;
    /** The icon shows the battery of the ECG device (if available). */
    private ImageView ecgBatteryIcon = null;
    /** Text shows the battery of the ECG device (if available). */
    private TextView ecgBatteryPercent = null;

    /** Busy overlay shown while syncing. */
    private View busyView = null;
    private FaceView busyAvatar = null;
    /**
     * A single rotation instance shared by the connecting and syncing states of topEcgIcon. Other
     * states stop it with clearAnimation.
     */
    private Animation rotateAnimation = null;

    /**
     * Built on first use by showBluetoothDialog and reused for every later prompt.
     */
    private ConfirmDialog bluetoothOnDialog;

    /**
     * Runs the guided tours started through showShowcase.
     */
    private ShowcaseLayout showcaseLayout = null;

    /**
     * Null until the first successful lottery check. A null value makes loadLiveData run its
     * checks regardless of the 120-second throttle.
     */
    private RespNewLotteryChance newLotteryChance = null;

    public MainActivity() {

    }

    /**
     * The band marker changes only when the band kit is ready. The ECG marker changes only when
     * getEcgState is not 0, so an unpaired ECG device never gets a marker. Before the first state
     * pass ecgState is -1, which also counts as not 0.
     */
    private void hideBluetoothOffIcons() {
        if (HuaweiAppLauncher.isHuaweiKitReady(this)) {
            bandBluetoothOffIcon.setVisibility(View.GONE);
        }
        if (getEcgState() != 0) ecgBluetoothOffIcon.setVisibility(View.GONE);
    }

    /**
     * Mirror of hideBluetoothOffIcons with the same two conditions.
     */
    private void showBluetoothOffIcons() {
        if (HuaweiAppLauncher.isHuaweiKitReady(this)) {
            bandBluetoothOffIcon.setVisibility(View.VISIBLE);
        }
        if (getEcgState() != 0) ecgBluetoothOffIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // handler is assigned only in onInitialize, so the post below needs that hook to have run
        // during super.onCreate.
        super.onCreate(savedInstanceState);
        // Check update if necessary, using a delayed task.
        handler.postDelayed(checkUpdatesRunnable, 1000L);
        // The value is stored for the live heart click handler, which reads it on every tap.
        ecgEnabled = SharePreference.getEcgEnabled(this);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Period data is set up before isStarted is read, so taskStarted reflects the stored
        // measurement procedure. While it is false, band wear-time queries and loadLiveData do
        // nothing.
        TaskProgress.initPeriods(getApplicationContext());
        taskStarted = TaskProgress.isStarted(this);

        // Created on the thread that runs onInitialize, so every posted runnable in this class
        // runs on that thread and can touch views.
        handler = new Handler();
        // Registered with the activity and unregistered in onDestroy, so Bluetooth on and off
        // changes are followed for the activity's whole life, started or not.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Report the installed Huawei Health app
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. The catch
            // swallows it, and the screen starts without the analytics report.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.huawei.bone", 0);
            AnalyticsTracker.identifyHuaweiDevice(packageInfo, /*userId*/"");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Started on every activity creation. The news service itself decides what to fetch.
        NewsNotificationHelper.startNewsService(this);
    }

    /**
     * Runs the user sync and the APK update check when the network is available.
     */
    private void checkForUpdates() {
        // Both tasks are skipped without a network and are not retried later. This runs once, one
        // second after onCreate, through checkUpdatesRunnable.
        if (NetworkDialogs.isNetworkAvailable(this)) {
            new UserSyncTask().execute();
            new ApkUpdateCheckTask().execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the newest intent lets onResume read the fragment_id extra of the intent that
        // brought the activity back.
        setIntent(intent);
    }

    /**
     * Does nothing if the layer is already visible, so repeated taps do not restart the entry
     * animation. The layer is the full-screen backdrop and the view is the dialog inside it that
     * animates.
     */
    private void showPopup(final View layer, View view, int animationId) {
        if (layer.getVisibility() != View.VISIBLE) {
            layer.setVisibility(View.VISIBLE);
            Animation animationView = AnimationUtils.loadAnimation(this, animationId);
            view.startAnimation(animationView);
        }
    }

    /**
     * The layer stays visible until the exit animation ends, so the dialog animates out over its
     * backdrop. The layer becomes GONE only in onAnimationEnd.
     */
    private void hidePopup(final View layer, View view, int animationId) {
        Animation animation = AnimationUtils.loadAnimation(this, animationId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Every view field below comes from this layout. onViewCreated and all state methods
        // expect these fields to be set.
        setContentView(R.layout.activity_main);

        // The boolean resource lets a configuration, for example phones versus tablets, lock the
        // screen to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Loaded once and reused, so starting it on topEcgIcon again just restarts the same
        // rotation.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        rootLayout = (ViewGroup) findViewById(R.id.main_root);
        busyView = findViewById(R.id.main_busy);
        busyAvatar = (FaceView) findViewById(R.id.main_busy_avatar);
        mainPager = (ViewPager) findViewById(R.id.main_container);
        // The activity is its own page listener, so onPageSelected drives fragment pause and
        // refresh and the top bar.
        mainPager.addOnPageChangeListener(this);

        topSensorsView = findViewById(R.id.main_top_sensors);
        topSensorsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The MAC and the kit mode are read fresh on each tap, so changes made in other
                // screens apply at once. Kit mode 0, or any value outside 1 to 3, matches no case
                // and the tap does nothing. The same decision is repeated in onActivityResult for
                // request code 559.
                String mac = SharePreference.getMac(getApplicationContext());
                kitMode = SharePreference.getKitMode(getApplicationContext());
                // haveDevice: band paired - kitmode = 2 or 3; ecg paired = kitmode=1 or 3
                switch (kitMode) {
                    // only ecg device
                    case 1:
                        // ECG-only kit. With Bluetooth on, an empty MAC means nothing is paired
                        // and opens the setup layer; otherwise the device popup opens. With
                        // Bluetooth off the Bluetooth popup appears instead.
                        if (isBluetoothEnabled()) {
                            if (mac == null || mac.length() == 0) {
                                showDeviceSetup();
                            } else {
                                showDevicePopup();
                            }
                        } else {
                            showPopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_from_top_right);
                        }
                        break;
                    // Band-only kit. Only the band kit's readiness decides between the setup layer
                    // and the device popup.
                    case 2:
                        if (isBluetoothEnabled()) {
                            if (HuaweiAppLauncher.isHuaweiKitReady(MainActivity.this)) {
                                showDevicePopup();
                            } else {
                                showDeviceSetup();
                            }
                        } else {
                            showPopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_from_top_right);
                        }
                        break;
                    // Both devices. Setup is offered only when the band kit is not ready and no
                    // ECG MAC is stored; if either device is set up, the popup opens.
                    case 3:
                        if (isBluetoothEnabled()) {
                            if (!HuaweiAppLauncher.isHuaweiKitReady(MainActivity.this)
                                    && (mac == null || mac.length() == 0)) {
                                showDeviceSetup();
                            } else {
                                showDevicePopup();
                            }
                        } else {
                            showPopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_from_top_right);
                        }
                        break;
                }
            }
        });

        // background of devicePopup
        devicePopup = findViewById(R.id.main_device);
        // A tap on the dim backdrop closes the popup, just like the close icon.
        devicePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDevicePopup();
            }
        });
        // content of devicePopup
        devicePopupContent = findViewById(R.id.main_device_views);

        // item in devicePopup
        ImageView deviceSettings = (ImageView) findViewById(R.id.main_device_settings);
        deviceSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingDeviceActivity.class));
            }
        });

        // item in devicePopup
        ImageView deviceRefresh = (ImageView) findViewById(R.id.main_device_refresh);
        deviceRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startEcgScan either scans, connects to the saved device or does nothing when
                // already connected. The refresh animation plays for 1.9 seconds whatever the
                // outcome.
                startEcgScan();
                refreshDeviceLayout();
            }
        });

        // item in devicePopup
        ImageView deviceClose = (ImageView) findViewById(R.id.main_device_close);
        deviceClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDevicePopup();
            }
        });

        bandDeviceView = findViewById(R.id.main_device_band);
        bandName = (TextView)findViewById(R.id.main_device_band_name);
        bandIcon = (ImageView)findViewById(R.id.main_device_band_icon);
        bandDivider1 = findViewById(R.id.main_device_huawei_divider1);
        bandDivider2 = findViewById(R.id.main_device_huawei_divider2);
        bandMoreText = (TextView)findViewById(R.id.main_device_band_more);
        bandMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the band's companion app through HuaweiAppLauncher.
                HuaweiAppLauncher.openBoneApp(MainActivity.this);
            }
        });
        bandStatsText = (TextView) findViewById(R.id.main_device_band_stats);
        bandBatteryIcon = (ImageView) findViewById(R.id.main_device_band_battery);
        bandBatteryPercent = (TextView) findViewById(R.id.main_device_band_battery_percent);
        bandSettingButton = (Button)findViewById(R.id.main_device_band_setting);
        bandSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the band kit setup flow. When the screen resumes, onResume redraws the top
                // band icon from the kit's readiness.
                startActivity(new Intent(MainActivity.this, HuaweiStartupActivity.class));
            }
        });

        ecgDeviceView = findViewById(R.id.main_device_ecg);
        ecgIcon = (ImageView) findViewById(R.id.main_device_ecg_icon);
        ecgDivider1 = findViewById(R.id.main_device_ecg_divider1);
        ecgDivider2 = findViewById(R.id.main_device_ecg_divider2);
        ecgMoreText = (TextView)findViewById(R.id.main_device_ecg_more);
        ecgMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, DeviceTutorialActivity.class));
            }
        });
        ecgStatsText = (TextView) findViewById(R.id.main_device_ecg_stats);
        ecgBatteryIcon = (ImageView) findViewById(R.id.main_device_ecg_battery);
        ecgBatteryPercent = (TextView) findViewById(R.id.main_device_ecg_battery_percent);
        ecgUpdateButton = (Button) findViewById(R.id.main_device_ecg_update);
        ecgPairingButton = (Button) findViewById(R.id.main_device_ecg_pairing);
        ecgPairingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 16168 returns to onActivityResult. There a saved MAC sets
                // pendingEcgReady, so the How1Activity guide opens once the device is connected
                // with enough battery.
                startActivityForResult(new Intent(MainActivity.this, Pairing1Activity.class), 16168);
            }
        });
        ecgUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingDeviceActivity.class));
            }
        });
        deviceCloseButton = (ImageButton) findViewById(R.id.main_device_close);
        deviceCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDevicePopup();
            }
        });

        bluetoothPopup = findViewById(R.id.main_device_bluetooth);
        bluetoothPopupView = findViewById(R.id.main_device_bluetooth_view);
        bluetoothPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_to_top_right);
            }
        });

        Button bluetoothOnButton = (Button) findViewById(R.id.main_device_bluetooth_button);
        bluetoothOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden at once rather than animated, because the system prompt to
                // enable Bluetooth appears next.
                bluetoothPopup.setVisibility(View.GONE);
                requestBluetoothEnable();
            }
        });

        symptomPopup = findViewById(R.id.main_symptom);
        symptomPopupView = findViewById(R.id.main_symptom_view);
        symptomPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup(symptomPopup, symptomPopupView, R.anim.popup_to_bottom_top);
            }
        });
        symptomInputButton = (Button) findViewById(R.id.main_symptom_input);
        symptomInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 16172 makes onActivityResult refresh the data when the journal
                // returns RESULT_OK. Meanwhile the popup animates away.
                startActivityForResult(new Intent(MainActivity.this, JournalActivity.class), 16172);
                hidePopup(symptomPopup, symptomPopupView, R.anim.popup_to_bottom_top);
            }
        });
        symptomFineButton = (Button) findViewById(R.id.main_symptom_fine);
        symptomFineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup(symptomPopup, symptomPopupView, R.anim.popup_to_bottom_top);
            }
        });
        symptomLaterText = (TextView) findViewById(R.id.main_symptom_later);
        symptomLaterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup(symptomPopup, symptomPopupView, R.anim.popup_to_bottom_top);
            }
        });

        // Device setup layer
        deviceSetupLayer = findViewById(R.id.main_device_setup);
        deviceSetupImage=findViewById(R.id.main_device_setup_imageview);
        deviceSetupView = findViewById(R.id.main_device_setup_view);
        deviceSetupLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDeviceSetup();
            }
        });
        Button deviceSetupStart = (Button) findViewById(R.id.button_device_setup_start);
        deviceSetupStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden at once, without the exit animation, because a new screen opens over it.
                deviceSetupLayer.setVisibility(View.GONE);
                startActivity(new Intent(MainActivity.this, DeviceSettingActivity.class));
            }
        });
        TextView deviceSetupLater = (TextView) findViewById(R.id.text_view_device_setup_later);
        deviceSetupLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDeviceSetup();
            }
        });

        bandSetupIcon = (ImageView) findViewById(R.id.main_device_setup_band_icon);
        ecgSetupIcon = (ImageView) findViewById(R.id.main_device_setup_ecg_icon);

        tabButtons = new Button[pageCount];
        tabButtons[0] = (Button) findViewById(R.id.main_tab_stats);
        tabButtons[1] = (Button) findViewById(R.id.main_tab_task);
        tabButtons[2] = (Button) findViewById(R.id.main_tab_tcm);
        tabButtons[3] = (Button) findViewById(R.id.main_tab_more);
        Button recordButton = (Button) findViewById(R.id.main_tab_record);
        for (int i = 0; i < pageCount; i++) {
            // The tag carries the page index that onClick reads back, so the button order here
            // must match MainPagerAdapter positions.
            tabButtons[i].setTag(i);
            tabButtons[i].setOnClickListener(this);
        }
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, JournalActivity.class), 16172);
            }
        });

        tabUpdateStatsIcon = (ImageView) findViewById(R.id.main_tab_update_stats);
        tabUpdateTaskIcon = (ImageView) findViewById(R.id.main_tab_update_task);
        tabUpdateNewsIcon = (ImageView) findViewById(R.id.main_tab_update_news);
        tabUpdateFirmwareIcon = (ImageView) findViewById(R.id.main_tab_update_fw);

        topTitle = (FrameLayout) findViewById(R.id.main_top_title);
        topBar = (RelativeLayout)findViewById(R.id.main_top);
        topBandIcon = (ImageView)findViewById(R.id.main_top_band);
        // Starts inactive until updateBandStatus reports a connected band.
        topBandIcon.setActivated(false);
        bandBluetoothOffIcon = (ImageView)findViewById(R.id.main_top_band_bluetooth_off);

        topEcgIcon = (ImageView) findViewById(R.id.main_top_ecg);
        ecgChargingIcon = (ImageView) findViewById(R.id.main_top_ecg_charging_notification);
        ecgUpdateIcon = (ImageView)findViewById(R.id.main_top_ecg_update_notification);
        ecgBluetoothOffIcon = (ImageView)findViewById(R.id.main_top_ecg_bluetooth_off);

        liveHeartView = findViewById(R.id.main_live_heart);
        heartView = (HeartView) findViewById(R.id.main_live_heart_icon);
        heartTextView = (ProgressTextView) findViewById(R.id.main_live_heart_text);
        liveHeartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Live ECG opens only when the stored setting enables it; otherwise the tap is
                // ignored.
                if (ecgEnabled) {
                    startActivity(new Intent(MainActivity.this, LiveEcgActivity.class));
                }
            }
        });

        liveLayout = (ViewGroup) findViewById(R.id.main_live);
        liveText = (TextView) findViewById(R.id.main_live_text);
        livePercentText = (TextView) findViewById(R.id.main_live_percent);
        liveIcon = (ImageView) findViewById(R.id.live_ecg_icon);
        liveExpandButton = (Button) findViewById(R.id.main_live_expend);
        liveExpandButton.setVisibility(View.GONE);
        liveExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In state 3 this button is a guide link: a connected service opens How1Activity
                // and is told not to auto-stop while the guide runs. In state -2 it reads as
                // retry: a scan starts and the text names the saved device in parentheses when one
                // exists. wearingStopper then stops the spinner after 25 seconds if the device is
                // still connecting. Without a bound service the tap does nothing.
                if (rtMonitorService != null) {
                    if (rtMonitorService.isConnected()) {
                        rtMonitorService.setSkipAutoStop(true);
                        startActivity(new Intent(MainActivity.this, How1Activity.class));
                    } else {
                        rtMonitorService.startScan();
                        String deviceName = SharePreference.getDeviceName(getApplicationContext());
                        setLiveText(getString(R.string.x1_scanning, (deviceName.length() > 0) ? " (" + deviceName + ")" : ""));
                        handler.postDelayed(wearingStopper, 25000L);
                        liveExpandButton.setVisibility(View.GONE);
                        liveExpandButton.setText("");
                    }
                }
            }
        });
        liveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the live row opens pairing only in state 0 (no pairing). In every other
                // state the row is only a status display.
                if (ecgState == 0) {
                    startActivity(new Intent(MainActivity.this, Pairing1Activity.class));
                }
            }
        });

        levelOneLayout = (LinearLayout) findViewById(R.id.layout_level_one);
        levelUpLayout = (LinearLayout) findViewById(R.id.layout_level_up);
        levelDotsBg = (ImageView) findViewById(R.id.colorful_dots_bg_image_view);
        levelOneText = (TextView) findViewById(R.id.level_one_textview);

        levelPopup = findViewById(R.id.main_level);
        levelDialog = findViewById(R.id.main_level_dialog);
        levelUpUnlocked = findViewById(R.id.main_level_up_unlocked);
        levelUpTitle = (TextView) findViewById(R.id.main_level_up_title);
        levelUpImage = (BravoView) findViewById(R.id.main_level_up_unlocked_image);
        levelUpName = (TextView) findViewById(R.id.main_level_up_unlocked_name);
        levelIcon = (ImageView) findViewById(R.id.main_level_icon);
        levelTitle = (TextView) findViewById(R.id.main_level_title);
        levelText = (TextView) findViewById(R.id.main_level_level);
        levelProgress = (ProgressBar) findViewById(R.id.main_level_progress);
        levelBonus = (ProgressTextView) findViewById(R.id.main_level_bonus);
        levelOkButton = (Button) findViewById(R.id.main_level_ok);

        missionPopupView = findViewById(R.id.main_mission_popup);

        showcaseLayout = (ShowcaseLayout) findViewById(R.id.main_showcase_layout);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        // The adapter creates fragments lazily. getFragment returns null until a page has been
        // instantiated, which is why its callers check for null.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mainPager.setAdapter(pagerAdapter);
        // ViewPager does not call onPageSelected for the initial page, so it is called by hand
        // here. The 100 ms delay gives the pager time to instantiate the fragment that
        // refreshCurrentFragment looks up.
        mainPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = mainPager.getCurrentItem();
                onPageSelected(position);
            }
        }, 100L);

        // First state pass. ecgState is still -1, so any result differs and the views are drawn
        // for the first time.
        updateEcgState();
    }

    /**
     * Returns true when it started something: a scan on a bound but disconnected service, or, with
     * no binder, connectSavedDevice, which does nothing without a valid MAC. It returns false only
     * for a bound and connected service. showDevicePopup relies on that before calling
     * refreshStatus.
     */
    private boolean startEcgScan() {
        if (rtMonitorService != null) {
            if (!rtMonitorService.isConnected()) {
                rtMonitorService.startScan();
                return true;
            }
            return false;
        } else {
            connectSavedDevice();
            return true;
        }
    }

    /**
     * Purely visual. It swaps the device list for the refresh animation for 1.9 seconds, using a
     * new Handler instead of the shared one.
     */
    private void refreshDeviceLayout() {
        final LinearLayout deviceLayout = (LinearLayout) findViewById(R.id.main_device_layout);
        final LottieAnimationView deviceAnimationView = (LottieAnimationView) findViewById(R.id.main_device_refresh_animation);
        deviceLayout.setVisibility(View.GONE);
        deviceAnimationView.setVisibility(View.VISIBLE);
        deviceAnimationView.playAnimation();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                deviceLayout.setVisibility(View.VISIBLE);
                deviceAnimationView.setVisibility(View.GONE);
                deviceAnimationView.cancelAnimation();
            }
        }, 1900);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onInitialize. The battery poll is removed so the
        // five-minute or five-second cycle of updateBatteryLevel stops with the activity.
        unregisterReceiver(bluetoothStateReceiver);
        handler.removeCallbacks(batteryRunnable);
    }

    @Override
    protected void onServiceBound(RtMonitorService.ServiceBinder binder) {
        // Stores the binder for every other method. Auto-stop skipping is reset here and set again
        // only when the How1Activity guide opens.
        rtMonitorService = binder;
        rtMonitorService.setSkipAutoStop(false);
        // Disconnected clears the ready flag and redraws the state and battery; the battery read
        // then either shows a value or retries. Connected, linked and not yet initialized starts
        // device initialization, and readiness arrives later through onDeviceReady or
        // ACTION_DEVICEINFOREADY. Other states leave the screen to later callbacks.
        switch (rtMonitorService.getConnectionState()) {
            case BluetoothProfile.STATE_DISCONNECTED:
                deviceReady = false;
                updateEcgState();
                updateBatteryLevel();
                break;
            case BluetoothProfile.STATE_CONNECTED:
                if (rtMonitorService.isLinked() && !rtMonitorService.isDeviceReady()) {
                    rtMonitorService.initializeDevice();
                }
                break;
        }
    }

    @Override
    protected void onServiceUnbound() {
        // Without a binder, updateEcgState reports state 2 while a MAC is stored and Bluetooth is
        // on, and updateBatteryLevel polls every five seconds.
        rtMonitorService = null;
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return RtMonitorService.class;
    }

    public void showBluetoothDialog() {
        // The dialog and its listener are created once. Later calls only show it again.
        if (bluetoothOnDialog == null) {
            bluetoothOnDialog = new ConfirmDialog(this,
                    getString(R.string.pairing1_bluetooth_on_title),
                    getString(R.string.pairing1_bluetooth_on_text));
            bluetoothOnDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onPositive() {
                    // The enable request comes first. The later STATE_ON broadcast reaches
                    // bluetoothStateReceiver, which refreshes or binds the band and reconnects the
                    // ECG device.
                    requestBluetoothEnable();
                    bluetoothOnDialog.dismiss();
                }

                @Override
                public void onNegative() {
                    bluetoothOnDialog.dismiss();
                }
            });
            bluetoothOnDialog.setConfirmText(getString(R.string.pairing1_bluetooth_on_next));
            bluetoothOnDialog.setCancelText(getString(R.string.pairing1_bluetooth_on_cancel));
            bluetoothOnDialog.setIconRes(R.drawable.ic_bluetooth);
        }
        bluetoothOnDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Background callbacks may show dialogs and badges from here on, until onStop clears the
        // flag.
        activityVisible = true;

        // update band/ecg icon/visibility status
        kitMode = SharePreference.getKitMode(this);
        // Kit mode decides which device views exist. Mode 0 hides the band and ECG items in the
        // top bar, setup layer and device popup. Mode 1 shows only the ECG items, 2 only the band
        // items and 3 both. Any other value leaves the layout as inflated.
        switch (kitMode) {
            case 0:
                topBandIcon.setVisibility(View.GONE);
                bandSetupIcon.setVisibility(View.GONE);
                topEcgIcon.setVisibility(View.GONE);
                ecgSetupIcon.setVisibility(View.GONE);
                bandDeviceView.setVisibility(View.GONE);
                ecgDeviceView.setVisibility(View.GONE);
                break;
            case 1:
                topBandIcon.setVisibility(View.GONE);
                bandSetupIcon.setVisibility(View.GONE);
                topEcgIcon.setVisibility(View.VISIBLE);
                ecgSetupIcon.setVisibility(View.VISIBLE);
                bandDeviceView.setVisibility(View.GONE);
                ecgDeviceView.setVisibility(View.VISIBLE);
                break;
            case 2:
                topBandIcon.setVisibility(View.VISIBLE);
                bandSetupIcon.setVisibility(View.VISIBLE);
                topEcgIcon.setVisibility(View.GONE);
                ecgSetupIcon.setVisibility(View.GONE);
                bandDeviceView.setVisibility(View.VISIBLE);
                ecgDeviceView.setVisibility(View.GONE);
                break;
            case 3:
                topBandIcon.setVisibility(View.VISIBLE);
                bandSetupIcon.setVisibility(View.VISIBLE);
                topEcgIcon.setVisibility(View.VISIBLE);
                ecgSetupIcon.setVisibility(View.VISIBLE);
                bandDeviceView.setVisibility(View.VISIBLE);
                ecgDeviceView.setVisibility(View.VISIBLE);
                break;
        }

        // Request permission
        UiUtils.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{0, 1});
        // The permission request above uses codes 0 and 1, which onRequestPermissionsResult
        // handles one after the other.
        busyAvatar.reloadImage(this);
        // Registered here and unregistered in onStop, so service broadcasts are handled only while
        // the screen is started. Changes missed in between are picked up by the refresh below.
        registerRtReceiver();

        // With Bluetooth on and no binder, the flags are cleared and the saved device is
        // reconnected; a bound, ready device is queried and redrawn. With Bluetooth off both flags
        // are cleared, the user is asked to turn it on and the off markers appear.
        if (isBluetoothEnabled()) {
            if (rtMonitorService == null) {
                deviceReady = false;
                ecgSyncing = false;
                connectSavedDevice();
            } else {
                if (rtMonitorService.isDeviceReady()) {
                    rtMonitorService.queryAllInfo();
                    deviceReady = true;
                    updateEcgState();
                }
            }
            if (bandService != null) bandService.refreshDeviceStatus();
            hideBluetoothOffIcons();
        } else {
            deviceReady = false;
            ecgSyncing = false;
            showBluetoothDialog();
            showBluetoothOffIcons();
        }


        // A nonzero last sync state means the previous sync did not finish, so a new sync is
        // requested and the refresh waits for the sync broadcasts. Otherwise any leftover busy
        // overlay is hidden and everything is refreshed now.
        if (SharePreference.getLastSyncState(this) != 0) {
            // last sync not finished
            TcmSyncAdapter.requestSync(getApplication());
        } else {
            if (busyView.getVisibility() == View.VISIBLE) {
                busyView.setVisibility(View.GONE);
            }
            refreshAllData();
        }
    }

    /**
     * Redraws the ECG state and battery and refreshes the current tab. loadLiveData(false) is
     * deferred 1.5 seconds, and onStop removes that pending run.
     */
    private void refreshAllData() {
        updateEcgState();
        updateBatteryLevel();

        handler.postDelayed(syncLiveRunnable, 1500L);

        refreshCurrentFragment();
    }

    /**
     * Receives the BandService binder. The wear-time query is delayed 1.5 seconds and is not
     * scheduled while DataSyncTask is syncing.
     */
    private ServiceConnection bandConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bandService = (BandService.LocalBinder) service;
            if (!DataSyncTask.isSyncing()) {
                handler.postDelayed(bandQueryRunnable, 1500L);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bandService = null;
        }
    };

    Runnable bandQueryRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only during the measurement procedure and while the band binder is still held,
            // since onPause may have unbound it during the delay. A nonzero result is reported to
            // analytics with its value.
            if (taskStarted && MainActivity.this.bandService != null) {
                int result = bandService.queryWearTime();
                if (result != 0) {
                    AnalyticsTracker.trackTcmMessage("QUERY_BANDWEARTIME_ERROR", "result:" + result);
                }
            }
        }
    };

    /** Check if there's new news. */
    class NewsIndexSyncTask extends UpdateNewsIndexTask {
        /**
         * The task is told to run in the foreground exactly when DataSyncTask is not doing a
         * background sync.
         */
        public NewsIndexSyncTask(Context context) {
            super(MainActivity.this,
                    !DataSyncTask.isBackgroundSync());
        }

        @Override
        public void onPostExecute(Integer newNewsCount) {
            // A positive count marks news as available. If it equals the stored total, for example
            // 3 new out of 3 stored, the news state is updated only during the procedure;
            // otherwise a notification shows the latest item. With no new items, any stored news
            // still sets the flag. It is cleared only by the news screen's result.
            if (newNewsCount > 0) {
                newNewsAvailable = true;
                if (newNewsCount == ProviderQueries.getNewsCount(_context)) {
                    if (TaskProgress.isStarted(_context)) {
                        ContentDbHelper.updateNewsState(_context);
                    }
                } else {
                    NewsNotificationHelper.showLatestNews(_context);
                }
            } else if (ProviderQueries.getNewsCount(_context) > 0) {
                newNewsAvailable = true;
            }
            if (newNewsAvailable) tabUpdateNewsIcon.setVisibility(View.VISIBLE);
        }
    }

    private void syncNews() {
        if (NetworkDialogs.isNetworkAvailable(this)) {
            new NewsIndexSyncTask(this).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no band binder, bindBandService binds only for kit mode 2 or 3. With one already
        // bound during the procedure, the wear time is queried at once instead of after the
        // 1.5-second delay.
        if (bandService == null) {
            bindBandService();
        } else if (taskStarted) {
            int result = bandService.queryWearTime();
            if (result != 0) {
                AnalyticsTracker.trackTcmMessage("QUERY_BANDWEARTIME_ERROR", "result:" + result);
            }
        }

        String mac = SharePreference.getMac(this);
        // Without the band kit the band icon becomes a setup prompt, and with no ECG MAC the ECG
        // icon shows a setup prompt. The ECG icon is hidden only when both are missing, so a
        // set-up device always keeps its icon.
        if (!HuaweiAppLauncher.isHuaweiKitReady(this)) {
            topBandIcon.setImageResource(R.drawable.ic_main_top_setup);
            if (mac.isEmpty()) topEcgIcon.setVisibility(View.GONE);
        } else {
            topBandIcon.setImageResource(R.drawable.ic_main_top_band);
        }

        if (mac.isEmpty()) {
            topEcgIcon.setImageResource(R.drawable.ic_main_top_setup);
            if (!HuaweiAppLauncher.isHuaweiKitReady(this)) topEcgIcon.setVisibility(View.GONE);
        } else {
            topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_disconnected);
            topEcgIcon.setVisibility(View.VISIBLE);
        }

        // A fragment_id extra selects the page, and -1 (absent) keeps the current one. Because
        // onNewIntent stores the newest intent, the extra is applied on every resume until another
        // intent replaces it.
        int fragmentId = getIntent().getIntExtra("fragment_id", -1);
        if (fragmentId != -1) {
            mainPager.setCurrentItem(fragmentId);
        }

        // The news check runs 2.5 seconds after each resume, through syncNews, and only with a
        // network.
        handler.postDelayed(refreshRunnable, 2500L);
    }

    /** This is posted from {@link #onResume()}. */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            syncNews();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService throws IllegalArgumentException for a connection that is not bound, for
        // example when kit mode below 2 skipped binding. The catch keeps onPause from failing in
        // that case.
        try {
            unbindService(bandConnection);
            bandService = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityVisible = false;

        // Re-evaluates whether the service should keep sending realtime heart data, now that the
        // screen is leaving.
        updateLiveHeart();

        // Pairs with registerRtReceiver in onStart. Broadcasts sent while stopped are not
        // delivered to this screen.
        unregisterRtReceiver();
        handler.removeCallbacks(syncLiveRunnable);
        // The visible tab gets onHidden, matching the onShown it received on start or selection.
        pauseCurrentFragment();
    }

    @Override
    public void onPageSelected(int position) {
        // Tab buttons are activated to match the page. The old fragment is told it is hidden
        // before currentPage moves, so onHidden reaches the page being left. The new page is then
        // refreshed even when the position is unchanged, as in the delayed call from
        // onViewCreated.
        for (int i = 0; i < pageCount; i++) {
            tabButtons[i].setActivated(i == position);
        }
        Log.d("MainActivity", "onPageSelected(" + position + ")");

        if (currentPage != position) {
            pauseCurrentFragment();
            currentPage = position;
        }

        refreshCurrentFragment();
        refreshTopBar();
    }

    /**
     * Set by bandConnection and cleared in onPause and on disconnect. Every use checks it for
     * null.
     */
    private BandService.LocalBinder bandService;
    private void bindBandService() {
        // Only kit modes 2 and 3 use the band. The service is started first because bind flags 0
        // do not create it, so the binding attaches to the running service.
        if (kitMode >= 2) {
            final Intent service = new Intent(this, BandService.class);
            startService(service);
            Logger.logDebug("Binding to the BandService...");
            bindService(service, bandConnection, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This result and the pairing result both set pendingEcgReady when a MAC is now stored.
        // showEcgReadyStatus then opens the How1Activity guide once state 3 is reached with at
        // least 30% battery. This one also refreshes the band status.
        if (requestCode == 16175) {
            String mac = SharePreference.getMac(this);
            if (!mac.isEmpty()) {
                pendingEcgReady = true;
            }
            // update band status
            if (bandService != null) bandService.refreshDeviceStatus();
            updateEcgState();
        } else if (requestCode == 16168) {
            // ECG pairing
            String mac = SharePreference.getMac(this);
            if (!mac.isEmpty()) {
                pendingEcgReady = true;
            }
            updateEcgState();
        } else if (requestCode == 16169) {
            // Result code 50 restarts the whole app; 51 restarts the ECG service connection and
            // returns to the first tab. Other result codes do nothing.
            if (resultCode == 50) {
                restartApplication();
            } else if (resultCode == 51) {
                restartService();
                mainPager.setCurrentItem(0);
            }
        } else if (requestCode == 16170) {
            // A questionnaire saved with RESULT_OK refreshes the current tab and forces the
            // live-data checks.
            if (resultCode == RESULT_OK) onDataUpdated("Questionnaire");
        } else if (requestCode == 16172) {
            // symptom
            if (resultCode == RESULT_OK) onDataUpdated("Journal");
        } else if (requestCode == 16174) {
            // The band status is refreshed only on success and while a band binder is held.
            if (resultCode == RESULT_OK && bandService != null) bandService.refreshDeviceStatus();
        } else if (requestCode == 16180) {
            // The news screen result clears the flag and the badge, and lets the TCM fragment
            // redraw its hint if it is instantiated.
            newNewsAvailable = false;
            tabUpdateNewsIcon.setVisibility(View.GONE);
            if (getFragment(2) != null) {
                // Update the news hint
                ((TcmFragment) getFragment(2)).updateNewsHint(this);
            }
        } else if (requestCode == 559) {
            // Request code 559 comes from the level-one popup's device setting screen. On
            // RESULT_OK the same kit-mode decision as the top sensor tap picks the setup layer,
            // device popup or Bluetooth popup.
            if (resultCode == RESULT_OK) {
                String mac = SharePreference.getMac(getApplicationContext());
                kitMode = SharePreference.getKitMode(getApplicationContext());
                switch (kitMode) {
                    // only ecg device
                    case 1:
                        if (isBluetoothEnabled()) {
                            if (mac == null || mac.length() == 0) {
                                showDeviceSetup();
                            } else {
                                showDevicePopup();
                            }
                        } else {
                            showPopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_from_top_right);
                        }
                        break;
                    case 2:
                        if (isBluetoothEnabled()) {
                            if (!HuaweiAppLauncher.isHuaweiKitReady(MainActivity.this)) {
                                showDeviceSetup();
                            } else {
                                showDevicePopup();
                            }
                        } else {
                            showPopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_from_top_right);
                        }
                        break;
                    case 3:
                        if (isBluetoothEnabled()) {
                            if (!HuaweiAppLauncher.isHuaweiKitReady(MainActivity.this)
                                    && (mac == null || mac.length() == 0)) {
                                showDeviceSetup();
                            } else {
                                showDevicePopup();
                            }
                        } else {
                            showPopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_from_top_right);
                        }
                        break;
                }
            }
        } else if (requestCode == 16181) {
            // Result codes from this screen pick a tab: 100 the task tab, 98 the TCM tab, and 101
            // the stats tab followed by the journal. Other codes stay on the current tab.
            if (resultCode == 100) {
                mainPager.setCurrentItem(1);
            } else if (resultCode == 98) {
                mainPager.setCurrentItem(2);
            } else if (resultCode == 101) {
                mainPager.setCurrentItem(0);
                startActivityForResult(new Intent(this, JournalActivity.class), 16172);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the top open layer in a fixed order: Bluetooth popup, device popup, then
        // device setup layer. With none open it returns to the first tab, and only on the first
        // tab does it ask to exit.
        if (bluetoothPopup.getVisibility() != View.GONE) {
            hidePopup(bluetoothPopup, bluetoothPopupView, R.anim.popup_to_top_right);
        } else if (devicePopup.getVisibility() != View.GONE) {
            hideDevicePopup();
        } else if (deviceSetupLayer.getVisibility() != View.GONE) {
            hideDeviceSetup();
        } else if (mainPager.getCurrentItem() != 0) {
            mainPager.setCurrentItem(0);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.main_exit);
            builder.setPositiveButton(R.string.main_exit_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming shuts the ECG service down before finishing. The EXIT event is
                    // then flushed with any other queued analytics.
                    if (rtMonitorService != null) rtMonitorService.shutdown();
                    finish();
                    AnalyticsTracker.trackTcm("EXIT");
                    AnalyticsTracker.flush();
                }
            });
            builder.setNegativeButton(R.string.main_exit_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the tab buttons use this listener, so the tag is the Integer page index set in
        // onCreateView. The jump happens without smooth scrolling.
        int position = (int)v.getTag();
        mainPager.setCurrentItem(position, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Storage (code 0) is asked first, and location (code 1) only after storage is granted. A
        // denial, or an empty result array as when the request is interrupted, shows that
        // permission's explanation dialog instead.
        switch (requestCode) {
            case 0: // Manifest.permission.WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        UiUtils.showStoragePermissionDialog(this, requestCode);
                    } else {
                        // Request the next permission
                        UiUtils.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                new int[]{1});
                    }
                } else {
                    UiUtils.showStoragePermissionDialog(this, requestCode);
                }
                break;
            case 1: // Manifest.permission.ACCESS_COARSE_LOCATION
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        UiUtils.showLocationPermissionDialog(this, requestCode);
                    }
                } else {
                    UiUtils.showLocationPermissionDialog(this, requestCode);
                }
                break;
        }
    }

    /**
     * Returns null for a page the adapter has not instantiated or has destroyed. The cast expects
     * every tab fragment to implement MainTabListener.
     */
    private MainTabListener getFragment(int index) {
        return (MainTabListener)pagerAdapter.getFragmentAt(index);
    }

    /**
     * Update everything when there's some data update.
     */
    private void onDataUpdated(String message) {
        // The message only goes to the log. The visible tab refreshes its content, and
        // loadLiveData(true) forces the mission, level and lottery checks past the 120-second
        // throttle.
        Logger.logDebug("onDataUpdated " + message);
        // Ask current fragment to update its content
        MainTabListener fragment = getFragment(mainPager.getCurrentItem());
        if (fragment != null) fragment.onRefresh();
        loadLiveData(true);
    }

    /**
     * Checks task completion, level and lottery state.
     * @param cached true to refresh regardless of the last refresh time
     */
    public void loadLiveData(boolean cached) {
        // Nothing is checked outside the measurement procedure, and the task badge is left as it
        // is.
        if (!taskStarted) return;

        // Hide the icon
        tabUpdateTaskIcon.setVisibility(View.GONE);

        // Checks run when forced, when no lottery result is held yet, or after more than 120
        // seconds. With lastSyncTime 1000, a call at 1100 (100 seconds) with a held result does
        // nothing, while a call at 1121 runs. The time is recorded before the tasks start, so
        // repeated calls inside the window are skipped.
        boolean newChance = (newLotteryChance == null);
        if (cached || newChance || (DateUtils.currentUnixTime() - lastSyncTime > 120)) {
            lastSyncTime = DateUtils.currentUnixTime();
            // Check mission completion state in background.
            // If something has been completed, icon update will happen during callback.
            new TaskCompletionCheckTask().execute();
            // The completion check works offline. The level and lottery checks need the network
            // and report through PointLevelTask and onResult.
            if (NetworkDialogs.isNetworkAvailable(this)) {
                new PointLevelTask().execute(); // check level text and popup
                ChanceChecker.checkChance(this, this); // check if can draw
            }
        }
    }

    @Override
    public void onResult(boolean success, String message, RespNewLotteryChance result) {
        // On failure, error code 806 in the response marks the lottery as unsupported, and other
        // failures leave the stored setting alone. Any success marks it as supported and keeps the
        // result for getNewLotteryChance.
        if (!success) {
            if ((result != null) && (result.errcode == 806)) {
                SharePreference.setLotterySupported(getApplicationContext(), false);
            }
            return;
        }

        SharePreference.setLotterySupported(getApplicationContext(), true);
        newLotteryChance = result;

        // From the second mission on, the previous mission is inspected. If it has chances left,
        // lottery_tag is 0 and now falls inside its getWindowBounds window (start inclusive, end
        // exclusive), the task badge is shown. Otherwise the badge is hidden and, on the task tab,
        // the fragment redraws its gift view. For the first mission nothing changes.
        if (newLotteryChance.cur_mission != null) {
            if (newLotteryChance.cur_mission.mission_num >= 2) {
                // 檢查是否有可抽獎的狀態
                LotteryChance last = result.last_mission;
                if (last != null && last.lottery_tag == 0 && last.chances > 0) {
                    // 確認抽獎時間
                    long now = System.currentTimeMillis();
                    long[] period = TaskProgress.getWindowBounds(last.mission_num);
                    if (now >= period[0] && now < period[1]) {
                        // Show Lottery hint (inside period)
                        tabUpdateTaskIcon.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                tabUpdateTaskIcon.setVisibility(View.GONE);

                // If Task fragment is active, it shall refresh gift view to show/hide
                if (currentPage == 1) {
                    ((TaskFragment)getFragment(1)).showLotteryChance();
                }
                return;
            }
        }
    }

    public RespNewLotteryChance getNewLotteryChance() {
        return newLotteryChance;
    }

    /**
     * Update top bar contents/icon/layout according to current page.
     */
    public void refreshTopBar() {
        // Away from page 0 the live row is forced hidden. On page 0 its visibility is left to
        // updateEcgView and the sync broadcasts.
        if(mainPager.getCurrentItem()!=0){
            liveLayout.setVisibility(View.GONE);
        }

        updateLiveHeart();
    }

    private void connectSavedDevice() {
        // A MAC is used only when it has 17 characters, the length of a colon-separated Bluetooth
        // address; anything else skips connectTo. The ECG state is redrawn either way.
        String mac = SharePreference.getMac(getApplication());
        String name = SharePreference.getDeviceName(getApplication());

        // Check MAC address info
        if (mac != null && mac.length() == 17) {
            connectTo(mac, name);
        }
        updateEcgState();
    }

    Runnable connectSavedDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            connectSavedDevice();
        }
    };

    private IntentFilter rtMonitorFilter;
    private ServiceEventReceiver serviceEventReceiver;
    private RtMonitorService.ServiceBinder rtMonitorService;

    private void buildActionFilter() {
        // Built once and reused on every onStart. Each action needs a branch in
        // ServiceEventReceiver, and an action not listed here never reaches it.
        if(rtMonitorFilter == null) {
            rtMonitorFilter = new IntentFilter();
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECT_VERIFIY_ERROR");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICESETTIME");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICE_CHARGING");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_REALTIME_RR");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_FLASHINFOREADY");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_READFLASHREADY");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_READPROGRESS");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_READFLASHDONE");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_PARSEDATADONE");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_NORECORD");
            rtMonitorFilter.addAction("com.kiipo.RtMonitorService.ACTION_READFLASHINTERRUPT");

            rtMonitorFilter.addAction("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE");

            rtMonitorFilter.addAction("com.ralsavik.SyncProcessor.ACTION_START_SYNCING");
            rtMonitorFilter.addAction("com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE");
            rtMonitorFilter.addAction("com.ralsavik.SyncProcessor.ACTION_LOGINSYNC_COMPLETE");

            rtMonitorFilter.addAction("com.kiipo.ManualCpcAnalysis.ACTION_CPCPROCESSING");
            rtMonitorFilter.addAction("com.kiipo.ManualCpcAnalysis.ACTION_CPCPROCESS_DONE");

            rtMonitorFilter.addAction("com.kiipo.BandService.ACTION_GOTWUAWEIDEVICEINFO");
        }
    }

    private void registerRtReceiver() {
        buildActionFilter();
        // The receiver is created once and registered through LocalBroadcastManager, so it gets
        // only broadcasts sent inside this app's process.
        if (serviceEventReceiver == null) serviceEventReceiver = new ServiceEventReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceEventReceiver, rtMonitorFilter);
    }

    private void unregisterRtReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceEventReceiver);
    }

    private class ServiceEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The page is read once per broadcast. Progress messages force the live row visible
            // only while the first tab is shown.
            final int page = mainPager.getCurrentItem();

            if("com.kiipo.RtMonitorService.ACTION_REALTIME_RR".equals(intent.getAction())) {
                // RTRR is an RR interval in milliseconds, and 60000 / RR gives beats per minute
                // with integer division. For example 800 ms gives 75 and 333 ms gives 180, which
                // is still shown, while 300 ms gives 200 and shows '-'. A missing or zero value
                // leaves the text unchanged, but the heart view gets the raw value either way.
                int values = intent.getIntExtra("RTRR", 0);
                if (values != 0) {
                    int intValue = (60 * 1000) / values; // convert ms to bpm
                    if (intValue <= 180 && intValue >= 30) {
                        heartTextView.setPosition(intValue);
                    } else {
                        // Value outside of 30~180 are invalid
                        heartTextView.setText("-");
                    }
                }
                heartView.animateTo(values);
            }
            else if("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE".equals(intent.getAction())) {
                // The state is redrawn at once and once more a second later, so the second pass
                // picks up any later change in isEcgRecording.
                updateEcgState();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateEcgState();
                    }
                }, 1000L);
            } else if("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(intent.getAction())) {
                // deviceReady is set only while a binder is held, because the ready branch of
                // updateEcgState calls into the service.
                if(rtMonitorService != null) {
                    deviceReady = true;
                    updateEcgState();
                }
                updateBatteryLevel();
            } else if("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING".equals(intent.getAction())) {
                // A repair notice is shown while the connection is verified. The only button just
                // dismisses it.
                final ErrorDialog dialog = new ErrorDialog(MainActivity.this,
                        getString(R.string.pairing3_confirm_title),
                        getString(R.string.pairing3_repair_notice));
                dialog.setButtonText(getString(R.string.permission_got_it));
                dialog.showResetView();
                dialog.setOnClickListener(new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else if("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED".equals(intent.getAction())) {
                updateBatteryLevel();
            } else if("com.kiipo.RtMonitorService.ACTION_CONNECT_VERIFIY_ERROR".equals(intent.getAction())) {
                // Force stop service and remove device
                Intent fSelf = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
                // A verification failure ends the pairing: the service is told to stop itself, the
                // stored pairing data is removed, and the redraw then lands in state 0.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(fSelf);

                // Clear settings
                SharePreference.depairDeviceData(getApplication());
                // Update user interface
                updateEcgState();
            } else if ("com.kiipo.BandService.ACTION_GOTWUAWEIDEVICEINFO".equals(intent.getAction())) {
                if (bandService != null) updateBandStatus(bandService.getDevice());
            } else if ("com.kiipo.RtMonitorService.ACTION_READPROGRESS".equals(intent.getAction()))  {
                // A negative progress ends syncing. Otherwise syncing is marked, which re-arms the
                // 12-second reset, and the percentage is shown.
                int data = intent.getIntExtra("Progress", 0);
                Logger.logDebug("ACTION_READPROGRESS:" + data);
                if (data < 0) {
                    setEcgSyncing(false);
                } else {
                    // Display the actual progress
                    setEcgSyncing(true);
                    setLivePercentText(getResources().getString(R.string.x1_downloading_no_arg), data + " %");
                    if (page == 0) {
                        showLiveView();
                    }
                }
            } else if ("com.kiipo.RtMonitorService.ACTION_PARSEDATADONE".equals(intent.getAction())) {
                // Read progress is no longer reported after parsing, so the display jumps to 83%
                // and ProgressSimulator counts up from there while the service reports syncing.
                Logger.logDebug("ACTION_PARSEDATADONE");
                setEcgSyncing(true);
                setLivePercentText(getResources().getString(R.string.x1_downloading_no_arg), 83 + " %");
                if (page == 0) {
                    showLiveView();
                }
                // simulate progress from 83 on
                progressSimulator.setProgress(83);
                handler.postDelayed(progressSimulator, 1000L);

            } else if ("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE".equals(intent.getAction())) {
                Logger.logDebug("ALLANALYSCOMPLETE");
                // ecgSyncing is cleared directly first. The setEcgSyncing(false) below therefore
                // finds no change and only cancels the reset task and the simulator. The redraw
                // and data refresh follow 1.5 seconds later, after 100% has been on screen.
                ecgSyncing = false;
                setLivePercentText(getResources().getString(R.string.x1_downloading_no_arg), "100 %");
                if (page == 0) {
                    showLiveView();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateEcgView(ecgState);
                        updateEcgState();
                        onDataUpdated("Analysis complete");
                    }
                }, 1500L);
                setEcgSyncing(false);
            }
            else if ("com.kiipo.RtMonitorService.ACTION_NORECORD".equals(intent.getAction()))  {
                //for no record
                setEcgSyncing(false);
            } else if ("com.kiipo.RtMonitorService.ACTION_READFLASHINTERRUPT".equals(intent.getAction())) {
                setEcgSyncing(false);
                if (rtMonitorService == null) deviceReady = false;
                updateBatteryLevel();
            }
            else if ("com.ralsavik.SyncProcessor.ACTION_START_SYNCING".equals(intent.getAction())) {
                // The busy overlay appears only for foreground syncs; background syncs run without
                // it.
                if (!DataSyncTask.isBackgroundSync()) {
                    Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in);
                    busyView.setVisibility(View.VISIBLE);
                    busyView.startAnimation(fadeIn);
                }
            }
            else if ("com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE".equals(intent.getAction())) {
                // The overlay fades out if it was shown. If it was not shown during a foreground
                // sync, a toast warns that the data may be incomplete.
                if (busyView.getVisibility() == View.VISIBLE) {
                    Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            busyView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    busyView.startAnimation(fadeOut);
                } else if (!DataSyncTask.isBackgroundSync()) {
                    Toast.makeText(MainActivity.this,
                            "Something wrong when login, data is not fully synced",
                            Toast.LENGTH_SHORT).show();
                }
            } else if ("com.ralsavik.SyncProcessor.ACTION_LOGINSYNC_COMPLETE".equals(intent.getAction())) {
                // After login sync the screen reloads everything and rereads the kit mode, since
                // the sync may have changed stored settings.
                refreshAllData();
                kitMode = SharePreference.getKitMode(MainActivity.this);

                if (ecgState == 0) {
                    // A connection is tried only when the screen showed no pairing.
                    // connectSavedDevice does nothing unless a valid MAC is now stored.
                    connectSavedDevice();
                }

                onDataUpdated("LoginSync");
            }
            else if ("com.kiipo.RtMonitorService.ACTION_DEVICE_CHARGING".equals(intent.getAction())) {
                // Charging swaps the battery icon and status text. When charging stops, the icon
                // is rebuilt from lastBatteryPercent, the last value written by
                // updateBatteryLevel.
                final boolean charging = intent.getBooleanExtra("CHARGING", false);
                if (charging) {
                    ecgChargingIcon.setVisibility(View.VISIBLE);
                    ecgBatteryIcon.setImageResource(R.drawable.ic_battery_charging);
                    ecgBatteryPercent.setTextColor(getResources().getColor(R.color.vivid_cyan_blue));
                    ecgStatsText.setText(R.string.main_device_charging);
                } else {
                    ecgChargingIcon.setVisibility(View.GONE);
                    setBatteryIcon(ecgBatteryIcon, ecgBatteryPercent, lastBatteryPercent);
                }
            }
        }
    }

    public int getRtRecordStartTime() {
        // Returns 0 when no service is bound.
        return rtMonitorService != null ? rtMonitorService.getRtRecordStartTime() : 0;
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        // Not supported
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        com.orhanobut.logger.Logger.w("Error occurred: " + message + ",  error code: " + errorCode, new Object[0]);
    }

    @Override
    public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel) {
        // Not implemented
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // This callback uses the binder without a null check, so it must arrive only while a
        // binder is held. The battery is read whether or not the device is ready yet.
        if(rtMonitorService.isDeviceReady()) {
            rtMonitorService.queryAllInfo();
            deviceReady = true;
            updateEcgState();
        }
        updateBatteryLevel();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // Clearing readiness and syncing moves the state to 2 or -2, depending on what the service
        // reports about its connection.
        deviceReady = false;
        setEcgSyncing(false);
        updateEcgState(); //Device not ready
    }

    @Override
    public void onLinkLost(BluetoothDevice device) {
        deviceReady = false;
        setEcgSyncing(false);
        updateEcgState(); //Device not ready
    }

    @Override
    public void onDeviceConnectedChange(BluetoothDevice device, boolean connected) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {

    }

    /**
     * The waveform and range sink callbacks are accepted but ignored on this screen.
     */
    @Override
    public void onWaveform(int channel, int value, SequenceCounter seq) {
    }
    @Override
    public void onRange(int min, int max, int size) {
    }
    @Override
    public void onEvent(OrientationDetector.Orientation orientation) {
    }
    @Override
    public void onTriples(int[] x, int[] y, int[] z) {
    }
    @Override
    public void onValues(int[] values) {
    }
    @Override
    public void onValueList(int[] values, List<Integer> registerMeasIndex) {
    }

    @Override
    public void onRect(int startPos, int endPos, int minVal, int maxVal) {
    }

    @Override
    protected void resetDefaultUi() {
    }

    @Override
    protected UUID getFilterUuid()
    {
        return null;
    }

    public void showShowcase(int[] ids, int[] viewIds, String[] titles, String[] messages, String tag,
                             View... views) {
        // The view ids are looked up in this activity's layout; an id that is not found gives a
        // null target, which is passed on to the tour as is.
        View[] targets = new View[viewIds.length];
        for (int i = 0; i < viewIds.length; i++) {
            targets[i] = findViewById(viewIds[i]);
        }
        showcaseLayout.startTour(ids, targets, titles, messages, tag, views);
    }

    public void showStatsUpdateIcon() {
        tabUpdateStatsIcon.setVisibility(View.VISIBLE);
    }

    public void hideStatsUpdateIcon() {
        tabUpdateStatsIcon.setVisibility(View.GONE);
    }


    /**
     * Five bands: 90 and up, 60 to 89, 40 to 59, 20 to 39, and below 20, which is the only one
     * with the warning colour. For example 75 picks the 60-to-90 icon with black text, and 15 the
     * below-20 icon with orange text. Negative values also fall into the lowest band.
     */
    private void setBatteryIcon(ImageView batteryImageView, TextView batteryTextView, int batteryState) {
        // Update icon by percentage
        if (batteryState >= 90 ) {
            batteryImageView.setImageResource(R.drawable.ic_battery_90_to_100);
            batteryTextView.setTextColor(getResources().getColor(R.color.black_text_color));
        } else if ( batteryState >= 60 && batteryState < 90) {
            batteryImageView.setImageResource(R.drawable.ic_battery_60_to_90);
            batteryTextView.setTextColor(getResources().getColor(R.color.black_text_color));
        } else if ( batteryState >= 40 && batteryState < 60) {
            batteryImageView.setImageResource(R.drawable.ic_battery_40_to_60);
            batteryTextView.setTextColor(getResources().getColor(R.color.black_text_color));
        } else if ( batteryState >= 20 && batteryState < 40) {
            batteryImageView.setImageResource(R.drawable.ic_battery_20_to_40);
            batteryTextView.setTextColor(getResources().getColor(R.color.black_text_color));
        } else {
            batteryImageView.setImageResource(R.drawable.ic_battery_below_20);
            batteryTextView.setTextColor(getResources().getColor(R.color.warm_orange_color));
        }
    }

    private void updateBandStatus(final HuaweiDevice device) {
        // Posted to handler so the view changes run on its thread, whichever thread delivered the
        // device.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // No device info: the band is drawn as disconnected, with the install button and
                // the generic title.
                if (device == null) {
                    topBandIcon.setActivated(false);
                    if (kitMode == 2 || kitMode == 3 ) topBandIcon.setVisibility(View.VISIBLE);
                    bandName.setText(R.string.main_device_band_title);

                    bandStatsText.setVisibility(View.VISIBLE);
                    huaweiConnected = false;
                    bandStatsText.setText(R.string.main_device_disconnected);
                    bandStatsText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.warm_orange_color));
                    bandIcon.setActivated(false);
                    bandBatteryIcon.setVisibility(View.INVISIBLE);
                    bandBatteryPercent.setVisibility(View.INVISIBLE);
                    bandSettingButton.setVisibility(View.VISIBLE);
                    bandSettingButton.setText(R.string.huawei_app_install);
                    bandDivider1.setVisibility(View.VISIBLE);
                    bandDivider2.setVisibility(View.VISIBLE);
                } else {
                    // Connection status 2 is the only value treated as connected. It activates
                    // both icons, shows the battery through setBatteryIcon and hides the setting
                    // button.
                    if (device.getConnectionStatus() != 2) {
                        topBandIcon.setActivated(false);
                        if (kitMode == 2 || kitMode == 3 ) topBandIcon.setVisibility(View.VISIBLE);
                        bandStatsText.setVisibility(View.VISIBLE);
                        huaweiConnected = false;
                        bandStatsText.setText(R.string.main_device_disconnected);
                        bandStatsText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.warm_orange_color));
                        bandIcon.setActivated(false);
                        bandName.setText(R.string.main_device_band_title);
                        bandBatteryIcon.setVisibility(View.INVISIBLE);
                        bandBatteryPercent.setVisibility(View.INVISIBLE);
                        bandDivider1.setVisibility(View.VISIBLE);
                        bandDivider2.setVisibility(View.VISIBLE);
                    } else {
                        topBandIcon.setActivated(true);
                        if (kitMode == 2 || kitMode == 3 ) topBandIcon.setVisibility(View.VISIBLE);
                        bandStatsText.setVisibility(View.VISIBLE);
                        huaweiConnected = true;
                        bandStatsText.setText(R.string.main_device_connected);
                        bandStatsText.setTextColor(getResources().getColor(R.color.black_text_color));
                        bandIcon.setActivated(true);
                        bandBatteryIcon.setVisibility(View.VISIBLE);
                        bandBatteryPercent.setVisibility(View.VISIBLE);
                        bandBatteryPercent.setText(device.getBatteryLevel()+"%");
                        setBatteryIcon(bandBatteryIcon, bandBatteryPercent, device.getBatteryLevel());
                        bandSettingButton.setVisibility(View.GONE);
                        bandDivider1.setVisibility(View.VISIBLE);
                        bandDivider2.setVisibility(View.VISIBLE);
                    }

                    // Known device type codes pick a specific band name string and are reported to
                    // analytics with a model label. Any other type keeps the generic title and is
                    // reported with its numeric type.
                    switch (device.getDeviceType()) {
                        case 15:
                            bandName.setText(R.string.main_device_band_title_eris);
                            AnalyticsTracker.identifyBand(device.getDeviceID(), "HUAWEI Band 2");
                            break;
                        case 13:
                            bandName.setText(R.string.main_device_band_title_nyx);
                            AnalyticsTracker.identifyBand(device.getDeviceID(), "honor Band 3");
                            break;
                        case 8:
                            bandName.setText(R.string.main_device_band_title_metis);
                            AnalyticsTracker.identifyBand(device.getDeviceID(), "honor S1");
                            break;
                        default:
                            bandName.setText(R.string.main_device_band_title);
                            AnalyticsTracker.identifyBand(device.getDeviceID(), "Unknown-" + device.getDeviceType());
                            break;
                    }
                }
                // If kit is not installed
                if (!HuaweiAppLauncher.isHuaweiKitReady(MainActivity.this)) {
                    // A kit that is not ready overrides everything above: the band becomes a setup
                    // prompt with the install button. The top ECG icon is also hidden when
                    // DeviceUtils reports no ECG kit.
                    topBandIcon.setImageResource(R.drawable.ic_main_top_setup);
                    bandSettingButton.setVisibility(View.VISIBLE);
                    bandSettingButton.setText(R.string.huawei_app_install);
                    bandStatsText.setVisibility(View.GONE);
                    bandBatteryIcon.setVisibility(View.GONE);
                    bandBatteryPercent.setVisibility(View.INVISIBLE);
                    bandDivider1.setVisibility(View.GONE);
                    bandDivider2.setVisibility(View.GONE);
                    bandIcon.setActivated(false);
                    if (!DeviceUtils.hasEcgKit(MainActivity.this)) topEcgIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Written only by updateBandStatus, as true only for connection status 2.
     */
    public boolean huaweiConnected;

    /** This will show a fake progress bar simulating real syncing process. */
    private ProgressSimulator progressSimulator = new ProgressSimulator();

    /**
     * True between the start and end of the device popup's exit animation; hideDevicePopup ignores
     * calls while it is set.
     */
    private boolean devicePopupAnimating = false;
    /**
     * Index of the next reward shown by the level popup's button. showLevelPopup resets it to 0.
     */
    private int rewardIndex = 0;

    /**
     * Both lists stay empty until showLevelPopup loads the badges and rewards for the new level.
     */
    private int[] rewardNameRes = new int[0];
    private int[] rewardImageRes = new int[0];

    /**
     * Receiver for Bluetooth adapter state changes.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra is read as STATE_OFF. Off and turning off both redraw the
            // state and show the off markers. On STATE_ON the band is refreshed or bound and,
            // without an ECG binder, the saved device reconnects after three seconds. Turning on
            // falls to default and is ignored.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF)) {
                case BluetoothAdapter.STATE_OFF:
                    // fall-through.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    updateEcgState();
                    if (bandService != null) {
                        bandService.refreshDeviceStatus();
                    }
                    // Show Bluetooth off icons
                    showBluetoothOffIcons();
                    break;
                case BluetoothAdapter.STATE_ON:
                    updateEcgState();
                    if (bandService != null) {
                        bandService.refreshDeviceStatus();
                    } else {
                        bindBandService();
                    }
                    if (rtMonitorService == null) {
                        handler.postDelayed(connectSavedDeviceRunnable, 3000L);
                    }
                    // hide bluetooth off icons
                    hideBluetoothOffIcons();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted once from onCreate with a one-second delay.
     */
    private Runnable checkUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            checkForUpdates();
        }
    };

    /** Task to pull latest user data. */
    private class UserSyncTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        public UserSyncTask() {
            context = MainActivity.this.getApplicationContext();
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            return runSync(voids);
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onSynced(aBoolean);
        }

        /**
         * Starts DataSyncTask with flag value 512 and always reports true. onSynced does nothing
         * with the result.
         */
        protected Boolean runSync(Void... voids) {
            DataSyncTask.startSync(this.context, (short) 512);
            return true;
        }
        protected void onSynced(Boolean result) {
        }
    }

    public boolean hasNewApk() {
        return newApkAvailable;
    }
    private boolean newApkAvailable = false;
    private boolean newNewsAvailable = false;

    private class ApkUpdateCheckTask extends AsyncTask<Void, Void, RespGetTcmApk> {
        Context context;
        public ApkUpdateCheckTask() {
            context = MainActivity.this.getApplicationContext();
        }
        @Override
        protected RespGetTcmApk doInBackground(Void... voids) {
            return fetchApk(voids);
        }
        @Override
        protected void onPostExecute(RespGetTcmApk apk) {
            showApkUpdate(apk);
        }

        protected RespGetTcmApk fetchApk(Void... voids) {
            // Returns null with no current account or on an IOException. peekAuthToken only
            // returns a cached token, so a null token is passed to the server object as is.
            RespGetTcmApk apk = null;
            Account account = AccountHelper.getCurrentAccount(context);
            if (account != null) {
                String token = AccountManager.get(context)
                        .peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                ServerApiSyncData server = new ServerApiSyncData();
                server.setToken(token);
                try {
                    apk = server.getApkUrl(account.name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return apk;
        }

        protected void showApkUpdate(final RespGetTcmApk apk) {
            // Acts only while the screen is started. The installed versionCode is compared with
            // the server version: installed 40 against server 42 shows the dialog, stores 42 and
            // returns before updateFirmwareIcon, which updateEcgState calls later. An equal or
            // older server version deletes any downloaded APK file and refreshes the badge.
            if (apk != null && activityVisible) {
                Log.d("MainActivity",
                        "RespGetTcmApk:\n" + apk.version + "\n" + apk.name + "\n" + apk.desc + "\n" + apk.url);
                newApkAvailable = false;

                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (info.versionCode < apk.version) {
                        newApkAvailable = true;
                        SharePreference.setNewApkVer(context, apk.version);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setTitle(R.string.main_new_apk);
                        builder.setMessage(
                                getString(R.string.main_new_apk_message, apk.version, apk.desc));
                        builder.setPositiveButton(R.string.main_new_apk_update,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        DownloadUpdateActivity.startDownload(MainActivity.this,
                                                apk.url,0);
                                    }
                                });
                        builder.setNegativeButton(R.string.main_new_apk_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                        return;
                    } else {
                        File file = TcmFileProvider.getTcmFile(context, "Tcm", ".apk");
                        if (file.exists()) file.delete();
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                updateFirmwareIcon();
            }
        }
    }

    /**
     * Checks whether any task has been completed.
     * This is called from {@link #loadLiveData(boolean)}.
     */
    private class TaskCompletionCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return checkCompleted(voids);
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onChecked(aBoolean);
        }

        protected Boolean checkCompleted(Void... voids) {
            // Runs in the background. Any non-empty list of completed tasks counts as true.
            Boolean r = false;
            List<Integer> list = MissionUtils.getCompletedTasks(MainActivity.this);
            if (list.size() > 0) {
                Log.d("MainActivity", "completedTasks = " +
                        TextUtils.join(", ", list));
                r = true;
            }
            return r;
        }
        protected void onChecked(Boolean hasCompleted) {
            // Show icon only when got mission complete response
            if (hasCompleted && activityVisible) {
                // The badge is shown only for a positive check while the screen is started. A
                // negative check never hides it here; loadLiveData already hid it before the
                // check.
                tabUpdateTaskIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private Runnable syncLiveRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted from refreshAllData and removed in onStop, so a stopped screen skips this
            // non-forced check.
            loadLiveData(false);
        }
    };

    public boolean hasNewNews() {
        return newNewsAvailable;
    }

    /**
     * Cleared at the start of every updateEcgState pass and set only from a ready device's report.
     * It feeds the firmware badge and the update button.
     */
    boolean deviceUpdateAvailable = false;

    public boolean isDeviceUpdateAvailable() {
        return deviceUpdateAvailable;
    }

    private class PointLevelTask extends GetPointLevelTask {
        private PointLevelTask() {
            super(MainActivity.this);
        }
        @Override
        protected void onPostExecute(Integer result) {
            // Check level if the activity is visible
            if (result == 0 && activityVisible) {
                // A result of 0 is treated as success. totalPoints, a field of GetPointLevelTask,
                // is parsed, and a non-numeric value counts as 0 points. getLevelThresholds yields
                // level, current progress, maximum progress and bonus in that order. The popup
                // appears only when the level exceeds the stored one, which is then raised, so
                // each level is announced once.
                int total = 0;
                try {
                    total = Integer.parseInt(totalPoints);
                } catch (Exception e) {}
                int[] info = LevelUtils.getLevelThresholds(total);
                if (info[0] > SharePreference.getLastKnownLevel(MainActivity.this)) {
                    showLevelPopup(info[0], info[1], info[2], info[3]);
                    SharePreference.setLastKnownLevel(MainActivity.this, info[0]);
                }
            }
        }
    }

    /**
     * Opens the main screen as the only entry of a new task, e.g. once the profile or the consent
     * is done.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TASK with NEW_TASK discards the existing back stack, so this screen becomes the
        // only entry of a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchWithLoginSync(Context context) {
        // The login sync is started and not awaited; the screen opens at once as the root of a new
        // task.
        LoginSyncTask syncTask = new LoginSyncTask(context);
        syncTask.execute();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void refreshCurrentFragment() {
        // Does nothing until the adapter has instantiated the current page's fragment.
        MainTabListener listener = getFragment(currentPage);
        if (listener != null) {
            listener.onShown(this);
        }
    }

    public void pauseCurrentFragment() {
        MainTabListener listener = getFragment(currentPage);
        if (listener != null) {
            listener.onHidden(this);
        }
    }

    /** Restarts the whole application through an alarm. */
    public void restartApplication() {
        // The ECG service is shut down first. A background thread then waits one second and sets
        // an alarm that opens StartActivity 100 ms later. It then ends the process with
        // System.exit, so the alarm relaunches the app in a fresh process.
        if (rtMonitorService != null) {
            rtMonitorService.shutdown();
        }
        Toast.makeText(this, "Restart application...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1 * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(MainActivity.this, StartActivity.class);
                PendingIntent restartIntent = PendingIntent
                        .getActivity(MainActivity.this, 123456, i,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getSystemService(
                        Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC,
                        System.currentTimeMillis() + 100,
                        restartIntent);
                System.exit(0);
            }
        }).start();
    }

    /** Restarts the ECG monitor service. */
    private void restartService() {
        // After shutdown the saved device is reconnected a second later, through the same handler
        // as every other delayed step.
        if (rtMonitorService != null) {
            rtMonitorService.shutdown();
        }
        Toast.makeText(this, "Restart service...", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectSavedDevice();
            }
        }, 1000L);
    }

    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rtMonitorService != null && !rtMonitorService.isConnected()) {
                if (ecgState == 2) {
                    rtMonitorService.startScan();
                    String deviceName = SharePreference.getDeviceName(getApplicationContext());
                    handler.postDelayed(wearingStopper, 25000L);
                }
            }
        }
    };

    /** This is posted from {@link #updateEcgState()} while the ECG device is connecting. */
    private class EcgWearingAnimationStopper implements Runnable {
        @Override
        public void run() {
            // Stops the spinning top icon only if the device is still connecting. If another state
            // was reached first, updateEcgView has already set the icon's animation.
            if (ecgState == 2 /*STATE_CONNECTING*/) {
                topEcgIcon.clearAnimation();
            }
        }
    }

    /**
     * One shared instance, so removeCallbacks in updateEcgState can cancel a pending stop.
     */
    private EcgWearingAnimationStopper wearingStopper = new EcgWearingAnimationStopper();

    /**
     * Set by the ready callbacks and broadcasts, and cleared on disconnect, link loss, Bluetooth
     * off and a missing binder. Only while it is true can updateEcgState reach states 3 to 5.
     */
    private boolean deviceReady = false;
    /**
     * Changed through setEcgSyncing except for a few direct resets. While true, state 5 takes
     * priority over 3 and 4.
     */
    private boolean ecgSyncing = false;

    /**
     * -1 until the first updateEcgState pass, so that pass always redraws. The other values follow
     * the comments in updateEcgState.
     */
    private int ecgState = -1;
    /**
     * topBarVisible and topBarHiding guard the slide animations, so repeated calls in the same
     * direction do not restart them.
     */
    private boolean topBarVisible = true;
    private boolean topBarHiding = false;

    public void slideTopBarIn() {
        // Does nothing without any device kit (mode 0 or unread). The visible flag blocks a second
        // slide-in, and clearing topBarHiding lets a later slide-out run again.
        if(kitMode < 1)
            return;

        if(topBarVisible)
            return;
        topBarVisible = true;
        topBarHiding = false;
        Animation slideTopIn = AnimationUtils.loadAnimation(this, R.anim.move_from_top);
        slideTopIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        topBar.setVisibility(View.VISIBLE);
        topBar.startAnimation(slideTopIn);
        topBar.invalidate();
    }

    public void slideTopBarOut() {
        if(kitMode < 1)
            return;
        // topBarHiding blocks repeated slide-outs until slideTopBarIn clears it. The bar becomes
        // GONE only when the animation ends.
        if (topBarHiding) {
            return;
        }
        topBarHiding = true;
        topBarVisible = false;

        Animation slideTopOut = AnimationUtils.loadAnimation(this, R.anim.move_to_top);
        slideTopOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        topBar.startAnimation(slideTopOut);
        topBar.invalidate();
    }

    /** Polls the ECG battery level. */
    private Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            updateBatteryLevel();
        }
    };

    /** Last battery level in percentage. */
    private int batteryLevel = -1;
    /**
     * Last reading written by updateBatteryLevel, used to restore the battery icon when charging
     * stops.
     */
    private int lastBatteryPercent;

    /**
     * Show ecgStatusText according to current ECG device state.
     */
    private void updateEcgState() {
        Logger.logDebug("updateEcgState: _ecgSyncing=" + ecgSyncing);

        // The state is chosen in priority order: no MAC gives 0, Bluetooth off gives 1 and no
        // binder gives 2. With a binder, a ready device gives 5 while syncing, 4 while recording
        // and 3 otherwise. A device that is not ready gives 2 while the service reports connected,
        // and -2 otherwise.
        boolean bluetoothEnabled = isBluetoothEnabled();
        int state = -1;
        boolean ecgActive = false;
        Drawable iconDrawable = topEcgIcon.getDrawable();

        // Check if device paired
        String mac = SharePreference.getMac(getApplication());

        // deviceUpdateAvailable is cleared on every pass and set again only when the device is
        // ready and reports info. The firmware update hint therefore disappears as soon as the
        // device stops being ready.
        deviceUpdateAvailable = false;
        // The update icon and the live heart are hidden at the start of every pass. The heart
        // shows again only through updateLiveHeart while recording.
        ecgUpdateIcon.setVisibility(View.GONE);
        liveHeartView.setVisibility(View.GONE);
        if (mac == null || mac.length() == 0) {
            // State 0: no pairing info
            ecgActive = false;
            state = 0; // STATE_NO_PAIRING
        } else if (!bluetoothEnabled) {
            // State 1: Bluetooth off
            ecgActive = false;
            state = 1; // STATE_BLUETOOTH_OFF
        } else if (rtMonitorService == null) {
            // State 2: Connecting
            ecgActive = false;
            state = 2; // STATE_CONNECTING
        } else {
            if (deviceReady){
                try {
                    // Any exception from the service while reading info is swallowed and leaves
                    // ecgActive and deviceUpdateAvailable false, so the state falls back to 3, or
                    // to 5 while syncing.
                    if (rtMonitorService.getDeviceInfo() != null) {
                        // Recording decides between state 4 and state 3 below, unless syncing
                        // takes priority.
                        ecgActive = rtMonitorService.isEcgRecording();
                        if (ecgActive) {
                            // Recording, show the tiny heart
                            updateLiveHeart();
                        } else {
                            ecgActive = false;
                        }

                        deviceUpdateAvailable = rtMonitorService.isUpdateAvailable();
                        if (deviceUpdateAvailable) {
                            ecgUpdateIcon.setVisibility(View.VISIBLE);
                        } else {
                            ecgUpdateIcon.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ignore) {}
                if (ecgSyncing) {
                    // State 5: Syncing ECG record history
                    state = 5; // STATE_OF_SYNCING
                } else {
                    if (ecgActive) {
                        state = 4; // STATE_WEARING
                    } else {
                        state = 3; // STATE_CONNECTED
                    }
                }
            } else if (rtMonitorService == null || rtMonitorService.isConnected()) {
                // State 2: Connecting
                ecgActive = false;
                state = 2; // STATE_CONNECTING
            } else {
                // Stats -2 means invalid
                ecgActive = false;
                state = -2;
            }
        }

        // The device popup's update button and the top update icon follow the final value of
        // deviceUpdateAvailable together.
        if (deviceUpdateAvailable) {
            ecgUpdateButton.setVisibility(View.VISIBLE);
            ecgUpdateIcon.setVisibility(View.VISIBLE);
        } else {
            ecgUpdateButton.setVisibility(View.GONE);
            ecgUpdateIcon.setVisibility(View.GONE);
        }

        // Re-evaluated here because deviceUpdateAvailable may have just changed. The firmware tab
        // badge also depends on newApkAvailable.
        updateFirmwareIcon();

        // Update ECG device state
        Logger.logDebug("updateEcgState:" + state);
        // The views are redrawn only when the state changes, so repeated calls cost little. The
        // connecting state arms a 25-second timer that stops the spinning icon, and any other
        // state cancels it.
        if (state != ecgState) {
            ecgState = state;
            liveLayout.setActivated(ecgActive);
            // Update left top status icon for States
            if (ecgState == 2 /*STATE_CONNECTING*/) {
                handler.postDelayed(wearingStopper, 25000L);
            } else {
                handler.removeCallbacks(wearingStopper);
            }
            updateEcgView(ecgState);
        }

        // Runs on every pass, not only on a change, so a pending guide launch is retried once the
        // battery reading reaches 30%.
        showEcgReadyStatus();
    }

    private void updateEcgView(int state) {
        // The drawable is captured before the switch so a change of image can stop and start frame
        // animations below. Callers are updateEcgState on a state change and the analysis-complete
        // broadcast, which redraws the unchanged state.
        Drawable iconDrawable = topEcgIcon.getDrawable();

        // Update popup dialog by ecgState
        switch (state) {
            case -2:
                // invalid
                topEcgIcon.clearAnimation();
                liveLayout.setVisibility(View.GONE);
                setEcgStatusText(R.string.x1_scanning_tips);
                liveExpandButton.setText(R.string.x1_retry_connect);
                liveExpandButton.setVisibility(View.VISIBLE);
                ecgBatteryIcon.setVisibility(View.INVISIBLE);
                ecgBatteryPercent.setVisibility(View.INVISIBLE);
                ecgStatsText.setText(R.string.main_device_disconnected);
                ecgIcon.setActivated(false);
                ecgStatsText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.warm_orange_color));
                break;
            case 0:
                // STATE_NO_PAIRING
                AnalyticsTracker.trackTcm("ECG_NOT_PAIRING");
                ecgStatsText.setVisibility(View.GONE);
                ecgIcon.setActivated(false);
                ecgBatteryIcon.setVisibility(View.GONE);
                ecgBatteryPercent.setVisibility(View.GONE);
                ecgPairingButton.setVisibility(View.VISIBLE);
                ecgDivider1.setVisibility(View.GONE);
                ecgDivider2.setVisibility(View.GONE);
                // The top ECG icon is redrawn only when DeviceUtils reports an ECG kit; otherwise
                // onResume's visibility choice stands.
                if (DeviceUtils.hasEcgKit(this)) {
                    topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_disconnected);
                    topEcgIcon.clearAnimation();
                }
                setEcgStatusText(R.string.x1_pairing_required);
                liveLayout.setEnabled(true);
                liveLayout.setVisibility(View.GONE);
                break;
            case 1:
                // STATE_BLUETOOTH_OFF
                ecgStatsText.setVisibility(View.VISIBLE);
                ecgStatsText.setText(R.string.main_device_disconnected);
                ecgStatsText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.warm_orange_color));
                ecgIcon.setActivated(false);
                ecgBatteryIcon.setVisibility(View.INVISIBLE);
                ecgBatteryPercent.setVisibility(View.INVISIBLE);
                ecgPairingButton.setVisibility(View.GONE);
                ecgDivider1.setVisibility(View.VISIBLE);
                ecgDivider2.setVisibility(View.VISIBLE);
                if (DeviceUtils.hasEcgKit(this)) {
                    topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_disconnected);
                    topEcgIcon.clearAnimation();
                }
                setEcgStatusText(R.string.pairing1_bluetooth_on_text);
                liveLayout.setVisibility(View.GONE);
                break;
            case 2:
                // STATE_CONNECTING
                AnalyticsTracker.trackTcm("ECG_CONNECTING");
                ecgStatsText.setVisibility(View.VISIBLE);
                ecgStatsText.setText(R.string.main_device_disconnected);
                ecgStatsText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.warm_orange_color));
                ecgIcon.setActivated(false);
                ecgBatteryIcon.setVisibility(View.INVISIBLE);
                ecgBatteryPercent.setVisibility(View.INVISIBLE);
                ecgPairingButton.setVisibility(View.GONE);
                ecgDivider1.setVisibility(View.VISIBLE);
                ecgDivider2.setVisibility(View.VISIBLE);
                if (DeviceUtils.hasEcgKit(this)) {
                    topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_disconnected);
                    topEcgIcon.startAnimation(rotateAnimation);
                }
                String deviceName = SharePreference.getDeviceName(getApplicationContext());
                liveLayout.setVisibility(View.GONE);
                // With a saved name such as "X1" the text ends in " (X1)", and with an empty name
                // nothing is appended.
                setLiveText(getString(R.string.x1_scanning, (deviceName.length() > 0) ? " (" + deviceName + ")" : ""));
                liveExpandButton.setVisibility(View.GONE);
                liveExpandButton.setText("");
                break;
            case 3:
                // STATE_CONNECTED
                AnalyticsTracker.trackTcm("ECG_CONNECTED");
                ecgStatsText.setVisibility(View.VISIBLE);
                ecgStatsText.setText(R.string.main_device_connected);
                ecgStatsText.setTextColor(getResources().getColor(R.color.black_text_color));
                ecgIcon.setActivated(true);
                ecgBatteryIcon.setVisibility(View.VISIBLE);
                ecgPairingButton.setVisibility(View.GONE);
                ecgDivider1.setVisibility(View.VISIBLE);
                ecgDivider2.setVisibility(View.VISIBLE);
                topEcgIcon.setVisibility(View.VISIBLE);
                topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_connected);
                topEcgIcon.clearAnimation();
                liveExpandButton.setVisibility(View.VISIBLE);
                liveExpandButton.setText(R.string.stats_how);
                liveLayout.setEnabled(true);
                liveLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                // STATE_WEARING
                AnalyticsTracker.trackTcm("ECG_WEARING");
                ecgStatsText.setVisibility(View.VISIBLE);
                ecgStatsText.setText(R.string.main_device_connected);
                ecgStatsText.setTextColor(getResources().getColor(R.color.black_text_color));
                ecgIcon.setActivated(true);
                ecgBatteryIcon.setVisibility(View.VISIBLE);
                ecgPairingButton.setVisibility(View.GONE);
                ecgDivider1.setVisibility(View.VISIBLE);
                ecgDivider2.setVisibility(View.VISIBLE);
                topEcgIcon.setVisibility(View.VISIBLE);
                topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_active);
                topEcgIcon.clearAnimation();
                setLiveText("");
                liveExpandButton.setVisibility(View.GONE);
                liveExpandButton.setText("");
                liveLayout.setEnabled(true);
                liveLayout.setVisibility(View.VISIBLE);
                // Dates are compared as yyyyMMdd strings in the US locale. During the procedure,
                // the symptom popup shows on the first wearing state of each calendar day. The
                // date is stored before the popup shows, so later redraws that day skip it.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String todayDate = df.format(new Date());
                String lastWearDate = SharePreference.getLastEcgWearDate(this);

                // for symptom question hint
                if (TaskProgress.isStarted(this)) {
                    if (lastWearDate.equals("") || !lastWearDate.equals(todayDate)) {
                        SharePreference.setLastEcgWearDate(getApplicationContext(), todayDate);

                        // show symptom question
                        showPopup(symptomPopup, symptomPopupView, R.anim.popup_from_bottom_top);
                    }
                }

                break;
            case 5:
                // STATE_OF_SYNCING
                AnalyticsTracker.trackTcm("ECG_SYNCING");
                // Syncing keeps the connected image but spins it, and disables the live row so
                // taps do nothing while history downloads.
                topEcgIcon.setImageResource(R.drawable.ic_main_top_ecg_connected);
                topEcgIcon.startAnimation(rotateAnimation);
                liveLayout.setEnabled(false);
                liveLayout.setVisibility(View.VISIBLE);
                liveExpandButton.setVisibility(View.GONE);
                liveExpandButton.setText("");
                break;
        }

        // Update icon if necessary
        Drawable newIconDrawable = topEcgIcon.getDrawable();
        // Frame animations are stopped on the old drawable and started on the new one only when
        // the image changed. newIconDrawable is used without a null check, so topEcgIcon needs an
        // image set.
        if (!newIconDrawable.equals(iconDrawable)) {
            if (iconDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) iconDrawable).stop();
            }
            if (newIconDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) newIconDrawable).start();
            }
        }

        refreshTopBar();

        // After every redraw the current tab's onUpdateFound gets the state, so it can adapt its
        // own device hints.
        MainTabListener tab = getFragment(currentPage);
        if (tab != null) tab.onUpdateFound(state);
    }

    /**
     * Plain message: the percentage and progress icon are hidden. setLivePercentText shows them,
     * and setEcgStatusText is the same as this method but takes a string resource.
     */
    private void setLiveText(String message) {
        liveText.setText(message);
        livePercentText.setVisibility(View.GONE);
        liveIcon.setVisibility(View.GONE);
    }

    private void setLivePercentText(String message, String percent) {
        liveText.setText(message);
        livePercentText.setVisibility(View.VISIBLE);
        livePercentText.setText(percent);
        liveIcon.setVisibility(View.VISIBLE);
    }

    private void setEcgStatusText(int textId) {
        liveText.setText(textId);
        livePercentText.setVisibility(View.GONE);
        liveIcon.setVisibility(View.GONE);
    }

    public void hideLiveView() {
        liveLayout.setVisibility(View.GONE);
    }

    public void showLiveView() {
        liveLayout.setVisibility(View.VISIBLE);
    }

    public int getEcgState() {
        return ecgState;
    }

    private class ProgressSimulator implements Runnable {
        int progress;
        public void setProgress(int progress) {
            // Values of 100 or more are ignored and the previous progress is kept.
            if (progress < 100) this.progress = progress;
        }
        @Override
        public void run() {
            // Each run adds 1 and shows it, so starting from 83 the first run shows 84. It reposts
            // itself every 1.5 seconds while the service is still syncing, and the run that shows
            // 99 does not repost. If syncing has stopped, setEcgSyncing(false) ends it. Each run
            // also re-arms the 12-second syncing reset.
            Logger.logDebug("ProgressSimulator:" + progress);
            setEcgSyncing(true);
            progress++;
            setLivePercentText(getResources().getString(R.string.x1_downloading_no_arg), progress + " %");
            if (progress < 99) {
                if (rtMonitorService != null && rtMonitorService.isSyncing()) {
                    handler.postDelayed(progressSimulator, 1500L);
                } else {
                    setEcgSyncing(false);
                }
            }
        }
    }

    private class EcgSyncingResetTask implements Runnable {
        @Override
        public void run() {
            // The fallback for a sync that stops sending progress: state 5 drops back to 3 or 4 on
            // the redraw.
            ecgSyncing = false;
            updateEcgState();
        }
    }

    private EcgSyncingResetTask syncingResetTask = new EcgSyncingResetTask();

    private void setEcgSyncing(boolean syncing) {
        // Any earlier reset timer is cancelled first. Turning syncing on arms a 12-second reset,
        // so state 5 falls back if no new progress or completion arrives. Turning it off also
        // stops the simulator. updateEcgState runs only when the flag actually changes.
        handler.removeCallbacks(syncingResetTask);

        if (syncing) {
            // Reset the syncing state if nothing else clears it within 12 seconds
            handler.postDelayed(syncingResetTask, 12000);
        } else {
            handler.removeCallbacks(progressSimulator);
        }

        Logger.logDebug("_ecgSyncing:" + ecgSyncing + ",syncing:" + syncing);
        if (ecgSyncing != syncing) {
            ecgSyncing = syncing;
            updateEcgState();
        }
    }

    private void showDevicePopup() {
        // startEcgScan returns false only when the service is bound and connected, so the state
        // refresh is never called on a null service.
        if (!startEcgScan()) rtMonitorService.refreshStatus();

        // With the kit ready, the band row starts as disconnected until updateBandStatus redraws
        // it from fresh device info; without the kit it offers the install button. A bound band
        // service that reports the kit as not connected switches back to the install layout.
        if (HuaweiAppLauncher.isHuaweiKitReady(this)) {
            bandSettingButton.setVisibility(View.GONE);
            bandStatsText.setVisibility(View.VISIBLE);
            bandStatsText.setText(R.string.main_device_disconnected);
            bandStatsText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.warm_orange_color));
            bandBatteryIcon.setVisibility(View.INVISIBLE);
            bandBatteryPercent.setVisibility(View.VISIBLE);
            bandDivider1.setVisibility(View.VISIBLE);
            bandDivider2.setVisibility(View.VISIBLE);
        } else {
            bandSettingButton.setVisibility(View.VISIBLE);
            bandSettingButton.setText(R.string.huawei_app_install);
            bandStatsText.setVisibility(View.GONE);
            bandBatteryIcon.setVisibility(View.GONE);
            bandBatteryPercent.setVisibility(View.INVISIBLE);
            bandDivider1.setVisibility(View.GONE);
            bandDivider2.setVisibility(View.GONE);
        }
        if (bandService != null) {
            if (bandService.isKitConnected()) {
                bandService.refreshDeviceStatus();
            } else {
                bandSettingButton.setVisibility(View.VISIBLE);
                bandStatsText.setVisibility(View.GONE);
                bandBatteryIcon.setVisibility(View.GONE);
                bandBatteryPercent.setVisibility(View.INVISIBLE);
                bandDivider1.setVisibility(View.GONE);
                bandDivider2.setVisibility(View.GONE);
            }
        }
        // There is no visibility guard here, so each call replays the entry animation.
        devicePopup.setVisibility(View.VISIBLE);
        Animation animationView = AnimationUtils.loadAnimation(this, R.anim.popup_from_top_right);
        devicePopupContent.startAnimation(animationView);
    }

    private void hideDevicePopup() {
        // The animating flag is set in onAnimationStart and cleared in onAnimationEnd, so taps
        // during the exit animation are ignored and the backdrop becomes GONE once.
        if (devicePopupAnimating) {
            // We do not handle double clicks
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_to_top_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                devicePopupAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                devicePopupAnimating = false;
                devicePopup.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        devicePopupContent.startAnimation(animation);
    }

    // Device setup layer
    private View deviceSetupLayer;
    private void showDeviceSetup() {
        // The layer and its image are made visible before the dialog animates in, so the animation
        // plays over the backdrop.
        deviceSetupLayer.setVisibility(View.VISIBLE);
        deviceSetupImage.setVisibility(View.VISIBLE);
        Animation animationView = AnimationUtils.loadAnimation(this, R.anim.popup_from_top_right);
        deviceSetupView.startAnimation(animationView);
    }
    private void hideDeviceSetup() {
        // The layer and image become GONE only when the exit animation ends. There is no guard, so
        // a second call replays the animation.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_to_top_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                deviceSetupLayer.setVisibility(View.GONE);
                deviceSetupImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        deviceSetupView.startAnimation(animation);
    }

    public View inflateTopBar(int resId) {
        // Clears the title area first. Resource 0 means the tab wants no top bar, which then
        // slides out and null is returned. Otherwise the title is inflated and the bar slides in.
        // The sensor area becomes invisible, keeping its space, only for the more tab's layout.
        topTitle.removeAllViews();
        if (resId == 0) {
            slideTopBarOut();
            return null;
        }

        View view = View.inflate(this, resId, null);
        topTitle.addView(view);

        slideTopBarIn();

        if(resId == R.layout.topbar_more)
            topSensorsView.setVisibility(View.INVISIBLE);
        else
            topSensorsView.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Set after pairing or device setting returns with a saved MAC, and cleared only when
     * showEcgReadyStatus opens the guide.
     */
    private boolean pendingEcgReady = false;

    private void showEcgReadyStatus() {
        // Only state 3 (connected, not recording, not syncing) counts. The guide opens once the
        // battery is known and at least 30%: with batteryLevel 25 or -1 the flag stays set and a
        // later pass retries. Opening it clears the flag and keeps the service from auto-stopping.
        if (ecgState != 3) return;

        setEcgStatusText(R.string.x1_ready);

        boolean isEcgPowerEnough;
        if (batteryLevel != -1 && batteryLevel >= 30) isEcgPowerEnough = true;
        else isEcgPowerEnough = false;
        if (isEcgPowerEnough && pendingEcgReady) {
            pendingEcgReady = false;
            startActivity(new Intent(this, How1Activity.class));
            if (rtMonitorService != null) rtMonitorService.setSkipAutoStop(true);
        }
    }

    private void updateBatteryLevel() {
        // A positive reading is stored in batteryLevel and the next poll is set for five minutes
        // later. Without a binder the percentage is hidden and polling repeats every five seconds
        // until one is bound. A zero or negative reading from a bound service schedules no new
        // poll.
        if (rtMonitorService != null) {
            int batteryState = rtMonitorService.getBatteryPercent();
            if (batteryState > 0) {
                AnalyticsTracker.trackTcmMessage("BATTERY_LEVEL", "" + batteryState);
                batteryLevel = batteryState;
                // Poll again in 5 minutes.
                handler.removeCallbacks(batteryRunnable);
                handler.postDelayed(batteryRunnable, 300000L);
            }
            // '-' is shown until the first positive reading. After that the icon is redrawn and
            // updateEcgState runs, which may open the guide through showEcgReadyStatus;
            // updateEcgState does not call back here, so there is no loop.
            if (batteryLevel < 0) {
                ecgBatteryPercent.setText("-");
            } else {
                if (batteryState > 0) {
                    ecgBatteryPercent.setVisibility(View.VISIBLE);
                    ecgBatteryPercent.setText(batteryState + "%");
                }
                lastBatteryPercent = batteryState;
                setBatteryIcon(ecgBatteryIcon, ecgBatteryPercent, batteryState);
                updateEcgState();
            }
        } else {
            ecgBatteryPercent.setVisibility(View.INVISIBLE);
            handler.removeCallbacks(batteryRunnable);
            handler.postDelayed(batteryRunnable, 5000L);
        }
    }

    private void updateFirmwareIcon() {
        // The badge shows when either an app update or a device firmware update is known.
        if(newApkAvailable || deviceUpdateAvailable)
            tabUpdateFirmwareIcon.setVisibility(View.VISIBLE);
        else
            tabUpdateFirmwareIcon.setVisibility(View.GONE);
    }

    private void updateLiveHeart() {
        if (rtMonitorService != null) {
            boolean showHeart;
            // The heart shows only on page 0 while the device records with the RR stream on. The
            // same flag tells the service whether realtime data is wanted, so leaving page 0
            // switches it off.
            if (currentPage == 0 && rtMonitorService.isEcgRecording() && rtMonitorService.isRrStreamEnabled()) {
                showHeart = true;
            } else {
                showHeart = false;
            }
            liveHeartView.setVisibility(showHeart ? View.VISIBLE : View.GONE);
            rtMonitorService.setRealtimeActive(showHeart);
        } else {
            liveHeartView.setVisibility(View.GONE);
        }
    }

    private void showLevelPopup(int levelResult, int currentProgress, int maxProgress, int bonus) {
        // The header gets the level name, icon and a progress bar that animates from 0 to
        // currentProgress over 500 ms. The reward lists for the level are loaded and rewardIndex
        // is reset.
        int level = levelResult;
        levelText.setText(getString(R.string.tcm_level, level));
        levelIcon.setImageResource(LevelUtils.getLevelIconRes(level));
        levelTitle.setText(LevelUtils.getLevelName(this, level));
        levelProgress.setMax(maxProgress);
        levelProgress.setProgress(currentProgress);
        LevelProgressAnimation progressAnimation = new LevelProgressAnimation(
                levelProgress, 0.0F, currentProgress, 500L);
        levelProgress.setAnimation(progressAnimation);
        levelBonus.setPosition(bonus);
        levelPopup.setVisibility(View.VISIBLE);
        levelUpUnlocked.setVisibility(View.GONE);
        levelDotsBg.setVisibility(View.VISIBLE);

        rewardIndex = 0;
        rewardNameRes = LevelUtils.getLevelBadges(this, level);
        rewardImageRes = LevelUtils.getLevelRewards(this, level);

        // Level 1 or below shows the introduction text with "10" in bold. Its OK button opens the
        // device setting screen with request code 559, whose result may open the device setup or
        // popup.
        if (level <= 1) {
            levelUpTitle.setText(R.string.level_one_title);
            levelOneLayout.setVisibility(View.VISIBLE);
            levelUpLayout.setVisibility(View.INVISIBLE);
            getString(R.string.level_2);
            String des = getString(R.string.level_one_text, "10");
            SpannableStringBuilder ssb = new SpannableStringBuilder(des);
            ssb.setSpan(new StyleSpan(Typeface.BOLD),
                    des.indexOf("10"), des.indexOf("10") + "10".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            levelOneText.setText(ssb);

            levelOkButton.setText(R.string.level_up_ok);
            levelOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLevelPopup();
                    startActivityForResult(
                            new Intent(MainActivity.this, DeviceSettingActivity.class), 559);
                }
            });
        } else {
            levelUpTitle.setText(R.string.level_up_title);
            levelOneLayout.setVisibility(View.INVISIBLE);
            levelUpLayout.setVisibility(View.VISIBLE);
            levelOkButton.setText(R.string.level_up_more);
            levelOkButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.bg_next, 0);
            // Without rewards the button just closes the popup. With rewards each tap shows the
            // next one: with two rewards, the first tap shows reward 0 and the second shows reward
            // 1 and turns the button into OK, which closes it on the third tap. Both lists are
            // indexed together, so they must have the same length.
            if (rewardNameRes.length == 0) {
                levelOkButton.setText(R.string.level_up_ok);
                levelOkButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                levelOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideLevelPopup();
                    }
                });
            } else {
                levelOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        levelUpUnlocked.setVisibility(View.VISIBLE);
                        levelDotsBg.setVisibility(View.GONE);
                        levelUpImage.setImageResource(rewardImageRes[rewardIndex]);
                        levelUpName.setText(rewardNameRes[rewardIndex]);
                        rewardIndex++;
                        if (rewardIndex >= rewardImageRes.length) {
                            levelOkButton.setText(R.string.level_up_ok);
                            levelOkButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    0, 0, 0, 0);
                            levelOkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideLevelPopup();
                                }
                            });
                        }
                    }
                });
            }
        }
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        levelDialog.startAnimation(fadeIn);
    }

    private boolean levelPopupHiding = false;
    private void hideLevelPopup() {
        // The flag blocks repeated taps until the fade-out ends and the popup is GONE.
        if (levelPopupHiding) return;
        levelPopupHiding = true;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                levelPopup.setVisibility(View.GONE);
                levelPopupHiding = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        levelPopup.startAnimation(animation);
    }

    private View missionPopupView = null;
    public void showMissionPopup(int missionId, List<Integer> popupId) {
        // All four blocks are hidden, then those listed in popupId are shown; ids outside 0 to 3
        // are ignored. Block 0 gets the user name and the mission icon. The popup fades in, stays
        // three seconds after the fade-in ends, then fades out and becomes GONE. Any exception,
        // such as a missing view, is printed and swallowed.
        try {
            View popup0View = findViewById(R.id.main_mission_popup_0);
            View popup1View = findViewById(R.id.main_mission_popup_1);
            View popup2View = findViewById(R.id.main_mission_popup_2);
            View popup3View = findViewById(R.id.main_mission_popup_3);

            popup0View.setVisibility(View.GONE);
            popup1View.setVisibility(View.GONE);
            popup2View.setVisibility(View.GONE);
            popup3View.setVisibility(View.GONE);
            for(int id : popupId) {
                switch (id) {
                    case 0:
                        ImageView popup0Icon = (ImageView)findViewById(R.id.main_mission_popup_0_icon);
                        TextView popup0MessageTextView = (TextView) findViewById(R.id.main_mission_popup_0_message);
                        popup0MessageTextView.setText(getString(R.string.task_mission_popup_0_message, SharePreference.getUserName(this)));
                        popup0Icon.setImageResource(MissionUtils.getMissionIconRes(missionId));
                        popup0View.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        popup1View.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        popup2View.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        popup3View.setVisibility(View.VISIBLE);
                        break;
                }
            }

            // The three-second hold is posted only from onAnimationEnd, so it counts from the end
            // of the fade-in.
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    missionPopupView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            missionPopupView.startAnimation(fadeOut);
                        }
                    }, 3000L);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            missionPopupView.setVisibility(View.VISIBLE);
            missionPopupView.startAnimation(fadeIn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tracks the live fragment at each position. getItem fills a slot for a new fragment, and
         * instantiateItem also fills it, because FragmentPagerAdapter reuses fragments restored by
         * the FragmentManager without calling getItem. destroyItem clears the slot, so
         * getFragmentAt then returns null.
         */
        private Fragment[] fragments = new Fragment[pageCount];

        private MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 return null, and getCount keeps the pager inside that
            // range.
            switch (position) {
                case 0:
                    fragments[0] = StatsFragment.newInstance();
                    return fragments[0];
                case 1:
                    fragments[1] = TaskFragment.newInstance();
                    return fragments[1];
                case 2:
                    fragments[2] = TcmFragment.newInstance();
                    return fragments[2];
                case 3:
                    fragments[3] = MoreFragment.newInstance();
                    return fragments[3];
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The recorded fragment may come from a restored state rather than from getItem.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments[position] = null;
            super.destroyItem(container, position, object);
        }

        private Fragment getFragmentAt(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as the tab buttons; any other position gets "?".
            Resources ressources = MainActivity.this.getResources();
            switch (position) {
                case 0:
                    return ressources.getString(R.string.main_tab_stats);
                case 1:
                    return ressources.getString(R.string.main_tab_task);
                case 2:
                    return ressources.getString(R.string.main_tab_tcm);
                case 3:
                    return ressources.getString(R.string.main_tab_more);
            }
            return "?";
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
