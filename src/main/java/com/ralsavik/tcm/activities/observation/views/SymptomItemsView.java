/*
 * Builds a vertical journal of symptom records, grouped by day and then by time slot.
 * addSymptomRecord turns a record's date and slot index into a time and finds or creates the
 * SymptomDateGroup for that day's midnight. It then asks the group for a SymptomTimeRow, which
 * lists the symptom labels and opens BodySelectActivity for editing. Groups and rows are appended
 * in call order, and a static last-shown month decides whether a group repeats the month header,
 * so the header appears once per run of same-month groups in the order they are added.
 */
package com.ralsavik.tcm.activities.observation.views;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.BodySelectActivity;
import com.ralsavik.tcm.util.CustomSymptomStore;
import com.ralsavik.tcm.views.DateButton;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.symptom.SymptomData;

import java.util.ArrayList;
import java.util.Calendar;

public class SymptomItemsView extends LinearLayout {
    public SymptomItemsView(Context context) {
        super(context);

        init(context);
    }

    public SymptomItemsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public SymptomItemsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private Context context;

    /**
     * Keyed by the millisecond value of a local midnight, which gives one group per day.
     */
    private LongSparseArray<SymptomDateGroup> dateGroups = new LongSparseArray<>();

    /**
     * Static, so every instance shares it and it persists until clearEntries resets it; a new
     * group compares its month only with the last group that showed a header, not with all of
     * them.
     */
    private static Calendar lastShownMonth = null;

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public void clearEntries() {
        removeAllViews();
        dateGroups.clear();
        lastShownMonth = null;
    }

    public void addSymptomRecord(final SymptomDataSet dataSet) {
        Calendar recordDate = TimeFormatter.parse(dataSet.getSymptomDate(), "yyyy-MM-dd");
        // A record whose date string fails to parse is skipped and adds nothing.
        if (recordDate == null) return;
        boolean everyTime = false;
        if (dataSet.getTimeIndex() == 0) {
            everyTime = true;
            recordDate.add(Calendar.HOUR_OF_DAY, 0);
        } else {
            // Slots count from 1 in two-hour steps: index 1 is midnight and index 4 adds 6 hours
            // for 06:00; index 0 means every time and stays at midnight.
            recordDate.add(Calendar.HOUR_OF_DAY, (dataSet.getTimeIndex() - 1) * 2);
        }
        final long recordTime = recordDate.getTimeInMillis();
        Calendar day = Calendar.getInstance();
        // Setting the time to zero first clears seconds and milliseconds, which set() below leaves
        // as they are, so the key is exactly local midnight of the record's day.
        day.setTimeInMillis(0);
        day.set(recordDate.get(Calendar.YEAR), recordDate.get(Calendar.MONTH),
                recordDate.get(Calendar.DAY_OF_MONTH), 0, 0);
        long dayKey = day.getTimeInMillis();
        SymptomDateGroup dateGroup = dateGroups.get(dayKey);
        if (dateGroup == null) {
            dateGroup = new SymptomDateGroup(context, day);
            LayoutParams dayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // New days go to the bottom, so screen order is the order in which each day first
            // arrives, not date order.
            addView(dateGroup, dayParams);
            dateGroups.put(dayKey, dateGroup);
        }
        dateGroup.addTimeRow(recordTime, dataSet, everyTime);
    }

    private class SymptomDateGroup extends LinearLayout {
        private Context context;

        private TextView monthLabel;
        private DateButton dateButton = null;
        private LinearLayout timesContainer = null;
        private LongSparseArray<SymptomTimeRow> timeRows = new LongSparseArray<>();

        public SymptomDateGroup(Context context, Calendar day) {
            super(context);
            this.context = context;
            inflate(this.context, R.layout.journal_symptom_date, this);
            monthLabel = (TextView) findViewById(R.id.date_month_and_year);
            monthLabel.setText(TimeFormatter.format(day, "MMM yyyy"));
            // The header shows for the first group after a reset, or whenever the year or month
            // differs from the last group shown; otherwise it is hidden.
            if (lastShownMonth == null ||
                    lastShownMonth.get(Calendar.YEAR) != day.get(Calendar.YEAR) ||
                    lastShownMonth.get(Calendar.MONTH) != day.get(Calendar.MONTH) ) {
                monthLabel.setVisibility(VISIBLE);
                lastShownMonth = day;
            } else {
                monthLabel.setVisibility(GONE);
            }
            dateButton = (DateButton) findViewById(R.id.journal_symptom_date);
            timesContainer = (LinearLayout) findViewById(R.id.journal_symptom_date_times);
            dateButton.setDateForSymptom(day);
        }

        public void addTimeRow(long recordTime, final SymptomDataSet dataSet, final boolean everyTime) {
            // "Every time" rows are keyed one millisecond before the first slot of the day.
            long timeKey = everyTime ? recordTime - 1 : recordTime;
            SymptomTimeRow timeRow = timeRows.get(timeKey);
            // Only the first data set for a key creates a row; later ones with the same date and
            // slot are ignored.
            if (timeRow == null) {
                timeRow = new SymptomTimeRow(context, recordTime, everyTime, dataSet);
                LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                timesContainer.addView(timeRow, rowParams);
                timeRows.put(timeKey, timeRow);
            }
        }

        /**
         * One row per slot: the title is the every-time text or the HH:mm of recordTime, and the
         * body is the symptom labels joined with four spaces.
         */
        private class SymptomTimeRow extends LinearLayout {
            private Context context;

            private Button editButton = null;
            private TextView titleText = null;
            private TextView feelsText = null;

            public SymptomTimeRow(Context context, long recordTime, boolean anyTime, final SymptomDataSet dataSet) {
                super(context);
                this.context = context;

                inflate(this.context, R.layout.journal_symptom_date_time, this);

                editButton = (Button) findViewById(R.id.journal_symptom_date_time_edit);
                titleText = (TextView) findViewById(R.id.journal_symptom_date_time_title);
                feelsText = (TextView) findViewById(R.id.journal_symptom_date_time_feels);

                ArrayList<String> symptoms = new ArrayList<>();
                // Coded symptoms come first, with blank entries skipped, then any manual entries,
                // each passed through addSymptomName.
                for (SymptomData data: dataSet.getSymptomData()) {
                    if (!data.isBlank()) {
                        String symptom = data.getSymptomCode();
                        addSymptomName(symptoms, symptom);
                    }
                }
                String[] manualSymptoms = dataSet.getManualSymptoms();
                if (manualSymptoms != null) {
                    for (String symptom: manualSymptoms) {
                        addSymptomName(symptoms, symptom);
                    }
                }
                feelsText.setText(TextUtils.join("    ", symptoms));

                Calendar recordTimeDisplay = Calendar.getInstance();
                recordTimeDisplay.setTimeInMillis(recordTime);
                if (anyTime) {
                    titleText.setText(getResources().getString(R.string.journal_symptom_every_time));
                } else {
                    titleText.setText(TimeFormatter.format(recordTimeDisplay, "HH:mm"));
                }

                editButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The date is parsed again at click time with the same slot rule; it
                        // parsed when this row was created, so it is non-null as long as
                        // getSymptomDate returns the same string.
                        Calendar date = TimeFormatter.parse(dataSet.getSymptomDate(), "yyyy-MM-dd");
                        boolean everyTime = false;
                        if (dataSet.getTimeIndex() == 0) {
                            everyTime = true;
                        } else {
                            date.add(Calendar.HOUR_OF_DAY, (dataSet.getTimeIndex() - 1) * 2);
                        }
                        // The context is cast for start, so it must be an Activity.
                        BodySelectActivity.start((Activity) context, dataSet.getRecordTimeStamp(), date, everyTime, dataSet.getSymptomRecordList() , false);
                    }
                });
            }

            private void addSymptomName(ArrayList<String> symptoms, String symptomCode) {
                String displayName = CustomSymptomStore.getLabel(context, symptomCode);
                // The raw code is shown only when no label is found and the code is non-empty;
                // otherwise the label is added as returned.
                if (displayName == null && symptomCode != null && symptomCode.length() > 0) {
                    displayName = symptomCode;
                }
                symptoms.add(displayName);
            }
        }
    }
}
