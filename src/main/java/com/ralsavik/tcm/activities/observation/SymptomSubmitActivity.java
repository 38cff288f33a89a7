/*
 * Shows the symptom records held by the base activity as a sorted list, and lets the user pick the
 * date and time slot they apply to. onCreate lays out the screen, sorts the records and binds them
 * to the adapter. onResume then rebuilds an indefinite bottom bar whose two buttons pass the
 * adapter's checked records either back to body selection or on to saving. Entering uses the
 * move-from-right animation pair, and leaving by back or by finish uses the move-from-left pair.
 */
package com.ralsavik.tcm.activities.observation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.SymptomRecordAdapter;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SymptomSubmitActivity extends SymptomBaseActivity {
    private Snackbar snackbar2;
    private Button dateButton;
    private Button timesButton;
    private ListView symptomList;
    private SymptomRecordAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        setContentView(R.layout.activity_symptom_record);
        setupViews();
        // Canceled stays the result unless later code sets another before the activity finishes.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override comes after super so it replaces the transition the platform would
        // otherwise play for this exit.
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    // Binds the header, the date and time buttons and the symptom list.
    private void setupViews() {
        findViewById(R.id.symptom_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView numberText = (TextView) findViewById(R.id.selected_symptom_number);
        // With a null or empty record list the count label keeps its layout visibility and no
        // count is written.
        if(getRecords()!=null && getRecords().size()>0) {
            numberText.setVisibility(View.VISIBLE);
            numberText.setText(getString(R.string.symptom_selected_number, getRecords().size()));
        }

        dateButton = (Button) findViewById(R.id.body_select_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
        timesButton = (Button) findViewById(R.id.body_select_times);
        timesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeIndexDialog(timesButton);
            }
        });
        symptomList = (ListView) findViewById(R.id.listview_symptom);
        adapter = setupAdapter();
        updateDateButton(dateButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar is rebuilt on every resume, so a return from another screen gets a fresh bar
        // bound to the current adapter.
        showSnackbar();
        // getDate() is read by fixed positions, so it must be at least ten characters in
        // year-month-day form with one separator between fields; a month field of 03 gives
        // monthInt 2, because the picker counts months from zero.
        int yearInt = Integer.valueOf(getDate().substring(0,4));
        int monthInt = Integer.valueOf(getDate().substring(5,7))-1;
        int dayInt = Integer.valueOf(getDate().substring(8,10));
        showDatePicker(dateButton, yearInt, monthInt, dayInt);
        dateButton.setText(getDate());
        timesButton.setText(getTimeIndexText());
    }

    SymptomRecordAdapter setupAdapter(){
        // Sorting in place before the adapter is built means the adapter and getRecords() share
        // one ordered list.
        addMissingRecords(getRecords());
        SymptomRecordAdapter adapter = new SymptomRecordAdapter(this, getRecords());
        symptomList.setAdapter(adapter);
        return adapter;
    }

    // Sorts the records by symptom code.
    private void addMissingRecords(final ArrayList<SymptomRecord> dataPack){
        // The order comes from compareTo on the symptom codes, so a record with a null code throws
        // during the sort.
        Collections.sort(dataPack, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareRecords((SymptomRecord)o1, (SymptomRecord)o2);
            }
            public int compareRecords(SymptomRecord o1, SymptomRecord o2){
                return o1.getSymptomCode().compareTo(o2.getSymptomCode());
            }
        });
    }

    private void showSnackbar() {
        // Any bar left from an earlier resume is dismissed first, so only one indefinite bar is on
        // screen.
        if (snackbar2 != null) {
            snackbar2.dismiss();
            snackbar2 = null;
        }
        snackbar2 = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar2.getView();
        // Padding is cleared and the stock text is hidden so the inflated layout, added at index
        // 0, fills the bar.
        layout.setPadding(0, 0, 0, 0);
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = getLayoutInflater();
        View snackView = mInflater.inflate(R.layout.symptom_record_snackbar, null);
        Button addBtn = (Button) snackView.findViewById(R.id.btn_addmore);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked records are read when the button is clicked, not when the bar is built,
                // so later changes to the list's checks are included.
                returnToBodySelect(adapter.getCheckedRecords());
            }
        });
        Button submitBtn = (Button) snackView.findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecords(adapter.getCheckedRecords());
            }
        });
        layout.addView(snackView, 0);
        snackbar2.show();
    }
}
