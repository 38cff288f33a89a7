/*
 * Drives the task tab of the main screen. Before the study task starts, it shows a three-page
 * tutorial pager with a server countdown and a Go button. Once started, it shows progress for the
 * current period, an extra-task panel after the last regular period, or a final overview. Progress
 * loads in MissionLoadTask and flows through refreshTask, which picks the state and then queues
 * completion, multiplier and lottery popups. The host must call onShown before any state is drawn,
 * because every state uses the top-bar views it inflates. A connectivity receiver, registered
 * between onStart and onStop, re-runs the start check or point refresh when the network returns.
 */
package com.ralsavik.tcm.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.QuestionnaireActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.about.AboutTaskActivity;
import com.ralsavik.tcm.activities.about.XresearchSiteActivity;
import com.ralsavik.tcm.activities.lottery.Lottery1Activity;
import com.ralsavik.tcm.activities.observation.JournalActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.profile.BasicProfileActivity;
import com.ralsavik.tcm.activities.profile.HealthProfileActivity;
import com.ralsavik.tcm.activities.tasks.TaskHistoryActivity;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.hwawei.pairing.HuaweiStartupActivity;
import com.ralsavik.tcm.notifications.NotificationHelper;
import com.ralsavik.tcm.notifications.NotificationService;
import com.ralsavik.tcm.sharing.SharingDialog;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcm.util.MissionUtils;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.views.BravoView;
import com.ralsavik.tcm.views.HexagonView;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ExtraTaskProgress;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.TaskOverview;
import com.ralsavik.tcmmodule.models.task.ExtraTaskInfo;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.network.GetPointLevelTask;
import com.ralsavik.tcmmodule.network.GetServerTimeTask;
import com.ralsavik.tcmmodule.network.GetTaskCountdownTask;
import com.ralsavik.tcmmodule.network.GetTaskOverviewTask;
import com.ralsavik.tcmmodule.network.GetTaskStartTask;
import com.ralsavik.tcmmodule.network.ServerApiMisc;
import com.ralsavik.tcmmodule.network.models.LotteryChance;
import com.ralsavik.tcmmodule.network.models.RespNewLotteryChance;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskFragment  extends Fragment implements MainTabListener {
  /**
   * Indicator dots for the tutorial pager; set only when the task has not started, so it stays
   * null on the started path.
   */
  private RadioGroup  tutorialRadioGroup = null;
  /**
   * Radio button ids checked by page position, where entry i marks tutorial page i. The array
   * needs as many entries as the pager has pages (three here), or onPageSelected would index past
   * its end.
   */
  private int[]       tutorialButtonIds = new int[] {
    R.id.tutorial_radio_button1,
    R.id.tutorial_radio_button2,
    R.id.tutorial_radio_button3
  };
  /**
   * Application context taken in onCreateView. The receiver registration in onStart and most
   * preference and database calls depend on it, and onCreateView runs before onStart, so it is set
   * in time.
   */
  private Context appContext    = null;
  /**
   * Host activity, cast in onCreateView; used to launch the pairing, profile and lottery screens
   * and to read the Huawei connection, ECG state and lottery response it holds.
   */
  private MainActivity mainActivity  = null;
  /**
   * Main-thread handler created in onCreateView and used to post the delayed task tutorial.
   */
  private Handler      handler         = null;
  private View         fragmentView    = null;
  private View         startupPage     = null;
  private TextView     startupDaysText = null;
  private TextView     startupHoursText = null;
  private TextView     startupMinutesText = null;

  private Button       startupGoButton       = null;
  private ImageButton  archiveButton        = null;
  private ImageButton  uploadButton         = null;

  /**
   * Set by refreshTask when the extra-task check could not run offline; while it is true, each
   * online broadcast starts another ServerTimeCheckTask.
   */
  private boolean pendingNetworkRetry = false;

  /**
   * Chance count from the last countdown shown by showLotteryCountdown. showLotteryPopup falls
   * back to it when the activity holds no newer lottery response, and it stays 0 until a countdown
   * has been shown.
   */
  private int lotteryChances = 0;
  /**
   * Extras for Lottery1Activity: whether the draw window is open, and the current period index.
   * Created in setupTaskViews and rewritten by each showLotteryChance.
   */
  private Bundle lotteryState;

  /**
   * Tick icons and texts in the lottery info dialog. They are rebound to the new dialog's views
   * each time showLotteryInfoDialog opens, and then updated by showLotteryTask.
   */
  private ImageView startupItemCheck1, startupItemCheck2, startupItemCheck3,
      startupItemCheck4, startupItemCheck5;
  private TextView startupItemText1, startupItemText2, startupItemText3, startupItemText4,
      startupItemText5;

  private ProgressBar busyProgressBar = null;
  /**
   * Whether the task has started: read from preferences in onCreateView and set true by beginTask.
   * It picks between the startup page and the task views, and updateInfo and onUpdateFound do
   * nothing while it is false.
   */
  private boolean     taskStarted     = false;

  /**
   * Static, so every instance of this fragment shares it. It blocks a second countdown request
   * while one is in flight, and only TaskCountdownRequest.onPostExecute clears it.
   */
  private static boolean taskCheckInProgress = false;
  /**
   * Reacts to connectivity broadcasts. When online, a task that has not started re-runs the start
   * check, and a started one refreshes its points from the server; a pending extra-task check is
   * retried and the hint is hidden. When offline, the countdown turns into placeholders unless the
   * task has already started, and the hint is shown.
   */
  private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    Context receivedContext;

    @Override public void onReceive(Context context, Intent intent) {
      // isOnline reads this context, so it must be stored before that call below.
      receivedContext = context;
      if (isOnline()) {
        if (!taskStarted) {
          checkTaskStart();
        } else {
          new PointLevelRequest().execute();
        }
        if (pendingNetworkRetry) {
          new ServerTimeCheckTask(appContext).execute();
        }
        networkHintText.setVisibility(View.GONE);
      } else {
        if (!TaskProgress.isStarted(appContext)) {
          showStartupCountdown(0);
        }
        networkHintText.setVisibility(View.VISIBLE);
      }
    }

    protected boolean isOnline() {
      // Uses the broadcast's own context for the system service lookup. An active network that
      // reports connected counts as online; no active network counts as offline.
      ConnectivityManager cm = (ConnectivityManager) receivedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      return (netInfo != null && netInfo.isConnected());
    }
  };

  /**
   * Plain factory with no arguments; all state comes later from preferences and the host activity.
   */
  public static TaskFragment newInstance() {
    return new TaskFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public void onStart() {
    super.onStart();
    // Registered on the application context, so onStop must unregister it through that same
    // context.
    appContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override public void onStop() {
    super.onStop();
    // Unregistering a receiver that is not registered throws IllegalArgumentException. The catch
    // swallows that and any other failure, so onStop always completes.
    try {
      appContext.unregisterReceiver(networkReceiver);
    } catch (Exception e) {}
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    handler     = new Handler();
    mainActivity    = (MainActivity) getActivity();
    appContext      = getActivity().getApplicationContext();
    // Read here, before onViewCreated, because that method uses it to choose between building the
    // task views and building the tutorial pager.
    taskStarted     = SharePreference.getTaskStartup(appContext);
    return inflater.inflate(R.layout.task, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    fragmentView = view;
    // Bound on both paths because the receiver toggles the hint whether or not the task has
    // started.
    networkHintText     = (TextView) view.findViewById(R.id.task_point_network_hint);
    startupPage         = view.findViewById(R.id.task_startup);
    startupGoButton     = (Button) view.findViewById(R.id.task_startup_go);
    startupDaysText     = (TextView) fragmentView.findViewById(R.id.startup_days);
    startupHoursText    = (TextView) fragmentView.findViewById(R.id.startup_hours);
    startupMinutesText  = (TextView) fragmentView.findViewById(R.id.startup_minutes);
    busyProgressBar = (ProgressBar) view.findViewById(R.id.task_busy);
    // Only one of the two view sets is built: the task views when started, the tutorial pager
    // otherwise. On the startup path the task view fields stay null until startTaskFlow calls
    // setupTaskViews.
    if (taskStarted) {
      setupTaskViews(fragmentView);
    } else {
      ViewPager viewPager = (ViewPager) startupPage.findViewById(R.id.tutorial_viewpager);
      tutorialRadioGroup = (RadioGroup) startupPage.findViewById(R.id.tutorial_radio_buttons);

      LayoutInflater inflater = LayoutInflater.from(mainActivity);
      // Each page is inflated once with no parent and handed to the adapter, which adds and
      // removes these same view objects as the pager scrolls.
      View mission1View = inflater.inflate(R.layout.startup_mission_pg1, null);
      View mission2View = inflater.inflate(R.layout.startup_mission_pg2, null);
      View mission3View = inflater.inflate(R.layout.startup_mission_pg3, null);

      ArrayList<View> missionViewArrayList = new ArrayList<>();
      missionViewArrayList.add(mission1View);
      missionViewArrayList.add(mission2View);
      missionViewArrayList.add(mission3View);
      viewPager.setAdapter(new MissionPagerAdapter(missionViewArrayList));

      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override public void onPageSelected(int position) {
          // Keeps the indicator in step with the swiped page; for example, page position 2 checks
          // tutorial_radio_button3.
          tutorialRadioGroup.check(tutorialButtonIds[position]);
        }

        @Override public void onPageScrollStateChanged(int state) {

        }
      });
    }
  }

  /**
   * Pager adapter over a fixed list of pre-built views. Each page's view is its own key:
   * instantiateItem adds the view and returns it, isViewFromObject compares by identity, and
   * destroyItem detaches it so the same view can be added again later.
   */
  private class MissionPagerAdapter extends PagerAdapter {
    private List<View> pages;
    private MissionPagerAdapter(List<View> pages) {
      super();
      this.pages = pages;
    }
    @Override public boolean isViewFromObject(View view, Object object) {
      return (view == object);
    }
    @Override public int getCount() {
      return pages.size();
    }
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
    @Override public Object instantiateItem(ViewGroup pager, int position) {
      // Pages are never recreated. addView throws if a view still has a parent, so a page has to
      // be detached by destroyItem before it is instantiated again.
      View newView = pages.get(position);
      pager.addView(newView);
      return newView;
    }
  }

  /**
   * networkHintText is the offline hint. The other fields in this block come from the task layout
   * bound in setupTaskViews, except durationText and guideText, which onShown takes from the top
   * bar.
   */
  private TextView     networkHintText   = null;
  private RelativeLayout progressLayout     = null;
  private RelativeLayout taskCompletedLayout= null;
  private TextView     durationText     = null;
  private TextView     guideText        = null;
  private TextView     pointText        = null;
  private ImageView    missionIcon      = null;

  /**
   * Band wear mission views. The link opens the Huawei startup screen when the Huawei kit is not
   * ready; the animation and wear icon are shown only while the activity reports a Huawei
   * connection.
   */
  private LottieAnimationView mission1Animation = null;
  private HexagonView         mission1Meter     = null;
  private Button              mission1Link      = null;
  private ImageView           mission1WearIcon  = null;

  /**
   * ECG mission views. The meter is enabled and animated only when onUpdateFound receives the
   * ready value, and the pairing link shows while getEcgState reports 0. The mission3 views hold
   * the questionnaire button and its completed state.
   */
  private   HexagonView     mission2Meter      = null;
  private   Button          mission2Link       = null;
  private   LottieAnimationView mission2Animation  = null;
  private   ImageView       mission2WearIcon    = null;
  private   Button          mission3StartButton = null;
  private   TextView        mission3CompletedText = null;
  private   FrameLayout     mission3Frame       = null;

  /**
   * Copies of the two meters inside the completed-period layout. Positions and pairing set on the
   * mission meters are mirrored onto these, so both layouts agree when taskCompletedLayout is
   * swapped in.
   */
  private   ImageView          completedMissionIcon      = null;
  private   TextView           completedMissionText      = null;
  private   LottieAnimationView completedMission1Animation = null;
  private   HexagonView        completedMission1Meter     = null;
  private   Button             completedMission1Link      = null;
  private   HexagonView        completedMission2Meter = null;
  private   LottieAnimationView completedMission2Animation = null;
  private   Button             completedMission2Link  = null;

  /**
   * Final summary shown by showCompletedState: totals over all periods from the stored task
   * overview, plus a grid with one image per completed period.
   */
  private ScrollView overScrollView = null;
  private TextView   overUsernameText    = null;
  private TextView   overBandTimeText    = null;
  private TextView   overEcgTimeText     = null;
  private TextView   overQuestionnaireText = null;
  private View       overDividerLine     = null;
  private RecyclerView  flasksRecyclerView = null;
  private Button        overMoreButton = null;

  /**
   * Extra-task panel shown by showInProgressState after the regular periods. extraNoNetworkView
   * appears instead when the extra-task check could not reach the server.
   */
  private View      extraTaskLayout = null;

  private View      extraNoNetworkView = null;
  private HexagonView extraMission1Meter = null;
  private Button    extraMission1Link = null;
  private com.airbnb.lottie.LottieAnimationView extraMission1Animation = null;
  private HexagonView extraMission2Meter = null;
  private Button    extraMission2Link = null;
  private com.airbnb.lottie.LottieAnimationView extraMission2Animation = null;
  private Button    extraMission3StartButton = null;
  private FrameLayout extraMission3Frame = null;
  private TextView   extraMission3CompletedText = null;

  /**
   * Kept in fields so the anonymous listeners can dismiss the dialog they belong to.
   */
  private ErrorDialog profileRequiredDialog;
  private SharingDialog shareDialog;

  /**
   * Animated counters in the multiplier popup, kept in fields so the delayed runnables can reach
   * them after showMultiplierPopup returns.
   */
  private TextSwitcher multiplierTitleSwitcher;
  private TextSwitcher multiplierSwitcher1;
  private TextSwitcher multiplierSwitcher2;

  /**
   * Lottery banner on the task page; showLotteryChance decides whether it is visible, what
   * countdown it shows and what a tap opens.
   */
  private View lotteryLayout = null;
  private BravoView lotteryBravoView = null;
  private TextView lotteryText = null;
  private TextView lotteryCountdownText = null;

  /**
   * Holds the last mission's lottery chance under LOTTERY_CHANCE. It is passed with lotteryState
   * to Lottery1Activity when the draw is open.
   */
  private Bundle lotteryChanceBundle;

  /**
   * Binds every view used after the task starts and resets it to a neutral state: layouts hidden,
   * links and animations hidden, questionnaire button disabled, lottery banner hidden and not
   * tappable. Later calls such as showCurrentTask and showTaskState reveal the parts that apply,
   * so this must run before any of them.
   */
  private void setupTaskViews(View view) {
    progressLayout       = (RelativeLayout) view.findViewById(R.id.task_progress_layout);
    taskCompletedLayout  = (RelativeLayout) view.findViewById(R.id.task_completed_layout);
    progressLayout.setVisibility(View.GONE);
    taskCompletedLayout.setVisibility(View.GONE);

    lotteryLayout = view.findViewById(R.id.task_lottery);
    // Each setup starts with empty lottery bundles, which showLotteryChance fills.
    lotteryState = new Bundle();
    lotteryChanceBundle = new Bundle();
    lotteryBravoView = (BravoView) view.findViewById(R.id.task_lottery_bravo);
    lotteryText = (TextView) view.findViewById(R.id.task_lottery_text);
    lotteryCountdownText = (TextView) view.findViewById(R.id.task_lottery_countdown);
    lotteryCountdownText.setText(getString(R.string.lottery_startup_draw_now));
    lotteryLayout.setVisibility(View.GONE);
    lotteryBravoView.setEnabled(false);

    pointText       = (TextView) view.findViewById(R.id.task_point);

    missionIcon = (ImageView) view.findViewById(R.id.task_mission_icon);
    // The mission image is chosen by the current period index.
    missionIcon.setImageResource(MissionUtils.getMissionImageId(TaskProgress.getCurrentPeriodIndex()));

    mission1Meter       = (HexagonView) view.findViewById(R.id.task_mission1_meter);
    mission1Link        = (Button) view.findViewById(R.id.task_mission1_link);
    mission1Animation   = (LottieAnimationView) view.findViewById(R.id.task_mission1_animation);
    mission1WearIcon    = (ImageView) view.findViewById(R.id.task_mission1_wear);
    mission1Meter.setIcon(R.drawable.ic_band_notify);
    // Starts unpaired. MissionLoadTask marks it paired, and showCurrentTask sets it back to
    // unpaired when the Huawei kit is not ready.
    mission1Meter.setIsPaired(false);
    mission1Link.setVisibility(View.GONE);
    mission1Link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, HuaweiStartupActivity.class));
      }
    });
    mission1Animation.setVisibility(View.GONE);
    mission1WearIcon.setVisibility(View.GONE);

    mission2Meter       = (HexagonView) view.findViewById(R.id.task_mission2_meter);
    mission2Link        = (Button) view.findViewById(R.id.task_mission2_link);
    mission2Animation   = (LottieAnimationView) view.findViewById(R.id.task_mission2_animation);
    mission2WearIcon    = (ImageView) view.findViewById(R.id.task_mission2_wear);
    mission2Link.setVisibility(View.GONE);
    mission2Link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, Pairing1Activity.class));
      }
    });
    mission2Animation.setVisibility(View.GONE);
    mission3StartButton        = (Button) view.findViewById(R.id.task_mission3_start);
    mission3Frame              = (FrameLayout) view.findViewById(R.id.task_mission3_framelayout);
    // Stays disabled until showCurrentTask sees no answered questionnaire.
    mission3StartButton.setEnabled(false);
    mission3StartButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        QuestionnaireActivity.start(getActivity(), null);
      }
    });

    mission3CompletedText      = (TextView) view.findViewById(R.id.task_mission3_completed);

    // Meter maxima of 72*60 = 4320 and 16*60 = 960, in the same units as the wearTime and ecgWorn
    // values later passed to setPosition. The completed-layout meters get the same limits.
    mission1Meter.setMax(72 * 60);
    mission2Meter.setMax(16 * 60);

    // The completed, overview and extra views are bound here so that MissionLoadTask, which
    // touches meters and links in all of them, finds every field set.
    setupCompletedViews(view);

    overScrollView = (ScrollView) view.findViewById(R.id.task_over);
    overScrollView.setVisibility(View.GONE);
    setupOverViews(view);
    setupExtraViews(view);
  }

  /**
   * Binds the completed-period layout and its two meters and links, set up like the in-progress
   * ones. Its title is a fixed text with the current period index appended.
   */
  private void setupCompletedViews(View view) {
    completedMissionIcon = (ImageView) view.findViewById(R.id.task_mission_icon);
    completedMissionIcon.setImageResource(MissionUtils.getMissionImageId(TaskProgress.getCurrentPeriodIndex()));
    completedMissionText = (TextView) view.findViewById(R.id.task_mission_text);
    completedMissionText.setText("任务" + TaskProgress.getCurrentPeriodIndex() + "完成！");
    completedMission1Meter   = (HexagonView) view.findViewById(R.id.task_mission1_meter_completed);
    completedMission1Link    = (Button) view.findViewById(R.id.task_mission1_link_completed);
    completedMission1Animation= (LottieAnimationView) view.findViewById(R.id.task_mission1_animation_completed);
    completedMission1Animation.setVisibility(View.GONE);
    completedMission1Meter.setIcon(R.drawable.ic_band_notify);
    completedMission1Meter.setIsPaired(false);
    completedMission1Link.setVisibility(View.GONE);
    completedMission1Link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, HuaweiStartupActivity.class));
      }
    });
    completedMission2Meter   = (HexagonView) view.findViewById(R.id.task_mission2_meter_completed);
    completedMission2Link    = (Button) view.findViewById(R.id.task_mission2_link_completed);
    completedMission2Animation = (LottieAnimationView) view.findViewById(R.id.task_mission2_animation_completed);
    completedMission2Animation.setVisibility(View.GONE);
    completedMission2Link.setVisibility(View.GONE);
    completedMission2Link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, Pairing1Activity.class));
      }
    });
    completedMission1Meter.setMax(72 * 60);
    completedMission2Meter.setMax(16 * 60);
  }

  /**
   * Builds the final summary once, from the task overview cached by AccountHelper. It sums the
   * three progress columns over every period and collects one mission image for each period whose
   * complete flag is 1. A null overview leaves every total at 0 and the grid empty.
   */
  private void setupOverViews(View view) {
    overUsernameText    = (TextView) view.findViewById(R.id.task_over_summary_username);
    overBandTimeText    = (TextView) view.findViewById(R.id.task_over_band_time);
    overEcgTimeText     = (TextView) view.findViewById(R.id.task_over_ecg_time);
    overQuestionnaireText = (TextView) view.findViewById(R.id.task_over_questionnaire_completed_number);
    overDividerLine = view.findViewById(R.id.task_over_divider_line);
    flasksRecyclerView = (RecyclerView) view.findViewById(R.id.task_over_flasks_recycler_view);
    flasksRecyclerView.setHasFixedSize(true);
    // Four images per row.
    GridLayoutManager layoutManager = new GridLayoutManager(appContext, 4);
    flasksRecyclerView.setLayoutManager(layoutManager);
    overMoreButton = (Button) view.findViewById(R.id.task_over_more_button);

    overUsernameText.setText(getString(R.string.task_over_summary_username, SharePreference.getUserName(appContext)));

    TaskOverview taskOverview = AccountHelper.getTaskOverview(appContext);
    int bandWear = 0;
    int ecgWear  = 0;
    int questionnaires = 0;
    int completedCount = 0;
    LinkedList<Integer> imageIds = new LinkedList<>();
    if (taskOverview != null) {
      TaskOverview.TaskProgress[] taskProgressArray = taskOverview.tasks;
      for (TaskOverview.TaskProgress taskProgress : taskProgressArray) {
        // Column 0 adds to the band total, column 1 to the ECG total and column 2 to
        // questionnaires. For example, periods with progress {120, 30, 1} and {60, 15, 0} show
        // 180, 45 and 1.
        bandWear += taskProgress.progress[0];
        ecgWear  += taskProgress.progress[1];
        questionnaires += taskProgress.progress[2];

        if (taskProgress.complete == 1) {
          completedCount++;
          imageIds.add(MissionUtils.getMissionImageId(taskProgress.task_id));
        }
      }
    }
    // With no completed period, the divider and the empty grid are hidden rather than shown blank.
    if (completedCount==0) {
      overDividerLine.setVisibility(View.GONE);
      flasksRecyclerView.setVisibility(View.GONE);
    }
    overEcgTimeText.setText(String.valueOf(ecgWear));
    overBandTimeText.setText(String.valueOf(bandWear));
    overQuestionnaireText.setText(String.valueOf(questionnaires));
    FlasksAdapter flasksAdapter = new FlasksAdapter(appContext, imageIds);
    flasksRecyclerView.setAdapter(flasksAdapter);
    overMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(mainActivity, XresearchSiteActivity.class));
      }
    });
  }

  /**
   * Binds the extra-task panel, hidden along with its offline notice until showInProgressState or
   * refreshTask shows one of them. Its band and ECG links open the same screens as the regular
   * mission links. Its third button opens JournalActivity at page position 1 instead of a
   * questionnaire.
   */
  private void setupExtraViews(View view) {
    extraTaskLayout   = view.findViewById(R.id.task_x);
    extraTaskLayout.setVisibility(View.GONE);
    extraNoNetworkView = view.findViewById(R.id.task_x_no_network);
    extraNoNetworkView.setVisibility(View.GONE);
    extraMission1Meter= (HexagonView) view.findViewById(R.id.task_x_mission1_meter);
    extraMission1Link = (Button) view.findViewById(R.id.task_x_mission1_link);
    extraMission1Animation = (com.airbnb.lottie.LottieAnimationView) view.findViewById(R.id.task_x_mission1_animation);
    extraMission1Animation.setVisibility(View.GONE);
    extraMission1Meter.setIcon(R.drawable.ic_band_notify);
    extraMission1Meter.setIsPaired(false);
    extraMission1Link.setVisibility(View.GONE);
    extraMission1Link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, HuaweiStartupActivity.class));
      }
    });

    extraMission2Meter= (HexagonView) view.findViewById(R.id.task_x_mission2_meter);
    extraMission2Link = (Button) view.findViewById(R.id.task_x_mission2_link);
    extraMission2Animation = (com.airbnb.lottie.LottieAnimationView) view.findViewById(R.id.task_x_mission2_animation);
    extraMission2Animation.setVisibility(View.GONE);
    extraMission2Link.setVisibility(View.GONE);
    extraMission2Link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, Pairing1Activity.class));
      }
    });
    extraMission3StartButton = (Button) view.findViewById(R.id.task_x_mission3_start);
    // showInProgressState enables it only when the extra questionnaire progress is below 100.
    extraMission3StartButton.setEnabled(false);
    extraMission3StartButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(appContext, JournalActivity.class);
        intent.putExtra("page_position", 1);
        startActivity(intent);
      }
    });
    extraMission3Frame = (FrameLayout) view.findViewById(R.id.task_x_mission3_frame_layout);
    extraMission3CompletedText = (TextView) view.findViewById(R.id.task_x_mission3_completed);
  }

  /**
   * Reloads the current task off the main thread. onPreExecute resets the band meters and links to
   * a paired, hidden state and shows the busy indicator. doInBackground rebuilds pendingTaskIds,
   * and onPostExecute passes the task to refreshTask, which redraws everything from the fresh
   * data.
   */
  private class MissionLoadTask extends AsyncTask<Void, Void, TaskProgress> {
    @Override protected void onPreExecute() {
      mission1Meter.setIsPaired(true);
      completedMission1Meter.setIsPaired(true);
      mission1WearIcon.setVisibility(View.GONE);
      mission1Link.setVisibility(View.GONE);
      completedMission1Link.setVisibility(View.GONE);
      mission1Animation.setVisibility(View.GONE);
      completedMission1Animation.setVisibility(View.GONE);
      busyProgressBar.setVisibility(View.VISIBLE);
      mission3StartButton.setEnabled(false);

      extraMission1Meter.setIsPaired(true);
      extraMission1Link.setVisibility(View.GONE);
      extraMission1Animation.setVisibility(View.GONE);
    }
    @Override protected TaskProgress doInBackground(Void... params) {
      // The queue is rebuilt on each load from the tasks MissionUtils reports as pending, plus the
      // current task when it has just been finished. showNextCompletedTask reads it only after
      // onPostExecute, so the list is complete by the time the main thread uses it.
      pendingTaskIds.clear();
      List<TaskProgress> pendingTasks = MissionUtils.getPendingTasks(appContext);
      if (pendingTasks.size() > 0) {
        for (TaskProgress task : pendingTasks) {
          pendingTaskIds.add(task.taskIndex);
        }
      }
      TaskProgress task = TaskProgress.getCurrentTask(appContext);
      if (MissionUtils.isTaskNewlyDone(appContext, task)) {
        pendingTaskIds.add(task.taskIndex);
      }
      return task;
    }
    @Override protected void onPostExecute(TaskProgress taskProgress) {
      onTaskLoaded(taskProgress);
    }
    protected void onTaskLoaded(TaskProgress taskProgress) {
      // The fragment may have been detached while loading. Returning here avoids resource lookups
      // on a detached fragment, which throw.
      if (!isAdded()) {
        return;
      }
      busyProgressBar.setVisibility(View.GONE);
      refreshTask(taskProgress);
    }
  }

  /**
   * Asks the server how long until the task can start. A negative result means the start time has
   * passed, so the Go button is offered; a result of exactly 0 lands in showStartupCountdown's
   * placeholder branch. The static flag is cleared first so a later check can run.
   */
  private class TaskCountdownRequest extends GetTaskCountdownTask {
    public TaskCountdownRequest(Context context) {
      super(context);
    }
    @Override protected void onPostExecute(Integer remainingSeconds) {
      taskCheckInProgress = false;
      busyProgressBar.setVisibility(View.GONE);
      if (remainingSeconds < 0) {
        setStartupOptions(false);
      } else {
        showStartupCountdown(remainingSeconds);
      }
    }
  }

  /**
   * Re-enables Go, which its click listener disabled. Continues into startTaskFlow only when the
   * server reports success; a false result leaves the startup page as it was.
   */
  private class TaskStartRequest extends GetTaskStartTask {
    public TaskStartRequest(Context context) {
      super(context);
    }
    @Override protected void onPostExecute(Boolean result) {
      startupGoButton.setEnabled(true);
      if (result) {
        startTaskFlow();
      }
    }
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  /**
   * true hides the startup page; false shows it with the countdown hidden and the Go button
   * visible. The Go listener disables the button after calling onStartClicked so repeated taps
   * cannot start duplicate requests; TaskStartRequest or the offline path in onStartClicked
   * re-enables it.
   */
  private void setStartupOptions(boolean started) {
    if (started) {
      showStartUpPage(false);
    } else {
      showStartUpPage(true);
      //hide countdown view
      fragmentView.findViewById(R.id.startup_countdown).setVisibility(View.GONE);
      startupGoButton.setVisibility(View.VISIBLE);
      startupGoButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          onStartClicked();
          startupGoButton.setEnabled(false);
        }
      });
    }
  }

  /**
   * Gates the start on two checks, in order. The profile code must equal the health and basic bits
   * together, otherwise the profile dialog opens. Then the device must be paired, otherwise
   * DeviceSettingActivity opens. Only after both pass are the task views built, the startup page
   * faded out and the task begun.
   */
  private void startTaskFlow() {
    int completeCode = AccountHelper.getProfileCompleteCode(mainActivity);
    // Example: a code holding only COMPLETE_BASIC fails this equality, and the dialog then sends
    // the user to the health profile.
    if (completeCode != (ProfileList.COMPLETE_HEALTH | ProfileList.COMPLETE_BASIC)) {
      showProfileRequiredDialog(completeCode);
    } else if (!DeviceUtils.isDevicePaired(mainActivity)) {
      Intent intent = new Intent(mainActivity, DeviceSettingActivity.class);
      // Started through the activity, not this fragment, so its result goes to MainActivity's
      // onActivityResult rather than to this fragment's.
      mainActivity.startActivityForResult(intent, 16168);
    } else {
      // Built before the fade so that showTaskState, run when the animation ends, finds every task
      // view bound.
      setupTaskViews(fragmentView);
      Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
      fadeOut.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
        }

        @Override public void onAnimationEnd(Animation animation) {
          showStartUpPage(false);
          // Set before showTaskState so that it schedules the task tutorial 500 ms later.
          MainActivity.taskTutorialPending = true;
          showTaskState(mainActivity);
        }

        @Override public void onAnimationRepeat(Animation animation) {
        }
      });
      startupPage.startAnimation(fadeOut);
      // Runs right away, not after the animation, so the started flags are already true when
      // onAnimationEnd calls showTaskState.
      beginTask();
    }
  }

  /**
   * Marks the task started in this fragment, in the activity's static flag, in TaskProgress and in
   * preferences, and flags the tutorial state as changed. A background thread then runs the login
   * sync and moves ECG time recorded after the first period began. Only when some time moved does
   * it start a second sync with argument 2.
   */
  private void beginTask() {
    taskStarted = true;
    MainActivity.taskStarted = true;
    TaskProgress.setStarted();
    SharePreference.setTaskStartup(getActivity(), true);
    AccountHelper.setTutorialStateChanged(getActivity(), true);
    new Thread(new Runnable() {
      @Override public void run() {
        DataSyncTask.startLoginSync(getContext());
        if (splitEcgRecords()) {
          DataSyncTask.startSync(getContext(), (short) 2);
        }
      }
    }).start();
  }

  /**
   * Splits each ECG record read with argument 0 at the lower bound of period 1, T seconds. The
   * part after T goes into a new row built with first argument 1, and the row read is updated with
   * the remaining time. Example: a record starting at T - 600 with record_time 30 ends at T +
   * 1200, so 20 moves and 10 remains; a record starting at or after T moves whole. Returns whether
   * any row changed.
   */
  private boolean splitEcgRecords() {
    Context ctx = appContext;
    List<TaskEcgIndex> taskEcgIndexList = ProviderQueries.getEcgIndexes(ctx, 0);
    boolean indexUpdated = false;
    if (taskEcgIndexList.size() > 0) {
      long[] bounds = TaskProgress.getPeriodBoundsMillis(1);
      // Period bounds are in milliseconds while rr_timestamp is in seconds, so the bound is
      // divided by 1000 before comparing.
      int taskTimestamp = (int) (bounds[0] / 1000);
      int timestamp = 0;
      for (TaskEcgIndex index : taskEcgIndexList) {
        // End of the record in seconds: its start plus record_time minutes converted to seconds.
        int minutesTotal = (int) ((index.rr_timestamp + (index.record_time * 60))); //in seconds
        // Records ending at or before T lie wholly before the period and are left alone.
        if (minutesTotal > taskTimestamp) {
          int newRecordTime;
          if (index.rr_timestamp >= taskTimestamp) {
            newRecordTime = index.record_time;
          } else {
            // Only the minutes after T move; integer division drops a partial minute, so a record
            // ending 90 seconds after T moves 1.
            newRecordTime = (minutesTotal - taskTimestamp) / 60;
          }
          // A split that would move less than one whole minute writes nothing.
          if (newRecordTime > 0) {
            TaskEcgIndex newEcgIndex =
                new TaskEcgIndex(1, index.device_id, index.date, newRecordTime, index.rr_timestamp);
            // A positive timestamp sends the copy to the task ECG table as it is. Otherwise the
            // real-time copy, with timestamp 0, goes there, and the timestamp below is not
            // advanced.
            if (index.timestamp > 0) {
              ContentDbHelper.insertTaskEcgIndex(ctx, newEcgIndex);
              timestamp = newEcgIndex.timestamp;
            } else {
              ContentDbHelper.insertTaskEcgIndex(ctx, newEcgIndex.toRtFormat());
            }

            // Remainder left on the row read; it is 0 when the whole record moved.
            int recordTime = index.record_time - newRecordTime;
            TaskEcgIndex recordTask0 = new TaskEcgIndex(0, index.device_id, index.date,
                recordTime, index.rr_timestamp);
            ContentDbHelper.updateTaskEcgIndex(ctx, recordTask0);
            indexUpdated = true;
          }
        }
      }
      // timestamp holds the value from the last row inserted into the task ECG table with a
      // positive timestamp. It stays 0 when every moved record was a real-time copy.
      if (indexUpdated) {
        AccountHelper.updateTaskEcgIndexTimestamp(ctx, timestamp);
      }
    }
    return indexUpdated;
  }

  /**
   * On confirm, opens the basic profile when its bit is missing, otherwise the health profile,
   * both in edit mode. They are started from this fragment so their results return to
   * onActivityResult below. Back only dismisses.
   */
  private void showProfileRequiredDialog(final int completeCode) {
    profileRequiredDialog = new ErrorDialog(getContext(), getString(R.string.task_require_profile_title),
        getString(R.string.task_require_profile)) {
      @Override public void onConfirm() {
        super.onConfirm();
        if ((completeCode & ProfileList.COMPLETE_BASIC) == 0) {
          Intent intent = new Intent(mainActivity, BasicProfileActivity.class);
          intent.putExtra("EDITMODE", true);
          startActivityForResult(intent, 16181);
        } else if ((completeCode & ProfileList.COMPLETE_HEALTH) == 0) {
          Intent intent = new Intent(mainActivity, HealthProfileActivity.class);
          intent.putExtra("EDITMODE", true);
          startActivityForResult(intent, 16182);
        }
        profileRequiredDialog.dismiss();
      }

      @Override public void onBackPressed() {
        profileRequiredDialog.dismiss();
        super.onBackPressed();
      }
    };
    profileRequiredDialog.setButtonText(getString(R.string.task_require_profile_ok));
    profileRequiredDialog.setIconResource(R.drawable.ic_popup_profile);
    profileRequiredDialog.show();
  }

  /**
   * If the task was already started locally, offers the Go button straight away. Otherwise, unless
   * any instance already has a countdown request in flight, asks the server for the countdown when
   * a network is available and shows placeholders when not.
   */
  private void checkTaskStart() {
    Logger.logDebug("checkTaskStart:" + !taskCheckInProgress);
    if (TaskProgress.isStarted(appContext)) {
      setStartupOptions(false);
    } else if (!taskCheckInProgress) {
      if (NetworkDialogs.isNetworkAvailable(appContext)) {
        taskCheckInProgress = true;
        new TaskCountdownRequest(appContext).execute();
        // TaskCountdownRequest.onPostExecute hides the busy indicator again.
        busyProgressBar.setVisibility(View.VISIBLE);
      } else {
        showStartupCountdown(0);
      }
    }
  }


  /**
   * If the task has not started, asks the server to start it when online; offline, it shows
   * placeholders and re-enables Go itself, since no request will do so. If the task already
   * started locally, it goes straight to startTaskFlow without the server.
   */
  private void onStartClicked() {
    if (!TaskProgress.isStarted(appContext)) {
      if (NetworkDialogs.isNetworkAvailable(appContext)) {
        new TaskStartRequest(appContext).execute();
      } else {
        showStartupCountdown(0);
        startupGoButton.setEnabled(true);
      }
    } else {
      startTaskFlow();
    }
  }

  /**
   * Only toggles visibility; the countdown and Go button inside keep whatever state they had.
   */
  private void showStartUpPage(boolean show) {
    Logger.logDebug("showStartUpPage:" + show);
    if (show) {
      startupPage.setVisibility(View.VISIBLE);
    } else {
      startupPage.setVisibility(View.GONE);
    }
  }

  /**
   * A null response gives null, which ServerTimeCheckTask treats like a time outside the extra
   * period. The requirements are packed in the order ECG, band, questionnaire, with the period
   * count as the first argument.
   */
  private ExtraTaskInfo toExtraTaskInfo(ServerApiMisc.RespExtraTask respExtraTask) {
    ExtraTaskInfo extraTaskInfo = null;
    if (respExtraTask != null) {
      int[] taskReqs = new int[] {respExtraTask.ecg_req, respExtraTask.band_req,
          respExtraTask.quest_req};
      return new ExtraTaskInfo(TaskProgress.getPeriodCount(), taskReqs);
    }
    return extraTaskInfo;
  }

  /**
   * Positive seconds are split into days, hours within the day and minutes within the hour: 93784
   * s gives m = 1563, h = 26 and d = 1, shown as 1, 2 and 3. Zero or less shows the startup page
   * with dashes and the no-network message, and hides the Go button; the offline paths pass 0 for
   * this.
   */
  private void showStartupCountdown(long remainingSeconds) {
    fragmentView.findViewById(R.id.startup_countdown).setVisibility(View.VISIBLE);
    TextView messageText = (TextView) fragmentView.findViewById(R.id.startup_countdown_message);
    if (remainingSeconds > 0) {
      int m = (int) remainingSeconds / 60;
      int h = m / 60;
      int d = h / 24;
      startupDaysText.setText(d + "");
      startupHoursText.setText("" + h % 24);
      startupMinutesText.setText(m % 60 + "");
      messageText.setText(R.string.about_startup_until);
    } else {
      showStartUpPage(true);
      startupGoButton.setVisibility(View.GONE);
      startupDaysText.setText("-");
      startupHoursText.setText("--");
      startupMinutesText.setText("--");
      messageText.setText(R.string.about_startup_until_no_network);
    }
  }

  /**
   * Continues the start flow after the profile screens opened from this fragment. The result code
   * is not read; the stored profile state decides. After the basic screen, a full profile moves on
   * to pairing or startTaskFlow, and a missing health part opens the health screen next. After the
   * health screen, only a full profile moves on. Other request codes are ignored here.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  switch (requestCode) {
    case 16181: {
      int completeCodes = AccountHelper.getProfileCompleteCode(mainActivity);
      if (completeCodes == (ProfileList.COMPLETE_BASIC | ProfileList.COMPLETE_HEALTH)) {
        if (!DeviceUtils.isDevicePaired(mainActivity)) {
          Intent intent = new Intent(mainActivity, DeviceSettingActivity.class);
          mainActivity.startActivityForResult(intent, 16168);
        } else {
          startTaskFlow();
        }
      } else if ((completeCodes & ProfileList.COMPLETE_HEALTH) == 0) {
        //go to health
        Intent intent = new Intent(mainActivity, HealthProfileActivity.class);
        intent.putExtra("EDITMODE", true);
        startActivityForResult(intent, 16182);
      }
      break;
    }
    case 16182: {
      int completeCodes = AccountHelper.getProfileCompleteCode(mainActivity);
      if (completeCodes== (ProfileList.COMPLETE_BASIC|ProfileList.COMPLETE_HEALTH)) {
        if (!DeviceUtils.isDevicePaired(mainActivity)) {
          Intent intent = new Intent(mainActivity, DeviceSettingActivity.class);
          mainActivity.startActivityForResult(intent, 16168);
        } else {
          startTaskFlow();
        }
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Fetches the server time and, when it falls just past the last regular period, fetches the
   * extra task and stores it. Returns 0 when stored, -2 on a network error and -1 otherwise.
   * onPostExecute then marks the task finished or in progress and redraws, shows a toast for -1,
   * and does nothing for -2.
   */
  private class ServerTimeCheckTask extends GetServerTimeTask {
    ExtraTaskInfo extraTaskInfo = null;
    public ServerTimeCheckTask(Context context) {
      super(context);
    }

    @Override protected Integer doInBackground(Void... params) {
      int timestamp = super.doInBackground(params);
      Logger.logDebug("getServerTime:" + timestamp);
      // The seconds are widened to long before multiplying: 1,700,000,000 * 1000 would overflow an
      // int, but as a long it gives the expected milliseconds.
      int period = TaskProgress.getPeriodIndex((long) timestamp * 1000);
      // The last regular period index is count - 1 (see showCurrentTask), so an index equal to the
      // count means the time is past the regular periods.
      if (period == TaskProgress.getPeriodCount()) {
        try {
          // mTcmApi, _userId and _context are fields of the GetServerTimeTask base class.
          ServerApiMisc.RespExtraTask respExtraTask = mTcmApi.getExtraTask(_userId);
          extraTaskInfo = toExtraTaskInfo(respExtraTask);
          if (extraTaskInfo != null) {
            AccountHelper.setExtraTask(_context, extraTaskInfo);
            return 0;
          }
        } catch (IOException e) {
          e.printStackTrace();
          return -2;
        }
      }
      return -1;
    }

    @Override protected void onPostExecute(Integer result) {
      // Completion is decided by isAllComplete on the stored requirements. Both redraw methods
      // also need onShown and setupTaskViews to have run.
      if (result == 0 && extraTaskInfo != null) {
        if (extraTaskInfo.isAllComplete()) {
          TaskProgress.setFinished(_context);
          showCompletedState();
        } else {
          TaskProgress.setInProgress(_context);
          showInProgressState();
        }
      } else if (result == -1) {
        Toast.makeText(_context, "Time is not in extraTask", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Called by the host through MainTabListener; reloads points and progress once the task has
   * started.
   */
  @Override public void onRefresh() {
    updateInfo();
  }

  /**
   * Chooses one view state per load, in priority order: finished overview; extra task in progress;
   * a regular period when taskIndex is below the period count; or, past the regular periods, a
   * server check for the extra task, with an offline fallback that sets pendingNetworkRetry.
   * Whatever branch ran, it then shows at most one queued completion popup and any due point
   * tutorials.
   */
  private void refreshTask(TaskProgress task) {
    if (TaskProgress.isFinished()) {
      showCompletedState();
    } else if (TaskProgress.isInProgress()) {
      showInProgressState();
      // The extra state needs no new-period notification, so it is cancelled, its stored start
      // time cleared and the service stopped, just as showCurrentTask does for the last period.
      NotificationHelper.cancelNotification(mainActivity, 1140);
      SharePreference.setNewTaskStartTime(appContext, 0L);
      appContext.stopService(new Intent(appContext, NotificationService.class));
    } else if (task.taskIndex < TaskProgress.getPeriodCount()) {
      showCurrentTask(task);
      showLotteryChance();
    } else {
      if (NetworkDialogs.isNetworkAvailable(appContext)) {
        new ServerTimeCheckTask(appContext).execute();
      } else {
        showUnfinishedState();
        pendingNetworkRetry = true;
        extraNoNetworkView.setVisibility(View.VISIBLE);
      }
    }
    showNextCompletedTask();
    showPointTutorials(task);
  }

  /**
   * Hides the More button so it is not in the captured image, waits 100 ms so the hidden state is
   * drawn, then captures the whole scroll view for the sharing dialog. Back restores the button;
   * sharing leaves it hidden.
   */
  private void showShareOverview() {
    overMoreButton.setVisibility(View.GONE);
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        Bitmap bitmap = UiUtils.captureScrollView(overScrollView);
        shareDialog = new SharingDialog(mainActivity, bitmap);
        shareDialog.setMarkBackground(getResources().getColor(R.color.light_cornflower_blue));
        shareDialog.setListener(new SharingDialog.ShareActionListener() {
          @Override public void onShare() {
            shareView(getActivity(), shareDialog.getShareView());
          }
          @Override public void onBack() {
            overMoreButton.setVisibility(View.VISIBLE);
            shareDialog.dismiss();
          }
        });
        shareDialog.show();
      }
    }, 100);
  }

  /**
   * Uses the top-bar views bound in onShown, so it must not run before the tab has been shown.
   */
  private void showUnfinishedState() {
    guideText.setText(getString(R.string.task_x_title_text));
    durationText.setVisibility(View.GONE);
    uploadButton.setVisibility(View.GONE);
  }

  /**
   * Loads extra-task progress from the stored extra-task requirements. At 100 or more total
   * progress, it marks the task finished and shows the overview. Otherwise it shows the extra
   * panel with meters scaled to the required band and ECG amounts, the Huawei link or animation as
   * for regular missions, and the journal button or its completed state.
   */
  private void showInProgressState() {
    ExtraTaskInfo extraTaskInfo = AccountHelper.getExtraTask(appContext);
    ExtraTaskProgress extra = new ExtraTaskProgress(extraTaskInfo);
    TaskProgress task = extra.loadWearIndex(appContext);

    if (task.totalProgress >= 100) {
      TaskProgress.setFinished(appContext);
      showCompletedState();
    } else {
      showUnfinishedState();
      extraNoNetworkView.setVisibility(View.GONE);
      extraTaskLayout.setVisibility(View.VISIBLE);

      extraMission1Meter.setMax(task.requiredWear);
      extraMission1Meter.setPosition(task.wearTime);
      // When the kit is not ready, the link shows. When it is ready, the animation shows only
      // while connected; otherwise the state set in onPreExecute stays.
      if (!HuaweiAppLauncher.isHuaweiKitReady(getActivity())) {
        extraMission1Meter.setIsPaired(false);
        extraMission1Animation.setVisibility(View.GONE);
        extraMission1Link.setVisibility(View.VISIBLE);
      } else {
        if (mainActivity.huaweiConnected) {
          extraMission1Animation.setVisibility(View.VISIBLE);
        }
      }

      extraMission2Meter.setMax(task.requiredEcg);
      extraMission2Meter.setPosition(task.ecgWorn);
      if (task.questionnaireProgress >= 100) {
        extraMission3StartButton.setVisibility(View.GONE);
        extraMission3CompletedText.setVisibility(View.VISIBLE);
        extraMission3Frame.setBackground(getResources().getDrawable(R.drawable.ic_q_task_completed_hex));
      } else {
        extraMission3StartButton.setEnabled(true);
        extraMission3StartButton.setVisibility(View.VISIBLE);
        extraMission3CompletedText.setVisibility(View.GONE);
        extraMission3Frame.setBackground(getResources().getDrawable(R.drawable.ic_mission3_unfinished_hexagon));
      }
      Logger.logDebug(task.toString());
    }
  }

  /**
   * Draws a regular period: a popup for pending questionnaires, the questionnaire tile, all four
   * band and ECG meters, the in-progress or completed layout with its matching share action, the
   * Huawei link or animation, and the new-period notification.
   */
  private void showCurrentTask(TaskProgress currentTask) {
    List<Integer> qList = MissionUtils.getPendingQuestionnaires(appContext, currentTask);
    if (qList.size() > 0) {
      mainActivity.showMissionPopup(currentTask.taskIndex, qList);
    }
    Logger.logDebug("currentTask.questionnaireWrittenCount:"
        + currentTask.questionnaireAnswered);
    // questionnaireAnswered acts as a tri-state. 0 means none answered, so the button is offered;
    // -1 hides both the button and the completed text; any other value counts as answered and
    // shows the completed hexagon.
    if (currentTask.questionnaireAnswered == 0) {
      mission3StartButton.setEnabled(true);
      mission3StartButton.setVisibility(View.VISIBLE);
      mission3CompletedText.setVisibility(View.GONE);
      mission3Frame.setBackground(getResources().getDrawable(R.drawable.ic_mission3_unfinished_hexagon));
    } else if (currentTask.questionnaireAnswered == -1) {
      // Hide questionnaire
      mission3StartButton.setEnabled(false);
      mission3StartButton.setVisibility(View.GONE);
      mission3CompletedText.setVisibility(View.GONE);
      mission3Frame.setBackground(getResources().getDrawable(R.drawable.ic_mission3_unfinished_hexagon));
    } else {
      mission3StartButton.setVisibility(View.GONE);
      mission3CompletedText.setVisibility(View.VISIBLE);
      mission3Frame.setBackground(getResources().getDrawable(R.drawable.ic_q_task_completed_hex));
    }
    mission1Meter.setPosition(currentTask.wearTime);
    completedMission1Meter.setPosition(currentTask.wearTime);
    mission2Meter.setPosition(currentTask.ecgWorn);
    completedMission2Meter.setPosition(currentTask.ecgWorn);

    // At 100 or more, the completed layout replaces the progress layout and upload shares the
    // completed card; below 100, upload shares the progress card.
    if (currentTask.totalProgress >= 100) {
      taskCompletedLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.GONE);
      uploadButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showShareDialog(true);
        }
      });
    } else {
      progressLayout.setVisibility(View.VISIBLE);
      missionIcon.setImageResource(MissionUtils.getMissionImageId(TaskProgress.getCurrentPeriodIndex()));
      taskCompletedLayout.setVisibility(View.GONE);
      uploadButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showShareDialog(false);
        }
      });
    }

    if (!HuaweiAppLauncher.isHuaweiKitReady(getActivity())) {
      mission1Meter.setIsPaired(false);
      completedMission1Meter.setIsPaired(false);
      mission1Animation.setVisibility(View.GONE);
      completedMission1Animation.setVisibility(View.GONE);
      mission1WearIcon.setVisibility(View.GONE);
      mission1Link.setVisibility(View.VISIBLE);
      completedMission1Link.setVisibility(View.VISIBLE);
    } else {
      if (mainActivity.huaweiConnected) {
        mission1Animation.setVisibility(View.VISIBLE);
        completedMission1Animation.setVisibility(View.VISIBLE);
        mission1WearIcon.setVisibility(View.VISIBLE);
      }
    }

    NotificationHelper.cancelNotification(mainActivity, 1140);
    // The last regular period has no following period to announce, so the stored start time is
    // cleared and the notification service stopped. For earlier periods, the period's end time in
    // milliseconds is stored in preferences and passed to the service.
    if (currentTask.taskIndex == TaskProgress.getPeriodCount() - 1) {
      SharePreference.setNewTaskStartTime(appContext, 0L);
      appContext.stopService(new Intent(appContext, NotificationService.class));
    } else {
      Intent intent = new Intent(appContext, NotificationService.class);
      intent.setAction("NEW_TASK_NOTIFICATION_ACTION");
      SharePreference.setNewTaskStartTime(appContext, currentTask.endCalendar.getTimeInMillis());
      intent.putExtra("current_task_end_time", currentTask.endCalendar.getTimeInMillis());
      appContext.startService(intent);
    }
  }

  /**
   * Final state: the top bar shows the overview title without dates, the extra panel is hidden,
   * the overview scroll view is shown, and upload shares a capture of it.
   */
  private void showCompletedState() {
    guideText.setText(getString(R.string.task_over_top_bar_title));
    durationText.setVisibility(View.GONE);
    extraTaskLayout.setVisibility(View.GONE);
    overScrollView.setVisibility(View.VISIBLE);
    uploadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showShareOverview();
      }
    });
  }

  /**
   * Drops the archive button reference when the tab is hidden; onShown binds a new one from the
   * re-inflated top bar.
   */
  @Override public void onHidden(MainActivity activity) {
    archiveButton = null;
  }

  /**
   * Only the value 4 counts as available. It enables the ECG meters and shows their wear icon and
   * animations; any other value disables and hides them. Does nothing before the task starts, when
   * these views are unbound. showTaskState calls it with the activity's ECG state.
   */
  @Override public void onUpdateFound(int updateResult) {
    boolean available = (updateResult == 4);
    if (taskStarted) {
      mission2Meter.setEnabled(available);
      extraMission2Meter.setEnabled(available);
      if (available) {
        mission2WearIcon.setVisibility(View.VISIBLE);
        mission2Animation.setVisibility(View.VISIBLE);
        completedMission2Animation.setVisibility(View.VISIBLE);
        extraMission2Animation.setVisibility(View.VISIBLE);
      } else {
        mission2WearIcon.setVisibility(View.GONE);
        mission2Animation.setVisibility(View.GONE);
        completedMission2Animation.setVisibility(View.GONE);
        extraMission2Animation.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Inflates this tab's top bar each time the tab is shown and rebinds its views, shows the
   * current period's date range once started, then draws the task state. Every method that touches
   * guideText, durationText or the top-bar buttons depends on this having run.
   */
  @Override public void onShown(final MainActivity activity) {
    AnalyticsTracker.trackTcm("MAIN_TASK");
    View topBar     = activity.inflateTopBar(R.layout.topbar_task);
    durationText    = (TextView) topBar.findViewById(R.id.current_title_durationText);
    guideText       = (TextView) topBar.findViewById(R.id.current_title_guide);
    guideText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startActivity(new Intent(activity, AboutTaskActivity.class));
      }
    });

    String pattern = activity.getResources().getString(R.string.date_MMM_d);
    Calendar[] taskCalendars = TaskProgress.getCurrentPeriodBounds();
    if (!taskStarted) {
      durationText.setText("");
    } else {
      // Both period bounds are formatted with the localized month-day pattern and joined by a
      // dash.
      durationText.setText(TimeFormatter.format(taskCalendars[0], pattern) + " - " + TimeFormatter.format(taskCalendars[1], pattern));
    }
    archiveButton = (ImageButton) topBar.findViewById(R.id.current_title_archive);
    uploadButton  = (ImageButton) topBar.findViewById(R.id.current_title_upload);

    showTaskState(activity);
  }

  /**
   * Not started: shows the startup page, hides the top-bar buttons and runs the start check.
   * Started: hides the startup page, sets all three ECG meters and pairing links from the
   * activity's ECG state (0 means not ready), starts a progress reload, applies the update state,
   * enables history and sharing, and schedules the tutorial when one is pending.
   */
  private void showTaskState(final MainActivity activity) {
    if (!taskStarted) {
      showStartUpPage(true);
      archiveButton.setVisibility(View.GONE);
      uploadButton.setVisibility(View.GONE);
      checkTaskStart();
    } else {
      setStartupOptions(true);
      onTaskHidden();
      int status = ((MainActivity) getActivity()).getEcgState();
      boolean isEcgReady = (status != 0);
      mission2Meter.setIsPaired(isEcgReady);
      completedMission2Meter.setIsPaired(isEcgReady);
      extraMission2Meter.setIsPaired(isEcgReady);
      if (!isEcgReady) {
        mission2Link.setVisibility(View.VISIBLE);
        completedMission2Link.setVisibility(View.VISIBLE);
        extraMission2Link.setVisibility(View.VISIBLE);
      } else {
        mission2Link.setVisibility(View.GONE);
        completedMission2Link.setVisibility(View.GONE);
        extraMission2Link.setVisibility(View.GONE);
      }
      updateInfo();
      // Passes the same ECG state, so the meters are enabled only for the value 4.
      onUpdateFound(status);
      archiveButton.setVisibility(View.VISIBLE);
      archiveButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          openTaskHistory(activity);
        }
      });
      uploadButton.setVisibility(View.VISIBLE);
      uploadButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          showShareDialog(false);
        }
      });
      // Show tutorial if pending
      if (MainActivity.taskTutorialPending) {
        // Runs 500 ms later on the main handler; showTaskTutorial then clears the pending flag.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            showTaskTutorial();
          }
        }, 500);
      }
    }
  }

  /**
   * Builds a share card off screen, for a completed period or one in progress. It fills the card
   * from TaskProgress, the cached overview and AccountHelper, then captures it as a bitmap for
   * SharingDialog. Each TaskProgress.getCurrentTask call loads the current task again.
   */
  private void showShareDialog(boolean allCompleted) {
    Bitmap bitmap;
    View sharingView = null;
    if (allCompleted) {
      sharingView = getLayoutInflater().inflate(R.layout.dialog_share_current_task_completed, null);
      ((TextView)sharingView.findViewById(R.id.share_task_completed_title)).setText(getResources().getString(R.string.task_share_completed_title, TaskProgress.getCurrentPeriodIndex()));
      ImageView shareCompletedIcon = ((ImageView)sharingView.findViewById(R.id.share_task_completed_icon));
      shareCompletedIcon.setImageResource(MissionUtils.getMissionImageId(TaskProgress.getCurrentPeriodIndex()));
      ((TextView)sharingView.findViewById(R.id.share_task_completed_description)).setText(getResources().getString(R.string.task_share_completed_description, SharePreference.getUserName(appContext), (TaskProgress.getCurrentTask(appContext).wearTime + TaskProgress.getCurrentTask(appContext).ecgWorn)/60));
      TaskOverview shareOverview = AccountHelper.getTaskOverview(appContext);
      ((TextView)sharingView.findViewById(R.id.share_task_completed_number)).setText(shareOverview != null ? String.valueOf(shareOverview.completeTaskCount) : "-");
      ((TextView)sharingView.findViewById(R.id.share_task_point)).setText(String.valueOf(AccountHelper.getTaskPoints(appContext)));
      TextView rankTextView = (TextView) sharingView.findViewById(R.id.share_task_rank);
      int rank = AccountHelper.getUserRank(appContext);
      // A rank of -1 means no rank and shows a dash, as does a missing overview for the completed
      // count.
      if (rank != -1) {
        rankTextView.setText(String.valueOf(rank));
      } else {
        rankTextView.setText("-");
      }
    } else {
      sharingView = getLayoutInflater().inflate(R.layout.dialog_share_current_task_uncompleted, null);
      ((TextView)sharingView.findViewById(R.id.share_task_uncompleted_title)).setText(getResources().getString(R.string.task_history_item_title, TaskProgress.getCurrentPeriodIndex()));
      ImageView shareUncompletedIcon = ((ImageView)sharingView.findViewById(R.id.share_task_uncompleted_icon));
      shareUncompletedIcon.setImageResource(MissionUtils.getMissionImageId(TaskProgress.getCurrentPeriodIndex()));
      ((ProgressBar) sharingView.findViewById(R.id.task_share_uncompleted_progress_bar)).setProgress(TaskProgress.getCurrentTask(appContext).totalProgress);
      ((TextView)sharingView.findViewById(R.id.task_share_uncompleted_percentage)).setText(getString(R.string.task_share_percent, TaskProgress.getCurrentTask(appContext).totalProgress));
      ((TextView)sharingView.findViewById(R.id.task_share_band_time)).setText(String.valueOf(TaskProgress.getCurrentTask(appContext).wearTime/60));
      ((TextView)sharingView.findViewById(R.id.task_share_ecg_time)).setText(String.valueOf(TaskProgress.getCurrentTask(appContext).ecgWorn/60));
      TextView questionnaireCompleted = (TextView) sharingView.findViewById(R.id.task_share_questionnaire);

      // Only a positive answered count reads as written; 0 and -1 both read as not written.
      if (TaskProgress.getCurrentTask(appContext).questionnaireAnswered > 0) {
        questionnaireCompleted.setText(R.string.task_history_questionnaire_written);
      } else {
        questionnaireCompleted.setText(R.string.task_history_questionnaire_not_written);
      }
    }
    bitmap = UiUtils.captureView(sharingView);
    shareDialog = new SharingDialog(mainActivity, bitmap);
    shareDialog.setMarkBackground(getResources().getColor(R.color.light_cornflower_blue));
    shareDialog.setListener(new SharingDialog.ShareActionListener() {
      @Override public void onShare() {
        shareView(getActivity(), shareDialog.getShareView());
      }
      @Override public void onBack() {
        shareDialog.dismiss();
      }
    });
    shareDialog.show();
  }

  private void openTaskHistory(MainActivity activity) {
    startActivity(new Intent(activity, TaskHistoryActivity.class));
  }

  /**
   * Captures the given view and hands it to UiUtils with the localized share title.
   */
  private void shareView(Context context, View view) {
    UiUtils.captureAndShareView(context, getString(R.string.task_share_title), view);
  }

  /**
   * Queue of task indexes whose completion has not been shown yet; MissionLoadTask fills it, and
   * showNextCompletedTask drains one per refresh.
   */
  private LinkedList<Integer> pendingTaskIds = new LinkedList<>();
  /**
   * True while a point tutorial dialog is open; each dialog's button clears it.
   */
  private boolean tutorialShowing = false;

  /**
   * Takes one queued index per call and marks it shown at once, even when no popup follows. The
   * popup appears only when the index is the current task's. The multiplier comes from the cached
   * overview and defaults to 1 when there is none. Other queued indexes wait for later refreshes.
   */
  private void showNextCompletedTask() {
    if (pendingTaskIds.size() == 0) return;
    int pendingTaskId = pendingTaskIds.poll();
    MissionUtils.markTaskShown(appContext, pendingTaskId);
    int taskMultiplier = 1;
    TaskOverview taskOverview = AccountHelper.getTaskOverview(appContext);
    if (taskOverview != null) {
      taskMultiplier = taskOverview.multiplier;
    }
    if (pendingTaskId == TaskProgress.getCurrentTask(appContext).taskIndex) {
      showTaskCompletedPopup(pendingTaskId, taskMultiplier);
    }
  }

  /**
   * Non-cancellable popup for a finished period. Share opens the completed share card, first
   * fetching the task overview when none is cached, and leaves this popup open behind it. Skip is
   * the only way out and leads to the multiplier popup.
   */
  private void showTaskCompletedPopup(int taskId, final int multiplier) {
    final Dialog dialog     = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.task_completed_popup);

    Window window = dialog.getWindow();
    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);

    ImageView missionIcon = (ImageView) dialog.findViewById(R.id.task_completed_icon);
    missionIcon.setImageResource(MissionUtils.getMissionImageId(TaskProgress.getCurrentPeriodIndex()));
    TextView title = (TextView) dialog.findViewById(R.id.task_completed_title);
    title.setText(getString(R.string.task_completed_title, taskId));
    Button share = (Button) dialog.findViewById(R.id.task_completed_share);
    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TaskOverview taskOverview = AccountHelper.getTaskOverview(appContext);
        if (taskOverview == null) {
          new TaskOverviewSyncTask(appContext).execute();
        } else {
          showShareDialog(true);
        }
      }
    });
    TextView skip = (TextView) dialog.findViewById(R.id.task_completed_skip);
    skip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
        showMultiplierPopup(multiplier);
      }
    });
    dialog.show();
  }

  /**
   * Shows multiplier - 1 in all three switchers, then switches the title to the multiplier after
   * 1000 ms and the two small counters after 1500 ms; with multiplier 3, the display goes from 2
   * to 3. Next offers the lottery popup only when a network is available and the lottery is
   * supported, then closes.
   */
  private void showMultiplierPopup(final int multiplier) {
    final Dialog dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.task_completed_multiplier_popup);
    TextView textView = ((TextView) dialog.findViewById(R.id.task_completed_subtitle));
    textView.setText(getResources().getString(R.string.task_mission_completed_popup_multiplier_subtitle, multiplier));
    multiplierTitleSwitcher = (TextSwitcher) dialog.findViewById(R.id.task_completed_multiplier_title);
    // The factory must be set before setCurrentText, because the switcher builds its text views
    // from it.
    multiplierTitleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
      @Override
      public View makeView() {
        TextView textView = new TextView(getActivity());
        textView.setTextSize(36f);
        textView.setTextColor(getResources().getColor(R.color.warm_orange_color));
        return textView;
      }
    });
    multiplierTitleSwitcher.setCurrentText(multiplier-1+"");

    multiplierSwitcher1 = (TextSwitcher) dialog.findViewById(R.id.task_completed_multiplier1);
    multiplierSwitcher1.setFactory(new ViewSwitcher.ViewFactory() {
      @Override
      public View makeView() {
        TextView textView = new TextView(getActivity());
        textView.setTextSize(16f);
        textView.setTextColor(getResources().getColor(R.color.warm_orange_color));
        return textView;
      }
    });
    multiplierSwitcher1.setCurrentText(multiplier-1+"");
    multiplierSwitcher2 = (TextSwitcher) dialog.findViewById(R.id.task_completed_multiplier2);
    multiplierSwitcher2.setFactory(new ViewSwitcher.ViewFactory() {
      @Override
      public View makeView() {
        TextView textView = new TextView(getActivity());
        textView.setTextSize(16f);
        textView.setTextColor(getResources().getColor(R.color.warm_orange_color));
        return textView;
      }
    });
    multiplierSwitcher2.setCurrentText(multiplier-1+"");
    Button next = (Button) dialog.findViewById(R.id.task_completed_next);
    next.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (NetworkDialogs.isNetworkAvailable(appContext) && SharePreference.getLotterySupported(appContext)) {
          showLotteryPopup();
        }
        dialog.dismiss();
      }
    });
    dialog.show();
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        multiplierTitleSwitcher.setText(multiplier+"");
      }
    }, 1000);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        multiplierSwitcher1.setText(multiplier+"");
        multiplierSwitcher2.setText(multiplier+"");
      }
    }, 1500);

  }

  /**
   * Runs only during period index 1 and while no tutorial dialog is open. It offers a tutorial for
   * each kind of progress that has crossed its threshold and has not been acknowledged: ECG and
   * band at 60 or more, and questionnaire when answered is neither 0 nor -1.
   */
  private void showPointTutorials(TaskProgress task) {
    if (task.taskIndex != 1) return ;
    if (!tutorialShowing) {
      if (task.ecgWorn >= 60 && !SharePreference.getPointTutorial(appContext, "ECG_POINT_TUTORIAL")) {
        showPointTutorial(TUTORIAL_TYPE_ECG);
      }
      if (task.wearTime >= 60 && !SharePreference.getPointTutorial(appContext, "BAND_POINT_TUTORIAL")) {
        showPointTutorial(TUTORIAL_TYPE_BAND);
      }
      if (task.questionnaireAnswered != 0 && task.questionnaireAnswered != -1 &&  !SharePreference.getPointTutorial(appContext, "QUESTIONNAIRE_POINT_TUTORIAL")) {
        showPointTutorial(TUTORIAL_TYPE_QUESTIONNAIRE);
      }
    }
  }

  /**
   * Tutorial kinds for showPointTutorial; each one maps to its own preference key.
   */
  private static final int TUTORIAL_TYPE_ECG = 1;
  private static final int TUTORIAL_TYPE_BAND = 2;
  private static final int TUTORIAL_TYPE_QUESTIONNAIRE = 3;
  /**
   * Fills one non-cancellable dialog for the given kind. Its button dismisses it, clears
   * tutorialShowing and stores the kind's key, the same key showPointTutorials checks. Each
   * tutorial therefore keeps being offered until it is acknowledged once.
   */
  private void showPointTutorial(int type) {
    final Dialog dialog     = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_task_point_tutorial);

    ImageView imageView = (ImageView) dialog.findViewById(R.id.point_tutorial_image_view);
    TextView tutorialTitle = (TextView) dialog.findViewById(R.id.point_tutorial_title);
    TextView tutorialDescription = (TextView) dialog.findViewById(R.id.point_tutorial_description);
    TextView tutorialMultiplier = (TextView) dialog.findViewById(R.id.point_tutorial_multiplier);
    Button next = (Button) dialog.findViewById(R.id.point_tutorial_btn_woohoo);

    switch (type) {
      case TUTORIAL_TYPE_ECG:
        imageView.setImageResource(R.drawable.ic_ecg_at202_notify);
        tutorialTitle.setText(getString(R.string.point_tutorial_ecg_title));
        tutorialDescription.setText(getString(R.string.point_tutorial_ecg_description));
        tutorialMultiplier.setText(getString(R.string.point_tutorial_ecg_multiplier));
        next.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            tutorialShowing= false;
            SharePreference.setPointTutorial(appContext, "ECG_POINT_TUTORIAL", true);
          }
        });
        break;
      case TUTORIAL_TYPE_BAND:
        imageView.setImageResource(R.drawable.ic_band_notify);
        tutorialTitle.setText(getString(R.string.point_tutorial_band_title));
        tutorialDescription.setText(getString(R.string.point_tutorial_band_description));
        tutorialMultiplier.setText(getString(R.string.point_tutorial_band_multiplier));
        next.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            tutorialShowing = false;
            SharePreference.setPointTutorial(appContext, "BAND_POINT_TUTORIAL", true);
          }
        });
        break;
      case TUTORIAL_TYPE_QUESTIONNAIRE:
        imageView.setImageResource(R.drawable.ic_questionnaire_notify);
        tutorialTitle.setText(getString(R.string.point_tutorial_questionnaire_title));
        tutorialDescription.setText(getString( R.string.point_tutorial_questionnaire_description));
        tutorialMultiplier.setText(getString( R.string.point_tutorial_questionnaire_multiplier));
        next.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            tutorialShowing = false;
            SharePreference.setPointTutorial(appContext, "QUESTIONNAIRE_POINT_TUTORIAL", true);
          }
        });
        break;
      default:
        break;
    }
    dialog.show();
    // Set after show, so showPointTutorials skips while this dialog is open.
    tutorialShowing = true;
  }

  /**
   * Fetches the task overview for the share button and opens the completed share card when done,
   * whatever the result; showShareDialog shows a dash for the completed count if the overview is
   * still null. Cancellation shows nothing.
   */
  private class TaskOverviewSyncTask extends GetTaskOverviewTask {
    private TaskOverviewSyncTask(Context context) {
      super(context);
    }

    @Override
    protected void onCancelled() {
      // Do nothing
    }

    @Override
    protected void onPostExecute(TaskOverview taskOverview) {
      showShareDialog(true);
    }
  }

  /**
   * Tells the user how many lottery chances were earned. The count comes from the activity's
   * newest lottery response when it has a last mission, otherwise from lotteryChances.
   */
  private void showLotteryPopup() {
    final Dialog dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.task_completed_lottery_popup);

    Window window = dialog.getWindow();
    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);

    TextView lotteryText = (TextView) dialog.findViewById(R.id.task_completed_lottery_text);
    RespNewLotteryChance respNewLotteryChance =  mainActivity.getNewLotteryChance();
    if(respNewLotteryChance != null && respNewLotteryChance.last_mission != null) {
      lotteryText.setText(getString(R.string.task_completed3_message2, respNewLotteryChance.last_mission.chances));
    } else {
      lotteryText.setText(getString(R.string.task_completed3_message2, lotteryChances));
    }

    Button next = (Button) dialog.findViewById(R.id.task_completed_lottery_done);
    next.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Sets the lottery banner from the activity's lottery response. A last mission with chances not
   * yet drawn (lottery_tag 0) comes first: before its draw window the banner shows a countdown,
   * and inside the window it enables the draw. Otherwise, a current mission with chances shows a
   * countdown until its window closes. In any other case the banner is hidden.
   */
  public void showLotteryChance() {
    if (!SharePreference.getLotterySupported(mainActivity)) {
      lotteryLayout.setVisibility(View.GONE);
      return;
    }

    RespNewLotteryChance newLotteryChance =  mainActivity.getNewLotteryChance();
    // With no response yet, the banner stays as it was until the next refresh.
    if (newLotteryChance == null) {
      return;
    }
    long now = System.currentTimeMillis();
    LotteryChance lastMission = newLotteryChance.last_mission;
    // Stored even when null, so the extras always carry the latest response.
    lotteryChanceBundle.putSerializable("LOTTERY_CHANCE", lastMission);

    if (lastMission != null && lastMission.mission_num > 0
        && lastMission.lottery_tag == 0 && lastMission.chances > 0) {
      long[] drawBounds = TaskProgress.getWindowBounds(lastMission.mission_num);
      if (now < drawBounds[0]) {
        lotteryLayout.setVisibility(View.VISIBLE);
        lotteryState.putBoolean("LOTTERY_STARTED", false);
        lotteryState.putInt("MISSION_NUMBER", TaskProgress.getCurrentPeriodIndex());
        lotteryText.setVisibility(View.VISIBLE);
        // Minutes until the window opens, by integer division; 90 minutes 30 seconds gives 90.
        showLotteryCountdown((drawBounds[0] - now) / (60 * 1000), drawBounds[0], now, lastMission.chances, lastMission.mission_num);
        lotteryCountdownText.setTextColor(getResources().getColor(R.color.light_green));
        return;
      } else if (now >= drawBounds[0] && now < drawBounds[1]) {
        lotteryLayout.setVisibility(View.VISIBLE);
        lotteryLayout.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            Intent lotteryIntent = new Intent(mainActivity, Lottery1Activity.class);
            lotteryIntent.putExtras(lotteryState);
            lotteryIntent.putExtras(lotteryChanceBundle);
            mainActivity.startActivityForResult(lotteryIntent, 16173);
          }
        });
        lotteryState.putBoolean("LOTTERY_STARTED", true);
        lotteryState.putInt("MISSION_NUMBER", TaskProgress.getCurrentPeriodIndex());
        lotteryBravoView.setEnabled(true);
        lotteryText.setVisibility(View.VISIBLE);
        lotteryCountdownText.setText(getString(R.string.lottery_startup_draw_now));
        lotteryCountdownText.setTextColor(getResources().getColor(R.color.bright_pink));
        // The auto-launch flag is persisted, so the lottery screen opens on its own only once. The
        // flag stays set until a refresh falls through to the hidden banner below.
        if(!SharePreference.getLotteryNotification(appContext)) {
          SharePreference.setLotteryNotification(appContext, true);
          Intent lotteryIntent = new Intent(mainActivity, Lottery1Activity.class);
          // Launched without the bundles that a tap on the banner passes.
          mainActivity.startActivityForResult(lotteryIntent, 16173);
        }
        return;
      }
    }

    LotteryChance curMission = newLotteryChance.cur_mission;
    if (curMission != null && curMission.mission_num > 0 && curMission.chances > 0) {
      long[] drawBounds = TaskProgress.getWindowBounds(curMission.mission_num);
      if (now < drawBounds[1]) {
        lotteryLayout.setVisibility(View.VISIBLE);
        lotteryState.putBoolean("LOTTERY_STARTED", false);
        lotteryText.setVisibility(View.VISIBLE);
        showLotteryCountdown((drawBounds[0] - now) / (60 * 1000), drawBounds[0], now, curMission.chances, curMission.mission_num);
        lotteryCountdownText.setTextColor(getResources().getColor(R.color.light_green));
        return;
      }
    }
    // Clearing the flag here lets the next open window launch the lottery on its own again.
    lotteryLayout.setVisibility(View.GONE);
    if (SharePreference.getLotteryNotification(appContext)) {
      SharePreference.setLotteryNotification(appContext, false);
    }
  }

  /**
   * Stores the chance count for showLotteryPopup, then formats the remaining minutes. Under 1440
   * it uses hours and minutes (90 gives 1 h 30 min); otherwise days and hours (1500 gives h = 25,
   * so 1 day 1 h). A tap opens the info dialog with the same timestamps and mission.
   */
  private void showLotteryCountdown(long remainingMinutes, final long targetTimestamp, final long nowTimestamp, final int chances, final int missionNum) {
    lotteryChances = chances;
    // The count is stored even when detached; only the string and view work is skipped.
    if (!isAdded()) return;
    if (remainingMinutes < 24 * 60) {
      lotteryCountdownText.setText(
          getString(R.string.time_left, getString(R.string.time_hr_min, remainingMinutes / 60, remainingMinutes % 60)));
    } else {
      long h = remainingMinutes / 60;
      lotteryCountdownText.setText(
          getString(R.string.time_left, getString(R.string.time_day_hr, h / 24, h % 24)));
    }
    lotteryLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showLotteryInfoDialog(targetTimestamp, nowTimestamp, chances, missionNum);
      }
    });
  }


  /**
   * Shows the time to the draw and which conditions of the given mission are met. The time is
   * split from the millisecond difference: 90,060,000 ms gives hours = 25 and minutes = 1501,
   * shown as 1 day, 1 hour and 1 minute. A zero target leaves the dialog's default texts.
   */
  private void showLotteryInfoDialog (final long targetTimestamp, final long nowTimestamp, final int chances, int missionNum) {
    final Dialog dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.fragment_lottery_info);
    Window window = dialog.getWindow();
    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);

    TextView dayText = (TextView) dialog.findViewById(R.id.lottery_info_day);
    TextView hourText = (TextView) dialog.findViewById(R.id.lottery_info_hour);
    TextView minText = (TextView) dialog.findViewById(R.id.lottery_info_min);
    if (targetTimestamp != 0) {
      long ms = targetTimestamp - nowTimestamp;
      int hours = (int) (ms / (1000 * 60 * 60));
      int minutes = (int) (ms / (1000 * 60));
      dayText.setText(String.valueOf(hours / 24));
      hourText.setText(String.valueOf(hours % 24));
      minText.setText(String.valueOf(minutes % 60));
    }

    // The item fields are rebound to this dialog before showLotteryTask writes to them.
    startupItemText1 = (TextView) dialog.findViewById(R.id.tv_lottery_startup_item1);
    startupItemText2 = (TextView) dialog.findViewById(R.id.tv_lottery_startup_item2);
    startupItemText3 = (TextView) dialog.findViewById(R.id.tv_lottery_startup_item3);
    startupItemText4 = (TextView) dialog.findViewById(R.id.tv_lottery_startup_item4);
    startupItemText5 = (TextView) dialog.findViewById(R.id.tv_lottery_startup_item5);

    startupItemCheck1 = (ImageView) dialog.findViewById(R.id.lottery_info_item_check_1);
    startupItemCheck2 = (ImageView) dialog.findViewById(R.id.lottery_info_item_check_2);
    startupItemCheck3 = (ImageView) dialog.findViewById(R.id.lottery_info_item_check_3);
    startupItemCheck4 = (ImageView) dialog.findViewById(R.id.lottery_info_item_check_4);
    startupItemCheck5 = (ImageView) dialog.findViewById(R.id.lottery_info_item_check_5);

    TextView txtCountFrom1To5 = (TextView) dialog.findViewById(R.id.lottery_info_count);
    String lotteryInfo = getString(R.string.lottery_startup_count, chances);
    setNumbersHighlighted(txtCountFrom1To5, lotteryInfo);
    Button doneButton = (Button) dialog.findViewById(R.id.lottery_startup_done);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    showLotteryTask(TaskProgress.getTask(getContext(), missionNum));
    dialog.show();
  }

  /**
   * Styles every run of digits in the text with colour, bold and 1.2× size. In a text such as "3
   * of 5", both 3 and 5 are styled, while the rest keeps the view's style.
   */
  private void setNumbersHighlighted(TextView target, String display) {
    String numRegex = "[0-9]+";
    Pattern pattern = Pattern.compile(numRegex);
    Matcher matcher = pattern.matcher(display);
    SpannableStringBuilder builder = new SpannableStringBuilder(display);

    while(matcher.find()) {
      builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.light_sea_green)),
          matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      builder.setSpan(new StyleSpan(Typeface.BOLD),
          matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      builder.setSpan(new RelativeSizeSpan(1.2f),
          matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    target.setText(builder);
  }

  /**
   * Ticks each lottery condition the mission meets. Item 1 needs ecgWorn of 60 or more but does
   * not count toward completion. Items 2 to 4 need wear, ECG and questionnaire progress of 100 or
   * more, and item 5 is ticked only when all three are. Unmet items keep the layout's default
   * colour and hidden tick.
   */
  private void showLotteryTask(TaskProgress lotteryTask) {
    boolean unfinished = false;
    Logger.logDebug("lotteryTask.ecgWornInMinutes:"
         + lotteryTask.ecgWorn);

    if (lotteryTask.ecgWorn >= 60) {
      startupItemCheck1.setVisibility(View.VISIBLE);
      startupItemText1.setTextColor(ContextCompat.getColor(appContext, R.color.md_grey_900));
    }
    if (lotteryTask.wearProgress >= 100) {
      startupItemCheck2.setVisibility(View.VISIBLE);
      startupItemText2.setTextColor(ContextCompat.getColor(appContext, R.color.md_grey_900));
    } else {
      unfinished = true;
    }
    if (lotteryTask.ecgProgress >= 100) {
      startupItemCheck3.setVisibility(View.VISIBLE);
      startupItemText3.setTextColor(ContextCompat.getColor(appContext, R.color.md_grey_900));
    } else {
      unfinished = true;
    }
    if (lotteryTask.questionnaireProgress >= 100) {
      startupItemCheck4.setVisibility(View.VISIBLE);
      startupItemText4.setTextColor(ContextCompat.getColor(appContext, R.color.md_grey_900));
    } else {
      unfinished = true;
    }
    if (!unfinished) {
      startupItemCheck5.setVisibility(View.VISIBLE);
      startupItemText5.setTextColor(ContextCompat.getColor(appContext, R.color.md_grey_900));
    }
  }

  /**
   * Fetches the point total. On result 0 it parses totalPoints, a string from the base task, and
   * shows it. A value that fails to parse, or any non-zero result, leaves the displayed points
   * unchanged.
   */
  private class PointLevelRequest extends  GetPointLevelTask {
    private PointLevelRequest() {
      super(appContext);
    }
    @Override protected void onPostExecute(Integer result) {
      if (result == 0) {
        try {
          int totalPointsInt = Integer.parseInt(totalPoints);
          pointText.setText(String.valueOf(totalPointsInt));
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Shows the locally cached points at once, then starts a MissionLoadTask that redraws the whole
   * task state. Does nothing before the task starts.
   */
  private void updateInfo() {
    Logger.logDebug("updateInfo");
    if (!taskStarted) return;
    int points = AccountHelper.getTaskPoints(appContext);
    pointText.setText(String.valueOf(points));
    new MissionLoadTask().execute();
  }

  private void onTaskHidden() {
  }

  /**
   * Runs the activity's showcase over eight steps. The four arrays are parallel: step i uses
   * layout i, target view i, title i and message i, so a new step must be added at the same
   * position in all four. Clears the pending flag so each request runs the tutorial once.
   */
  public void showTaskTutorial() {
    mainActivity.showShowcase(new int[]{
        R.layout.main_showcase_task_up,
        R.layout.main_showcase_task_down,
        R.layout.main_showcase_task_center,
        R.layout.main_showcase_task_up,
        R.layout.main_showcase_task_center,
        R.layout.main_showcase_task_center,
        R.layout.main_showcase_task_center,
        R.layout.main_showcase_task_center}, new int[]{
        R.id.mission_tutorial_layout,
        R.id.task_mission2_meter,
        R.id.task_mission1_meter,
        R.id.task_mission3_framelayout,
        R.id.task_point,
        R.id.task_lottery,
        R.id.current_title_archive,
        R.id.current_title_guide},
    new String[] {getString(R.string.tutorial_task_title_1),getString(R.string.tutorial_task_title_2),getString(R.string.tutorial_task_title_3),getString(R.string.tutorial_task_title_4), getString(R.string.tutorial_task_title_5), getString(R.string.tutorial_task_title_6), getString(R.string.tutorial_task_title_7), getString(R.string.tutorial_general_title)},
    new String[] {getString(R.string.tutorial_task_message_1),getString(R.string.tutorial_task_message_2),getString(R.string.tutorial_task_message_3),getString(R.string.tutorial_task_message_4), getString(R.string.tutorial_task_message_5), getString(R.string.tutorial_task_message_6), getString(R.string.tutorial_task_message_7), getString(R.string.tutorial_general_message)},
        "TASK_TUTORIAL", lotteryLayout, progressLayout, taskCompletedLayout);
    MainActivity.taskTutorialPending = false;

  }

}
