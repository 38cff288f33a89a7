/*
 * Builds a three-section summary screen (relax/active balance, resting heart rate, sleep) from
 * daily reports that RecordLoader loads in the background. onCreate binds the views and intro
 * pop-ups, then calls loadReport with no date. Each loadReport callback adds per-section totals to
 * shared fields and sets reportLevels. While some section still lacks enough data and the batch
 * holds more than two reports, it calls loadReport again with an older date. When that stops,
 * refreshViews turns the totals and levels into charts, grayed views or progress cards, and the
 * history buttons pass the first batch to trend screens as delimited strings.
 */
package com.ralsavik.tcm.activities.insights;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.chart.views.ScrollCallback;
import com.ralsavik.chart.views.CircleMeterView;
import com.ralsavik.chart.views.ClockView;
import com.ralsavik.chart.views.PercentageTextView;
import com.ralsavik.chart.views.ProgressTextView;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.RelaxSegment;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.about.AboutInsightActivity;
import com.ralsavik.tcm.util.TextFormatter;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.services.LoadCallback;
import com.ralsavik.tcm.services.RecordLoader;
import com.ralsavik.tcm.views.DialChartView2;
import com.ralsavik.tcm.views.InsightStateView;
import com.ralsavik.tcm.views.IntroView;
import com.ralsavik.tcm.views.RelaxationPie;
import com.ralsavik.tcm.views.StatsDetailSleepPosture;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class InsightActivity extends BaseActivity {

    private IntroView relaxTitleIntro;

    /**
     * Sorts in descending order of count: compareTo returns the other count minus this one, so
     * with counts 5 and 9 the 9 comes first. postureIndex keeps the original slot so the name can
     * still be looked up after sorting.
     */
    private class PostureCount implements Comparable {
        private int postureIndex;
        private int count;

        private PostureCount(int postureIndex, int count) {
            this.postureIndex = postureIndex;
            this.count = count;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return ((PostureCount) o).count - count;
        }
    }

    /**
     * Holds the batch from the first loadReport call, which uses the current date. Only the
     * history methods read it.
     */
    private List reports;
    /**
     * Set to now on the first call, then to the rangeStart of the last report that added to each
     * section. Only refreshViews reads these three fields, for a debug log.
     */
    private Calendar riLastDate;
    private Calendar restingLastDate;
    private Calendar sleepLastDate;
    /**
     * Holds seven slots, one per posture index 0..6. It is rebuilt while the sleep level is 0, and
     * refreshViews sorts it in place.
     */
    private PostureCount[] postureCounts;


    private Handler handler = null;

    private ScrollView scrollView = null;
    private ViewGroup contentView = null;
    private ProgressBar loadingBar = null;
    private ViewGroup riViewGroup = null;
    private ViewGroup restingViewGroup = null;
    private ViewGroup sleepViewGroup = null;
    private LinearLayout unlockHint;

    private InsightStateView riState = null;
    private InsightStateView restingState = null;
    private InsightStateView sleepState = null;

    private TextView relaxTitle = null;
    private ViewGroup relaxGroup = null;
    private RelaxationPie relaxPie = null;
    private TextView relaxText = null;
    private TextView activeText = null;
    private PercentageTextView relaxProgress = null;
    private PercentageTextView activeProgress = null;
    private TextView wornTimeText = null;
    private Button relaxHistoryButton = null;

    private TextView restingTitle = null;
    private ViewGroup restingGroup = null;
    private CircleMeterView restingChart = null;
    private ProgressTextView restingProgress = null;
    private Button restingHistoryButton = null;

    private TextView sleepTitle = null;
    private TextView bodyStateText = null;
    private TextView sleepSection1Text = null;
    private TextView sleepSection2Text = null;
    private TextView sleepSection3Text = null;

    private DialChartView2 sleepQualityChart = null;
    private ClockView sleepTimeClock = null;
    private ViewGroup sleepPostures = null;
    private StatsDetailSleepPosture posture1 = null;
    private StatsDetailSleepPosture posture2 = null;
    private StatsDetailSleepPosture posture3 = null;
    private StatsDetailSleepPosture posture4 = null;
    /**
     * The list from the latest loader callback. loadReport clears it before each request.
     */
    private List queryResults = null;
    private IntroView sleepQualityIntro;
    private IntroView sleepDistributionIntro;
    private IntroView sleepPostureIntro;
    private Button sleepHistoryButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each load sets reportLevels to 0, 1 or 2 for the three sections. refreshViews uses those
        // levels to decide between a grayscale chart view and a progress card.
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackTcm("VIEW_INSIGHTS");
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_insight);

        ImageButton gotoMain = (ImageButton) findViewById(R.id.insight_back);
        gotoMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InsightActivity.this.finish();
            }
        });

        TextView about = (TextView) findViewById(R.id.insight_about);
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // icon. It is tinted green by multiplication only if present.
        Drawable[] drawables = about.getCompoundDrawables();
        if (drawables[2] != null) {
            drawables[2].setColorFilter(getResources().getColor(R.color.luminous_vivid_green), PorterDuff.Mode.MULTIPLY);
        }
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InsightActivity.this.startActivity(new Intent(InsightActivity.this, AboutInsightActivity.class));
            }
        });

        handler = new Handler();
        scrollView = (ScrollView)findViewById(R.id.insight_scroll);
        contentView = (ViewGroup) findViewById(R.id.insight_content);
        loadingBar = (ProgressBar) findViewById(R.id.insight_loading);

        riState = (InsightStateView) findViewById(R.id.insight_ri_state);
        // The three state cards start with their buttons disabled. refreshViews enables a card's
        // button only when its section is at level 0.
        riState.setButtonEnable(false);
        restingState = (InsightStateView) findViewById(R.id.insight_hr_state);
        restingState.setButtonEnable(false);
        sleepState = (InsightStateView) findViewById(R.id.insight_sleep_state);
        sleepState.setButtonEnable(false);

        riViewGroup = (ViewGroup) findViewById(R.id.insight_ri_viewgroup);
        relaxGroup = (ViewGroup) findViewById(R.id.insight_relax);
        bodyStateText = (TextView) findViewById(R.id.insight_body_state);
        relaxPie = (RelaxationPie) findViewById(R.id.insight_relax_chat);
        relaxText = (TextView) findViewById(R.id.stats_detail_body_relax_text);
        activeText = (TextView) findViewById(R.id.stats_detail_body_active_text);
        relaxProgress = (PercentageTextView) findViewById(R.id.insight_relax_progress);
        // These listeners are field initializers, so they already exist when onCreate runs. They
        // share relaxChartIntro and reset its title and content on each click.
        relaxProgress.setOnClickListener(relaxIntroClick);
        activeProgress = (PercentageTextView) findViewById(R.id.insight_active_progress);
        activeProgress.setOnClickListener(activeIntroClick);
        wornTimeText = (TextView) findViewById(R.id.insight_body_worn_time);

        relaxTitleIntro = (IntroView) findViewById(R.id.insight_relax_title_intro);
        relaxTitleIntro.setTitle(getResources().getString(R.string.stats_intro_relaxindex_title));
        relaxTitle = (TextView) findViewById(R.id.insight_relax_title);
        relaxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relaxTitleIntro.show(0);
            }
        });
        // Assigned here but first used only at click time, which is why the shared listeners check
        // it for null.
        relaxChartIntro = (IntroView) findViewById(R.id.insight_relax_chart_intro);

        restingViewGroup = (ViewGroup) findViewById(R.id.insight_resthr_viewgroup);
        restingTitle = (TextView) findViewById(R.id.insight_resthr_title);
        restingGroup = (ViewGroup) findViewById(R.id.insight_resting);
        restingChart = (CircleMeterView) findViewById(R.id.insight_resting_chat);
        restingProgress = (ProgressTextView) findViewById(R.id.insight_resting_progress);
        restingChartIntro = (IntroView) findViewById(R.id.insight_resthr_chart);
        restingChartIntro.setTitle(getResources().getString(R.string.stats_intro_resthr_title));
        restingChartIntro.setContent(getResources().getString(R.string.stats_intro_resthr_content));
        restingChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restingChartIntro.show(0);
            }
        });

        sleepViewGroup = (ViewGroup) findViewById(R.id.insight_sleep_viewgroup);
        sleepTitle = (TextView) findViewById(R.id.insight_sleep_title);
        sleepSection1Text = (TextView) findViewById(R.id.insight_sleep_section_1);
        sleepSection2Text = (TextView) findViewById(R.id.insight_sleep_section_2);
        sleepSection3Text = (TextView) findViewById(R.id.insight_sleep_section_3);

        sleepQualityIntro = (IntroView) findViewById(R.id.insight_sleep_quality_intro);
        sleepQualityIntro.setTitle(getResources().getString(R.string.insight_intro_sleepquality_title));
        sleepQualityIntro.setContent(getResources().getString(R.string.insight_intro_sleepquality_content));
        sleepDistributionIntro = (IntroView) findViewById(R.id.insight_sleep_distribution_intro);
        sleepDistributionIntro.setTitle(getResources().getString(R.string.insight_intro_sleepdistribution_title));
        sleepDistributionIntro.setContent(getResources().getString(R.string.insight_intro_sleepdistribution_content));
        sleepPostureIntro = (IntroView) findViewById(R.id.insight_sleep_posture_intro);
        sleepPostureIntro.setTitle(getResources().getString(R.string.insight_intro_sleepposture_title));
        sleepPostureIntro.setContent(getResources().getString(R.string.insight_intro_sleepposture_content));

        sleepQualityChart = (DialChartView2) findViewById(R.id.insight_sleep_quality_chat);
        sleepQualityChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepQualityIntro.show(0);
            }
        });
        sleepTimeClock = (ClockView) findViewById(R.id.insight_sleep_time);
        sleepTimeClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepDistributionIntro.show(0);
            }
        });

        sleepPostures = (ViewGroup) findViewById(R.id.insight_sleep_postures);
        sleepPostures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepPostureIntro.show(0);
            }
        });
        posture1 = (StatsDetailSleepPosture) findViewById(R.id.insight_sleep_posture1);
        posture2 = (StatsDetailSleepPosture) findViewById(R.id.insight_sleep_posture2);
        posture3 = (StatsDetailSleepPosture) findViewById(R.id.insight_sleep_posture3);
        posture4 = (StatsDetailSleepPosture) findViewById(R.id.insight_sleep_posture4);

        // All four posture rows get white titles. Their data comes later from bindPosture in
        // refreshViews.
        posture1.setTitleTextColor(getResources().getColor(R.color.white));
        posture2.setTitleTextColor(getResources().getColor(R.color.white));
        posture3.setTitleTextColor(getResources().getColor(R.color.white));
        posture4.setTitleTextColor(getResources().getColor(R.color.white));

        relaxHistoryButton = (Button) findViewById(R.id.insight_relax_history);
        relaxHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRelaxHistory();
            }
        });

        restingHistoryButton = (Button) findViewById(R.id.insight_resting_history);
        restingHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestingHistory();
            }
        });

        sleepHistoryButton = (Button) findViewById(R.id.insight_sleep_history);
        sleepHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepHistory();
            }
        });

        unlockHint = (LinearLayout) findViewById(R.id.insight_unlock_hint);

        // A null date marks the first round: loadReport queries from now, stores the result as
        // reports and resets reportLevels.
        loadReport(null);
    }

    /**
     * Hides the content and shows the loading bar until refreshViews reverses this. The callback
     * may call this method again with an older date, so the accumulator fields persist between
     * rounds.
     */
    private void loadReport(final Calendar date) {

        contentView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        queryResults = null;

        // Calendar.getInstance() gives the current date and time when no date is passed.
        final Calendar finalDate = (date == null ? Calendar.getInstance() : date);

        Logger.logDebug("Query Date:" + new SimpleDateFormat("yyyy/MM/dd").format(finalDate.getTime()));

        RecordLoader.loadRecentReports(getApplication(), finalDate, new LoadCallback() {

            @Override
            public void onSuccess(Object results) {
                // The list must be a LinkedList when it is non-empty, because it is cast to one
                // below.
                queryResults = (List)results;

                // Only the first round resets levels and last dates. Later rounds keep levels
                // already reached so that finished sections stop accumulating.
                if (date == null) {
                    reports = queryResults;
                    reportLevels = new int[] {0, 0, 0};
                    riLastDate = Calendar.getInstance();
                    restingLastDate = Calendar.getInstance();
                    sleepLastDate = Calendar.getInstance();
                    Logger.logDebug("initial _reportLevels");
                }

                LinkedList lists;
                if (queryResults.size() > 0) {

                    lists = (LinkedList)queryResults;

                    // Each section's totals restart from zero at the start of every round while
                    // its level is still 0. A section's level check therefore sees only the
                    // current batch, not earlier ones combined.
                    if (reportLevels[0] == 0) {
                        relaxMinutes = 0;
                        relaxWeightedSum = 0;
                    }
                    if (reportLevels[1] == 0) {
                        restingHrs = new ArrayList<>();
                    }
                    if (reportLevels[2] == 0) {
                        sleepDays = 0;
                        sleepScoreSum = 0;
                        sleepZeroDays = 0;
                        sleepDurationSum = 0;
                        sleepMidpointSum = 0;
                        postureTotal = 0;
                        postureCounts = new PostureCount[] {
                                new PostureCount(0, 0),
                                new PostureCount(1, 0),
                                new PostureCount(2, 0),
                                new PostureCount(3, 0),
                                new PostureCount(4, 0),
                                new PostureCount(5, 0),
                                new PostureCount(6, 0)
                        };
                    }

                    for (Object o : lists) {
                        DailyReport report = (DailyReport)o;

                        // 身心平衡
                        if (reportLevels[0] == 0) {
                            int bodyMin = 0;
                            for (RelaxSegment segment : report.relaxSegments) {
                                // Segments with an end at or before their start are skipped.
                                // Otherwise whole minutes are kept with the remainder dropped, so
                                // 90 seconds adds 1 minute.
                                long diff = segment.endTime.getTimeInMillis() - segment.startTime.getTimeInMillis();
                                if (diff <= 0) {
                                    continue;
                                }
                                bodyMin += diff / 1000 / 60;
                            }
                            relaxMinutes += bodyMin;
                            // Gives a minute-weighted average of relaxMedian. For example, 60 over 120
                            // min and 30 over 60 min give (7200+1800)/180 = 50.
                            relaxWeightedSum += report.relaxMedian * bodyMin;
                            riLastDate = report.rangeStart;
                        }

                        // 靜態心跳
                        if (reportLevels[1] == 0) {
                            // Only reports with a positive sleepRestHr are listed. The list size
                            // counts days and is compared with restingRuleDays.
                            if (report.sleepRestHr > 0) {
                                restingHrs.add(report.sleepRestHr);
                            }
                            restingLastDate = report.rangeStart;
                        }

                        // 睡眠指標
                        if (reportLevels[2] == 0) {
                            for (SleepSegment segment : report.sleepSegments) {
                                // Segments with one or fewer stages entries are skipped. Every other
                                // segment adds one to sleepDays, even with a score of 0.
                                if (segment.stages.length <= 1) {
                                    continue;
                                }
                                sleepDays += 1;
                                if (segment.sleepQI == 0) {
                                    sleepZeroDays += 1;
                                }
                                sleepScoreSum += segment.sleepQI;

                                // Start and end are truncated to whole epoch minutes. The midpoint
                                // is their integer average; for example, 23:00 to 07:00 gives a
                                // 03:00 midpoint.
                                long begin = segment.startTime.getTimeInMillis() / 1000 / 60;
                                long end = segment.endTime.getTimeInMillis() / 1000 / 60;
                                long middlePoint = (begin + end) / 2;
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(middlePoint * 60 * 1000);
                                sleepDurationSum += end - begin;
                                // Calendar.HOUR is the 12-hour field (0 to 11), so each midpoint
                                // adds a value from 0 to 719. For example, 03:30 adds 210.
                                sleepMidpointSum += calendar.get(Calendar.HOUR) * 60 + calendar.get(Calendar.MINUTE);


                                for (int postureIndex : segment.postures) {
                                    // Each posture entry must be an index from 0 to 6, matching
                                    // the seven slots in postureCounts.
                                    postureCounts[postureIndex].count += 1;
                                }
                                postureTotal += segment.postures.length;

                                // Updated only after a segment passes the stage-count check.
                                sleepLastDate = report.rangeStart;
                            }
                        }
                     }
                } else {
                    // An empty batch leaves the totals from the field initializers or from earlier
                    // rounds untouched. The later size check then ends the loading chain.
                    lists = new LinkedList<>();
                }

                if (date == null) {
                    // With relaxRuleHours at 40 this needs 2400 minutes. Levels reached here are
                    // 2, meaning the latest batch alone met the rule.
                    if (relaxMinutes >= relaxRuleHours * 60) {
                        reportLevels[0] = 2;
                    }
                    // restingDays and sleepDaysBackup are taken only in the first round. The
                    // progress cards use them even after older rounds have replaced the live
                    // totals.
                    restingDays = restingHrs.size();
                    if (restingHrs.size() >= restingRuleDays) {
                        reportLevels[1] = 2;
                    }
                    sleepDaysBackup = sleepDays;
                    if (sleepDays >= sleepRuleDays) {
                        reportLevels[2] = 2;
                    }
                } else {
                    // In older rounds, a section that meets its rule is raised only to 1, which
                    // refreshViews shows in grayscale. Sections already at 1 or 2 are not changed.
                    if (reportLevels[0] == 0) {
                        if (relaxMinutes >= relaxRuleHours * 60) {
                            reportLevels[0] = 1;
                        }
                    }
                    if (reportLevels[1] == 0) {
                        if (restingHrs.size() >= restingRuleDays) {
                            reportLevels[1] = 1;
                        }
                    }
                    if (reportLevels[2] == 0) {
                        if (sleepDays >= sleepRuleDays) {
                            reportLevels[2] = 1;
                        }
                    }
                }

                Logger.logDebug("_reportLevels:[" + reportLevels[0] + "," + reportLevels[1] + "," + reportLevels[2] + "]");
                final List finalLists = lists;
                // The rest runs through the Handler created in onCreate, on the thread that
                // created it, because it touches views and may start another load.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops as soon as every section has some level. All three show charts, in
                        // color or grayscale.
                        if (reportLevels[0] > 0 && reportLevels[1] > 0 && reportLevels[2] > 0) {
                            refreshViews();
                            return;
                        }
                        // Uses the rangeStart of the second-to-last report as the next query date.
                        // For example, with 7 reports it takes index 5. A batch of two or fewer
                        // ends the chain.
                        if (finalLists.size() > 2) {
                            DailyReport daily = (DailyReport) finalLists.get(finalLists.size() - 2);
                            Calendar keepDate = daily.rangeStart;
                            loadReport(keepDate);
                        } else {
                            // 身心平衡
                            if (reportLevels[0] == 0) {
                                // A relax section still at level 0 shows a total from
                                // ProviderQueries instead of the last batch's minutes.
                                relaxMinutes = ProviderQueries.getSumRecordTime(InsightActivity.this);
                            }
                            // 靜態心跳
                            if (reportLevels[1] == 0) {
                            }
                            // 睡眠指標
                            if (reportLevels[2] == 0) {
                                // Restores the first round's count, since later rounds reset
                                // sleepDays to their own batch.
                                sleepDays = sleepDaysBackup;
                            }
                            refreshViews();
                        }
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                // Shows the loader's exception message in a short toast. This callback does not
                // change any view's visibility.
                Toast.makeText(InsightActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Must run after a loadReport round has set reportLevels and the last-date fields, since it
     * formats those dates and reads the levels directly.
     */
    private void refreshViews() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
        Logger.logDebug("RiLastDate:" + sf.format(riLastDate.getTime()) +
                ",RestHrDate:" + sf.format(restingLastDate.getTime()) +
                ",SleepLastDate:" + sf.format(sleepLastDate.getTime()));
        Logger.logDebug("_reportLevels:[" + reportLevels[0] + "," + reportLevels[1] + "," + reportLevels[2] + "]");


        //身心平衡
        if (reportLevels[0] == 2) {
            UiUtils.setViewGrayscale(relaxGroup, false);
        } else if (reportLevels[0] == 1){
            UiUtils.setViewGrayscale(relaxGroup, true);
        } else {

            riState.setTitle(getResources().getString(R.string.insight_body_title));
            riState.setDetailText(relaxRuleHours - (relaxMinutes / 60), 1);
            riState.setWornTime(relaxMinutes / 60);
            riState.setRuleTime(relaxRuleHours);
            // Integer division runs left to right. For example, 1500 minutes gives 25 hours, then
            // 2500 / 40 = 62 percent, and the detail text shows 40 - 25 = 15.
            riState.setProgressState((relaxMinutes / 60 * 100 / relaxRuleHours), 100, false);
            riState.setButtonEnable(true);
            riState.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InsightActivity.this.showRelaxHistory();
                }
            });
        }
        if (reportLevels[0] > 0 && relaxMinutes > 0 ) {
            // The minute-weighted mean relaxMedian from the loop, used as the relax percentage;
            // active is 100 minus it. With 1500 minutes, the worn-time text shows 25 h and 0 min.
            int bodyRelax = (int) ((relaxWeightedSum / relaxMinutes));

            TextFormatter.setStyledText(this, this.bodyStateText, this.getString(R.string.insight_body_state, 100 - bodyRelax, bodyRelax));
            relaxPie.startAnimation(scrollView, bodyRelax, new ScrollCallback[]{relaxProgress, activeProgress});

            relaxProgress.attach(scrollView, bodyRelax);
            activeProgress.attach(scrollView, 100 - bodyRelax);
            wornTimeText.setText(getString(R.string.stats_body_worn_time, relaxMinutes / 60, relaxMinutes % 60));

            riViewGroup.setVisibility(View.VISIBLE);
            riState.setVisibility(View.GONE);
        } else {
            riViewGroup.setVisibility(View.GONE);
            riState.setVisibility(View.VISIBLE);
        }


        //靜態心跳
        if (reportLevels[1] == 2 || reportLevels[1] == 1) {
        }
        else {
            // Uses the first round's count. For example, 2 days gives 2 * 100 / 3 = 66 percent and
            // 1 day still needed.
            int days = restingDays;

            restingState.setTitle(getResources().getString(R.string.insight_hr_title));
            restingState.setDetailText(restingRuleDays - days, 0);
            restingState.setWornTime(days);
            restingState.setRuleTime(restingRuleDays);
            restingState.setProgressState(days * 100 / restingRuleDays, 100, false);
            restingState.setButtonEnable(true);
            restingState.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRestingHistory();
                }
            });
        }

        int unlock = ViewLevelManager.getRiViewUnlock(this);
        // An unlock value below 3 hides both the chart and the card. That empty section then makes
        // the unlock hint appear below.
        if (unlock < 3) {
            restingViewGroup.setVisibility(View.GONE);
            restingState.setVisibility(View.GONE);
        } else if (reportLevels[1] > 0 && restingHrs.size() > 0) {

            // restingHrs holds only the values from the latest round that still had resting level
            // 0, or from the round that first reached a level.
            int restingHr = averageOfLargestGroup(restingHrs);
            restingProgress.attach(scrollView, restingHr);
            restingChart.animateTo(scrollView, restingHr);

            restingViewGroup.setVisibility(View.VISIBLE);
            restingState.setVisibility(View.GONE);
        } else {
            restingViewGroup.setVisibility(View.GONE);
            restingState.setVisibility(View.VISIBLE);
        }

        // 睡眠指標
        if (reportLevels[2] == 2) {
            UiUtils.setViewsGrayscale(new View[]{
                    sleepSection1Text, sleepSection2Text, sleepSection3Text,
                    sleepQualityChart, sleepTimeClock, sleepPostures,
                    posture1, posture2, posture3, posture4
            }, false);
        } else if (reportLevels[2] == 1) {
            UiUtils.setViewsGrayscale(new View[]{
                    sleepSection1Text, sleepSection2Text, sleepSection3Text,
                    sleepQualityChart, sleepTimeClock, sleepPostures,
                    posture1, posture2, posture3, posture4
            }, true);
        } else {

            sleepState.setTitle(getResources().getString(R.string.insight_sleep_title));
            sleepState.setDetailText(sleepRuleDays - sleepDays, 0);
            sleepState.setWornTime(sleepDays);
            sleepState.setRuleTime(sleepRuleDays);
            // Unlike the other two cards, this one receives the raw day count with sleepRuleDays
            // as the maximum rather than a percentage.
            sleepState.setProgressState(sleepDays, sleepRuleDays, false);
            sleepState.setButtonEnable(true);
            sleepState.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepHistory();
                }
            });
        }


        if (ViewLevelManager.getSleepViewLevel(this) < 0) {
            sleepViewGroup.setVisibility(View.GONE);
            sleepState.setVisibility(View.GONE);
        } else if (reportLevels[2] > 0 && (sleepDays - sleepZeroDays) > 0) {

            // Zero-score days add nothing to the sum and are left out of the divisor. For example,
            // scores 80, 0 and 70 give 150 / 2 = 75, which falls in the good band because only
            // values above 75 count as great.
            int sleepQuality = sleepScoreSum / (sleepDays - sleepZeroDays);
            if (sleepQuality > 75 ) {
                sleepSection1Text.setText(formatHtml(R.string.insight_sleep_section_1, getString(R.string.cpc_sleep_quality_great), sleepQuality));
            } else if (sleepQuality > 50 ) {
                sleepSection1Text.setText(formatHtml(R.string.insight_sleep_section_1, getString(R.string.cpc_sleep_quality_good), sleepQuality));
            } else if (sleepQuality > 25 ) {
                sleepSection1Text.setText(formatHtml(R.string.insight_sleep_section_1, getString(R.string.cpc_sleep_quality_moderate), sleepQuality));
            } else {
                sleepSection1Text.setText(formatHtml(R.string.insight_sleep_section_1, getString(R.string.cpc_sleep_quality_poor), sleepQuality));
            }
            sleepQualityChart.animateTo(scrollView, sleepQuality);

            // The duration and midpoint averages divide by every counted day, including zero-score
            // days. Both are in minutes.
            int duration = sleepDurationSum / sleepDays;
            int halfDuration = duration / 2;
            int midPoint = sleepMidpointSum / sleepDays;
            // A negative start wraps to the previous day; end is not wrapped. For example,
            // duration 480 and midpoint 180 give start -60, which becomes 1380 (23:00), and end
            // 420 (7:00).
            int start = midPoint - halfDuration;
            int end = midPoint + halfDuration;
            if (start < 0) {
                start += 24 * 60;
            }

            int startHour = start / 60;
            int startMin = start % 60;
            int endHour = end / 60;
            int endMin = end % 60;

            sleepTimeClock.setTimeRange(startHour, startMin, endHour, endMin);
            // The time range prints like "23:00-7:00". The hours print with one decimal with ".0"
            // removed, so 480 minutes shows "8" and 450 shows "7.5".
            sleepSection2Text.setText(formatHtml(R.string.insight_sleep_section_2,
                    String.format(Locale.ENGLISH, "%d:%02d-%d:%02d", startHour, startMin, endHour, endMin),
                    String.format(Locale.ENGLISH, "%.1f", (float)duration / 60).replace(".0", "")));

            // Slots 0, 5 and 6 are zeroed so the descending sort moves them behind any posture
            // that was seen. Arrays.sort on objects is stable, so ties keep index order.
            postureCounts[0].count = 0;
            postureCounts[5].count = 0;
            postureCounts[6].count = 0;
            Arrays.sort(postureCounts);

            String[] postureName = getResources().getStringArray(R.array.postureNames);

            // The four rows show the four highest-count postures with fixed colors, each as a
            // share of postureTotal. postureTotal still includes the entries of the three zeroed
            // slots.
            posture1.bindPosture(scrollView, postureName[postureCounts[0].postureIndex], 0xFF10897D, postureCounts[0].count, postureTotal);
            posture2.bindPosture(scrollView, postureName[postureCounts[1].postureIndex], 0xFF2F2F81, postureCounts[1].count, postureTotal);
            posture3.bindPosture(scrollView, postureName[postureCounts[2].postureIndex], 0xFF606060, postureCounts[2].count, postureTotal);
            posture4.bindPosture(scrollView, postureName[postureCounts[3].postureIndex], 0xFF15B5CA, postureCounts[3].count, postureTotal);
            sleepSection3Text.setText(formatHtml(R.string.insight_sleep_section_3, postureName[postureCounts[0].postureIndex]));

            sleepViewGroup.setVisibility(View.VISIBLE);
            sleepState.setVisibility(View.GONE);
        } else {
            sleepViewGroup.setVisibility(View.GONE);
            sleepState.setVisibility(View.VISIBLE);
        }

        // The hint shows while any section is hidden entirely
        if ((riState.getVisibility() != View.VISIBLE && riViewGroup.getVisibility() != View.VISIBLE) ||
                (restingState.getVisibility() != View.VISIBLE && restingViewGroup.getVisibility() != View.VISIBLE) ||
                (sleepState.getVisibility() != View.VISIBLE && sleepViewGroup.getVisibility() != View.VISIBLE)) {
            // The relax branch above always makes one of its two views visible. Only the resting
            // unlock check or the sleep view-level check can trigger this hint.
            unlockHint.setVisibility(View.VISIBLE);
        } else {
            unlockHint.setVisibility(View.GONE);
        }

        // This is the only place that reveals the content and hides the loading bar started in
        // loadReport.
        contentView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);

    }

    /**
     * Buckets heart rates by tens (62 goes to bucket 6) in first-seen order. It returns the
     * integer mean of the largest bucket, and a tie goes to the bucket created first. For example,
     * [58, 62, 65, 71] gives (62 + 65) / 2 = 63. An empty list returns 0.
     */
    private int averageOfLargestGroup(List<Integer> hrs) {
        List<Integer> groupIndexes = new ArrayList<>();
        List<List<Integer>> groups = new ArrayList<>();

        for (int hr : hrs) {
            // indexOf boxes the bucket number and compares with equals, so matching is by value.
            int index = groupIndexes.indexOf(hr / 10);
            if (index > -1) {
                groups.get(index).add(hr);
                continue;
            }
            groupIndexes.add(hr / 10);
            List<Integer> newGroup = new ArrayList<>();
            newGroup.add(hr);
            groups.add(newGroup);
        }

        int sum = 0, maxCount = 0, maxIndex = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).size() > maxCount) {
                maxCount = groups.get(i).size();
                maxIndex = i;
            }
        }

        if (groups.size() > maxIndex && !groups.get(maxIndex).isEmpty()) {
            for (int j : groups.get(maxIndex)) {
                sum += j;
            }

            // maxCount equals the size of the chosen bucket, so this is its mean with the fraction
            // dropped.
            return sum / maxCount;
        }

        return 0;
    }

    /**
     * These are the thresholds for each section: 40 relax hours, 3 resting-heart-rate days and 6
     * sleep days. They are compared with the totals in loadReport and shown on the state cards.
     */
    private static int relaxRuleHours = 40;
    private static int restingRuleDays = 3;
    private static int sleepRuleDays = 6;

    // Per section: 0 = not enough data, 1 = enough only with older reports, 2 = enough in the latest reports
    private int[] reportLevels = new int[3];

    private IntroView relaxChartIntro;
    private IntroView restingChartIntro;

    /**
     * Both intro listeners reuse one IntroView, so each click must set its own title and content
     * before show.
     */
    private View.OnClickListener activeIntroClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (relaxChartIntro != null) {
                relaxChartIntro.setTitle(getResources().getString(R.string.stats_intro_bodyactive_title));
                relaxChartIntro.setContent(getResources().getString(R.string.stats_intro_bodyactive_content));
                relaxChartIntro.show(0);
            }
        }
    };

    private View.OnClickListener relaxIntroClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (relaxChartIntro != null) {
                relaxChartIntro.setTitle(getResources().getString(R.string.stats_intro_bodyrelax_title));
                relaxChartIntro.setContent(getResources().getString(R.string.stats_intro_bodyrelax_content));
                relaxChartIntro.show(0);
            }
        }
    };

    /**
     * These are the running totals filled by loadReport and read by refreshViews. Relax values are
     * in minutes, and the sleep sums are in minutes or score points.
     */
    private int relaxMinutes = 0;
    private int relaxWeightedSum = 0;
    private List<Integer> restingHrs = new ArrayList<>();
    private int restingDays = 0;

    private int sleepDays = 0;
    private int sleepZeroDays = 0;
    private int sleepDaysBackup = 0;
    private int sleepScoreSum = 0;
    private int sleepMidpointSum = 0;
    private int sleepDurationSum = 0;
    private int postureTotal = 0;

    /**
     * Sends "millis:relaxMedian;" pairs to the body-state trends screen. It does nothing until the first
     * load has filled reports with at least one entry.
     */
    public void showRelaxHistory() {
        if (reports == null) {
            return;
        }

        if (reports.size() == 0) {
            return ;
        }

        StringBuilder data = new StringBuilder();
        // The loop and its filter produce pairs like "1700000000000:55;" and may end with an empty
        // string if no report qualifies.
        for (Object report : reports) {
            DailyReport dailyReport = (DailyReport)report;
            // Only reports with relaxMedian above 0 and relaxSeconds above 14400 (4*60*60) are sent.
            if (dailyReport.relaxMedian > 0 && dailyReport.relaxSeconds > 4 * 60 * 60) {
                data.append(dailyReport.rangeStart.getTimeInMillis());
                data.append(":");
                data.append(dailyReport.relaxMedian);
                data.append(";");
            }
        }

        Intent intent = new Intent(this, TrendsBodyStateActivity.class);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Sends "millis:restHeartRate;" pairs for reports with restHeartRate above 0 to the resting trends screen.
     */
    public void showRestingHistory() {
        if (reports == null) {
            return;
        }

        if (reports.size() == 0) {
            return;
        }

        StringBuilder data = new StringBuilder();
        // This reads restHeartRate, a different field from the sleepRestHr used for the summary
        // chart. Each passing report adds "millis:rate;".
        for (Object report : reports) {
            DailyReport dailyReport = (DailyReport)report;
            if (dailyReport.restHeartRate > 0) {
                data.append(dailyReport.rangeStart.getTimeInMillis());
                data.append(":");
                data.append(dailyReport.restHeartRate);
                data.append(";");
            }
        }

        Intent intent = new Intent(this, TrendsRestingActivity.class);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Sends "millis:score:minutes;" entries for reports that have at least one nonzero-score sleep
     * segment to the sleep trends screen. Nothing happens before the first load or when reports is
     * empty.
     */
    public void showSleepHistory() {
        if (reports == null) {
            return;
        }

        if (reports.size() == 0) {
            return ;
        }

        StringBuilder data = new StringBuilder();
        for (Object report : reports) {
            DailyReport dailyReport = (DailyReport)report;
            if (dailyReport.sleepSegments.size() == 0) {
                continue;
            }

            int zeroCount = 0;
            long duration = 0;
            double scoreSum = 0;
            // Unlike the summary, every segment counts here regardless of stage count. The
            // duration includes zero-score segments, but the score divisor leaves them out; for
            // example, 80 over 420 minutes plus 0 over 60 minutes gives score 80 and 480 minutes.
            for (SleepSegment segment : dailyReport.sleepSegments) {
                scoreSum += segment.sleepQI;
                if (segment.sleepQI == 0.) {
                    zeroCount++;
                }
                duration += segment.endTime.getTimeInMillis() - segment.startTime.getTimeInMillis();
            }

            if (dailyReport.sleepSegments.size() - zeroCount > 0) {
                int score = (int)(scoreSum / (dailyReport.sleepSegments.size() - zeroCount));
                data.append(dailyReport.rangeStart.getTimeInMillis());
                data.append(":");
                data.append(score);
                data.append(":");
                data.append(duration / 1000 / 60);
                data.append(";");
            }
        }

        Intent intent = new Intent(this, TrendsSleepActivity.class);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    // Handle backward-action
    @Override
    public void onBackPressed() {
        // The default back handling normally ends the activity through finish(), which below also
        // runs its transition and opens MainActivity.
        super.onBackPressed();
        UiUtils.slideOutTransition(this);
    }

    @Override
    public void finish() {
        // Every exit through finish(), including the header back button, starts MainActivity after
        // the slide-out transition.
        super.finish();
        UiUtils.slideOutTransition(this);
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Fills the string resource with args first, then parses the HTML. Android N and later use
     * FROM_HTML_MODE_LEGACY, and earlier versions fall back to the one-argument fromHtml.
     */
    private Spanned formatHtml(int resId, Object... args) {
        String content = getString(resId, args);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(content);
        }
    }

}
