/*
 * Runs the main tab in two modes: a startup page that shows a server countdown or a start button,
 * and, once startup is done, three pages (character, progress, prizes) chosen through index
 * buttons. refreshData first draws cached values from AccountHelper, then, when the network is up,
 * starts async tasks whose onPostExecute draws the server results. Four loading flags guarded by
 * loadingLock decide whether the shared loading bar is visible: each task sets its flag before it
 * runs and clears it when it ends, and hides the bar only when no other flag is set. The host
 * calls onShown, onHidden and onRefresh, and the attached flag lets refreshes run only between
 * onShown and onHidden or onDetach.
 */
package com.ralsavik.tcm.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.about.AboutLabActivity;
import com.ralsavik.tcm.activities.lottery.EditShippingActivity;
import com.ralsavik.tcm.activities.lottery.LotteryOverviewAdapter;
import com.ralsavik.tcm.activities.news.NewsActivity;
import com.ralsavik.tcm.activities.tasks.AchievementAdapter;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.sharing.SharingDialog;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcm.util.LevelUtils;
import com.ralsavik.tcm.util.MissionUtils;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.views.TcmTaskItem;
import com.ralsavik.tcm.views.progress.LevelProgressAnimation;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.Achievements;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.models.localstore.TaskOverview;
import com.ralsavik.tcmmodule.network.GetAchievementsTask;
import com.ralsavik.tcmmodule.network.GetLotteryOverviewTask;
import com.ralsavik.tcmmodule.network.GetPointLevelTask;
import com.ralsavik.tcmmodule.network.GetTaskCountdownTask;
import com.ralsavik.tcmmodule.network.GetTaskOverviewTask;
import com.ralsavik.tcmmodule.network.GetTaskStartTask;
import com.ralsavik.tcmmodule.network.ServerApiExploreTcm;
import com.ralsavik.tcmmodule.network.models.RespLoadLabPage;
import com.ralsavik.tcmmodule.network.models.RespMissionStatistics;
import com.ralsavik.tcmmodule.network.models.mission_statistics;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.crosswall.lib.coverflow.core.PagerContainer;

/**
 * Fragment for the TCM tab.
 */
public class TcmFragment extends Fragment implements MainTabListener {
    /**
     * Static, so it is shared by every instance. It is set when a countdown request is launched
     * and cleared in TaskCountdownTask.onPostExecute. While it is set, checkTaskStart, which runs
     * from onShown and from the network receiver, does not launch a second request.
     */
    private static boolean taskStartPending = false;
    /**
     * Static flag that is true while a point-increase animation runs. It is cleared when the
     * fade-out ends and in onResume. showPoints returns early while it is set, so a total that
     * arrives during an animation is dropped, not queued.
     */
    private static boolean pointsAnimating = false;
    /**
     * Set by showAchievements from the adapter's group count. switchAchievementTab reads it to
     * choose between the list and the empty layout on tab 0.
     */
    private static boolean hasAchievements;

    /**
     * Second adapter over the same achievements and icon list, built with the false flag for the
     * second list column.
     */
    private AchievementAdapter column2Adapter;
    /**
     * Kept as a field so the confirm and share callbacks can restyle and dismiss the same dialog
     * later.
     */
    private ConfirmDialog rewardDialog;
    /**
     * Built on confirm from a capture of the reward dialog's content, and dismissed by its own
     * back callback.
     */
    private SharingDialog shareDialog;
    private LinearLayout achievementTabLayout;
    private LinearLayout flasksTabLayout;
    private LinearLayout flasksContentLayout;

    private ImageView flasksTriangle;
    private ImageView achievementTriangle;

    private FrameLayout flasksEmptyView;
    private FrameLayout flasksDataView;
    private RecyclerView flasksRecyclerView;

    private PagerContainer progressPager;
    private ScrollView progressScroll;

    private TextView missionText;
    private LinearLayout rankingBar;
    private View progressLine;
    private TextView rankingText;
    private ImageView completedImage;
    private TextView completedText;
    private TextView bandText;
    private TextView ecgText;
    private TextView pointsText;
    private View completedRaw;
    private View bandRaw;
    private View ecgRaw;
    private View pointsRaw;

    private RecyclerView giftRecyclerView;
    private LotteryOverviewAdapter lotteryAdapter;
    private View prizesEmptyView;
    private FrameLayout myGiftLayout;
    private LinearLayout notShippingLayout;

    /**
     * Set in onCreateView and true only for country code "CN". It makes the reward dialog use the
     * title_cn and content_cn texts.
     */
    private boolean isChineseLocale;

    private TextView pointsNextLevelText;
    private ProgressBar levelProgressBar;
    private TextView pointIncreaseText;

    /**
     * Loaded from preferences in onCreateView and set true by markStartupComplete. It decides
     * whether the pages are bound, which branch onShown takes, and whether onRefresh and the
     * network receiver refresh data or retry startup.
     */
    private boolean startupDone;

    /**
     * Root layout whose background color setPageBackground changes for each page.
     */
    private View tcmLayout;

    /** Character views */
    private TextView characterTitle;
    private TextView characterPoints;
    private TextView achievementsCountText;
    private TextView multiplierText;
    private TextView tasksCountText;
    private ImageView characterLevelImage;
    private TextView networkHintView;

    private LinearLayout noAchievementLayout;
    private LinearLayout achievementLayout;
    private ExpandableListView achievementList;
    private ExpandableListView achievementListColumn2;
    private AchievementAdapter achievementAdapter;

    /**
     * Application context captured in onCreateView. It is used for receiver registration,
     * preferences and network checks, and stays null until onCreateView runs.
     */
    private Context context = null;

    private MainActivity mainActivity = null;

    /**
     * Created in onCreateView on the main thread. It posts the delayed first refresh, the tutorial
     * and the ranking bar rebuild.
     */
    private Handler handler = null;


    public static TcmFragment newInstance() {
        return new TcmFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locale and preferences are read before inflation, so onViewCreated already knows whether
        // to bind the three pages.
        context = getActivity().getApplicationContext();
        Configuration config = context.getResources().getConfiguration();
        // Only an exact "CN" country code selects the Chinese achievement texts; every other
        // country, including an empty one, does not.
        String currentCountry = config.locale.getCountry();
        if (currentCountry.equals("CN")) isChineseLocale = true;
        else {
            isChineseLocale = false;
        }
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        startupDone = SharePreference.getTcmStartup(context);
        handler = new Handler();
        return inflater.inflate(R.layout.tcm, container, false);
    }

    @Override
    public void onDetach() {
        Logger.logDebug("onDetach");
        super.onDetach();
        // Clearing attached makes refreshRunnable and onRefresh do nothing once the fragment is
        // detached, even if a delayed refresh is still queued.
        attached = false;
    }

    /**
     * Indexed 0 character, 1 progress, 2 prizes, in the same order as pagerIndexViews. It stays
     * null until setupViews runs.
     */
    private View[] pageViews = null;

    private View rootView = null;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The startup views are bound every time, because the startup page can be shown before
        // startup is done. The page views are bound here only when startup is already done;
        // otherwise beginStartup binds them later.
        rootView = view;
        networkHintView = (TextView) view.findViewById(R.id.tcm_network_hint);
        startupView = view.findViewById(R.id.tcm_startup);
        loadingBar = (ProgressBar)view.findViewById(R.id.tcm_loading);
        startupGoButton = (Button) view.findViewById(R.id.tcm_startup_go);
        daysText = (TextView) view.findViewById(R.id.startup_days);
        hoursText = (TextView) view.findViewById(R.id.startup_hours);
        minutesText = (TextView) view.findViewById(R.id.startup_minutes);
        if (startupDone)
            setupViews(view);
    }

    /**
     * Binds the three pages and their index buttons. It must run before showPage, which reads
     * pageViews and pagerIndexViews. Every page starts GONE, and showPage reveals one of them. It
     * is called from onViewCreated when startup is already done, or from beginStartup.
     */
    private void setupViews(View view) {
        tcmLayout = view.findViewById(R.id.tcm_layout);
        pagerIndexView = view.findViewById(R.id.tcm_pager_index);
        pagerIndexViews = new View[TCM_PAGE_COUNT];
        pagerIndexViews[0] = view.findViewById(R.id.tcm_pager_index_1);
        pagerIndexViews[1] = view.findViewById(R.id.tcm_pager_index_2);
        pagerIndexViews[2] = view.findViewById(R.id.tcm_pager_index_3);
        pageViews = new View[TCM_PAGE_COUNT];
        pageViews[0] = view.findViewById(R.id.tcm_character);
        pageViews[1] = view.findViewById(R.id.tcm_progress);
        pageViews[2] = view.findViewById(R.id.tcm_prizes);
        bindCharacterViews(pageViews[0]);
        setupProgressPager(pageViews[1]);
        setupPrizes(pageViews[2]);
        for (int i = 0; i < TCM_PAGE_COUNT; i++) {
            // The loop variable is copied into a final local so that each click listener opens its
            // own page index.
            final int index = i;
            pagerIndexViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPage(index);
                }
            });
            pageViews[i].setVisibility(View.GONE);
        }
        pagerIndexView.setVisibility(View.VISIBLE);

        // The list fields are assigned inside bindCharacterViews, so these indicator calls must
        // come after bindCharacterViews above; calling them earlier would dereference null.
        achievementList.setGroupIndicator(null);
        achievementList.setChildIndicator(null);
        achievementListColumn2.setGroupIndicator(null);
        achievementListColumn2.setChildIndicator(null);
    }

    /**
     * The host calls this when the tab becomes visible. It inflates the top bar, restores the
     * loading bar from the current flags, and then either shows page 0 and schedules a refresh 800
     * ms later, or shows the startup page and checks the server countdown. attached is set at the
     * very end, which is before the delayed refresh runs and checks it.
     */
    @Override
    public void onShown(final MainActivity activity) {
        Logger.logDebug("onMainAttach");
        AnalyticsTracker.trackTcm("MAIN_TCM");
        View topBar = activity.inflateTopBar(R.layout.topbar_tcm);
        View guideLink = topBar.findViewById(R.id.tcm_title_guide);
        guideLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AboutLabActivity.class);
                activity.startActivity(intent);
            }
        });
        boolean loading;
        // Read under loadingLock, the same lock every task holds while it sets or clears these
        // flags, so the bar reflects all four flags together.
        synchronized (loadingLock) {
            if (userLoading || labLoading || missionLoading || lotteryLoading)
                loading = true;
            else
                loading = false;
        }
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        newsButton = (ImageButton)topBar.findViewById(R.id.tcm_title_news);
        newsHintView = topBar.findViewById(R.id.tcm_title_news_hint);
        if (startupDone) {
            ensureStartup();
            showPage(0);
            // The delayed refresh checks attached when it runs, and attached is set true at the
            // end of this method.
            handler.postDelayed(refreshRunnable, 800);
        } else {
            showStartupPage(true);
            // Calls ensureStartup when the task is already started locally; otherwise it requests
            // the countdown or shows the no-network countdown.
            checkTaskStart();
        }
        // The news button appears only when the cached news list has at least one entry; a null
        // list counts as empty.
        List<News> list = ProviderQueries.getNewsList(context);
        if (list == null || list.size() == 0)
            newsButton.setVisibility(View.GONE);
        else
            newsButton.setVisibility(View.VISIBLE);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity)getActivity();
                // News opens through the host activity with a fixed request code.
                activity.startActivityForResult(new Intent(activity, NewsActivity.class), 16180);
            }
        });
        // Needs newsHintView, which is assigned a few lines above from the new top bar.
        updateNewsHint(activity);
        attached = true;
    }

    /**
     * When startup is done, hides the startup page and, if the host has a tutorial pending, shows
     * the tutorial after 500 ms. Otherwise the task has started on the server but not locally, so
     * the countdown is hidden and the Go button is shown. A click disables the button, and
     * TaskStartTask enables it again when it finishes.
     */
    private void ensureStartup() {
        if (startupDone) {
            showStartupPage(false);
            if (mainActivity.tutorialPending)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTutorial();
                    }
                }, 500);
        } else {
            showStartupPage(true);
            rootView.findViewById(R.id.startup_countdown).setVisibility(View.GONE);
            startupGoButton.setVisibility(View.VISIBLE);
            startupGoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStartupGoClicked();
                    startupGoButton.setEnabled(false);
                }
            });
        }
    }

    /**
     * If the device is not configured yet, opens DeviceSettingActivity for a result and returns
     * without marking startup. Otherwise it binds the pages, fades the startup view out, and at
     * the end of the fade shows page 0, hides the startup page and runs the tutorial.
     */
    private void beginStartup() {
        if (! DeviceUtils.isDeviceConfigured(mainActivity)) {
            Intent intent = new Intent(mainActivity, DeviceSettingActivity.class);
            mainActivity.startActivityForResult(intent, 16168);
            return;
        }
        // The pages are bound before the animation starts, because onAnimationEnd calls showPage,
        // which needs pageViews.
        setupViews(rootView);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showPage(0);
                showStartupPage(false);
                mainActivity.tutorialPending = true;
                showTutorial();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startupView.startAnimation(animation);
        // Startup is persisted right away, not when the fade ends, so it is recorded even if the
        // animation callback never fires.
        markStartupComplete();
    }

    /**
     * Records startup in every place that reads it: the local flag, the static flag on
     * MainActivity, TaskProgress, preferences and the tutorial state. It then runs the login sync
     * on a new background thread so that the sync does not block the UI thread.
     */
    private void markStartupComplete() {
        startupDone = true;
        MainActivity.taskStarted = true;
        TaskProgress.setStarted();
        SharePreference.setTcmStartup(getActivity(), true);
        AccountHelper.setTutorialStateChanged(getActivity(), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSyncTask.startLoginSync(getContext());
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a flag left over from an animation whose end callback did not run, so the next
        // showPoints is not skipped.
        pointsAnimating = false;
    }

    /**
     * The title and level icon start from the last level known in preferences, and showPoints
     * overwrites them once a points total is shown. The flasks and achievement sections start in
     * their empty state until data arrives.
     */
    private void bindCharacterViews(View page) {
        //show user level title
        int level = SharePreference.getLastKnownLevel(getContext());
        characterTitle = (TextView)page.findViewById(R.id.tcm_character_title);
        characterTitle.setText(getString(R.string.tcm_level, level) + "\n" + LevelUtils.getLevelName(getActivity(), level));


        characterPoints = (TextView)page.findViewById(R.id.tcm_character_points);
        pointsNextLevelText = (TextView) page.findViewById(R.id.tcm_points_next_level);
        pointIncreaseText = (TextView) page.findViewById(R.id.tcm_character_point_increase);
        levelProgressBar = (ProgressBar) page.findViewById(R.id.lab_level_progress);
        achievementsCountText = (TextView)page.findViewById(R.id.tcm_character_achievements);
        multiplierText = (TextView)page.findViewById(R.id.tcm_character_multiplier);
        tasksCountText = (TextView)page.findViewById(R.id.tcm_character_tasks);
        characterLevelImage = (ImageView) page.findViewById(R.id.tcm_character_level);
        characterLevelImage.setImageResource(LevelUtils.getLevelIconRes(level));

        noAchievementLayout = (LinearLayout)page.findViewById(R.id.no_achievement_layout);
        achievementLayout = (LinearLayout)page.findViewById(R.id.achievement_layout);
        achievementTriangle = (ImageView) page.findViewById(R.id.triangle_achievements);

        achievementTabLayout = (LinearLayout)page.findViewById(R.id.achievement_tab_layout);
        achievementTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAchievementTab(0);
            }
        });
        flasksTriangle = (ImageView) page.findViewById(R.id.triangle_flasks);
        flasksContentLayout = (LinearLayout)page.findViewById(R.id.flasks_tab_content_layout);
        flasksTabLayout = (LinearLayout)page.findViewById(R.id.flasks_tab_layout);
        flasksTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAchievementTab(1);
            }
        });
        flasksEmptyView = (FrameLayout)page.findViewById(R.id.flasks_tab_content_empty);
        flasksDataView = (FrameLayout)page.findViewById(R.id.flasks_tab_content_data);
        flasksRecyclerView = (RecyclerView)page.findViewById(R.id.flasks_tab_recycler_view);
        flasksRecyclerView.setHasFixedSize(true);

        // The flask images are laid out in four columns.
        GridLayoutManager manager = new GridLayoutManager(context, 4);
        flasksRecyclerView.setLayoutManager(manager);

        flasksEmptyView.setVisibility(View.VISIBLE);
        flasksDataView.setVisibility(View.GONE);

        noAchievementLayout.setVisibility(View.VISIBLE);
        achievementLayout.setVisibility(View.GONE);

        achievementList = (ExpandableListView) page.findViewById(R.id.achievement_expandable_listView);
        achievementListColumn2 = (ExpandableListView) page.findViewById(R.id.achievement_expandable_listView_column_2);
    }

    /**
     * The task array must not be null; a null array throws NullPointerException, and
     * showTaskOverview catches it. Example: tasks with complete values 1, 0, 1 give two image ids,
     * in that order.
     */
    private LinkedList<Integer> collectCompletedTasks(TaskOverview.TaskProgress[] taskList) {
        LinkedList<Integer> list = new LinkedList<Integer>();
        for (TaskOverview.TaskProgress task : taskList) {
            // Only tasks with complete == 1 count. The list holds one flask image per completed
            // task, in task order, and repeats are kept.
            if (task.complete == 1) {
                int imageId = MissionUtils.getMissionImageId(task.task_id);
                list.add(imageId);
            }
        }
        return list;
    }

    /**
     * Tab 0 shows the achievement list, or its empty layout when hasAchievements is false, and
     * hides the flasks content. Tab 1 shows the flasks and hides both achievement layouts. The
     * triangles mark the active tab. Any other index changes nothing.
     */
    private void switchAchievementTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                if (hasAchievements) {
                    noAchievementLayout.setVisibility(View.GONE);
                    achievementLayout.setVisibility(View.VISIBLE);
                }
                else {
                    noAchievementLayout.setVisibility(View.VISIBLE);
                    achievementLayout.setVisibility(View.GONE);
                }

                flasksContentLayout.setVisibility(View.GONE);
                flasksTriangle.setVisibility(View.GONE);
                achievementTriangle.setVisibility(View.VISIBLE);
                break;
            case 1:
                flasksContentLayout.setVisibility(View.VISIBLE);
                flasksTriangle.setVisibility(View.VISIBLE);
                achievementTriangle.setVisibility(View.GONE);

                achievementLayout.setVisibility(View.GONE);
                noAchievementLayout.setVisibility(View.GONE);
                break;
            default:
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered with the application context on every start and removed in onStop, so
        // connectivity changes are handled only while the fragment is started.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }

    /**
     * Opens a file by name from the app's private storage and decodes it. It returns null when
     * opening throws, and decodeStream itself returns null for data it cannot decode.
     */
    public Bitmap loadIconBitmap(Context context, String filename) {
        Bitmap bitmap = null;
        try {
            FileInputStream is = context.openFileInput(filename);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    /**
     * With data, builds both adapters and the count, and may show one reward dialog. Reward is
     * true only from AchievementsTask, so a reward appears only for server results, never for the
     * cached copy drawn by refreshData. With null data, a fetch starts only when reward is false
     * and the network is up, so a null server result does not start another fetch.
     */
    private void showAchievements(Achievements achievements, boolean reward) {
        if (achievements != null) {
            ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
            for (Achievements.Achievement achievement : achievements.achievementList) {
                Bitmap bitmap = loadIconBitmap(getActivity(), achievement.iconFileName);
                if (bitmap == null)
                    Logger.logDebug("icon bitmap = null");
                // Null bitmaps are still added, so that icons.get(i) always matches
                // achievementList.get(i).
                icons.add(bitmap);
            }

            achievementAdapter = new AchievementAdapter(getContext(), achievements, icons, true);
            column2Adapter = new AchievementAdapter(getContext(), achievements, icons, false);

            achievementsCountText.setText(String.valueOf(achievements.getCount()));

            // No new reward is offered while a reward dialog is open. Each call moves the seen
            // count forward by at most one. Example: seen 2 and count 4 give seen 3, which is
            // stored, and the dialog shows achievementList.get(2). Cancelling calls refreshData,
            // whose AchievementsTask offers the next one.
            if (!rewardShowing) {
                seenAchievementCount = achievements.seen_achieve;
                if (seenAchievementCount < achievements.getCount() && reward) {
                    ++seenAchievementCount;
                    achievements.setSeenAchieve(seenAchievementCount);
                    // The new seen count is stored before the dialog opens, so the same
                    // achievement is not offered again on a later call.
                    AccountHelper.setAchievements(context, achievements);
                    Achievements.Achievement achievement = achievements.achievementList.get(seenAchievementCount - 1);
                    String title = achievement.title;
                    String content = achievement.content;
                    if (isChineseLocale) {
                        title = achievement.title_cn;
                        content = achievement.content_cn;
                    }
                    showAchievementReward(title, content, icons.get(seenAchievementCount - 1), seenAchievementCount - 1);
                }
            }

            // Both branches select tab 1 (flasks). hasAchievements only changes what tab 0 shows
            // later.
            if (achievementAdapter.getGroupCount() > 0) {
                hasAchievements = true;
                switchAchievementTab(1);
            } else {
                hasAchievements = false;
                switchAchievementTab(1);
            }

            achievementList.setAdapter(achievementAdapter);
            achievementListColumn2.setAdapter(column2Adapter);
        } else if (!reward && NetworkDialogs.isNetworkAvailable(context)) {
            AchievementsTask task = new AchievementsTask(context);
            task.execute();
        }
    }

    /**
     * Sets rewardShowing, which blocks further rewards until cancel. Confirm restyles the dialog
     * to the colored theme and opens a share dialog built from a capture of its content; back in
     * the share dialog restores the white theme. Cancel closes the reward, clears the flag and
     * refreshes.
     */
    private void showAchievementReward(String title, String msg, Bitmap bitmap, int position) {
        rewardShowing = true;

        rewardDialog = new ConfirmDialog(getContext(), title, msg);
        rewardDialog.init(getContext());
        rewardDialog.setImage(bitmap);
        // The confirm and cancel labels are literal text, not string resources.
        rewardDialog.setConfirmText("太好了，我要分享!");
        rewardDialog.setCancelText("下次吧");

        rewardDialog.show();

        rewardDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                rewardDialog.setBackgroundColor(getContext().getResources().getColor(R.color.light_cornflower_blue));
                rewardDialog.setTitleText(getContext().getString(R.string.tcm_character_achievement_title), getContext().getResources().getColor(R.color.white));
                rewardDialog.setTextColor(getContext().getResources().getColor(R.color.white));

                // The capture is taken after the restyle above, so the shared image shows the
                // colored version of the dialog.
                shareDialog = new SharingDialog(getContext(), UiUtils.captureView(rewardDialog.getContentView()));
                shareDialog.setListener(new SharingDialog.ShareActionListener() {
                    @Override
                    public void onShare() {
                        UiUtils.shareView(getContext(), title, shareDialog.getShareView());
                    }

                    @Override
                    public void onBack() {
                        rewardDialog.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                        rewardDialog.setTitleText(getContext().getString(R.string.tcm_character_achievement_title), getContext().getResources().getColor(R.color.dark_grey_text_color));
                        rewardDialog.setTextColor(getContext().getResources().getColor(R.color.dark_grey_text_color));
                        shareDialog.dismiss();
                    }
                });

                shareDialog.show();
            }

            @Override
            public void onCancel() {
                rewardDialog.dismiss();
                rewardShowing = false;

                refreshData();
            }
        });
    }

    /**
     * Placeholders are drawn first. A null overview throws on the first field read, and the catch
     * leaves placeholders on both texts while the flasks grid stays as it was. A multiplier of 0
     * shows empty text, not "x0". The flasks adapter is rebuilt on every call.
     */
    private void showTaskOverview(TaskOverview taskOverview) {
        tasksCountText.setText("-");
        multiplierText.setText(getString(R.string.tcm_character_multiplier, "-"));
        try {
            tasksCountText.setText(String.valueOf(taskOverview.completeTaskCount));
            Logger.logDebug("multiplier=" + taskOverview.multiplier);
            if (taskOverview.multiplier == 0)
                multiplierText.setText("");
            else
                multiplierText.setText(getString(R.string.tcm_character_multiplier, String.valueOf(taskOverview.multiplier)));
            LinkedList<Integer> flasksTaskList = collectCompletedTasks(taskOverview.tasks);

            FlasksAdapter flasksAdapter = new FlasksAdapter(context, flasksTaskList);
            flasksRecyclerView.setAdapter(flasksAdapter);

            if (flasksTaskList.size() == 0) {
                flasksEmptyView.setVisibility(View.VISIBLE);
                flasksDataView.setVisibility(View.GONE);
            } else {
                flasksEmptyView.setVisibility(View.GONE);
                flasksDataView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            tasksCountText.setText("-");
            multiplierText.setText(getString(R.string.tcm_character_multiplier, "-"));
        }
    }

    private void setupProgressPager(View page) {
        progressScroll = (ScrollView) page.findViewById(R.id.tcm_progress_score_scroll);
        // Asks the scroll view's parents not to intercept its touch events, so vertical scrolling
        // here is not taken by an outer container.
        progressScroll.requestDisallowInterceptTouchEvent(true);
        progressPager = (PagerContainer) page.findViewById(R.id.tcm_progress_tasks_scroll);

        missionText = (TextView) page.findViewById(R.id.tcm_progress_mission_text);

        // Builds a cover-flow pager with one item per period. Selecting a page builds a fresh
        // TcmTaskItem for that period and passes it to selectProgressTask.
        ViewPager pager = progressPager.getViewPager();
        ProgressPagerAdapter pagerAdapter = new ProgressPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every period item stays created instead of
        // being destroyed and rebuilt.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setClipChildren(false);

        rankingText = (TextView) page.findViewById(R.id.tcm_progress_ranking);
        rankingBar = (LinearLayout) page.findViewById(R.id.tcm_progress_ranking_bar);

        progressLine = (View) page.findViewById(R.id.tcm_progress_line);
        completedImage = (ImageView) page.findViewById(R.id.tcm_progress_completed_image);
        completedText = (TextView) page.findViewById(R.id.tcm_progress_completed);
        bandText = (TextView) page.findViewById(R.id.tcm_progress_band);
        ecgText = (TextView) page.findViewById(R.id.tcm_progress_ecg);
        pointsText = (TextView) page.findViewById(R.id.tcm_progress_points);
        completedRaw = (View) page.findViewById(R.id.tcm_progress_completed_raw);
        bandRaw = (View) page.findViewById(R.id.tcm_progress_band_raw);
        ecgRaw = (View) page.findViewById(R.id.tcm_progress_ecg_raw);
        pointsRaw = (View) page.findViewById(R.id.tcm_progress_points_raw);

        rankingText.setText("-");
        completedRaw.setVisibility(View.GONE);
        bandRaw.setVisibility(View.GONE);
        ecgRaw.setVisibility(View.GONE);
        pointsRaw.setVisibility(View.GONE);

        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pager positions are 0-based and periods are 1-based, so position 2 is period 3.
                int periodIndex = position + 1;
                long[] range = TaskProgress.getPeriodBoundsMillis(periodIndex);
                TcmTaskItem taskItem = new TcmTaskItem(getActivity());
                taskItem.updateTask(periodIndex, range[0], range[1]);
                selectProgressTask(taskItem);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Scales the side items to 0.3 with no margin, spacing or rotation.
        new me.crosswall.lib.coverflow.CoverFlow.Builder().with(pager).scale(0.3f).pagerMargin(0f).spaceSize(0f).rotationY(0f).build();
        int initCurrentItem;
        // Opens on the current period. Example: current period 4 gives position 3.
        initCurrentItem = TaskProgress.getCurrentPeriodIndex() - 1;
        pager.setCurrentItem(initCurrentItem);
    }

    /**
     * Prizes use a two-column grid. The edit-shipping button opens EditShippingActivity only when
     * the current period is above 0 and below periodCount - 1. Example: with 20 periods, periods 1
     * through 18 open it.
     */
    private void setupPrizes(View page) {
        giftRecyclerView = (RecyclerView) page.findViewById(R.id.gift_recycleview);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        giftRecyclerView.setLayoutManager(manager);

        ScrollView scroll = (ScrollView) page.findViewById(R.id.tcm_prize_scroll);
        scroll.requestDisallowInterceptTouchEvent(true);
        prizesEmptyView = page.findViewById(R.id.tcm_prizes_empty);
        myGiftLayout = (FrameLayout) page.findViewById(R.id.tcm_prizes_my_gift_layout);
        notShippingLayout = (LinearLayout) page.findViewById(R.id.tcm_prizes_not_shipping);
        notShippingLayout.setVisibility(View.GONE);

        Button notShippingEdit = (Button) page.findViewById(R.id.tcm_prize_not_shipping_edit);
        notShippingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                int periodIndex = TaskProgress.getCurrentPeriodIndex();
                if (periodIndex > 0 && periodIndex < TaskProgress.getPeriodCount() - 1) {
                    Intent intent = new Intent(activity, EditShippingActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * The item last passed to selectProgressTask. showPage reselects it on page 1, and the lab and
     * mission tasks read its index. It stays null until the first selection.
     */
    private TcmTaskItem selectedTaskItem = null;

    //selects a progress task item and updates the progress views
    private void selectProgressTask (View v) {
        //deselect a previous selected task
        if (selectedTaskItem != null && selectedTaskItem != v) {
            // A previously selected item gets the cover_down animation only when it differs from
            // the new one; reselecting the same item only replays cover_up.
            Animation selectAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.cover_down);
            selectedTaskItem.startAnimation(selectAnim);
        }
        //select a new task
        Animation selectAnim = AnimationUtils.loadAnimation(mainActivity,  R.anim.cover_up);
        v.startAnimation(selectAnim);
        //point to the new selected task
        selectedTaskItem = (TcmTaskItem) v;

        // The selected period is compared with currentTaskIndex under loadingLock. Equal means the
        // current period: progress text plus the lab page (cached, fetched, or empty). Lower means
        // a finished period: statistics. Higher means a future period and hides the section.
        // Example: current 5 and selected 3 show the completed title for 3 and the statistics for
        // mission 3.
        int taskIndex = selectedTaskItem.getIndex();
        Logger.logDebug("onProgressTaskClick, taskIndex:" + taskIndex);
        synchronized (loadingLock) {
            if (taskIndex == currentTaskIndex) {
                progressScroll.setVisibility(View.VISIBLE);
                missionText.setVisibility(View.VISIBLE);
                updateProgressText();
                if (labPage != null)
                    showLabPage(labPage);
                else if (! labLoading && NetworkDialogs.isNetworkAvailable(context))
                    new LabPageTask().execute();
                else
                    showEmptyProgress();
            } else if (taskIndex < currentTaskIndex) {
                progressScroll.setVisibility(View.VISIBLE);
                missionText.setVisibility(View.VISIBLE);
                missionText.setText(getString(R.string.tcm_progress_title_completed, taskIndex));
                if (missionStatistics != null)
                    showMissionStatistics(missionStatistics, taskIndex);
                else if (! missionLoading && NetworkDialogs.isNetworkAvailable(context))
                    new MissionStatisticsTask().execute();
                else
                    showEmptyProgress();
            } else {
                progressScroll.setVisibility(View.GONE);
                missionText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Computes how far the current period has run, in percent of elapsed time. Example: start 0,
     * end 1000 and now 600 give 60, which picks the 50-to-89 text. At 100 or more no band matches
     * and the text stays as it was. The research-hero check comes last, so it overrides any band.
     */
    private void updateProgressText() {
        long now = System.currentTimeMillis();
        TaskProgress progress = TaskProgress.getCurrentTask(getContext());
        long start = progress.beginCalendar.getTimeInMillis();
        long end = progress.endCalendar.getTimeInMillis();
        double percent = ((double) (now - start)) * 100 / (end - start);
        if (percent < 20)
            missionText.setText(getResources().getString(R.string.tcm_progress_percent_0_to_19));
        else if (20 <= percent && percent < 50)
            missionText.setText(getResources().getString(R.string.tcm_progress_percent_20_to_49));
        else if (50 <= percent && percent < 90)
            missionText.setText(getResources().getString(R.string.tcm_progress_percent_50_to_89));
        else if (90 <= percent && percent < 100)
            missionText.setText(getResources().getString(R.string.tcm_progress_percent_90_to_99));
        if(SharePreference.getTaskFinishState(context) == 2 && currentTaskIndex == 19)
            missionText.setText(getString(R.string.tcm_progress_percent_research_hero));
    }

    /**
     * Already started on the server goes to ensureStartup. Otherwise, if no countdown request is
     * pending, one is launched when online, and when offline the countdown is shown with 0, which
     * gives the no-network message.
     */
    private void checkTaskStart() {
        Logger.logDebug("checkTaskStart:" + ! taskStartPending);
        if (TaskProgress.isStarted(context))
            ensureStartup();
        else if (! taskStartPending) {
            if (NetworkDialogs.isNetworkAvailable(context)) {
                taskStartPending = true;
                new TaskCountdownTask(context).execute();
            } else {
                showCountdown(0);
            }
        }
    }

    /**
     * If the task has not started, asks the server to start it, and TaskStartTask continues from
     * there. If it has started, the local startup begins right away. Offline, the button is
     * enabled again and the no-network countdown is shown.
     */
    private void onStartupGoClicked() {
        if (! TaskProgress.isStarted(context)) {
            if (NetworkDialogs.isNetworkAvailable(context)) {
                new TaskStartTask(context).execute();
            } else {
                showCountdown(0);
                startupGoButton.setEnabled(true);
            }
        } else
            beginStartup();
    }

    private void showStartupPage(boolean show) {
        Logger.logDebug("showStartUpPage:" + show);
        if (show)
            startupView.setVisibility(View.VISIBLE);
        else
            startupView.setVisibility(View.GONE);
    }

    /**
     * A positive value is split into days, hours and minutes. Example: 93780 s gives 1563 minutes,
     * 26 hours and 1 day, shown as 1, 2 and 3. Zero or less shows dashes, hides the Go button and
     * shows the no-network message; both the offline path and a zero countdown result end here.
     */
    private void showCountdown(long secondsLeft) {
        rootView.findViewById(R.id.startup_countdown).setVisibility(View.VISIBLE);
        TextView messageText = (TextView) rootView.findViewById(R.id.startup_countdown_message);
        if (secondsLeft > 0) {
            int minutes = (int) secondsLeft / 60;
            int hours = minutes / 60;
            int days = hours / 24;
            daysText.setText("" + days);
            hoursText.setText("" + (hours % 24));
            minutesText.setText("" + (minutes % 60));
            messageText.setText(R.string.about_startup_until);
        } else {
            showStartupPage(true);
            startupGoButton.setVisibility(View.GONE);
            daysText.setText("-");
            hoursText.setText("--");
            minutesText.setText("--");
            messageText.setText(R.string.about_startup_until_no_network);
        }
    }

    private View startupView = null;
    private TextView daysText = null;
    private TextView hoursText = null;
    private TextView minutesText = null;
    private Button startupGoButton = null;

    private ImageButton newsButton = null;
    private View pagerIndexView = null;
    private View[] pagerIndexViews = null;

    private final int stateNone = 0;
    private final int stateDone = 1;
    /**
     * Size of pageViews and pagerIndexViews; it matches the three pages bound in setupViews.
     */
    private final static int TCM_PAGE_COUNT = 3;
    /**
     * Current period index, copied from TaskProgress in refreshData under loadingLock. It is 0
     * until the first refresh.
     */
    private int currentTaskIndex = 0;

    /**
     * On connect, retries the startup check before startup is done, or fetches points after it,
     * and hides the network hint. On disconnect, shows the no-network countdown while the task has
     * not started, and shows the hint. The broadcast's context is stored so isConnected can look
     * up ConnectivityManager.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        Context receiverContext;
        @Override
        public void onReceive(Context context, Intent intent) {
            receiverContext = context;
            if (isConnected()) {
                if (! startupDone)
                    checkTaskStart();
                else
                    new PointLevelTask().execute();
                networkHintView.setVisibility(View.GONE);
            } else {
                if (!TaskProgress.isStarted(TcmFragment.this.context))
                    TcmFragment.this.showCountdown(0);
                networkHintView.setVisibility(View.VISIBLE);
            }
        }

        protected boolean isConnected() {
            ConnectivityManager manager = (ConnectivityManager) receiverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            // Connected only when an active network exists and reports connected; a null active
            // network counts as offline.
            return activeNetwork != null && activeNetwork.isConnected();
        }
    };

    /**
     * Fetches the point total. The result is ignored once the fragment is no longer added or when
     * the error code is null. On code 0 the inherited totalPoints string is parsed and shown.
     */
    private class PointLevelTask extends GetPointLevelTask {
        private PointLevelTask() {
            super(mainActivity);
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            if (! isAdded())
                return;
            if (errCode == null)
                return;
            if (errCode.intValue() == 0) {
                try {
                    int points = Integer.parseInt(totalPoints);
                    showPoints(points);
                } catch (Exception e) {
                    // ignore malformed point values
                }
            }
        }
    }

    private View newsHintView = null;

    /**
     * Shows the hint only when the host reports new news. It does nothing when the hint view is
     * null, which is before onShown or after onHidden.
     */
    public void updateNewsHint(MainActivity activity) {
        if (newsHintView != null)
            newsHintView.setVisibility(activity.hasNewNews() ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the pending flag first, so a later checkTaskStart can send another request. A
     * negative value means the task has already started and goes to ensureStartup; zero or more
     * goes to showCountdown.
     */
    private class TaskCountdownTask extends GetTaskCountdownTask {
        public TaskCountdownTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Integer secondsLeft) {
            taskStartPending = false;
            if (secondsLeft < 0)
                ensureStartup();
            else
                showCountdown(secondsLeft);
        }
    }

    /**
     * Enables the Go button again whatever the result; only a true result begins the local
     * startup, and false leaves the startup page as it is.
     */
    private class TaskStartTask extends GetTaskStartTask {
        public TaskStartTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Boolean started) {
            startupGoButton.setEnabled(true);
            if (started)
                beginStartup();
        }
    }

    @Override
    public void onRefresh() {
        Logger.logDebug("onDataUpdated");
        if (attached && startupDone)
            refreshData();
    }

    @Override
    public void onUpdateFound(int versionType) {
    }

    /**
     * Clears attached and the hint view, and resets all four loading flags, so the next onShown
     * computes the bar from an idle state. A task still running clears its own flag again when it
     * finishes.
     */
    @Override
    public void onHidden(MainActivity activity) {
        Logger.logDebug("onMainDetach");
        attached = false;
        newsHintView = null;
        userLoading = false;
        labLoading = false;
        missionLoading = false;
        lotteryLoading = false;
    }

    //show the tutorial
    private void showTutorial() {
        // The news button is made visible because it is one of the showcase targets. The seven
        // arrays are parallel: entry i of the layouts, target ids, titles and messages together
        // form step i. Only the first step has an empty message.
        newsButton.setVisibility(View.VISIBLE);
        mainActivity.showShowcase(
                new int[]{
                        R.layout.main_showcase,
                        R.layout.main_showcase,
                        R.layout.main_showcase,
                        R.layout.main_showcase,
                        R.layout.main_showcase,
                        R.layout.main_showcase,
                        R.layout.main_showcase
                },
                new int[] {
                        R.id.tcm_pager_index,
                        R.id.tcm_pager_index_1,
                        R.id.tcm_pager_index_2,
                        R.id.tcm_pager_index_3,
                        R.id.tcm_title_news,
                        R.id.main_top_sensors,
                        R.id.tcm_title_guide
                },
                new String[] {
                        getString(R.string.tutorial_tcm_title_1),
                        getString(R.string.tutorial_tcm_title_2),
                        getString(R.string.tutorial_tcm_title_3),
                        getString(R.string.tutorial_tcm_title_4),
                        getString(R.string.tutorial_tcm_title_5),
                        getString(R.string.tutorial_tcm_title_6),
                        getString(R.string.tutorial_tcm_title_7)
                },
                new String[] {
                        "",
                        getString(R.string.tutorial_tcm_message_2),
                        getString(R.string.tutorial_tcm_message_3),
                        getString(R.string.tutorial_tcm_message_4),
                        getString(R.string.tutorial_tcm_message_5),
                        getString(R.string.tutorial_tcm_message_6),
                        getString(R.string.tutorial_tcm_message_7)
                },
                "TCM_TUTORIAL"
        );
        // Cleared once the showcase has been handed to the host, so ensureStartup does not run the
        // tutorial again.
        MainActivity.tutorialPending = false;
    }

    /**
     * Index of the page now shown, or -1 before the first showPage.
     */
    private int page = -1;
    /**
     * Checks attached when it runs, not when it is posted, so a refresh queued before onHidden
     * does nothing.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (attached)
                refreshData();
        }
    };

    /**
     * Page must be 0 to 2, or the array access throws. The background, visibility and index states
     * are set every time, but the animations run only when the page changes: the old page fades
     * out and turns GONE at the end, and the new page fades in. Opening page 1 reselects the task
     * item so its progress data is drawn again.
     */
    public void showPage(int page) {
        setPageBackground(page);
        View pageView = pageViews[page];
        pageView.setVisibility(View.VISIBLE);
        for (int i = 0; i < TCM_PAGE_COUNT; i++) {
            pagerIndexViews[i].setActivated(i == page);
        }
        if (page == this.page)
            return;
        if (this.page != -1) {
            final View lastPageView = pageViews[this.page];
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    lastPageView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            lastPageView.startAnimation(animation);
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        pageView.startAnimation(animation);

        if (page == 1 && selectedTaskItem != null)
            selectProgressTask(selectedTaskItem);

        this.page = page;
    }

    /**
     * Pages 0 to 2 each get a fixed background color; any other value leaves the color unchanged.
     */
    public void setPageBackground(int page) {
        if (page == 0){
            tcmLayout.setBackgroundColor( getContext().getResources().getColor(R.color.lab_background_blue));
        }else if (page == 1){
            tcmLayout.setBackgroundColor( getContext().getResources().getColor(R.color.dark_grey_text_color));
        }else if (page == 2){
            tcmLayout.setBackgroundColor( getContext().getResources().getColor(R.color.dark_blue));
        }
    }

    /**
     * Draws the cached points, overview, achievements and lottery first, so the screen fills
     * without network. Online, it then starts the progress, overview and achievement fetches, and
     * fetches the lottery only when no cached overview exists or it is not up to date.
     */
    private void refreshData() {
        Logger.logDebug("refresh");
        showPoints(AccountHelper.getTaskPoints(context));

        // currentTaskIndex is written under loadingLock because selectProgressTask and the task
        // callbacks compare against it under the same lock.
        synchronized (loadingLock) {
            currentTaskIndex = TaskProgress.getCurrentPeriodIndex();
        }
        TaskOverview overview = AccountHelper.getTaskOverview(context);
        showTaskOverview(overview);

        Achievements achievements = AccountHelper.getAchievements(context);
        showAchievements(achievements, false);

        LotteryOverview lotteryOverview = AccountHelper.getLotteryOverview(context);
        showLottery(lotteryOverview);

        if (NetworkDialogs.isNetworkAvailable(context)) {
            new ProgressInfoTask().execute();
            new TaskOverviewTask(context).execute();
            new AchievementsTask(context).execute();
            if (lotteryOverview == null || ! lotteryOverview.isUpToDate) {
                LotteryLoadTask loadTask = new LotteryLoadTask(context);
                loadTask.execute();
            }
        }
    }

    /**
     * Guards the four loading flags, labPage, missionStatistics and currentTaskIndex.
     */
    private final Object loadingLock = new Object();
    private boolean userLoading = false;
    private boolean labLoading = false;
    private boolean missionLoading = false;
    private boolean lotteryLoading = false;
    //modified in LabPageTask
    private RespLoadLabPage labPage = null;
    //modified in MissionStatisticsTask
    private RespMissionStatistics missionStatistics = null;
    private ProgressBar loadingBar = null;

    /**
     * Needs an attached activity to create the marker views, so it returns when not added. It
     * rebuilds ten inactive markers and then hides the bar, the rank text, the line and all four
     * stat rows.
     */
    private void showEmptyProgress() {
        if(!isAdded())
            return;
        rankingText.setText("-");
        rankingBar.removeAllViews();
        for(int i = 0 ;i < 10 ;i++)
        {
            ImageView img = new ImageView(getActivity());
            img.setImageResource(R.drawable.ic_lab_progress_normal);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
            param.weight = 1;
            img.setLayoutParams(param);
            rankingBar.addView(img);
        }
        rankingBar.setVisibility(View.GONE);
        rankingText.setVisibility(View.GONE);
        progressLine.setVisibility(View.GONE);
        completedRaw.setVisibility(View.GONE);
        bandRaw.setVisibility(View.GONE);
        ecgRaw.setVisibility(View.GONE);
        pointsRaw.setVisibility(View.GONE);
    }

    /**
     * A null page falls back to the empty view. Rank maps to the active marker as (100 - rank) /
     * 10, capped at 9. Example: rank 73 gives 2, the third marker; rank 0 gives 10, capped to 9.
     * The research-hero state forces rank 50 and fixed stat texts. The markers are rebuilt 200 ms
     * later through the handler.
     */
    private void showLabPage(final RespLoadLabPage pageInfo) {
        if (pageInfo == null) {
            showEmptyProgress();
            return;
        }
        if(!isAdded())
            return;
        rankingBar.setVisibility(View.VISIBLE);
        rankingText.setVisibility(View.VISIBLE);
        progressLine.setVisibility(View.VISIBLE);

        int userRank;

        if(SharePreference.getTaskFinishState(context) == 2 && currentTaskIndex == 19)
            userRank = 50;
        else
            userRank = pageInfo.user_rank;

        rankingText.setText(getString(R.string.tcm_progress_ranking, userRank));
        int activeIndex = (100 - userRank) / 10;
        if (activeIndex > 9)
            activeIndex = 9;
        final int finalActiveIndex = activeIndex;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rankingBar.removeAllViewsInLayout();
                for(int i = 0 ;i < 10 ;i++)
                {
                    ImageView img = new ImageView(getActivity());
                    if(i == finalActiveIndex)
                        img.setImageResource(R.drawable.ic_lab_progress_active);
                    else
                        img.setImageResource(R.drawable.ic_lab_progress_normal);

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.weight = 1;
                    img.setLayoutParams(param);
                    rankingBar.addView(img);
                }
            }
        }, 200);

        if (SharePreference.getTaskFinishState(context) == 2 && currentTaskIndex == 19) {
            completedImage.setImageResource(R.drawable.ic_monkey_astronaut);
            completedText.setText(getString(R.string.tcm_research_hero_completed, 7000));
            bandText.setText(getString(R.string.tcm_research_hero_band, 3849));
            ecgText.setText(getString(R.string.tcm_research_hero_ecg, 7000));
            pointsText.setText(getString(R.string.tcm_research_hero_points, 38374));
        } else {
            completedImage.setImageResource(R.drawable.ic_progress_erlenmeyer_flask);
            completedText.setText(getString(R.string.tcm_progress_fighting, pageInfo.research_heros));
            bandText.setText(getString(R.string.tcm_progress_band, pageInfo.wearing_wristband));
            ecgText.setText(getString(R.string.tcm_progress_ecg, pageInfo.wearing_ecg));
            pointsText.setText(getString(R.string.tcm_progress_points, pageInfo.points));
        }
        completedRaw.setVisibility(View.VISIBLE);
        bandRaw.setVisibility(View.VISIBLE);
        ecgRaw.setVisibility(View.VISIBLE);
        pointsRaw.setVisibility(View.VISIBLE);
    }

    /**
     * A null response or a null result list falls back to the empty view. Only the first entry
     * whose mission number matches is drawn. Past missions show only the completed and points
     * rows; band and ECG are hidden. When no entry matches, the ranking views turn visible but
     * keep their earlier contents.
     */
    private void showMissionStatistics(RespMissionStatistics result, int mission) {
        if (result == null) {
            showEmptyProgress();
            return;
        }
        if (result.result == null) {
            showEmptyProgress();
            return;
        }
        rankingBar.setVisibility(View.VISIBLE);
        rankingText.setVisibility(View.VISIBLE);
        progressLine.setVisibility(View.VISIBLE);
        for (mission_statistics statistics : result.result) {
            if (statistics.mission_number == mission) {
                if(!isAdded())
                    return;
                int userRank = statistics.rank;
                rankingText.setText(getString(R.string.tcm_progress_ranking, userRank));
                // Same mapping as the lab page. Example: rank 12 gives 88 / 10 = 8, the ninth
                // marker.
                int activeIndex = (100 - userRank) / 10;
                if (activeIndex > 9)
                    activeIndex = 9;
                rankingBar.removeAllViews();
                for(int i = 0 ;i < 10 ;i++)
                {
                    ImageView img = new ImageView(getActivity());
                    if(i == activeIndex)
                        img.setImageResource(R.drawable.ic_lab_progress_active);
                    else
                        img.setImageResource(R.drawable.ic_lab_progress_normal);

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.weight = 1;
                    img.setLayoutParams(param);
                    rankingBar.addView(img);
                }
                completedImage.setImageResource(R.drawable.ic_avatar_lisa_wonderwoman);
                completedText.setText(getString(R.string.tcm_progress_completed, statistics.total_finisher));
                pointsText.setText(getString(R.string.tcm_progress_points, statistics.total_points));
                completedRaw.setVisibility(View.VISIBLE);
                bandRaw.setVisibility(View.GONE);
                ecgRaw.setVisibility(View.GONE);
                pointsRaw.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Threshold indexes 0, 2 and 4 hold the level, the next-level points and the current level's
     * start points. The previous total comes from preferences, where -1 means no stored value, and
     * the increase is then measured from the level start. Below level 10 the progress bar is also
     * animated; from level 10 on, the next-level text and the bar are hidden.
     */
    private void showPoints(final int points) {
        if(!isAdded())
            return;
        if (pointsAnimating) {
            return;
        }

        int[] levelThreshold = LevelUtils.getLevelThresholds(points);
        int level = levelThreshold[0];
        int nextLevelPoints = levelThreshold[2];
        int lastLevelPoints = levelThreshold[4];
        int divisionNumber = nextLevelPoints - lastLevelPoints;

        if (characterTitle != null) {
            characterTitle.setText(getString(R.string.tcm_level, level) + "\n" + LevelUtils.getLevelName(getActivity(), level));
        }

        int lastPoints = SharePreference.getUserPoints(context);
        int diffPoints = points - lastPoints;
        if (lastPoints == -1) {
            diffPoints = points - lastLevelPoints;
        }
        Log.i("USER_POINTS: diff", "" + diffPoints);

        if(level < 10) {
            pointsNextLevelText.setText(getResources().getString(R.string.lab_character_next_level, nextLevelPoints));
            // Progress is scaled by 1000 within the level. Example: level start 500, next 1000,
            // stored 600 and new 800 give start 200 and end 600, with an increase of 200.
            float startPercent = (float) (1000 * (float) (lastPoints - lastLevelPoints) / divisionNumber);
            Log.i("USER_POINTS: start %", "" + startPercent);
            float endPercent = (float) (1000 * (float) (points - lastLevelPoints) / divisionNumber);
            Log.i("USER_POINTS: end %", "" + endPercent);
            if(diffPoints > 0) {
                pointsAnimating = true;
                pointIncreaseText.setVisibility(View.VISIBLE);
                pointIncreaseText.setText("+" + diffPoints);
                // The increase counts down and the total counts up, each after 1500 ms and lasting
                // 1500 ms. The fade starts at 2250 ms and lasts 750 ms, so it also ends at 3000
                // ms; only then is the flag cleared and the new total stored.
                ValueAnimator diffAnimation = ValueAnimator.ofInt(diffPoints, 0);
                diffAnimation.setStartDelay(animDelayMs);
                diffAnimation.setDuration(animDurationMs);
                diffAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        pointIncreaseText.setText("+" + animator.getAnimatedValue().toString());
                    }
                });
                diffAnimation.start();
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(750);
                fadeOutAnimation.setFillAfter(true);
                fadeOutAnimation.setStartOffset(2250);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // not used
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pointsAnimating = false;
                        SharePreference.setUserPoints(context, points);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // not used
                    }
                });
                pointIncreaseText.startAnimation(fadeOutAnimation);
                // -1 is replaced only for the animation start, after the increase has already been
                // computed from it.
                if (lastPoints == -1) {
                    lastPoints = 0;
                }
                characterPoints.setText("" + lastPoints);
                ValueAnimator pointsAnimation = ValueAnimator.ofInt(lastPoints, points);
                pointsAnimation.setStartDelay(animDelayMs);
                pointsAnimation.setDuration(animDurationMs);
                pointsAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        characterPoints.setText(animator.getAnimatedValue().toString());
                    }
                });
                pointsAnimation.start();

                // Clamped to 0 when the stored total lies below the current level's start, such as
                // right after a level-up. Example: stored 900 with a level starting at 1000 gives
                // a negative value, which becomes 0.
                startPercent = startPercent < 0 ? 0 : startPercent;
                LevelProgressAnimation anim = new LevelProgressAnimation(levelProgressBar, startPercent, endPercent, animDurationMs);
                anim.setStartOffset(animDelayMs);
                levelProgressBar.startAnimation(anim);
            } else {
                pointIncreaseText.setVisibility(View.INVISIBLE);
                characterPoints.setText(Integer.toString(points));
                levelProgressBar.setProgress((int) startPercent);
            }
        } else {
            if(diffPoints > 0) {
                pointsAnimating = true;
                pointIncreaseText.setVisibility(View.VISIBLE);
                ValueAnimator diffAnimation = ValueAnimator.ofInt(diffPoints, 0);
                diffAnimation.setStartDelay(animDelayMs);
                diffAnimation.setDuration(animDurationMs);
                diffAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        pointIncreaseText.setText("+" + animator.getAnimatedValue().toString());
                    }
                });
                diffAnimation.start();
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(750);
                fadeOutAnimation.setFillAfter(true);
                fadeOutAnimation.setStartOffset(2250);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // not used
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pointsAnimating = false;
                        SharePreference.setUserPoints(context, points);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // not used
                    }
                });
                pointIncreaseText.startAnimation(fadeOutAnimation);
                ValueAnimator pointsAnimation = ValueAnimator.ofInt(lastPoints, points);
                pointsAnimation.setStartDelay(animDelayMs);
                pointsAnimation.setDuration(animDurationMs);
                pointsAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        characterPoints.setText(animator.getAnimatedValue().toString());
                    }
                });
                pointsAnimation.start();
            } else {
                characterPoints.setText(Integer.toString(points));
                pointIncreaseText.setVisibility(View.INVISIBLE);
            }
            pointsNextLevelText.setVisibility(View.GONE);
            levelProgressBar.setVisibility(View.GONE);
        }
        characterLevelImage.setImageResource(LevelUtils.getLevelIconRes(level));
    }

    /**
     * A null overview leaves the prizes page unchanged. Gifts show the gift grid and the
     * not-shipping block; no gifts show the empty view and hide the gift layout.
     */
    private void showLottery(LotteryOverview overview) {
        if (overview != null) {
            List<Drawable> gifts = overview.getAllGiftIconList(getContext());
            lotteryAdapter = new LotteryOverviewAdapter(getContext(), overview, gifts);
            giftRecyclerView.setAdapter(lotteryAdapter);

            if (lotteryAdapter.getItemCount() > 0) {
                prizesEmptyView.setVisibility(View.GONE);
                myGiftLayout.setVisibility(View.VISIBLE);
                notShippingLayout.setVisibility(View.VISIBLE);
            } else {
                prizesEmptyView.setVisibility(View.VISIBLE);
                myGiftLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * True between onShown and onHidden or onDetach; refreshes run only while it is set.
     */
    private boolean attached = false;

    /**
     * Local copy of the seen count, raised by one each time a reward dialog opens.
     */
    private int seenAchievementCount = 0;
    /**
     * True from the time a reward dialog opens until it is cancelled; it blocks further rewards in
     * showAchievements.
     */
    private boolean rewardShowing = false;
    /**
     * Start delay and duration in milliseconds for the point counters and the level progress
     * animation.
     */
    private final int animDelayMs = 1500;
    private final int animDurationMs = 1500;

    /**
     * Loads statistics for all missions off the main thread. The flag is set under loadingLock
     * before the work starts and cleared when it ends.
     */
    private class MissionStatisticsTask extends AsyncTask<Void, Void, RespMissionStatistics> {
        @Override
        protected void onPreExecute() {
            synchronized (loadingLock) {
                missionLoading = true;
                if (isAdded())
                    loadingBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected RespMissionStatistics doInBackground(Void... params) {
            return loadMissionStatistics(params);
        }

        @Override
        protected void onPostExecute(RespMissionStatistics info) {
            onMissionStatisticsLoaded(info);
        }

        /**
         * Uses the current account's name and the token that AccountManager has cached for it;
         * peekAuthToken does not go to the network and returns null when nothing is cached. No
         * account, or an IOException, gives a null result.
         */
        protected RespMissionStatistics loadMissionStatistics(Void... params) {
            AccountManager am = AccountManager.get(mainActivity.getApplicationContext());
            // account and authKey from account manager
            Account account = AccountHelper.getCurrentAccount(mainActivity.getApplicationContext());
            String accountName = null, authKey = null;
            RespMissionStatistics result = null;
            if (account != null) {
                accountName = account.name;
                authKey = am.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                ServerApiExploreTcm serverApi = new ServerApiExploreTcm();
                serverApi.setToken(authKey);
                try {
                    result = serverApi.getMissionStatistics(accountName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void onMissionStatisticsLoaded(RespMissionStatistics missionStatistics) {
            synchronized (loadingLock) {
                missionLoading = false;
                TcmFragment.this.missionStatistics = missionStatistics;
                if (isAdded()) {
                    if(! labLoading && ! userLoading && ! lotteryLoading)
                        loadingBar.setVisibility(View.GONE);

                    // The statistics are drawn only if the selected item is still not the current
                    // period, since the user may have moved to another page while the request ran.
                    if (selectedTaskItem.getIndex() != currentTaskIndex)
                        showMissionStatistics(TcmFragment.this.missionStatistics, selectedTaskItem.getIndex());
                }
            }
        }
    }

    /**
     * Loads the current period's lab page off the main thread and caches it in labPage, which
     * selectProgressTask reuses.
     */
    private class LabPageTask extends AsyncTask<Void, Void, RespLoadLabPage> {
        @Override
        protected void onPreExecute() {
            synchronized (loadingLock) {
                labLoading = true;
                if (isAdded())
                    loadingBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected RespLoadLabPage doInBackground(Void... params) {
            return loadLabPage(params);
        }

        @Override
        protected void onPostExecute(RespLoadLabPage pageInfo) {
            onLabPageLoaded(pageInfo);
        }

        /**
         * Gets its account and token the same way as the statistics request; no account, or an
         * IOException, gives a null result.
         */
        protected RespLoadLabPage loadLabPage(Void... params) {
            AccountManager am = AccountManager.get(mainActivity.getApplicationContext());
            Account account = AccountHelper.getCurrentAccount(mainActivity
                    .getApplicationContext());
            String accountName = null, authKey = null;
            RespLoadLabPage result = null;
            if (account != null) {
                accountName = account.name;
                authKey = am.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                ServerApiExploreTcm serverApi = new ServerApiExploreTcm();
                serverApi.setToken(authKey);
                try {
                    result = serverApi.getNewLoadLabPage(accountName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void onLabPageLoaded(RespLoadLabPage pageInfo) {
            synchronized (loadingLock) {
                labLoading = false;
                TcmFragment.this.labPage = pageInfo;
                if (isAdded()) {
                    if (! missionLoading && ! userLoading && ! lotteryLoading)
                        loadingBar.setVisibility(View.GONE);

                    // Drawn, and the user rank stored, only when the response is non-null and the
                    // current period is still selected.
                    if (TcmFragment.this.labPage != null && selectedTaskItem.getIndex() == currentTaskIndex) {
                        showLabPage(TcmFragment.this.labPage);
                        AccountHelper.setUserRank(context, labPage.user_rank);
                    }
                }
            }
        }
    }

    /**
     * Draws the server overview; a null result goes through showTaskOverview's catch and shows
     * placeholders.
     */
    private class TaskOverviewTask extends GetTaskOverviewTask {
        public TaskOverviewTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(TaskOverview result) {
            showTaskOverview(result);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Calls showAchievements with reward true, which is the only path that can open a reward
     * dialog.
     */
    private class AchievementsTask extends GetAchievementsTask {
        public AchievementsTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Achievements result) {
            showAchievements(result, true);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * One pager item per period, with the item view itself as the page key.
     */
    private class ProgressPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int periodIndex = position + 1;
            long[] range = TaskProgress.getPeriodBoundsMillis(periodIndex);
            TcmTaskItem taskItem = new TcmTaskItem(getActivity());
            taskItem.updateTask(periodIndex, range[0], range[1]);

            container.addView(taskItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return taskItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public int getCount() {
            // Example: with 20 periods the pager shows 19 items (periods 1 to 19) unless the
            // finish state is 2, in which case it shows all 20.
            if(SharePreference.getTaskFinishState(context) == 2)
                return TaskProgress.getPeriodCount();
            else
                return TaskProgress.getPeriodCount() - 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Computes the current TaskProgress off the main thread and returns null once the fragment has
     * no context. The result is used only to clear userLoading and update the loading bar.
     */
    private class ProgressInfoTask extends AsyncTask<Void, Void, TaskProgress> {
        @Override
        protected void onPreExecute() {
            synchronized (loadingLock) {
                userLoading = true;
                if (isAdded())
                    loadingBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected TaskProgress doInBackground(Void... params) {
            return loadProgressInfo(params);
        }

        @Override
        protected void onPostExecute(TaskProgress info) {
            onProgressInfoLoaded(info);
        }

        protected TaskProgress loadProgressInfo(Void... params) {
            TaskProgress result = null;
            Context context = getContext();
            if (context != null)
                result = TaskProgress.getCurrentTask(context);
            return result;
        }

        protected void onProgressInfoLoaded(TaskProgress info) {
            synchronized (loadingLock) {
                userLoading = false;
                if (isAdded()) {
                    if (! labLoading && ! missionLoading && ! lotteryLoading)
                        loadingBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches the lottery overview. The flag is cleared and the bar updated even for a null
     * result, which leaves the prizes page unchanged; returning inside the synchronized block
     * releases the lock.
     */
    private class LotteryLoadTask extends GetLotteryOverviewTask {
        public LotteryLoadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            synchronized (loadingLock) {
                lotteryLoading = true;
                if (isAdded())
                    loadingBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(LotteryOverview lotteryOverview) {
            synchronized (loadingLock) {
                lotteryLoading = false;
                if (isAdded()) {
                    if (!missionLoading && !userLoading && !labLoading)
                        loadingBar.setVisibility(View.GONE);

                    if (lotteryOverview == null)
                        return;

                    showLottery(lotteryOverview);
                }
            }
        }
    }
}
