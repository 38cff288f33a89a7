/*
 * Shows one day's sleep in three sections (a quality dial, a stage distribution and posture rows)
 * under an analysis header. The constructors inflate the layout, look up every child view, wire
 * the title taps to IntroView popups and read the unlock level once. bindSleepData then fills the
 * sections from a SleepSegment and decides which are visible, using updatePostures, updateStages
 * and setSleepQualityScore. The analysis 'more' link opens a SleepTimeDialog over the ranges
 * stored by setReportTimes. The chosen range goes to the ManualSleepAnalyzer, which then shows its
 * date picker, so setReportTimes must be called before that link does anything.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.chart.views.CircleDistributionChart;
import com.ralsavik.chart.views.ScrollCallback;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcm.activities.diagrams.SleepDiagramActivity;
import com.ralsavik.tcmmodule.analysis.ManualSleepAnalyzer;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Detail component that displays information for a day's sleep.
 */
public class StatsDetailSleep extends LinearLayout {

    /**
     * Public sections whose visibility bindSleepData sets on each call; postures and quality are
     * hidden whenever deviceLevel is 0.
     */
    public LinearLayout qualitySection = null;
    private LinearLayout stagesSection = null;
    public LinearLayout posturesSection = null;

    /**
     * Stage chart and the five rows beside it; updateStages also hands the rows to the chart as
     * scroll callbacks.
     */
    private CircleDistributionChart stageChart = null;
    private DurationTextView stageTotal = null;
    private DurationTextView stageWake = null;
    private DurationTextView stageDeep = null;
    private DurationTextView stageLight = null;
    private DurationTextView stageDream = null;

    /**
     * Four posture rows filled in sorted order by updatePostures; a row bound with a zero count
     * hides itself.
     */
    private StatsDetailSleepPosture posture1 = null;
    private StatsDetailSleepPosture posture2 = null;
    private StatsDetailSleepPosture posture3 = null;
    private StatsDetailSleepPosture posture4 = null;

    public LinearLayout qualityLayout;
    private DialChartView2 qualityChart = null;
    private TextView scoreText;

    private FrameLayout stageLayout;

    /**
     * Shown only when the segment has more than one stage entry. Its click listener is replaced on
     * every bind, so it always opens the diagram for the most recently bound date and index.
     */
    private Button diagramButton = null;   // shown/hidden depending on number of samples
    /**
     * Unlock level read once at construction: 0 hides postures and quality, 1 or more shows
     * postures, and 3 or more also allows the quality dial.
     */
    private int deviceLevel = 0;
    private Context context;

    private TextView analysisTitle;
    private View analysisMore;

    /**
     * Receives the report range chosen in the dialog; created once per view in initViews.
     */
    private ManualSleepAnalyzer sleepAnalysis;

    /**
     * Each entry holds a start Calendar at [0] and an end Calendar at [1]. While this is null the
     * 'more' link opens nothing and the dialog listener ignores selections.
     */
    private List<Calendar[]> reportTimes;

    private TextView sleepQualityTitle;
    private TextView stagesTitle;
    private TextView posturesTitle;

    public IntroView qualityIntro;
    private IntroView analysisIntro;
    private IntroView qualityDetailIntro;
    private IntroView stagesIntro;
    public IntroView posturesIntro;

    /**
     * Stage and posture popups shared by their click listeners, which overwrite the title and
     * content before each show; initViews only turns off their magnifier.
     */
    private IntroView stagesDetailIntro;
    private IntroView posturesDetailIntro;

    /**
     * Stage colours resolved once in initViews; updateStages passes them to the chart in wake,
     * deep, light, dream order, which must match the order of the value array.
     */
    private int deepColor;
    private int lightColor;
    private int dreamColor;
    private int wakeColor;

    /**
     * Handles the report dialog: a skip does nothing, and a selection sets the analyzer's range
     * and then opens its date picker.
     */
    SleepTimeDialog.SleepTimeListener reportListener = new SleepTimeDialog.SleepTimeListener() {

        @Override
        public void onSkip() {

        }

        @Override
        public void onSelect(int index) {
            if (reportTimes != null) {
                // Any index past the end of the list, or 3 and above, falls back to the first
                // range; e.g. with five ranges, index 4 uses reportTimes.get(0).
                if (index >= reportTimes.size() || index >= 3) {
                    Calendar[] dateRange = reportTimes.get(0);
                    // Milliseconds become whole epoch seconds cast to int, the unit that setRange
                    // takes.
                    int startTime = (int) (dateRange[0].getTimeInMillis() / 1000);
                    int endTime = (int) (dateRange[1].getTimeInMillis() / 1000);
                    sleepAnalysis.setRange(startTime, endTime);
                } else {
                    Calendar[] dateRange = reportTimes.get(index);
                    int startTime = (int) (dateRange[0].getTimeInMillis() / 1000);
                    int endTime = (int) (dateRange[1].getTimeInMillis() / 1000);
                    sleepAnalysis.setRange(startTime, endTime);
                }
                // Runs after either branch has set the range, so the picker opens on the selected
                // or fallback range.
                sleepAnalysis.showDatePicker(1);
            }
        }
    };

    /**
     * Each stage listener loads its own title and content strings into the shared
     * stagesDetailIntro and shows it; if the popup is null the tap does nothing.
     */
    private View.OnClickListener wakeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (stagesDetailIntro != null) {
                stagesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleepstage_wake_title));
                stagesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleepstage_wake_content));
                stagesDetailIntro.show(0);
            }
        }
    };

    private View.OnClickListener deepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (stagesDetailIntro != null) {
                stagesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleepstage_deep_title));
                stagesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleepstage_deep_content));
                stagesDetailIntro.show(0);
            }
        }
    };

    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (stagesDetailIntro != null) {
                stagesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleepstage_light_title));
                stagesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleepstage_light_content));
                stagesDetailIntro.show(0);
            }
        }
    };

    private View.OnClickListener remClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (stagesDetailIntro != null) {
                stagesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleepstage_rem_title));
                stagesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleepstage_rem_content));
                stagesDetailIntro.show(0);
            }
        }
    };

    /**
     * Posture listeners, picked for each row by getPostureClickListener from that row's posture
     * code.
     */
    private View.OnClickListener faceUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (posturesDetailIntro != null) {
                posturesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleeppostures_faceup_title));
                posturesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleeppostures_faceup_content));
                posturesDetailIntro.show(0);
            }
        }
    };
    private View.OnClickListener faceDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (posturesDetailIntro != null) {
                posturesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleeppostures_facedown_title));
                posturesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleeppostures_facedown_content));
                posturesDetailIntro.show(0);
            }
        }
    };
    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (posturesDetailIntro != null) {
                posturesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleeppostures_right_title));
                posturesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleeppostures_right_content));
                posturesDetailIntro.show(0);
            }
        }
    };
    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (posturesDetailIntro != null) {
                posturesDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleeppostures_left_title));
                posturesDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleeppostures_left_content));
                posturesDetailIntro.show(0);
            }
        }
    };

    /**
     * Given to rows whose posture code matches none of the four orientations, so a rebind still
     * replaces any listener left from an earlier posture.
     */
    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    //----------------------------------
    // Constructors
    //----------------------------------
    public StatsDetailSleep(Context context) {
        // Every constructor ends in initViews, so the child views exist before any other method
        // runs.
        super(context);
        initViews(context);
    }

    public StatsDetailSleep(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatsDetailSleep(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    //----------------------------------
    // Private methods
    //----------------------------------
    /**
     * Initializes the layout.
     *
     * @param context Application or activity context.
     */
    private void initViews(Context context) {
        // Kept for launching SleepDiagramActivity and for building the SleepTimeDialog later.
        this.context = context;

        sleepAnalysis = new ManualSleepAnalyzer(context);
        // Inflates into this view, so the findViewById lookups below search the new children; each
        // cast fails at runtime if the layout's widget type for that id changes.
        inflate(context, R.layout.stats_detail_sleep, this);

        qualitySection = (LinearLayout) this.findViewById(R.id.stats_sleep_quality);
        stagesSection = (LinearLayout) this.findViewById(R.id.stats_sleep_stages);
        posturesSection = (LinearLayout) this.findViewById(R.id.stats_sleep_postures);

        wakeColor = ContextCompat.getColor(context, R.color.colorSleepStageWake);
        deepColor = ContextCompat.getColor(context, R.color.colorSleepStageDeep);
        lightColor = ContextCompat.getColor(context, R.color.colorSleepStageLight);
        dreamColor = ContextCompat.getColor(context, R.color.colorSleepStageDream);

        // initialize views
        qualityLayout = (LinearLayout) findViewById(R.id.stats_detail_sleep_quality_layout);
        qualityChart = (DialChartView2) this.findViewById(R.id.stats_detail_sleep_quality);
        scoreText = (TextView) this.findViewById(R.id.stats_detail_sleep_score);

        stageLayout = (FrameLayout) findViewById(R.id.stats_detail_sleep_stage_layout);
        stageChart = (CircleDistributionChart) this.findViewById(R.id.stats_detail_sleep_stage);
        stageTotal = (DurationTextView) this.findViewById(R.id.stats_detail_sleep_stage_total);
        stageWake = (DurationTextView) this.findViewById(R.id.stats_detail_sleep_stage_wake);
        stageDeep = (DurationTextView) this.findViewById(R.id.stats_detail_sleep_stage_deep);
        stageLight = (DurationTextView) this.findViewById(R.id.stats_detail_sleep_stage_light);
        stageDream = (DurationTextView) this.findViewById(R.id.stats_detail_sleep_stage_dream);

        posture1 = (StatsDetailSleepPosture) this.findViewById(R.id.stats_detail_sleep_posture1);
        posture2 = (StatsDetailSleepPosture) this.findViewById(R.id.stats_detail_sleep_posture2);
        posture3 = (StatsDetailSleepPosture) this.findViewById(R.id.stats_detail_sleep_posture3);
        posture4 = (StatsDetailSleepPosture) this.findViewById(R.id.stats_detail_sleep_posture4);

        diagramButton = (Button) findViewById(R.id.stats_detail_sleep_diagram);

        // Each section IntroView gets its strings here and has its magnifier turned off; the title
        // taps below show them later.
        this.analysisIntro = (IntroView) findViewById(R.id.stats_intro_sleep_analysis_title);
        this.analysisIntro.setTitle(getResources().getString(R.string.stats_intro_sleepanalysis_title));
        this.analysisIntro.setContent(getResources().getString(R.string.stats_intro_sleepanalysis_content));
        this.analysisIntro.setMagnifierVisible(false);


        this.qualityIntro = (IntroView) findViewById(R.id.stats_intro_sleep_quality_title);
        this.qualityIntro.setTitle(getResources().getString(R.string.stats_intro_sleepquality_title));
        this.qualityIntro.setContent(getResources().getString(R.string.stats_intro_sleepquality_content));
        this.qualityIntro.setMagnifierVisible(false);


        this.qualityDetailIntro = (IntroView) findViewById(R.id.stats_intro_sleep_quality);
        this.qualityDetailIntro.setTitle(getResources().getString(R.string.stats_intro_sleepquality_detail_title));
        this.qualityDetailIntro.setContent(getResources().getString(R.string.stats_intro_sleepquality_detail_content));
        this.qualityDetailIntro.setMagnifierVisible(false);


        // Tapping the dial opens the quality detail popup.
        this.qualityChart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityDetailIntro.show(0);
            }
        });

        this.stagesIntro = (IntroView) findViewById(R.id.stats_intro_sleep_stages_title);
        this.stagesIntro.setTitle(getResources().getString(R.string.stats_intro_sleepstages_title));
        this.stagesIntro.setContent(getResources().getString(R.string.stats_intro_sleepstages_content));
        this.stagesIntro.setMagnifierVisible(false);


        this.posturesIntro = (IntroView) findViewById(R.id.stats_intro_sleep_postures_title);
        this.posturesIntro.setTitle(getResources().getString(R.string.stats_intro_sleeppostures_title));
        this.posturesIntro.setContent(getResources().getString(R.string.stats_intro_sleeppostures_content));
        this.posturesIntro.setMagnifierVisible(false);

        this.stagesDetailIntro = (IntroView) findViewById(R.id.stats_intro_sleep_stages_detail);
        this.stagesDetailIntro.setMagnifierVisible(false);

        this.posturesDetailIntro = (IntroView) findViewById(R.id.stats_intro_sleep_postures_detail);
        this.posturesDetailIntro.setMagnifierVisible(false);

        this.analysisTitle = (TextView) findViewById(R.id.stats_sleep_analysis_title);
        this.analysisTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                analysisIntro.show(0);
            }
        });

        this.analysisMore = findViewById(R.id.stats_sleep_analysis_more);
        // The 'more' link goes through showReportDialog, which does nothing until reportTimes is
        // set.
        this.analysisMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportDialog();
            }
        });


        // Each section title opens its own intro popup.
        this.sleepQualityTitle = (TextView) findViewById(R.id.stats_sleep_quality_title);
        this.sleepQualityTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                qualityIntro.show(0);
            }
        });

        this.stagesTitle = (TextView) findViewById(R.id.stats_sleep_stages_title);
        this.stagesTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                stagesIntro.show(0);
            }
        });

        this.posturesTitle = (TextView) findViewById(R.id.stats_sleep_postures_title);
        this.posturesTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                posturesIntro.show(0);
            }
        });

        // Read only here, so a later change in the unlock level is seen only by a newly built
        // view.
        deviceLevel = ViewLevelManager.getSleepViewUnlock(context);
    }

    private void showReportDialog() {
        // Builds a new dialog on each tap from the current list.
        if (reportTimes != null) {
            SleepTimeDialog dialog = new SleepTimeDialog(context, reportTimes, reportListener);
            dialog.show();
        }
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list reach the
     * dialog and its listener.
     */
    public void setReportTimes(List<Calendar[]> times) {
        this.reportTimes = times;
    }

    /**
     * Binds the sleep data to be shown in this layout, and a segment index to indicate
     * the sleep segment to be drawn in the diagram.
     *
     * @param window    Scroll view that contains this component.
     * @param date      The date of the underlying sleep data.
     * @param index     The sleep segment ID within the day.
     * @param segment   The sleep data being shown in this layout.
     * @param isWeekly  Whether the smaller margins around the analysis layout are used.
     */
    public void
    bindSleepData(ScrollView window, final Calendar date, final int index, SleepSegment segment, boolean isWeekly) {
        // Weekly views use 25 dp top and bottom margins around the analysis layout, and other
        // views use 30 dp. New MATCH_PARENT/WRAP_CONTENT params replace any set in the layout XML.
        if(isWeekly){
            RelativeLayout sleepAnalysisLayout = (RelativeLayout) findViewById(R.id.sleep_analysis_layout);
            LinearLayout.LayoutParams params = new LinearLayout .LayoutParams(LinearLayout .LayoutParams.MATCH_PARENT,LinearLayout .LayoutParams.WRAP_CONTENT);
            params.setMargins(0,dpToPx(25),0,dpToPx(25));
            sleepAnalysisLayout.setLayoutParams(params);
        }else{
            RelativeLayout sleepAnalysisLayout = (RelativeLayout) findViewById(R.id.sleep_analysis_layout);
            LinearLayout.LayoutParams params = new LinearLayout .LayoutParams(LinearLayout .LayoutParams.MATCH_PARENT,LinearLayout .LayoutParams.WRAP_CONTENT);
            params.setMargins(0,dpToPx(30),0,dpToPx(30));
            sleepAnalysisLayout.setLayoutParams(params);
        }
        // Both timestamps are epoch seconds; a value of 0 is treated as absent and skips its test
        // below.
        int latestTimestamp = ProviderQueries.getLatestTimestamp(this.getContext());
        int firstTimeStamp = ProviderQueries.getFirstStartTime(getContext());
        int dateTimestamp = (int) (date.getTimeInMillis() / 1000);
        Logger.logDebug("dateTimeStamp:" + dateTimestamp + ",oldestTimeStamp:" + latestTimestamp);
        // Shows the 'more' link when either known timestamp falls before the end of the 24 hours
        // starting at date. For example, date 1000000 and latest 1050000 give 1086400 > 1050000,
        // so the link is shown.
        if ((latestTimestamp != 0 && dateTimestamp + 86400 > latestTimestamp) || (firstTimeStamp != 0 && dateTimestamp + 86400 > firstTimeStamp)) {
            this.analysisMore.setVisibility(View.VISIBLE);
        } else {
            this.analysisMore.setVisibility(View.GONE);
        }

        // A positive level shows stages and postures here, but the stage-count check below decides
        // the final visibility of the stages section at any level.
        if (deviceLevel > 0) {
            this.stagesSection.setVisibility(VISIBLE);
            this.posturesSection.setVisibility(VISIBLE);
            updatePostures(window, segment);

            // Quality needs level 3 or more and a positive sleepQI; the dial animates to the
            // truncated score, e.g. 72.8 becomes 72.
            if (deviceLevel >= 3 && segment.sleepQI > 0) {
                qualityChart.animateTo(window, (int) segment.sleepQI);
                setSleepQualityScore(segment);
                this.qualitySection.setVisibility(View.VISIBLE);
            } else {
                this.qualitySection.setVisibility(View.GONE);
            }
        } else {
            this.posturesSection.setVisibility(GONE);
            this.qualitySection.setVisibility(View.GONE);
        }

        // With a single stage entry or none there is no distribution, so both the stages section
        // and the diagram button are hidden.
        if (segment.stages.length > 1) {
            updateStages(window, segment);
            this.stagesSection.setVisibility(VISIBLE);

            diagramButton.setVisibility(View.VISIBLE);
            // The listener captures this call's date and index and passes them as the 'date'
            // (milliseconds) and 'index' extras.
            diagramButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SleepDiagramActivity.class);
                    intent.putExtra("date", date.getTimeInMillis());
                    intent.putExtra("index", index);
                    context.startActivity(intent);
                }
            });
        } else {
            this.stagesSection.setVisibility(GONE);
            diagramButton.setVisibility(View.GONE);
        }
    }


    /**
     * Scales by xdpi, the screen's measured horizontal density, over the 160 dpi baseline and
     * rounds the result; e.g. xdpi 320 turns 25 dp into 50 px. This uses the measured density, not
     * displayMetrics.density.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Maps the truncated sleepQI to one of five phrases: 0–39, 40–59, 60–74 and 75–89 get the
     * first four, and anything else, 90 and up, gets the fifth. For example, 89.9 truncates to 89
     * and gets the fourth.
     */
    private void setSleepQualityScore(SleepSegment segment) {
        int score = (int) segment.sleepQI;
        if (score >= 0 && score < 40) {
            scoreText.setText(getResources().getText(R.string.stats_data_detail_quality_score_1));
        } else if (score >= 40 && score < 60) {
            scoreText.setText(getResources().getText(R.string.stats_data_detail_quality_score_2));
        } else if (score >= 60 && score < 75) {
            scoreText.setText(getResources().getText(R.string.stats_data_detail_quality_score_3));
        } else if (score >= 75 && score < 90) {
            scoreText.setText(getResources().getText(R.string.stats_data_detail_quality_score_4));
        } else {
            scoreText.setText(getResources().getText(R.string.stats_data_detail_quality_score_5));
        }
    }

    private void updateStages(ScrollView window, SleepSegment segment) {
        // Gives the chart the four stage values with matching colours, then fills the total row
        // and the four stage rows and attaches their popups.
        this.stageChart.setDataWithCallback(
                window,
                new ScrollCallback[]{stageTotal, stageWake, stageDeep, stageLight, stageDream},
                new int[]{wakeColor, deepColor, lightColor, dreamColor},
                new double[]{segment.awakeMinutes, segment.deepSleepMinutes, segment.lightMinutes, segment.remMinutes});

        // Indices 0 to 4 of stageNames are read as total, wake, dream, light and deep, so the rows
        // below pick names out of row order.
        String[] names = getResources().getStringArray(R.array.stageNames);

        // The total row gets colour 0 and a percentage of 0.
        this.stageTotal.populate(window, names[0], 0, (int) segment.totalSleepMinutes, 0);

        // Percentages are truncated, e.g. 45 wake minutes of 420 gives 10.7, shown as 10. All four
        // rows divide by totalSleepMinutes.
        this.stageWake.populate(window, names[1], wakeColor, (int) segment.awakeMinutes, (int) ((100.0 * segment.awakeMinutes) / segment.totalSleepMinutes));
        this.stageWake.setOnClickListener(wakeClickListener);

        // The deep, light and dream rows use the same truncated percentage; minutes are also cast
        // to whole numbers before display.
        this.stageDeep.populate(window, names[4], deepColor, (int) segment.deepSleepMinutes, (int) ((100.0 * segment.deepSleepMinutes) / segment.totalSleepMinutes));
        this.stageDeep.setOnClickListener(deepClickListener);

        this.stageLight.populate(window, names[3], lightColor, (int) segment.lightMinutes, (int) ((100.0 * segment.lightMinutes) / segment.totalSleepMinutes));
        this.stageLight.setOnClickListener(lightClickListener);

        this.stageDream.populate(window, names[2], dreamColor, (int) segment.remMinutes, (int) ((100.0 * segment.remMinutes) / segment.totalSleepMinutes));
        this.stageDream.setOnClickListener(remClickListener);
    }

    private void updatePostures(ScrollView window, SleepSegment segment) {
        // Indexed by posture code 0 to 6, with first holding the code, so each count keeps its
        // code through the sort below.
        IntPair[] total =
                new IntPair[]{
                        new IntPair(0, 0),
                        new IntPair(1, 0),
                        new IntPair(2, 0),
                        new IntPair(3, 0),
                        new IntPair(4, 0),
                        new IntPair(5, 0),
                        new IntPair(6, 0)
                };

        // count only postures 1 to 4
        int count = 0;
        // Codes outside 1 to 4 are neither stored nor counted; e.g. postures 1,1,2,4,0,7 give
        // counts 2,1,0,1 for codes 1 to 4 and a count of 4.
        for (int p : segment.postures) {
            switch (p) {
                case 1:
                case 2:
                case 3:
                case 4:
                    ++total[p].second;
                    ++count;
            }
        }

        String[] names = getResources().getStringArray(R.array.postureNames);
        // The order comes from IntPair's own comparison. Entries for codes 0, 5 and 6 stay at
        // zero, and if any of them land in the first four places, their rows hide in bindPosture.
        Arrays.sort(total);

        // names is indexed by posture code, not by rank. This row gets a listener only if it
        // stayed visible, while rows 2 to 4 always receive one.
        posture1.bindPosture(window, names[total[0].first], -15693443, total[0].second, count);
        if (posture1.getVisibility() == VISIBLE) {
            posture1.setOnClickListener(getPostureClickListener(total[0].first));
        }
        posture2.bindPosture(window, names[total[1].first], -13684863, total[1].second, count);
        posture2.setOnClickListener(getPostureClickListener(total[1].first));
        posture3.bindPosture(window, names[total[2].first], -1, total[2].second, count);
        posture3.setOnClickListener(getPostureClickListener(total[2].first));
        posture4.bindPosture(window, names[total[3].first], -15354422, total[3].second, count);
        posture4.setOnClickListener(getPostureClickListener(total[3].first));
    }

    /**
     * Treats a posture code as an orientation ordinal and returns the matching popup listener; any
     * other code gets the no-op listener.
     */
    private View.OnClickListener getPostureClickListener(int position) {
        if (position == OrientationDetector.Orientation.FACEUP.ordinal()) {
            return faceUpClickListener;
        } else if (position == OrientationDetector.Orientation.FACEDOWN.ordinal()) {
            return faceDownClickListener;
        } else if (position == OrientationDetector.Orientation.RIGHTSIDE.ordinal()) {
            return rightClickListener;
        } else if (position == OrientationDetector.Orientation.LEFTSIDE.ordinal()) {
            return leftClickListener;
        } else {
            return noOpClickListener;
        }
    }

    /**
     * Expose the stage and quality containers to callers.
     */
    public View getSleepStageDistributionLayout() {
        return stageLayout;
    }

    public View getSleepQualityLayout() {
        return qualityLayout;
    }
}
