/*
 * Shows one day's statistics as a custom LinearLayout: a relaxation graph, an active/relaxed body
 * split, and one or more sleep reports. The constructors inflate the layout, cache child views and
 * set up the intro popups. The caller then passes a DailyReport to bindDay, which either shows a
 * first-worn waiting screen or fills every section. bindDay then calls updateRelaxationView and
 * updateSleepView, which hide or reveal sections by the unlock levels stored in SharePreference
 * and show one-time intros driven by static flags on ViewLevelManager. The report buttons switch
 * between sleep views and record selectedReport, which the public getters read.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.views.PercentageTextView;
import com.ralsavik.chart.views.ScrollCallback;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.diagrams.RelaxDiagramActivity;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcm.util.TextFormatter;
import com.ralsavik.tcmmodule.analysis.ManualSleepAnalyzer;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.models.SlpReportData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Statistics detail per day
 *
 */
public class StatsDetail extends LinearLayout implements View.OnClickListener {

    /**
     * Set by bindDay; updateAddSleepButton and the sleep picker read it, so both need bindDay to
     * have run first.
     */
    private Calendar date;
    private ViewGroup noSleepView;
    private Context context;
    private TextView dayViewTitle;
    private IntroView dayIntro;
    private IntroView relaxIndexIntro;
    private LinearLayout detailLayout;
    private View relaxationShow;
    private TextView relaxationHrInfo;
    private TextView relaxationRestHrInfo;
    private LinearLayout relaxationInfoGraph;
    private FrameLayout relaxationBasicGraph;
    private RelativeLayout relaxationInfoLabels;
    private RelaxationGraph relaxationGraph;
    /**
     * The report last passed to bindDay; getDailySleep indexes its sleepSegments.
     */
    private DailyReport dayData;
    private TextView firstWornDate;
    private TextView firstWornDay;
    private ProgressBar firstWornProgress;
    private TextView bodyStateTitle;
    private LinearLayout relaxationLayout;
    private LinearLayout bodyLayout;
    private LinearLayout bodyStateLayout;
    private TextView bodyStateText;
    private View bodyView;
    private View bodyMoreView;
    private ProgressBar bodyProgress;
    private TextView bodyProgressText;
    private LinearLayout firstWornDataLayout;
    private RelaxationPie bodyPie;
    private PercentageTextView bodyActivePercent;
    private PercentageTextView bodyRelaxPercent;
    private TextView bodyWornTime;
    private IntroView bodyStateIntro;
    private IntroView bodyMoreIntro;
    private View addSleepAnalysisView;
    private Button relaxationDiagramButton;
    private FrameLayout sleepsLayout;

    /**
     * The buttons follow an inverted pressed convention: the selected button is setPressed(false)
     * with white text, and the others are setPressed(true) with light green text.
     */
    private Button report1Button;
    private Button report2Button;
    private Button report3Button;
    private TextView sleepTimePeriod;
    /**
     * Created anew on each picker selection and kept in this field after onSelect returns.
     */
    private ManualSleepAnalyzer sleepAnalyzer;
    /**
     * Holds StatsDetailSleep children added to sleepsLayout in bindDay, one per sleep segment, in
     * the same order as the segments; code casts the entries back to StatsDetailSleep.
     */
    private List<View> sleepViews;
    /**
     * One "H:mm - H:mm" label per sleep view in the same order, for example "23:10 - 6:45". It is
     * rebuilt only when the day has sleep segments.
     */
    private List<CharSequence> sleepTimeLabels;

    private static int defaultIndex = -1;

    public StatsDetail(Context context) {
        super(context);
        initViews(context);
    }

    public StatsDetail(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatsDetail(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflating with this as root attaches the layout's children to this view, so the findViewById
     * calls that follow search that inflated tree.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.stats_detail, this);
        this.context = context;
        dayViewTitle = (TextView) findViewById(R.id.stats_dayview_title);
        detailLayout = (LinearLayout) findViewById(R.id.stats_detail_layout);
        relaxationLayout = (LinearLayout) findViewById(R.id.stats_detail_relaxation_layout);
        relaxationShow = findViewById(R.id.stats_detail_relaxation_show);
        relaxationHrInfo = (TextView) findViewById(R.id.stats_detail_relaxation_info_hr);
        // Java runs field initializers before the constructor body, so hrListener is already
        // assigned when it is registered here.
        relaxationHrInfo.setOnClickListener(hrListener);
        relaxationRestHrInfo = (TextView) findViewById(R.id.stats_detail_relaxation_info_resthr);
        relaxationInfoGraph = (LinearLayout) findViewById(R.id.stats_detail_relaxation_info_graph);
        relaxationBasicGraph = (FrameLayout) findViewById(R.id.stats_detail_relaxation_info_basic_graph);
        relaxationInfoLabels = (RelativeLayout) findViewById(R.id.stats_detail_relaxation_info_labels);
        relaxationGraph = (RelaxationGraph) findViewById(R.id.stats_detail_relaxation);
        firstWornDataLayout = (LinearLayout) findViewById(R.id.stats_detail_first_worn_data);
        firstWornDate = (TextView) findViewById(R.id.stats_first_worn_data_date);
        firstWornDay = (TextView) findViewById(R.id.stats_first_worn_day);
        firstWornProgress = (ProgressBar) findViewById(R.id.stats_first_worn_data_progress_bar);
        bodyStateTitle = (TextView) findViewById(R.id.stats_bodystate_title);
        bodyLayout = (LinearLayout) findViewById(R.id.stats_detail_body_layout);
        bodyStateLayout = (LinearLayout) findViewById(R.id.body_state_layout);
        bodyStateText = (TextView) findViewById(R.id.stats_detail_body_state);
        bodyView = findViewById(R.id.stats_detail_body);
        bodyMoreView = findViewById(R.id.stats_detail_body_more);
        bodyProgress = (ProgressBar) findViewById(R.id.stats_detail_body_progress);
        bodyProgressText = (TextView) findViewById(R.id.stats_detail_body_progress_text);
        bodyPie = (RelaxationPie) findViewById(R.id.stats_detail_body_pie);
        bodyActivePercent = (PercentageTextView) findViewById(R.id.stats_detail_body_active);
        bodyRelaxPercent = (PercentageTextView) findViewById(R.id.stats_detail_body_relax);
        bodyWornTime = (TextView) findViewById(R.id.stats_detail_body_worn_time);
        relaxationDiagramButton = (Button) findViewById(R.id.stats_detail_relaxation_diagram);
        sleepsLayout = (FrameLayout) findViewById(R.id.stats_detail_sleeps);
        report1Button = (Button) findViewById(R.id.stats_detail_report_1);
        // All three report buttons share this class's onClick, which tells them apart by view id.
        report1Button.setOnClickListener(this);
        report2Button = (Button) findViewById(R.id.stats_detail_report_2);
        report2Button.setOnClickListener(this);
        report3Button = (Button) findViewById(R.id.stats_detail_report_3);
        report3Button.setOnClickListener(this);
        sleepTimePeriod = (TextView) findViewById(R.id.stats_detail_sleep_time_period);
        noSleepView = (ViewGroup) findViewById(R.id.stats_detail_no_sleep);
        addSleepAnalysisView = findViewById(R.id.stats_sleep_analysis_add);
        // Starts empty. bindDay appends to it and never clears it.
        sleepViews = new LinkedList<>();
        // Must run after the lookups above, because it attaches listeners to dayViewTitle and
        // bodyStateTitle.
        bindIntroViews();
    }

    /**
     * relaxIndexIntro is a single popup shared by the heart-rate, resting-heart-rate and
     * relax-index topics. Each listener rewrites its title and content before showing it, and 0 is
     * View.VISIBLE.
     */
    private View.OnClickListener hrListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (relaxIndexIntro != null) {
                relaxIndexIntro.setTitle(getResources().getString(R.string.stats_intro_hr_title));
                relaxIndexIntro.setContent(getResources().getString(R.string.stats_intro_hr_content));
                relaxIndexIntro.setIntroVisibility(0);
            }
        }
    };

    private View.OnClickListener restHrListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (relaxIndexIntro != null) {
                relaxIndexIntro.setTitle(getResources().getString(R.string.stats_intro_resthr_title));
                relaxIndexIntro.setContent(getResources().getString(R.string.stats_intro_resthr_content));
                relaxIndexIntro.setIntroVisibility(0);
            }
        }
    };

    private View.OnClickListener relaxIndexListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (relaxIndexIntro != null) {
                relaxIndexIntro.setTitle(getResources().getString(R.string.stats_intro_relaxindex_title));
                relaxIndexIntro.setContent(getResources().getString(R.string.stats_intro_relaxindex_content));
                relaxIndexIntro.setIntroVisibility(0);
            }
        }
    };

    /**
     * The body active and body relax percentages likewise share bodyMoreIntro, and each click
     * refills its text first.
     */
    private View.OnClickListener bodyActiveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bodyMoreIntro != null) {
                bodyMoreIntro.setTitle(getResources().getString(R.string.stats_intro_bodyactive_title));
                bodyMoreIntro.setContent(getResources().getString(R.string.stats_intro_bodyactive_content));
                bodyMoreIntro.setIntroVisibility(0);
            }
        }
    };

    private View.OnClickListener bodyRelaxListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bodyMoreIntro != null) {
                bodyMoreIntro.setTitle(getResources().getString(R.string.stats_intro_bodyrelax_title));
                bodyMoreIntro.setContent(getResources().getString(R.string.stats_intro_bodyrelax_content));
                bodyMoreIntro.setIntroVisibility(0);
            }
        }
    };

    /**
     * Gates the relaxation and body sections by the stored RI unlock level. Below 1, the body
     * section is hidden. At 1, the body section shows with tappable percentages. At 2, the
     * relax-index graph appears. At 3 or more, resting heart rate is also shown.
     */
    private void updateRelaxationView (Context context, final ScrollView scroll) {
        int unlockLevel = SharePreference.getRiViewUnlock(context);
        // A positive RI view level shows both graphs whatever the unlock level is. Otherwise,
        // levels below 2 hide the info graph.
        if (ViewLevelManager.getRiViewLevel(getContext()) > 0) {
            relaxationInfoGraph.setVisibility(View.VISIBLE);
            relaxationBasicGraph.setVisibility(View.VISIBLE);
        } else if (unlockLevel < 2){
            relaxationInfoGraph.setVisibility(View.GONE);
        }
        if (unlockLevel < 1) {
            bodyLayout.setVisibility(View.GONE);
            relaxationInfoLabels.setVisibility(View.INVISIBLE);
            relaxationRestHrInfo.setVisibility(View.GONE);
        } else {
            bodyLayout.setVisibility(View.VISIBLE);
            bodyActivePercent.setOnClickListener(bodyActiveListener);
            bodyRelaxPercent.setOnClickListener(bodyRelaxListener);
            if (unlockLevel < 2) {
                relaxationInfoLabels.setVisibility(View.INVISIBLE);
                relaxationRestHrInfo.setVisibility(View.GONE);
                // riViewUnlocked is a one-time static flag: the body-state intro is shown once and
                // the flag is cleared, so later binds skip it.
                if (ViewLevelManager.riViewUnlocked) {
                    bodyStateIntro.setIntroVisibility(0);
                    // The focus request is posted to the scroll view's queue so it runs after the
                    // intro's visibility change. The parent then scrolls the intro into view.
                    scroll.post(new Runnable() {
                        public void run() {
                            bodyStateIntro.getParent().requestChildFocus(bodyStateIntro, bodyStateIntro);
                        }
                    });
                    // Hides the postures and quality intros of the first sleep view (8 is
                    // View.GONE) so only one intro is open. This reaches only views already in
                    // sleepViews.
                    if (sleepViews.size() > 0) {
                        ((StatsDetailSleep) sleepViews.get(0)).posturesIntro.setIntroVisibility(8);
                        ((StatsDetailSleep) sleepViews.get(0)).qualityIntro.setIntroVisibility(8);
                    }
                    ViewLevelManager.riViewUnlocked = false;
                }
            } else {
                // Level 2 and above, whatever the view level: the graph with labels replaces the
                // basic graph, and tapping it opens the relax-index intro.
                relaxationInfoGraph.setVisibility(View.VISIBLE);
                if (unlockLevel == 2) {
                    relaxationRestHrInfo.setVisibility(View.GONE);
                    // On the level 2 unlock, the shared intro is filled with relax-index text,
                    // shown and scrolled to, and the flag is then cleared.
                    if (ViewLevelManager.riViewUnlocked) {
                        relaxIndexIntro.setTitle(getResources().getString(R.string.stats_intro_relaxindex_title));
                        relaxIndexIntro.setContent(getResources().getString(R.string.stats_intro_relaxindex_content));
                        relaxIndexIntro.setIntroVisibility(0);
                        scroll.post(new Runnable() {
                            public void run() {
                                relaxIndexIntro.getParent().requestChildFocus(relaxIndexIntro, relaxIndexIntro);
                            }
                        });
                        if (sleepViews.size() > 0) {
                            ((StatsDetailSleep) sleepViews.get(0)).posturesIntro.setIntroVisibility(8);
                            ((StatsDetailSleep) sleepViews.get(0)).qualityIntro.setIntroVisibility(8);
                        }
                        ViewLevelManager.riViewUnlocked = false;
                    }
                } else {
                    // Above level 2, riViewMaxed triggers the resting heart rate intro once, and
                    // that text stays tappable through restHrListener.
                    if (ViewLevelManager.riViewMaxed) {
                        relaxIndexIntro.setTitle(getResources().getString(R.string.stats_intro_resthr_title));
                        relaxIndexIntro.setContent(getResources().getString(R.string.stats_intro_resthr_content));
                        relaxIndexIntro.setIntroVisibility(0);
                        scroll.post(new Runnable() {
                            public void run() {
                                relaxIndexIntro.getParent().requestChildFocus(relaxIndexIntro, relaxIndexIntro);
                            }
                        });
                        if (sleepViews.size() > 0) {
                            ((StatsDetailSleep) sleepViews.get(0)).posturesIntro.setIntroVisibility(8);
                            ((StatsDetailSleep) sleepViews.get(0)).qualityIntro.setIntroVisibility(8);
                        }
                        ViewLevelManager.riViewMaxed = false;
                    }
                    relaxationRestHrInfo.setVisibility(View.VISIBLE);
                    relaxationRestHrInfo.setOnClickListener(restHrListener);
                }
                relaxationBasicGraph.setVisibility(View.GONE);
                relaxationInfoLabels.setVisibility(View.VISIBLE);
                relaxationInfoGraph.setOnClickListener(relaxIndexListener);
            }
        }
    }

    /**
     * Shows a one-time sleep intro on the first sleep view, then picks between the sleeps
     * container and the no-sleep placeholder. Below level 2, sleepUnlocked opens the postures
     * intro. At exactly level 3, it opens the quality intro. At level 2, the flag is neither acted
     * on nor cleared.
     */
    private void updateSleepView (Context context, DailyReport dailyData, final ScrollView scroll) {
        int unlockLevel = SharePreference.getSleepViewUnlock(context);
        if (unlockLevel < 2) {
            if (ViewLevelManager.sleepUnlocked) {
                // Closes the body and relax intros first so the sleep intro is the only one open.
                bodyStateIntro.setIntroVisibility(8);
                relaxIndexIntro.setIntroVisibility(8);
                if (sleepViews.size() > 0) {
                    ((StatsDetailSleep) sleepViews.get(0)).posturesIntro.setIntroVisibility(0);
                    scroll.post(new Runnable() {
                        public void run() {
                            ((StatsDetailSleep) sleepViews.get(0)).posturesIntro.getParent().requestChildFocus(((StatsDetailSleep) sleepViews.get(0)).posturesIntro, ((StatsDetailSleep) sleepViews.get(0)).posturesIntro);
                        }
                    });
                }
                ViewLevelManager.sleepUnlocked = false;
            }
            // The container choice depends only on whether the day has segments, and it overrides
            // whatever bindDay set for these two views.
            if (dailyData.sleepSegments.size() > 0) {
                sleepsLayout.setVisibility(View.VISIBLE);
                noSleepView.setVisibility(View.GONE);
            } else {
                sleepsLayout.setVisibility(View.GONE);
                noSleepView.setVisibility(View.VISIBLE);
            }
        } else {
            if (ViewLevelManager.sleepUnlocked && unlockLevel == 3) {
                bodyStateIntro.setIntroVisibility(8);
                relaxIndexIntro.setIntroVisibility(8);
                if (sleepViews.size() > 0) {
                    ((StatsDetailSleep) sleepViews.get(0)).qualityIntro.setIntroVisibility(0);
                    scroll.post(new Runnable() {
                        public void run() {
                            ((StatsDetailSleep) sleepViews.get(0)).qualityIntro.getParent().requestChildFocus(((StatsDetailSleep) sleepViews.get(0)).qualityIntro, ((StatsDetailSleep) sleepViews.get(0)).qualityIntro);
                        }
                    });
                }
                ViewLevelManager.sleepUnlocked = false;
            }
            if (dailyData.sleepSegments.size() > 0) {
                sleepsLayout.setVisibility(View.VISIBLE);
                noSleepView.setVisibility(View.GONE);
            } else {
                sleepsLayout.setVisibility(View.GONE);
                noSleepView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * relaxIndexIntro and bodyMoreIntro get no text here. Their click listeners and
     * updateRelaxationView fill them each time they are shown.
     */
    private void bindIntroViews() {
        dayIntro = (IntroView) findViewById(R.id.stats_intro_dayview);
        dayIntro.setTitle(getResources().getString(R.string.stats_intro_dayview_title));
        dayIntro.setContent(getResources().getString(R.string.stats_intro_dayview_content));
        dayIntro.setMagnifierVisible(false);

        dayViewTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dayIntro.setIntroVisibility(0);
            }
        });
        relaxIndexIntro = (IntroView) findViewById(R.id.stats_intro_relaxindex);
        // This second call leaves the day intro's magnifier visible, overriding the earlier false.
        dayIntro.setMagnifierVisible(true);

        bodyStateIntro = (IntroView) findViewById(R.id.stats_intro_bodytitle);
        bodyStateIntro.setTitle(getResources().getString(R.string.stats_intro_bodystate_title));
        bodyStateIntro.setContent(getResources().getString(R.string.stats_intro_bodystate_content));
        bodyStateIntro.setMagnifierVisible(false);
        bodyStateTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bodyStateIntro.setIntroVisibility(0);
            }
        });
        bodyMoreIntro = (IntroView) findViewById(R.id.stats_intro_bodymore);
        bodyMoreIntro.setMagnifierVisible(false);
    }

    /**
     * Fills the view for one day. parent must contain stats_layout, whose background is recolored
     * along with detailLayout. firstDataTime is compared with epoch seconds, and 0 means no data
     * yet. The two listeners capture calendar, so the diagram opens for this bound day.
     */
    public void bindDay(final ScrollView scroll, final Calendar calendar, DailyReport dailyData, final int firstDataTime, View parent) {
        ViewGroup mainLayout = (ViewGroup) parent.findViewById(R.id.stats_layout);
        date = calendar;
        dayData = dailyData;
        // No relax segments means the first-worn waiting screen: a dark background, a progress
        // bar, and every data section hidden.
        if (dailyData.relaxSegments.size() == 0) {
            int minutes = 0;
            if (firstDataTime != 0) {
                // Whole minutes since the first data. For example, a first data point 900 s ago
                // gives 15. One 3000 s ago gives 50, which the cap below reduces to 19.
                int diff = (int) (System.currentTimeMillis()/1000 - (long) firstDataTime) / 60;
                minutes = diff;
            }
            if (minutes >= 20) {
                minutes = 19;
            }
            mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSleepStageDeep));
            detailLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSleepStageDeep));
            firstWornProgress.setProgress(minutes);
            firstWornDataLayout.setVisibility(View.VISIBLE);
            relaxationLayout.setVisibility(View.GONE);
            bodyLayout.setVisibility(View.GONE);
            sleepsLayout.setVisibility(View.GONE);
            noSleepView.setVisibility(View.GONE);
            setDateForFirstWornData(calendar);
        } else {
            mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            detailLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            firstWornDataLayout.setVisibility(View.GONE);
            relaxationLayout.setVisibility(View.VISIBLE);
            Resources resource = getResources();
            // A non-positive resting heart rate is shown as "-" instead of a number with the bpm
            // suffix.
            if (dailyData.restHeartRate > 0) {
                relaxationRestHrInfo.setText(resource.getString(R.string.stats_relax_resting_hr,
                        dailyData.restHeartRate + resource.getString(R.string.bpm)));
            } else {
                relaxationRestHrInfo.setText(resource.getString(R.string.stats_relax_resting_hr, "-"));
            }
            relaxationGraph.setData(calendar, dailyData, true);
            // The graph and the diagram button open the same activity with the day's millisecond
            // timestamp under "date".
            relaxationGraph.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RelaxDiagramActivity.class);
                    intent.putExtra("date", calendar.getTimeInMillis());
                    context.startActivity(intent);
                }
            });
            relaxationDiagramButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RelaxDiagramActivity.class);
                    intent.putExtra("date", calendar.getTimeInMillis());
                    context.startActivity(intent);
                }
            });

            // relaxOutsideSleep feeds the progress bar while no median exists yet. It is divided
            // by 60 into whole minutes.
            int activeTime = dailyData.relaxOutsideSleep;
            // A non-positive median hides the pie, state text and worn time, and shows progress
            // toward a 15 minute target instead. For example, 300 gives 5 minutes and "10" left.
            if (dailyData.relaxMedian <= 0) {
                bodyView.setVisibility(View.GONE);
                bodyStateText.setVisibility(View.GONE);
                bodyWornTime.setVisibility(GONE);
                int bodyMinutes = activeTime / 60;
                bodyProgress.setProgress(bodyMinutes);
                bodyProgressText.setText(context.getString(R.string.stats_data_progress2_left,
                        15 - bodyMinutes));
            } else {
                bodyMoreView.setVisibility(View.GONE);
                // The pie animation is given the scroll view and both percentage views as
                // ScrollCallbacks, and each percentage is attached to the same scroll.
                bodyPie.startAnimation(scroll, dailyData.relaxMedian, new ScrollCallback[]{bodyActivePercent, bodyRelaxPercent});
                // The active share is the complement of the relax share. For example, relaxMedian
                // 35 gives 65 active.
                bodyActivePercent.attach(scroll, 100 - dailyData.relaxMedian);
                bodyRelaxPercent.attach(scroll, dailyData.relaxMedian);
                TextFormatter.setStyledText(context, bodyStateText,
                        context.getString(R.string.stats_body_state, 100 - dailyData.relaxMedian, dailyData.relaxMedian));
                // Splits relaxSeconds into hours and leftover minutes. For example, 5400 gives 1
                // and 30.
                bodyWornTime.setText(context.getString(R.string.stats_body_worn_time, dailyData.relaxSeconds / 3600, (dailyData.relaxSeconds / 60) % 60));
            }

            // Runs after the body content is set, and can override bodyLayout's visibility
            // depending on the unlock level.
            updateRelaxationView(context, scroll);

            if (dailyData.sleepSegments.size() > 0) {
                noSleepView.setVisibility(View.GONE);
                sleepTimeLabels = new LinkedList<>();
                List<Calendar[]> sleepRanges = new ArrayList<>();
                // All ranges are collected before any view is built, so every sleep view receives
                // the full list of the day's sleep ranges.
                for (SleepSegment sleepSegment : dailyData.sleepSegments) {
                    Calendar bedTime = sleepSegment.startTime;
                    Calendar wakeTime = sleepSegment.endTime;
                    Calendar[] sleepRange = new Calendar[2];
                    sleepRange[0] = bedTime;
                    sleepRange[1] = wakeTime;
                    sleepRanges.add(sleepRange);
                }

                int reportIndex = 0;
                for (SleepSegment segment : dailyData.sleepSegments) {
                    StatsDetailSleep sleep = new StatsDetailSleep(context);
                    sleep.setReportTimes(sleepRanges);
                    // The last argument tells the sleep view whether it is the only sleep of the
                    // day.
                    if (dailyData.sleepSegments.size() == 1) {
                        sleep.bindSleepData(scroll, calendar, reportIndex, segment, true);
                    } else {
                        sleep.bindSleepData(scroll, calendar, reportIndex, segment, false);
                    }
                    reportIndex++;
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Every sleep view is stacked in the same FrameLayout, and the code below
                    // shows one at a time by visibility.
                    sleepsLayout.addView(sleep, layout);
                    sleepViews.add(sleep);
                    sleepTimeLabels.add(TimeFormatter.format(segment.startTime, "H:mm") + " - " + TimeFormatter.format(segment.endTime, "H:mm"));
                }
                // The time label sits 120dp from the top, or 86dp when there is only one sleep. At
                // xdpi 320 that is 240 px or 172 px.
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setMargins(0, dpToPx(120), 0, 0);
                sleepTimePeriod.setLayoutParams(layout);
                if (sleepViews.size() == 1) {
                    layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setMargins(0, dpToPx(86), 0, 0);
                    sleepTimePeriod.setLayoutParams(layout);
                } else if (sleepViews.size() == 2) {
                    report1Button.setVisibility(View.VISIBLE);
                    report2Button.setVisibility(View.VISIBLE);
                    report1Button.setPressed(false);
                    report2Button.setPressed(true);
                    report2Button.setTextColor(getResources().getColor(R.color.light_green));
                    sleepViews.get(0).setVisibility(View.VISIBLE);
                    sleepViews.get(1).setVisibility(View.GONE);
                } else {
                    report1Button.setVisibility(View.VISIBLE);
                    report2Button.setVisibility(View.VISIBLE);
                    report3Button.setVisibility(View.VISIBLE);
                    report1Button.setPressed(false);
                    report2Button.setPressed(true);
                    report2Button.setTextColor(getResources().getColor(R.color.light_green));
                    report3Button.setPressed(true);
                    report3Button.setTextColor(getResources().getColor(R.color.light_green));
                    sleepViews.get(0).setVisibility(View.VISIBLE);
                    sleepViews.get(1).setVisibility(View.GONE);
                    sleepViews.get(2).setVisibility(View.GONE);
                    if (sleepViews.size() == 4) {
                        sleepViews.get(3).setVisibility(View.GONE);
                    }
                }

                sleepTimePeriod.setVisibility(VISIBLE);
                // The label starts on the first sleep, to match the first view being shown.
                sleepTimePeriod.setText(sleepTimeLabels.get(0));
            } else {
                noSleepView.setVisibility(VISIBLE);
                // No sleeps this day: the add-sleep action is offered depending on the latest
                // recorded sleep ends.
                updateAddSleepButton();
            }
            // Called after the sleep views exist, so its intro logic can reach the first one.
            updateSleepView(context, dailyData, scroll);
        }
    }

    /**
     * Shows the add action when either the latest automatic sleep end or the stored manual sleep
     * end is nonzero and earlier than date plus 86400 seconds. When both ends are 0, the action
     * stays hidden.
     */
    private void updateAddSleepButton() {
        SlpReportData latestSleep = ProviderQueries.getLatestSleepReport(getContext());
        int latestAutoSleepEnd = latestSleep != null ? latestSleep.slp_end : 0;
        int latestManualSleepEnd = SharePreference.getManualSleepEnd(getContext());
        // Epoch seconds of the bound date. For example, date at 1,000,000 s and an auto end at
        // 1,050,000 give 1,086,400 > 1,050,000, so the action shows.
        int today = (int) (date.getTimeInMillis() / 1000);
        if (((latestAutoSleepEnd != 0 && today+86400 > latestAutoSleepEnd) ||
                (latestManualSleepEnd != 0 && today+86400 > latestManualSleepEnd))) {
            addSleepAnalysisView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepPicker();
                }
            });
            addSleepAnalysisView.setVisibility(View.VISIBLE);
        } else {
            addSleepAnalysisView.setVisibility(View.GONE);
        }
    }

    private void showSleepPicker() {
        SleepTimeDialog sleepTimeDialog = new SleepTimeDialog(context, null, pickerListener);
        sleepTimeDialog.show();
    }

    /**
     * Choosing a time starts a manual sleep analyzer over the bound day.
     */
    SleepTimeDialog.SleepTimeListener pickerListener = new SleepTimeDialog.SleepTimeListener() {
        @Override
        public void onSkip() {

        }

        @Override
        public void onSelect(int startToEndTime) {
            sleepAnalyzer = new ManualSleepAnalyzer(context);
            // Both bounds are epoch seconds from date. For example, 1,000,000 gives a range of
            // 1,000,000 to 1,028,800.
            int startTime = (int) (date.getTimeInMillis() / 1000);
            // analysis window covers the first 8 hours of the day
            int endTime = (int)(date.getTimeInMillis()/1000) + 28800;
            sleepAnalyzer.setRange(startTime, endTime);
            sleepAnalyzer.showDatePicker(1);
        }
    };

    /**
     * Scales by the horizontal physical dpi rather than the density bucket. For example, xdpi 320
     * over the default 160 doubles dp, so 86 becomes 172.
     */
    public int dpToPx(int dp) {
        float xDpi = getContext().getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (xDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Index into both sleepViews and dayData.sleepSegments. The two line up because the views are built
     * in the order of dailyData.sleepSegments.
     */
    private int selectedReport = 0;

    /**
     * Switches the visible sleep report and its time label, restyling the buttons by the inverted
     * pressed convention. Any other id resets to the first report without changing the label.
     */
    @Override
    public void onClick(View view) {
        // selectedReport is updated first in each case, so the getters below follow the report on
        // screen.
        switch(view.getId()) {
            case R.id.stats_detail_report_1:
                selectedReport = 0;
                report1Button.setPressed(false);
                report1Button.setTextColor(getResources().getColor(R.color.white));
                report2Button.setPressed(true);
                report2Button.setTextColor(getResources().getColor(R.color.light_green));
                report3Button.setPressed(true);
                report3Button.setTextColor(getResources().getColor(R.color.light_green));
                sleepTimePeriod.setText(sleepTimeLabels.get(0));
                sleepViews.get(0).setVisibility(View.VISIBLE);
                sleepViews.get(1).setVisibility(View.GONE);
                if (sleepViews.size() >= 3) {
                    sleepViews.get(2).setVisibility(View.GONE);
                }
                break;
            case R.id.stats_detail_report_2:
                selectedReport = 1;
                report1Button.setPressed(true);
                report1Button.setTextColor(getResources().getColor(R.color.light_green));
                report2Button.setPressed(false);
                report2Button.setTextColor(getResources().getColor(R.color.white));
                report3Button.setPressed(true);
                report3Button.setTextColor(getResources().getColor(R.color.light_green));
                sleepTimePeriod.setText(sleepTimeLabels.get(1));
                sleepViews.get(0).setVisibility(View.GONE);
                sleepViews.get(1).setVisibility(View.VISIBLE);
                if (sleepViews.size() >= 3) {
                    sleepViews.get(2).setVisibility(View.GONE);
                }
                break;
            // The third report assumes at least three sleep views and labels.
            case R.id.stats_detail_report_3:
                selectedReport = 2;
                report1Button.setPressed(true);
                report1Button.setTextColor(getResources().getColor(R.color.light_green));
                report2Button.setPressed(true);
                report2Button.setTextColor(getResources().getColor(R.color.light_green));
                report3Button.setPressed(false);
                report3Button.setTextColor(getResources().getColor(R.color.white));
                sleepTimePeriod.setText(sleepTimeLabels.get(2));
                sleepViews.get(0).setVisibility(View.GONE);
                sleepViews.get(1).setVisibility(View.GONE);
                sleepViews.get(2).setVisibility(View.VISIBLE);
                break;
            default:
                selectedReport = 0;
                report1Button.setPressed(false);
                report1Button.setTextColor(getResources().getColor(R.color.white));
                report2Button.setPressed(true);
                report2Button.setTextColor(getResources().getColor(R.color.light_green));
                report3Button.setPressed(true);
                report3Button.setTextColor(getResources().getColor(R.color.light_green));
                sleepViews.get(0).setVisibility(View.VISIBLE);
                sleepViews.get(1).setVisibility(View.GONE);
                if (sleepViews.size() >= 3) {
                    sleepViews.get(2).setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * English locales get a pattern such as "March 5". Others get the same pattern with a trailing
     * day character. The weekday is the long name in the default locale, such as "Tuesday".
     */
    private void setDateForFirstWornData(Calendar dateCal) {
        if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())){
            firstWornDate.setText(TimeFormatter.format(dateCal, "MMMM d"));
        } else {
            firstWornDate.setText(TimeFormatter.format(dateCal, "MMMM d日"));
        }
        firstWornDay.setText(dateCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
    }

    /**
     * Returns the stage distribution layout of the selected sleep view, or null when the day has
     * no sleep views.
     */
    public View getSleepStageDistributionView() {
        if (sleepViews.size() > 0) {
            return ((StatsDetailSleep)sleepViews.get(selectedReport)).getSleepStageDistributionLayout();
        }
        return null;
    }

    /**
     * Same selection rule as above, for the quality layout.
     */
    public View getSleepQualityView() {
        if (sleepViews.size() > 0) {
            return ((StatsDetailSleep)sleepViews.get(selectedReport)).getSleepQualityLayout();
        }
        return null;
    }

    public View getBodyStateLayout() {
        return bodyStateLayout;
    }

    /**
     * Returns the segment matching the selected sleep view, or null when no sleep views exist.
     */
    public SleepSegment getDailySleep() {
        if (sleepViews.size() > 0) {
            int index = selectedReport;
            return dayData.sleepSegments.get(index);
        }
        return null;
    }
}
