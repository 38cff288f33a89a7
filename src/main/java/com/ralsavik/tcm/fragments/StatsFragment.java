/*
 * Drives the stats tab of the main activity. When the tab is shown, it builds the top bar and an
 * expandable list of unlock-progress groups. It then calls updateStats, which picks a panel
 * (startup, unpaired, disconnected, no data or data) from the ECG state and may start
 * StatsLoadTask to load the calendar status off the UI thread. renderDates rebuilds the strip of
 * date buttons and selects one. selectDate loads that day's report through RecordLoader, and
 * renderDetail swaps in the detail view, builds the share items and drives the unlock dialog and
 * group visibility from the stored unlock report value. onCreateView must run before
 * onViewCreated, and both before onShown, because each uses fields the earlier one sets.
 */
package com.ralsavik.tcm.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.about.AboutStatsActivity;
import com.ralsavik.tcm.activities.how.How1Activity;
import com.ralsavik.tcm.activities.insights.InsightActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcm.services.LoadCallback;
import com.ralsavik.tcm.services.RecordLoader;
import com.ralsavik.tcm.sharing.ShareStatsAdapter;
import com.ralsavik.tcm.sharing.StatsItem;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcm.views.DateButton;
import com.ralsavik.tcm.views.StatsDetail;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The fragment is its own click listener for every date button that renderDates creates.
 * MainTabListener delivers onShown, onHidden, onUpdateFound and onRefresh from the main activity.
 */
public class StatsFragment
		extends
		Fragment
        implements
        View.OnClickListener,
        MainTabListener {

	/**
	 * set display when app startup
	 */
	private ViewGroup startupLayout = null;

	/**
	 * setupUnpaired makes this visible only when startup is done and no device is paired. It
	 * decides this once, when the view is created.
	 */
	private ViewGroup unpairedLayout = null;
	private ViewGroup disconnectedLayout = null;
	/**
	 * Gets a dark background while the startup panel is up and a white one once startup is done.
	 */
	private ViewGroup contentLayout = null;

	/**
	 * set display when there is no data
	 */
	private ViewGroup noDataLayout = null;


	/**
	 * set display when in stats mode
	 */
	private ViewGroup dataLayout = null;

    /**
     * Its adapter is replaced each time onShown runs buildGroups.
     */
    private ExpandableListView expandableList;
    private List<ValueEntry> groups;
    /**
     * Keys are the same ValueEntry objects stored in groups, so lookups rely on those instances.
     */
    private HashMap<ValueEntry, List<DeviceState>> childrenByGroup;
    /**
     * -1 means no group has been expanded yet. Otherwise it is the position the expand listener
     * collapses when another group opens.
     */
    private int expandedGroup = -1;
    private TextView noDataHowView = null;
    /**
     * Recreated on every buildGroups call with that call's red-dot flags.
     */
    private StatsExpandableAdapter groupAdapter;
	private ImageButton shareButton;
    private ShareStatsAdapter shareAdapter;
    private RecyclerView shareRecycler;
    /**
     * Filled by renderDetail only for reports with sleep segments, and read by showShareDialog
     * when it builds its adapter.
     */
    private ArrayList<StatsItem> shareItems;
	private Button unpairedButton;
	private View loadingView;
	private Animation hintAnimation;

    /**
     * Set when the unlock dialog opens and cleared by its done button, so renderDetail does not
     * stack a second dialog.
     */
    private boolean unlockDialogShown=false;

	/**
	 * set display to display calendar dates
	 */
	private HorizontalScrollView dateScroll = null;
	private LinearLayout dateContainer = null;
	private ScrollView dataScroll = null;
	private FrameLayout detailContainer = null;
	/**
	 * Holds the buttons in display order, oldest first. selectDate's fallback and the "select day
	 * graph" rule index it from the end.
	 */
	private LinkedList<DateButton> dateButtons = new LinkedList<>();
	/**
	 * Maps each date's time to the button just before it. The first date has no entry.
	 */
	private LongSparseArray<DateButton> buttonByTime = new LongSparseArray<>();
	/**
	 * Maps each date's time to the button just after it. The last date has no entry.
	 */
	private LongSparseArray<DateButton> buttonByPrevTime = new LongSparseArray<>();

	/**
	 * Null until onCreateView, and updateStats returns early while it is null.
	 */
	private MainActivity mainActivity = null;

	/**
	 * 0 means no detail has been rendered yet. renderDetail sets it to the shown date's time.
	 * renderDates uses it to pick the default button, and renderDetail uses it to choose the slide
	 * direction.
	 */
	private long selectedTime = 0;

    // whether this fragment is visible
    private boolean visible = false;

    // UI updates
    private Handler handler;
	/**
	 * Passed to StatsDetail.bindDay with each rendered day.
	 */
	private View rootView;

	// Help buttons
	private ImageButton trendButton = null;

	// Startup flag
	private static boolean startupDone;

	// Calendar dimensions
	private int calendarWidth = 0;
	/**
	 * The calendar sizes are pixel values read from dimension resources in onCreateView. They size
	 * the date buttons, the same-month link and the month label.
	 */
	private int calendarHeight = 0;
	private int calendarSplit = 0;
	private int monthSplit = 0;

	// Date reloaded by the auto load task
	private Calendar pendingDate;

	// Whether the report groups are shown for unlocking
	private boolean unlockPending = false;

	// Empty flag of the last loaded calendar status
	private boolean ecgReady = true;

	// Data changed since the last render
	private boolean dataChanged = false;

	/**
	 * The selected date and report are static, so they outlive this fragment instance. renderDates
	 * redraws them from memory when the same date is picked again and no refresh is pending.
	 */
	private static Calendar selectedDate;
	private static DailyReport selectedStats;

	// Auto-refresh stats in case of missing sleep data
	Runnable statsLoader = new Runnable() { @Override public void run() {
		// The finally block reschedules or re-queries even when loadDailyReport throws.
		try {
			// Rendered without animation because the same date is being refreshed in place.
			RecordLoader.loadDailyReport(getActivity(), new LoadCallback() {
				@Override public void onStart(Object data) {
					super.onStart(data);
				}

				@Override public void onSuccess(Object data) {
					renderDetail(pendingDate, data, false);
				}

				@Override public void onError(Exception ex) {
					renderDetail(pendingDate, ex, false);
				}
			}, pendingDate);

		} finally {
			// While the ECG state is 4 it reposts itself every 30000 ms, which is 30 seconds. For
			// any other state it calls updateStats(-1) once and stops polling.
			if (mainActivity.getEcgState() == 4) {
				// check later
				handler.postDelayed(statsLoader, 30000);
			} else {
				// query the state again
				updateStats(-1);
			}
		}
	} };

	/**
	 * A public no-argument constructor lets Android recreate the fragment.
	 */
	public StatsFragment() {
	}

	public static StatsFragment newInstance() {
		return new StatsFragment();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so this Handler posts to it. renderDetail and the
        // loading runnables rely on that. startupDone is static and is re-read from preferences
        // here each time a fragment is created.
        handler = new Handler();

		// Read startup data
		startupDone = SharePreference.getStatsStartup(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be MainActivity, or this cast throws. The field is needed by setupStartup
		// in onViewCreated and by updateStats.
		mainActivity = (MainActivity) getActivity();

		Resources res = getResources();
		calendarWidth = res.getDimensionPixelSize(R.dimen.stats_calendar_width);
		calendarHeight = res.getDimensionPixelSize(R.dimen.stats_calendar_height);
		calendarSplit = res.getDimensionPixelSize(R.dimen.stats_calendar_split);
		monthSplit = res.getDimensionPixelSize(R.dimen.stats_calendar_month_split);

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.stats, container, false);
	}


	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		Logger.logDebug("onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		rootView=view;
		// startup panel
		startupLayout = (ViewGroup) view.findViewById(R.id.stats_startup);

		unpairedLayout = (ViewGroup) view.findViewById(R.id.stats_unpaired);
		disconnectedLayout = (ViewGroup) view.findViewById(R.id.stats_disconnected);
		hintAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.hint_up_down);
		ImageView img1 = (ImageView)view.findViewById(R.id.stats_disconnect_hint);
		img1.setAnimation(hintAnimation);
		// Must be looked up before setupStartup runs, because setupStartup sets its background
		// color.
		contentLayout = (ViewGroup)view.findViewById(R.id.stats_layout);

		// not record panel
		noDataLayout = (ViewGroup) view.findViewById(R.id.stats_nodata);

		// data panel
		dataLayout = (ViewGroup) view.findViewById(R.id.stats_data);

		loadingView = view.findViewById(R.id.loading_progress);

		// setup content views
		setupStartup(startupLayout);
		setupUnpaired(unpairedLayout);
		setupNoData(noDataLayout);
		setupData(dataLayout);

		// The default group and child indicators are removed, so the list shows no stock expand
		// arrows.
		expandableList = (ExpandableListView) view.findViewById(R.id.stats_expandable_list_view);
		expandableList.setGroupIndicator(null);
		expandableList.setChildIndicator(null);


	}

	/**
	 * Needs onViewCreated to have run, since it sets the adapter on expandableList. Setting
	 * visible before updateStats lets later onUpdateFound calls through.
	 */
	@Override public void onShown(final MainActivity mainActivity) {

		// Main tab initialization logic
        Logger.logDebug("onMainAttach");
       	AnalyticsTracker.trackTcm("MAIN_STATS");

		// Show top bar
		final View topbarView = mainActivity.inflateTopBar(R.layout.topbar_stats);

		// Help buttons
		trendButton = (ImageButton) topbarView.findViewById(R.id.stats_title_trend);
		// The trend button works only when the RI view unlock level is above 0. Otherwise it is
		// removed from the layout.
		if (ViewLevelManager.getRiViewUnlock(getContext()) > 0) {
			trendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openInsights(mainActivity);
				}
			});
		} else {
			// do not breach user level
			trendButton.setVisibility(View.GONE);
		}

        shareButton=(ImageButton) topbarView.findViewById(R.id.stats_title_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showShareDialog();
			}
		});
        TextView howBtn = (TextView) topbarView.findViewById(R.id.stats_title_guide);
        howBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mainActivity.startActivity(new Intent(mainActivity, AboutStatsActivity.class));
            }
        });


		// Must precede setAdapter, because buildGroups creates a new groupAdapter and a new groups
		// list on each show.
		buildGroups();
		expandableList.setAdapter(groupAdapter);

		// purpose: to close other group
		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override public void onGroupExpand(int groupPosition) {
				// Keeps at most one group open. For example, with group 0 open, expanding group 1
				// collapses group 0 and sets expandedGroup to 1. Re-expanding the open group
				// changes nothing.
				if (expandedGroup == -1 || groupPosition == expandedGroup) {
					// first expand or expand same group, skip
				} else {
					// collapse already expanded group
					expandableList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
				groupAdapter.notifyDataSetChanged();
			}
		});

		visible = true;
		// Wait for data update
		updateStats(-1);
	}

	/**
	 * Opens a full-screen dialog listing shareItems in a horizontal RecyclerView. It is not
	 * cancelable, so only the close icon dismisses it.
	 */
	private void showShareDialog() {
		final Dialog teamDialog = new Dialog(mainActivity, R.style.AppTheme);
		teamDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		teamDialog.setCancelable(false);
        teamDialog.setContentView(R.layout.dialog_sharing_choose);

		Window teamWindow = teamDialog.getWindow();
		teamWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		WindowManager.LayoutParams wlp = teamWindow.getAttributes();
		// Clearing FLAG_FULLSCREEN keeps the status bar visible while the dialog still fills the
		// window.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		teamWindow.setAttributes(wlp);
		teamWindow.getAttributes().windowAnimations = R.style.ShareStatsDialogAnimation;

		ImageView shareClose = (ImageView) teamDialog.findViewById(R.id.sharing_choose_close);
		shareClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				teamDialog.dismiss();
			}
		});

		// A new adapter is built on every open, so it reflects the shareItems from the latest
		// renderDetail.
		shareAdapter=new ShareStatsAdapter(mainActivity, shareItems);

        shareRecycler=(RecyclerView) teamDialog.findViewById(R.id.sharing_choose_recycler_view);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
		shareRecycler.setLayoutManager(linearLayoutManager);
		shareRecycler.setAdapter(shareAdapter);

		teamDialog.show();

	}

	/**
	 * Clearing visible makes onUpdateFound ignore state changes until the next onShown.
	 */
	@Override public void onHidden(MainActivity mainActivity) {
		// leaving from stats, reset state
		visible = false;
	}
	/**
	 * act is used only as the Intent's context. The activity is started through the fragment.
	 */
	private void openInsights(Activity act) {
		Intent intent = new Intent(act, InsightActivity.class);
		startActivity(intent);
	}

	/**
	 * The day item is always added, and the body state item only when the RI unlock is at least 1.
	 * The sleep items require at least one sleep segment: stage always, posture when the sleep
	 * unlock is at least 1, quality at 2 or more. For example, RI 0, sleep 2 and segments present
	 * gives four items: relaxation, stage, posture and quality.
	 */
	private ArrayList<StatsItem> buildShareItems(Calendar day, DailyReport stats,
                                                                View stageView,View onBedView,SleepSegment sleepSegment,View sleepQualityView) {

		ArrayList sharItems = new ArrayList<StatsItem>();
        int riView = ViewLevelManager.getRiViewUnlock(getContext());
        int sleepView = ViewLevelManager.getSleepViewUnlock(getContext());

		sharItems.add(new StatsItem(R.layout.share_stats_relaxation, day.getTimeInMillis(), getString(R.string.stats_share_day_view_title), stats));
        if(riView >= 1) {
            sharItems.add(new StatsItem(R.layout.share_stats_body_state, day.getTimeInMillis(), getString(R.string.stats_share_body_state_title), onBedView));
        }
        if (stats.sleepSegments.size() > 0) {
            sharItems.add(new StatsItem(R.layout.share_stats_sleep_stage, day.getTimeInMillis(), getString(R.string.stats_share_sleep_stage_title), stageView));
            if(sleepView >= 1) {
                sharItems.add(new StatsItem(R.layout.share_stats_sleep_posture, day.getTimeInMillis(), getString(R.string.stats_share_sleep_posture_title), sleepSegment));
            }
            if (sleepView >= 2) {
                sharItems.add(new StatsItem(R.layout.share_stats_sleep_quality, day.getTimeInMillis(), getString(R.string.stats_share_sleep_quality_title), sleepQualityView));
            }
        }

		return sharItems;
	}

    /**
     * Builds the day and night groups with their progress items and red-dot flags. The RI flag
     * arrays are indexed 0 to 2 and the sleep arrays 0 to 1 without checks, so they need at least
     * three and two entries.
     */
    private void buildGroups() {
        groups = new ArrayList<>();
        childrenByGroup = new HashMap<>();

		boolean[] classViewLevel = ViewLevelManager.getRiViewLevelFlags(getContext());
		boolean[] classViewUnlock = ViewLevelManager.getRiViewUnlockFlags(getContext());
		boolean[] sleepViewLevel = ViewLevelManager.getSleepViewLevelFlags(getContext());
		boolean[] sleepViewUnlock = ViewLevelManager.getSleepViewUnlockFlags(getContext());
        int summaryTotalSleep=ProviderQueries.getTotalSleepMinutes(getContext());
        // Wear time is all recorded minutes minus sleep minutes, clamped at 0. For example, 1000
        // recorded and 700 asleep gives 300.
        int ecgWearTime=ProviderQueries.getSumRecordTime(getContext())- summaryTotalSleep;
        if (ecgWearTime<0) {
            ecgWearTime=0;
        }

        List<DeviceState> dayItems = new ArrayList<>();
        List<DeviceState> nightItems = new ArrayList<>();

		// Progress is capped at the target, so 300 wear minutes shows 300 of 480 and 600 shows 480
		// of 480. The last argument is 0 for day items and 1 for night items.
		dayItems.add(new DeviceState(getString(R.string.stats_list_item_day_report_title_1),
				getString(R.string.stats_list_item_day_report_condition_1),
						classViewLevel[0], classViewUnlock[0], (ecgWearTime >= 480? 480:ecgWearTime), 480,0));

        // The second and third day items appear only while the RI unlock level is below 3.
        if ( ViewLevelManager.getRiViewUnlock(getContext()) < 3) {
            dayItems.add(new DeviceState(getString(R.string.stats_list_item_day_report_title_2),
                    getString(R.string.stats_list_item_day_report_condition_2),
                    classViewLevel[1], classViewUnlock[1], (ecgWearTime >= 960? 960:ecgWearTime), 960,0));

            dayItems.add(new DeviceState(getString(R.string.stats_list_item_day_report_title_3),
                    getString(R.string.stats_list_item_day_report_condition_3),
                    classViewLevel[2], classViewUnlock[2], (summaryTotalSleep >= 900? 900:summaryTotalSleep), 900,0));
        }

        nightItems.add(new DeviceState(getString(R.string.stats_list_item_sleep_report_title_1),
                getString(R.string.stats_list_item_sleep_report_condition_1),
                sleepViewLevel[0], sleepViewUnlock[0], (summaryTotalSleep >= 600? 600:summaryTotalSleep), 600,1));

        // The second night item appears only while the sleep unlock level is below 3.
        if (ViewLevelManager.getSleepViewUnlock(getContext()) < 3) {
            nightItems.add(new DeviceState(getString(R.string.stats_list_item_sleep_report_title_2),
                    getString(R.string.stats_list_item_sleep_report_condition_2),
                    sleepViewLevel[1], sleepViewUnlock[1], (summaryTotalSleep >= 1200? 1200:summaryTotalSleep), 1200,1));
        }

		boolean tryUnlock=false;// Whether the stats tab shows the update hint
		boolean dayRedDot=false;
		boolean nightRedDot=false;

		// A red dot and the update hint come from any level flag that is set while its unlock flag
		// is not. Only the first two sleep flags are checked.
		for (int i = 0; i < 3; i++) {
			if (classViewLevel[i] && !classViewUnlock[i]) {
				tryUnlock = true;
				dayRedDot=true;
			}
			if (i < 2 && sleepViewLevel[i] && !sleepViewUnlock[i]) {
				tryUnlock = true;
				nightRedDot=true;
			}
		}

		// The stored unlock report value chooses the groups. With 4, no groups are added and the
		// hint is off. With 3, only the day group is added; with 2, only the night group. Any
		// other value adds both groups, and 1 also raises dots for views unlocked to level 3 or
		// more.
		if (SharePreference.getUnlockReport(getContext())==4 ){
			tryUnlock = false;
		} else if (SharePreference.getUnlockReport(getContext()) == 3) {
			if (ViewLevelManager.getRiViewUnlock(getContext()) >= 3) {
				tryUnlock = true;
				dayRedDot=true;
			}

			groups.add(new ValueEntry(getString(R.string.stats_list_group_day_title), dayScore()));
			childrenByGroup.put(groups.get(0), dayItems);
        } else if (SharePreference.getUnlockReport(getContext()) == 2) {
        	if (ViewLevelManager.getSleepViewUnlock(getContext()) >= 3) {
				tryUnlock = true;
				nightRedDot=true;
			}
			groups.add(new ValueEntry(getString(R.string.stats_list_group_night_title), nightScore()));
			childrenByGroup.put(groups.get(0), nightItems);
        } else {
			if (SharePreference.getUnlockReport(getContext()) == 1) {
				if (ViewLevelManager.getRiViewUnlock(getContext()) >= 3) {
					tryUnlock = true;
					dayRedDot=true;
				}
				if (ViewLevelManager.getSleepViewUnlock(getContext()) >= 3) {
					tryUnlock = true;
					nightRedDot=true;
				}
			}

			groups.add(new ValueEntry(getString(R.string.stats_list_group_day_title), dayScore()));
			groups.add(new ValueEntry(getString(R.string.stats_list_group_night_title), nightScore()));
			childrenByGroup.put(groups.get(0), dayItems);
			childrenByGroup.put(groups.get(1), nightItems);
        }

		// The update icon on the main activity follows tryUnlock after all the overrides above.
		if (tryUnlock) {
			mainActivity.showStatsUpdateIcon();
        } else {
			mainActivity.hideStatsUpdateIcon();
		}
        groupAdapter=new StatsExpandableAdapter(getActivity(), groups, childrenByGroup, dayRedDot, nightRedDot);

    }

    /**
     * Returns a percentage of 2340 minutes (480 + 960 + 900). Levels 0 and 1 use the same sum. For
     * example, wear 600, sleep 300 and sleep level 0 give 480 + 600 + 300 = 1380, which is about
     * 59.0. Level 2 counts 1440 plus the capped sleep, level 3 returns 100, and any other level
     * leaves the score at 0.
     */
    private float dayScore(){
        int classViewLevel =ViewLevelManager.getRiViewLevel(getContext());
        int sleepViewLevel=ViewLevelManager.getSleepViewLevel(getContext());
        int summaryTotalSleep = ProviderQueries.getTotalSleepMinutes(getContext());
        // Derived the same way as in buildGroups, so the list items and the group score agree.
        int ecgWearTime = ProviderQueries.getSumRecordTime(getContext()) - summaryTotalSleep;
        int currScore=0;

        if (ecgWearTime<0) {
            ecgWearTime=0;
        }
        Logger.logDebug("dayViewLevel:"+classViewLevel+",sleepViewLevel:"+sleepViewLevel+",sleepTime:"+summaryTotalSleep+",ecgWearTime"+ecgWearTime);

        if (classViewLevel == 0) {
            if (sleepViewLevel >= 2) {
                currScore = (ecgWearTime < 480 ? ecgWearTime : 480)+(ecgWearTime >= 960? 960:ecgWearTime)+900;
            } else {
                currScore = (ecgWearTime < 480 ? ecgWearTime : 480) + (ecgWearTime >= 960? 960:ecgWearTime) + (summaryTotalSleep >= 900 ? 900 : summaryTotalSleep);
            }
        } else if (classViewLevel == 1) {
            if (sleepViewLevel >= 2) {
                currScore = (ecgWearTime < 480 ? ecgWearTime : 480)+(ecgWearTime >= 960? 960:ecgWearTime)+900;
            } else {
                currScore = (ecgWearTime < 480 ? ecgWearTime : 480) + (ecgWearTime >= 960? 960:ecgWearTime) + (summaryTotalSleep >= 900 ? 900 : summaryTotalSleep);
            }
        } else if (classViewLevel == 2) {
            if (sleepViewLevel >= 2) {
                currScore = 2340;// 480 + 960 + 900
            } else {
                currScore = (480+960) + (summaryTotalSleep >= 900? 900:summaryTotalSleep);
            }
        } else if (classViewLevel == 3) {
            return 100f;
        }
        // The 1.0f factor forces float division, so partial progress is not truncated to 0.
        return  currScore*1.0f / 2340 * 100;

    }

    /**
     * Percentage of 1800 minutes (600 + 1200). Example at level 0 with 900 minutes of sleep: 600 +
     * 900 = 1500, which is about 83.3. Levels 1 and 2 count 600 plus the capped sleep, so they
     * reach at most 1800, which is 100. Every other level gives 100.
     */
    private float nightScore(){
        int sat = ProviderQueries.getTotalSleepMinutes(getContext());
        int currScore=0;

        int sleepViewLevel=ViewLevelManager.getSleepViewLevel(getContext());

        if (sleepViewLevel == 0) {
            // For example, 700 minutes gives 600 + 700 = 1300, which is about 72.2.
            currScore = (sat < 600 ? sat : 600) + (sat >= 1200? 1200:sat);
        } else if (sleepViewLevel == 1) {
            currScore = 600+ (sat >= 1200? 1200:sat);
        } else if (sleepViewLevel == 2) {
            currScore = 600+ (sat >= 1200? 1200:sat);
        } else {
            return 100f;
        }

        return  currScore*1.0f / 1800 * 100;
    }

	/**
	 * Collapses positions 0 and 1 and makes the list visible again, which undoes hideGroups.
	 */
	public void resetGroups() {
		expandableList.collapseGroup(0);
		expandableList.collapseGroup(1);
		expandableList.setVisibility(View.VISIBLE);
		expandableList.invalidate();
	}

	/**
	 * The list is set to GONE when the slide-up animation ends, so it stays hidden after the
	 * animation stops applying.
	 */
	public void hideGroups() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.move_to_top);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				expandableList.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		expandableList.startAnimation(anim);
		expandableList.invalidate();
	}


	/**
	 * Ignored while the tab is hidden. onShown calls updateStats again, so no state is lost.
	 */
	@Override
	public void onUpdateFound(int ecgState) {
		if (visible) {// ECG state changed, update stats display
			updateStats(ecgState);
		}
	}

	/**
	 * The live view is always hidden here. After startup the panel is hidden and the content goes
	 * white. Before startup the content is dark and the go button is wired.
	 */
	private void setupStartup(final View startup) {
		Logger.logDebug("_startup:" + startupDone);
		mainActivity.hideLiveView();
		if (startupDone) {
			startup.setVisibility(View.GONE);
			contentLayout.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			startup.setVisibility(View.VISIBLE);
			contentLayout.setBackgroundColor(getResources().getColor(R.color.colorDarkBg));

			Button goButton = (Button) startup.findViewById(R.id.stats_startup_go);
			goButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					onStartupGo(startup);
				}
			});
		}
	}

    /**
	 * Startup item clicked
	 */
	private void onStartupGo(final View startup) {
		// Without a paired device it opens device settings and leaves startup unfinished, so the
		// panel stays. With one, it persists the startup flag, starts a login sync on a separate
		// thread when the network is up, and fades the panel out. Then it calls updateStats, which
		// now passes its startupDone check.
		boolean devicePaired = DeviceUtils.isDevicePaired(mainActivity);
		if (!devicePaired) {
			// go to device settings
			mainActivity.startActivityForResult(new Intent(mainActivity, DeviceSettingActivity.class), 16168);
		} else {
			startupDone = true;
			SharePreference.setStatsStartup(getActivity(), true);
			AccountHelper.setTutorialStateChanged(getContext(), true);

			if (NetworkDialogs.isNetworkAvailable(getContext())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						DataSyncTask.startLoginSync(getContext());
					}
				}).start();
			}

			contentLayout.setBackgroundColor(getResources().getColor(R.color.white));
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					// Setting GONE at the end keeps the panel hidden once the fade-out finishes.
					startup.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}
			});
			startup.startAnimation(anim);

			updateStats(-1);
		}
	}

	/**
	 * setup unpaired message panel
	 */
	private void setupUnpaired(View unpaired) {
		// Decided once per view creation, so pairing later does not hide this panel until the view
		// is rebuilt.
		if (!DeviceUtils.isDevicePaired(getContext()) && startupDone) {
			unpairedButton = (Button)unpaired.findViewById(R.id.stats_unpaired_setup_button);
			unpairedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(mainActivity, Pairing1Activity.class));
				}
			});
			unpaired.setVisibility(View.VISIBLE);
		} else {
			unpaired.setVisibility(View.GONE);
		}
	}

	/**
	 * setup no data display
	 */
	private void setupNoData(View noData) {
		// The how-to link opens How1Activity. updateStats toggles its visibility for the ECG
		// states.
		noDataHowView = (TextView) noData.findViewById(R.id.stats_nodata_how);

		noDataHowView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), How1Activity.class));
			}
		});

		noData.setVisibility(View.GONE);
	}

	/**
	 * setup data layout
	 */
	private void setupData(View data) {
		dateScroll = (HorizontalScrollView) data.findViewById(R.id.stats_data_dates_scroll);
		// selectDate casts this container's parent to HorizontalScrollView, so the layout must
		// nest it directly inside the date scroll view.
		dateContainer = (LinearLayout) data.findViewById(R.id.stats_data_dates);
		detailContainer = (FrameLayout) data.findViewById(R.id.stats_data_content);
		dataScroll = (ScrollView) data.findViewById(R.id.stats_data_scroll);
		data.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
        Logger.logDebug("onDataUpdated");
		// Setting dataChanged makes renderDates reload the selected date even when it is
		// unchanged, instead of redrawing the cached report.
		dataChanged = true;
		updateStats(-1);
	}

    /**
     * Update stats display immediately
     *
     * @param state ECG state, -1 to query it from the activity
     */
    public void updateStats(int state) {
    	// Query ECG state
		Logger.logDebug("updateStats query_EcgState:" + state+"_startup:"+startupDone);

		// Ignore state if not started
        boolean loadState = false;
        // Does nothing before onCreateView or before startup is done. It only clears the loading
        // view and hides the live view when the activity is known.
        if (mainActivity == null || !startupDone) {
			if (mainActivity != null) {
				// Clear any loading panels
				setLoading(false);
				mainActivity.hideLiveView();
			}
            return;
        } else if (state == -1) {
            loadState = true;
            state = mainActivity.getEcgState();
        }
		Logger.logDebug("updateStats, real_EcgState:" + state);

        switch(state) {
            case 0:
                // When the last calendar status was empty, the live view is hidden; otherwise it
                // is shown.
                if (ecgReady) {
                	mainActivity.hideLiveView();
                } else {
                    mainActivity.showLiveView();
                }
                break;
            // -2 falls through to the 1 and 2 handling after forcing a load.
            case -2:
                // always load when disconnected
                loadState = true;
                // fall through
            case 1:
            case 2:
                if (ecgReady) {
					disconnectedLayout.setVisibility(View.VISIBLE);
					dataLayout.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.GONE);
					noDataHowView.setVisibility(View.GONE);
                }
				mainActivity.hideLiveView();
                break;
			case 4:
				// Show live data fragment
				mainActivity.showLiveView();
				loadState = true;
				break;
            case 3:
                // With an empty calendar this shows the no-data panel and its how-to link.
                // Otherwise the live view is shown.
                if (ecgReady) {
					dataLayout.setVisibility(View.GONE);
					disconnectedLayout.setVisibility(View.GONE);
					mainActivity.hideLiveView();
					noDataLayout.setVisibility(View.VISIBLE);
					noDataHowView.setVisibility(View.VISIBLE);
                } else {
					mainActivity.showLiveView();
                }
                break;
			// Any other state only hides the how-to link.
			default:
				noDataHowView.setVisibility(View.GONE);
				break;
        }

		// Async load stats
		if (loadState) {
			// Each call starts its own task, so several loads may be in flight at once.
			new StatsLoadTask().execute(new Void[0]);
		}
	}

	/**
	 * A null status means loading has started (from onPreExecute). A loaded status rebuilds every
	 * date button and then picks and loads a selection.
	 */
	private void renderDates(RecordLoader.CalendarStatus stats) {
		// Fragment not attached
		if (!isAdded()) {
			return;
		}

        // Query stats and make new dates
		if (stats == null) {
			// Data not loaded yet
			if (selectedStats == null && dataLayout.getVisibility() != View.VISIBLE) {
				// Show loading for empty state
				setLoading(true);
			}
			return;
		} else {
			// Clear any loading panels
			setLoading(false);
		}

		// Add today as invisible date: no data yet
		int ecgState = mainActivity.getEcgState();
		// State 4 shows today even before any data is stored for it.
		boolean preview = (ecgState == 4);
		if (stats.dates.size() == 0 && !preview) {
            // No data and no preview
			dataLayout.setVisibility(View.GONE);
			return;// stop the loading and detail render
		}

		// Insert today if previewing
		int insertDate = -1;
		if (preview) {
			Calendar today = todayStart();
			// Today is appended only when the list is empty or its last date differs. For example,
			// if the list ends at yesterday, today is added and insertDate becomes today's day of
			// the month, which is used only as a flag.
			if (stats.dates.size() == 0 || !stats.dates.get(stats.dates.size() - 1).equals(today)) {
				stats.dates.add(today);
				insertDate = today.get(Calendar.DATE);
			}
		}

		// The old buttons and both maps are cleared before the strip is rebuilt from scratch.
		dateContainer.removeAllViews();
		buttonByTime.clear();
		buttonByPrevTime.clear();

		// There may be some data in history
		if (!stats.empty || mainActivity.getEcgState() == 4) {
			dataLayout.setVisibility(View.VISIBLE);
			disconnectedLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.GONE);
		}

		// These layout params objects are shared by every view added in the loop below.
		LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(calendarWidth,
				calendarHeight);
		LinearLayout.LayoutParams monthParams = new LinearLayout.LayoutParams(monthSplit,
				calendarHeight);
		LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(calendarSplit,
				4);
		dateParams.setMargins(0, 0, 0, 0);
		splitParams.setMargins(0, 0, 0, 0);

		// Render new dates
		dateButtons.clear();
		DateButton defaultButton = null;
		DateButton topButton = null;
		DateButton lastButton = null;
		int lastMonth = -1;
		long lastTime = 0;
		for (Calendar date : stats.dates) {
			int month = date.get(Calendar.MONTH);
			// The first date gets no separator. Dates in the same month as the previous one get a
			// thin link, and a month change gets a short month label.
			if (lastMonth == -1) {
				lastMonth = month;
			} else if (lastMonth == month) {
				// add split if same month
				View split = new View(mainActivity);
				split.setBackgroundResource(R.drawable.bg_calendar_link);
				dateContainer.addView(split, splitParams);
			} else {
				// add month switch alert
				TextView month_split = new TextView(mainActivity);
				month_split.setText(TimeFormatter.format(date, "MMM"));
				month_split.setTextColor(0xFF66CEB3);
				month_split.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				dateContainer.addView(month_split, monthParams);
				lastMonth = month;
			}

			// Add menu item for date
			DateButton button = new DateButton(mainActivity);
			button.setLayoutParams(dateParams);
			button.setDate(date);
			button.setTag(date);
			button.setOnClickListener(StatsFragment.this);
			dateContainer.addView(button);
			dateButtons.add(button);

			// Select button by time code
			long time = date.getTimeInMillis();
			// With selectedTime 0 every button matches, so the last date in the list ends up as
			// the default. Otherwise the default is the button whose time equals the last rendered
			// date.
			if (selectedTime == 0 || selectedTime == time) {
				// Select first
				defaultButton = button;
			}
			// This is an identity comparison, so only the same Calendar object held in lastDate
			// marks the top button.
			if (stats.lastDate == date) {
				topButton = button;
			}

			// The maps are filled from the second date on, once a previous button exists.
			if (lastTime != 0) {
				buttonByTime.put(time, lastButton);
				buttonByPrevTime.put(lastTime, button);
			}
			lastButton = button;
			lastTime = time;
		}

		// Check if inserted new date (new data loaded/previewing/selected a new date)
		boolean daySelected = (selectedTime == todayStart().getTimeInMillis());
		// When today was inserted and the RI view is unlocked or maxed, it picks the date before
		// today if today was showing, else the current selection. When the sleep view is not
		// unlocked, it picks today if inserted, else the current selection. Otherwise the lastDate
		// match from the loop is kept.
		if (insertDate != -1 && (ViewLevelManager.riViewUnlocked || ViewLevelManager.riViewMaxed)) {
			if (daySelected && dateButtons.size() > 1) {
				// select day graph
				topButton = dateButtons.get(dateButtons.size() - 2);
			} else {
				// Keep current selection
				topButton = defaultButton;
			}
		} else if (!ViewLevelManager.sleepUnlocked) {
			if (insertDate != -1) {
				topButton = lastButton;
			} else {
				topButton = defaultButton;
			}
		}

		// Select on click
		if (topButton != null) {
			Calendar date = (Calendar) topButton.getTag();
			if (insertDate != -1 || !date.equals(selectedDate)) {
				// new data or new date, select and load new dates
				selectDate(topButton, false);
			} else if (dataChanged) {
				// date update
				selectDate(topButton, false);
				dataChanged = false;
			} else {
				// date not changed, load from memory
				topButton.setActivated(true);
				renderDetail(selectedDate, selectedStats, false);
			}
		} else if (dateButtons.size() > 0) {
			selectDate(dateButtons.getLast(), false);
		}
	}

	/**
	 * Display or dismiss loading state
	 */
	private void setLoading(boolean show) {
		// The spinner appears only if loading lasts 500 ms, so fast loads do not flash it. Hiding
		// the spinner also cancels a pending show.
		if (show) {
			// Show the loading view after 500ms
			handler.postDelayed(showLoadingRunnable, 500);
		} else {
			try {
				// Remove pending show task
				handler.removeCallbacks(showLoadingRunnable);
			} catch (Exception ex) {
				// ignore on exception
			}
			if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show loading view
	 */
	private final Runnable showLoadingRunnable = new Runnable() { @Override public void run() {
		loadingView.setVisibility(View.VISIBLE);
	} };

	/**
	 * setTimeInMillis(0) first zeroes the milliseconds, which set(...) does not touch. This keeps
	 * two todayStart results equal, as the equals check in renderDates needs.
	 */
	private Calendar todayStart() {
		Calendar now = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(0);
		today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);
		return today;
	}


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * onStatsLoaded updates ecgReady before rendering, so renderDates and later updateStats calls
     * see the new flag.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, RecordLoader.CalendarStatus> {

        @Override protected void onPreExecute() {
            // Show default
            renderDates(null);
        }

        protected RecordLoader.CalendarStatus doInBackground(Void... voids) {
            return loadStats(voids);
        }

        @Override protected void onPostExecute(RecordLoader.CalendarStatus stats) {
            onStatsLoaded(stats);
        }

        protected RecordLoader.CalendarStatus loadStats(Void... voids) {
            return RecordLoader.loadCalendarStatus(mainActivity);
        }

        protected void onStatsLoaded(RecordLoader.CalendarStatus stats) {
            ecgReady = stats.empty;
            renderDates(stats);
        }
    }

    /**
     * The dialog is not cancelable. Its done button stores unlock value 1, flags the features as
     * changed, triggers a sync and then pauses and refreshes the current fragment.
     */
    private void showUnlockDialog() {
		unlockDialogShown=true; // prevent showing the dialog twice
		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.fragment_unlock_report);

        Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(wlp);


		Button button = (Button) dialog.findViewById(R.id.btn_done);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				unlockDialogShown=false;
				unlockPending = true;

				SharePreference.setUnlockReport(getContext(), 1);
				AccountHelper.setUnlockFeaturesChanged(getContext(), true);

				ViewLevelManager.triggerSync(getContext());

				mainActivity.pauseCurrentFragment();
				mainActivity.refreshCurrentFragment();
			}
		});
		dialog.show();
	}

	/**
	 * Deactivates every other date button before activating and loading the clicked one with
	 * animation.
	 */
	@Override public void onClick(View view) {
		// View date details
		for (DateButton dateButton : dateButtons) {
			if (!dateButton.equals(view)) {
				dateButton.setActivated(false);
			}
		}
		selectDate(view, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(statsLoader);
	}

	/**
	 * The scroll is posted so it runs after layout. A width of 0 means the button is not laid out
	 * yet, and the scroll is skipped. For example, left 600, width 100 and a 400-pixel scroll view
	 * give 600 + (100 - 400) / 2 = 450, which centers the button.
	 */
	private void selectDate(final View view, final boolean animate) {
		// Select current button and scroll to it
		view.setActivated(true);
		final HorizontalScrollView scroll = (HorizontalScrollView) dateContainer.getParent();
		scroll.post(new Runnable() {
			@Override
			public void run() {
				int childWidth = view.getWidth();
				if (childWidth == 0) {
					return;
				}
				int scrollWidth = scroll.getWidth();
				int pos = view.getLeft() + (childWidth - scrollWidth) / 2;
				scroll.smoothScrollTo(pos, 0);
			}
		});

		// Load date record
		final Calendar date = (Calendar) view.getTag();
		// Stored before loading, so renderDates compares against the newest pick even if the load
		// has not finished.
		selectedDate = date;
		RecordLoader.loadDailyReport(getActivity(), new LoadCallback() {
			@Override public void onStart(Object data) {
				super.onStart(data);
			}

			@Override public void onSuccess(Object data) {
				renderDetail(date, data, animate);
				// Only a DailyReport is cached. An empty sleep list starts the poller at once for
				// this date, and a report with sleep data cancels any pending poll.
				if (data instanceof DailyReport) {
					selectedStats = (DailyReport) data;
					if (selectedStats.sleepSegments.size() == 0) {
						// may be loading, restart watcher
						pendingDate = date;
						statsLoader.run();
					} else {
						//cancel auto loading if data ready
						handler.removeCallbacks(statsLoader);
					}
				}
			}

			@Override public void onError(Exception ex) {
				renderDetail(date, ex, animate);
			}
		}, date);
	}

	/**
	 * Posted to the handler so it runs on the main thread whatever thread the load callback uses.
	 * It skips rendering once the fragment is detached.
	 */
	private void renderDetail(final Calendar date, final Object data, final boolean animate) {
		Logger.logDebug("renderDetail");
		handler.post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Get animation
				long time = date.getTimeInMillis();
				Animation mvIn = null, mvOut = null;
				if (animate) {
					// Animates only when a previous detail exists. The same day fades, an earlier
					// date uses the move_to_right2 and move_from_left2 pair, and a later date uses
					// the left-moving pair.
					if (selectedTime != 0 && detailContainer.getChildCount() > 0) {
						if (time == selectedTime) {
							// same day: fade in-out
							mvIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
							mvOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
						} else if (time < selectedTime) {
							// mv left: current time < selected time
							mvIn = AnimationUtils.loadAnimation(activity, R.anim.move_to_right2);
							mvOut = AnimationUtils.loadAnimation(activity, R.anim.move_from_left2);
						} else {
							// mv right: current time > selected time
							mvIn = AnimationUtils.loadAnimation(activity, R.anim.move_to_left2);
							mvOut = AnimationUtils.loadAnimation(activity, R.anim.move_from_right2);
						}

                        // Trims stale views left by earlier animations, so exactly one old view
                        // animates out.
                        while (detailContainer.getChildCount() > 1) {
							detailContainer.removeView(detailContainer.getChildAt(0));
						}
						// Remove old view, clear old anchor
						View oldView = detailContainer.getChildAt(0);
						mvIn.setAnimationListener(new RemoveViewOnEndListener(oldView));
						oldView.startAnimation(mvIn);
					}
				} else {
					// Without animation the old detail is removed at once. selectedTime is updated
					// just below, after the direction check has used the old value.
					if (selectedTime != 0 && detailContainer.getChildCount() > 0) {
						detailContainer.removeAllViews();
					}
				}

				// Render new view to view tree
				selectedTime = time;
				View newView;
				if (data instanceof DailyReport) {
					// Inflate detail view
					DailyReport stats = (DailyReport) data;
					StatsDetail statsDetail = new StatsDetail(getActivity());
					newView = statsDetail;
					statsDetail.bindDay(dataScroll, date, stats,
							mainActivity.getRtRecordStartTime(),
                            StatsFragment.this.rootView);
					detailContainer.addView(newView);

					// A report with no sleep segments gets the deep-sleep background on the panel
					// and date strip, and the share button is hidden.
					if(stats.sleepSegments.size()==0) {
						dataLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSleepStageDeep));
						dateScroll.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSleepStageDeep));
						shareButton.setVisibility(View.GONE);
					}else{
						dataLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
						dateScroll.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
						// Value -1 shows the dialog and stores 0. The check for 0 below then finds
						// unlockDialogShown set, so only one dialog opens.
						if (SharePreference.getUnlockReport(getContext()) == -1) { // first in
                            AccountHelper.setUnlockFeaturesChanged(getContext(), true);
                            showUnlockDialog();
                            SharePreference.setUnlockReport(getContext(), 0);
                        }

						// The share items take their views from the StatsDetail that was just
						// bound, so sharing shows what is on screen.
						shareItems = buildShareItems(date, stats, statsDetail.getSleepStageDistributionView(), statsDetail.getBodyStateLayout(), statsDetail.getDailySleep(), statsDetail.getSleepQualityView());
						if(shareItems.size() > 0) shareButton.setVisibility(View.VISIBLE);
					}

					if (SharePreference.getUnlockReport(getContext()) == 0) {
						if(!unlockDialogShown) {
							showUnlockDialog();
						}
					} else if (SharePreference.getUnlockReport(getContext()) == 1 || SharePreference.getUnlockReport(getContext()) ==2 || SharePreference.getUnlockReport(getContext()) ==3) {
                        unlockPending=true;
						resetGroups();
					} else if (SharePreference.getUnlockReport(getContext()) ==4){
						if(unlockPending) {
							hideGroups();
						}
						unlockPending=false;
					}

				} else {
					// Inflate error hint
					Exception error = (data instanceof Exception ? (Exception) data
							: new Exception("Unknown data"));
					TextView msgText = new TextView(getActivity());
					newView = msgText;
					msgText.setText(error.getMessage());
					msgText.setPadding(16, 120, 16, 16);
					detailContainer.addView(newView);
				}

				// The mvOut animation is played on the incoming view, while mvIn was played on the
				// outgoing one above.
				if (animate && mvOut != null) {
					newView.startAnimation(mvOut);
				}
			}
		});
	}

	/**
	 * Removes the outgoing detail view once its exit animation ends. The removal is posted to the
	 * view's queue, so it runs after the animation callback returns rather than inside it.
	 */
	private class RemoveViewOnEndListener implements Animation.AnimationListener {

		private View view;

		private RemoveViewOnEndListener(View view) {
			this.view = view;
		}

		@Override public void onAnimationEnd(Animation animation) {
            // animation thread
            // prevent anchor error
			view.post(new Runnable() { @Override public void run() {
				detailContainer.removeView(view);
			} });
		}

		@Override public void onAnimationStart(Animation animation) {
		}

		@Override public void onAnimationRepeat(Animation animation) {
		}
	}
}
