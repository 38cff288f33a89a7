/*
 * Base class for the symptom-entry screens. It holds the selection in static fields shared by
 * every screen in the flow: a record timestamp, the date as yyyy-MM-dd, a two-hour time index, and
 * the list of SymptomRecords, all guarded by one lock. setupRecords must seed this state before
 * the screens are used. Changes go through addRecord and removeByCode, and saveRecords merges the
 * list with any data set already stored for that date and slot before writing it to the content
 * database and requesting a sync. Every screen is started for a result, so a successful submit
 * closes the whole chain. A snackbar shows the selection count and links to the submit screen.
 */
package com.ralsavik.tcm.activities.observation;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public abstract class SymptomBaseActivity extends BaseActivity {
    /**
     * Timestamp of the stored data set being edited; saveRecords treats 0 as a set that has not
     * been stored yet.
     */
    private static int timeStamp;
    private static Calendar calendar;
    private static String dateString = "";
    /**
     * 0 means the whole day; values from 1 upward name two-hour slots. The value doubles as the
     * position in the timeindex string array.
     */
    private static int timeIndex;
    /**
     * Sorted code string taken when setupRecords runs, compared later by hasChanges.
     */
    private static String savedKey = "";
    /**
     * The single list shared by all instances; getRecords hands out this same list, not a copy.
     */
    private static ArrayList<SymptomRecord> records;
    private static boolean recordsChanged;

    @SuppressWarnings("SynchronizeOnNonFinalField")
    private static final Object lock = new Object();

    /**
     * Built by showDatePicker, so it is null until that has run.
     */
    public DatePickerDialog datePicker;

    private Snackbar snackbar = null;

    @Override
    public void startActivity(Intent intent) {
        // Sends every start through startActivityForResult with one request code, so
        // onActivityResult can recognise results coming back from the next screen in the flow.
        super.startActivityForResult(intent, 16171);
    }

    /**
     * Replaces all shared state at once. The caller's list is filtered into a new list, so later
     * edits do not touch the caller's list.
     */
    protected static void setupRecords(
        int timeStamp, Calendar calendar, boolean isFullDay, ArrayList<SymptomRecord> records) {
        synchronized (lock) {
            SymptomBaseActivity.timeStamp = timeStamp;
            SymptomBaseActivity.calendar = calendar;
            SymptomBaseActivity.dateString = TimeFormatter.format(SymptomBaseActivity.calendar, "yyyy-MM-dd");
            if (isFullDay) {
                timeIndex = 0;
            } else {
                // Maps the hour into a two-hour slot counted from 1. For example, 13:00 gives 13 /
                // 2 + 1 = 7 and 00:30 gives 1, so a day spans slots 1 to 12.
                timeIndex = SymptomBaseActivity.calendar.get(Calendar.HOUR_OF_DAY) / 2 + 1;
                // NOTE: 防止 timeIndex 的結果為 0
                if (timeIndex < 1) {
                    timeIndex = 1;
                }
            }

            SymptomBaseActivity.records = new ArrayList<>();
            if (records != null) {
                for (SymptomRecord sr : records) {
                    // Records carrying the empty code are left out of the working selection.
                    if (!sr.isEmptyCode()) {
                        SymptomBaseActivity.records.add(sr);
                    }
                }
            }

            // Taken after filtering, so an unchanged selection makes hasChanges return false.
            savedKey = buildSavedKey();
        }
    }

    /**
     * Joins the sorted codes with a trailing ";" so that the order does not matter. For example,
     * records with codes B and A give "A;B;". Null entries are skipped, and a null list gives "".
     */
    private static String buildSavedKey() {
        if (records == null) {
            return "";
        }

        ArrayList<String> list = new ArrayList<>();
        for (SymptomRecord r : records) {
            if (r != null) {
                list.add(r.getSymptomCode());
            }
        }
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s + ";");
        }

        return sb.toString();
    }

    /**
     * Does not take the lock itself; addRecord calls it while holding the lock.
     */
    protected boolean containsRecord(SymptomRecord record) {
        for (SymptomRecord r  : records) {
            if (r.getSymptomCode().equals(record.getSymptomCode())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the record only when no record with the same code is present, then redraws the count.
     */
    protected void addRecord(SymptomRecord record) {
        synchronized (lock) {
            if (!containsRecord(record)) {
                records.add(record);
            }
        }
        refreshSnackbar();
    }

    /**
     * Removes only the first record whose code matches, then redraws the count even if nothing was
     * removed.
     */
    protected void removeByCode(String code) {
        synchronized (lock) {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).getSymptomCode().equals(code)) {
                    records.remove(i);
                    break;
                }
            }
        }

        refreshSnackbar();
    }

    /**
     * Closes this screen with RESULT_OK and reopens body selection at the stored slot. The time is
     * rebuilt from the date at midnight plus (index − 1) × 2 hours, so index 7 gives 12:00. Index
     * 0 instead marks the start of the day.
     */
    protected void returnToBodySelect(ArrayList<SymptomRecord> list) {
        setResult(Activity.RESULT_OK);
        finish();

        synchronized (lock) {
            Calendar cal = TimeFormatter.parse(SymptomBaseActivity.dateString, "yyyy-MM-dd");
            boolean dayStart = false;
            if (getTimeIndex() == 0) {
                dayStart = true;
            } else {
                cal.add(Calendar.HOUR_OF_DAY, (getTimeIndex() - 1) * 2);
            }

            BodySelectActivity.start(this, timeStamp, cal, dayStart, list, true);
        }
    }

    /**
     * The passed list becomes the shared records before saving, so later calls to getRecords
     * return it.
     */
    protected void saveRecords(ArrayList<SymptomRecord> list) {
        setResult(Activity.RESULT_OK);

        Context context = getApplicationContext();
        synchronized (lock) {
            records = list;
            // A zero timestamp means nothing has been stored yet, so the save may need to create a
            // set; otherwise an existing set is updated.
            if (timeStamp == 0)
                saveNewRecords(context);
            else
                saveExistingRecords(context);
        }
        finish();
    }

    /**
     * Looks up a set already stored for this date and slot. If there is one, its records are
     * merged in and the update goes to its timestamp, so no second set is created for the same
     * slot.
     */
    private void saveNewRecords(Context context) {
        // C. User選取在已存有症狀的時間，將新增的症狀加到該時間點的症狀清單 (所以先判斷時間點是否存在)
        SymptomDataSet someLocalDateSet = ProviderQueries.getSymptomDataSet(context, dateString, timeIndex);
        if (someLocalDateSet == null) {
            // D. User選取在沒有症狀的時間，則直接建立症狀清單
            SymptomDataSet newDataSet = new SymptomDataSet(records);
            newDataSet.setDate(dateString);
            newDataSet.setTimeIndex(timeIndex);
            ContentDbHelper.insertSymptomSet(context, newDataSet);
            TcmSyncAdapter.requestSync(getApplication());
        } else {
            // Keeps the codes the slot already had, so the user's new picks are added to them and
            // do not replace them.
            addMissingRecords(someLocalDateSet.getSymptomRecordList());
            saveForTimeStamp(someLocalDateSet.getRecordTimeStamp());
        }
    }

    /**
     * Used when the edited set already has a timestamp. If the user moved it onto a slot held by a
     * different stored set, that set's records are merged into this one and that set is
     * overwritten with the marker record below. The edited set is then written under its own
     * timestamp.
     */
    private void saveExistingRecords(Context context) {
        // B. User選取已存有的症狀記錄 (所以不會是新增的, 但是User可能更改選取的時間)
        SymptomDataSet someLocalDateSet = ProviderQueries.getSymptomDataSet(context, dateString, timeIndex);
        if (someLocalDateSet != null) {
            if (someLocalDateSet.getRecordTimeStamp() != timeStamp) {
                // NOTE: 合併該時間點原有的症狀，並將該筆記錄改為「無症狀」
                addMissingRecords(someLocalDateSet.getSymptomRecordList());
                ArrayList<SymptomRecord> emptyCode = new ArrayList<>();
                emptyCode.add(new SymptomRecord("00", "0000")); // NOTE: 代表「無症狀」
                SymptomDataSet updateDataSet = new SymptomDataSet(
                    someLocalDateSet.getRecordTimeStamp(), dateString, timeIndex, emptyCode);
                ContentDbHelper.updateSymptomSet(getApplication(), updateDataSet);
            }
        }

        saveForTimeStamp(timeStamp);
    }

    /**
     * Writes the shared records, date and time index under the given timestamp and asks the sync
     * adapter to push the change.
     */
    private void saveForTimeStamp(int localTimeStamp) {
        SymptomDataSet updateDataSet
            = new SymptomDataSet(localTimeStamp, dateString, timeIndex, records);
        ContentDbHelper.updateSymptomSet(getApplication(), updateDataSet);
        TcmSyncAdapter.requestSync(getApplication());
    }

    /**
     * Appends records from the other list whose code is not already present, skipping empty-code
     * entries. For example, if the local records hold A and the other list holds A, B and the
     * empty code, only B is added.
     */
    private void addMissingRecords(ArrayList<SymptomRecord> anotherList) {
        ArrayList<SymptomRecord> missingRecords = new ArrayList<>();
        for (SymptomRecord anotherRecord : anotherList) {
            boolean isAdd = true;
            for (SymptomRecord localRecord : records) {
                if (anotherRecord.getSymptomCode().equals(localRecord.getSymptomCode())) {
                    isAdd = false;
                    break;
                }
            }

            if (isAdd && !anotherRecord.isEmptyCode()) {
                missingRecords.add(anotherRecord);
            }
        }
        records.addAll(missingRecords);
    }

    /**
     * True when the current codes, sorted, differ from the snapshot taken in setupRecords.
     */
    protected boolean hasChanges() {
        return !savedKey.equals(buildSavedKey());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSnackbar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 回前頁時，下頁(submit)的最後結果逐頁回至最前頁
        if (requestCode == 16171 && resultCode == Activity.RESULT_OK) {
            // When the next screen finishes with RESULT_OK, this screen passes RESULT_OK back and
            // finishes too, so the result closes each screen in turn back to the first.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Drops any previous snackbar and shows a new indefinite one only while records exist. The
     * submit screen never shows it.
     */
    private void refreshSnackbar() {
        if (this instanceof SymptomSubmitActivity) {
            return;
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        synchronized (lock) {
            if (records == null) { return; }
            if (records.size() <= 0) { return; }

            // The bar is anchored to the content view and kept until it is dismissed. Its default
            // text is hidden and a custom layout is inserted at index 0.
            snackbar = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
            snackbarLayout.setPadding(0, 0, 0, 0);

            // NOTE: 不顯示系統訊息
            TextView sbTv = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
            sbTv.setVisibility(View.INVISIBLE);

            // NOTE: 顯示已選症狀數量
            LayoutInflater inflater = getLayoutInflater();
            View snackbarView = inflater.inflate(R.layout.symptom_snackbar, null);
            // The whole bar and its arrow both open the submit screen through the overridden
            // startActivity, so the result chaining still applies.
            snackbarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SymptomBaseActivity.this, SymptomSubmitActivity.class));
                }
            });
            TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            ImageView btn = (ImageView) snackbarView.findViewById(R.id.snackbar_next);
            // The count is read under the lock, so it matches the list at this moment.
            tv.setText(getString(R.string.symptom_selected, records.size()));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SymptomBaseActivity.this, SymptomSubmitActivity.class));
                }
            });

            snackbarLayout.addView(snackbarView, 0);
            snackbar.show();
        }
    }

    // region Getter / Setter

    protected int getTimeIndex() {
        return timeIndex;
    }

    protected void setTimeIndex(int timeIndex) {
        this.timeIndex = timeIndex;
    }

    protected String getDate() {
        return dateString;
    }

    protected void setDate(String date) {
        dateString = date;
    }

    protected ArrayList<SymptomRecord> getRecords() {
        return records;
    }

    // endregion

    public void showTimeIndexDialog(final Button timesButton) {
        // The position of the chosen list item is stored directly as the time index, which is why
        // the timeindex array must follow the index order used in setupRecords.
        new MaterialDialog.Builder(this)
            .title("選擇症狀發生時間")
            .items(R.array.timeindex)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    Toast.makeText(SymptomBaseActivity.this, charSequence, Toast.LENGTH_SHORT).show();
                    SymptomBaseActivity.this.setTimeIndex(i);
                    timesButton.setText(SymptomBaseActivity.this.getTimeIndexText());
                }
            })
            .show();
    }

    public String getTimeIndexText() {
        // Reads the label at the current time index, so the index must stay within the bounds of
        // the timeindex array.
        return getResources().getStringArray(R.array.timeindex)[getTimeIndex()];
    }

    /**
     * The dialog is created on today's date and then moved to the given date; month is 0-based, as
     * Calendar uses it.
     */
    public void showDatePicker(final Button dateButton, int year, int month, int day) {
        // 選擇日期
        Calendar c = new GregorianCalendar();
        this.datePicker = new DatePickerDialog(SymptomBaseActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar today = Calendar.getInstance();
                Calendar selectDate = Calendar.getInstance();
                selectDate.set(year, monthOfYear, dayOfMonth, 0, 0);
                // The chosen day is set to 00:00 before the comparison, so today is accepted and
                // any later day is refused with a toast.
                if (selectDate.after(today)) {
                    Toast.makeText(SymptomBaseActivity.this, R.string.error_future_time, Toast.LENGTH_SHORT).show();
                } else {
                    applyDate(selectDate, dateButton);
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        this.datePicker.updateDate(year, month, day);
    }

    /**
     * Saves the date in the same yyyy-MM-dd form that onResume and returnToBodySelect parse.
     */
    public void applyDate(Calendar c, Button dateButton) {
        this.setDate(com.ralsavik.chart.animation.TimeFormatter.format(c, "yyyy-MM-dd"));
        this.updateDateButton(dateButton);
    }

    public void updateDateButton(Button dateButton) {
        dateButton.setText(this.getDate());
    }

}
