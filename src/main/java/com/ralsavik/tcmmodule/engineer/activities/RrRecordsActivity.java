/*
 * Shows the recording sessions held by the bound AT202Service as a list and lets the user send one
 * for sleep analysis. Tapping a row starts a two-step picker: date then time for sleep-on, then
 * date then time for sleep-off. The picked times are shown in a confirmation dialog, which calls
 * service.analyzeRecord with the row index and both times in seconds. Local broadcasts from the
 * service drive a progress dialog and a result dialog, and each result rebuilds the list. The
 * shared calendar, pickStep and the picked-time fields carry state between the chained dialog
 * callbacks.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.BleProfileServiceReadyActivity;
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.engineer.services.AT202Service;
import com.ralsavik.tcmmodule.engineer.views.stringpair.StringPairAdapter;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The base activity handles binding; the binder arrives in onServiceBound and is cleared in
 * onServiceUnbound, so every use of service checks for null first.
 */
public class RrRecordsActivity extends BleProfileServiceReadyActivity<AT202Service.ServiceBinder> {
    private TextView stateView, deviceNameView;
    private LinearLayout actionLayout;
    /**
     * Null while unbound; click handlers and dialog callbacks return or skip their service calls
     * when it is null.
     */
    private AT202Service.ServiceBinder service;
    private IntentFilter intentFilter;
    private StringPairAdapter adapter;
    /**
     * Row labels for the list; buildRecordItems replaces this list object rather than clearing it.
     */
    private List<KeyValue> records;
    private ListView recordListView;
    /**
     * Row index tapped last, -1 until a tap; it is passed to analyzeRecord as an index into
     * service.getRecordList().
     */
    private int selectedIndex = -1;
    /**
     * Default times for the pickers, in seconds since the epoch; 0 means no default, so the
     * pickers fall back to the shared calendar.
     */
    private long pickedSleepStart = 0, pickedSleepEnd = 0;
    /**
     * Shared by all pickers: the date and time listeners write into it, and later pickers read
     * their defaults from it.
     */
    private Calendar calendar = Calendar.getInstance();
    private Snackbar snackbar;
    /**
     * 1 while picking sleep-on, 2 while picking sleep-off; the time listener reads it to decide
     * which value to store and what comes next.
     */
    private int pickStep;
    /**
     * Picked sleep-on and sleep-off times in whole seconds, stored as double and cast to long when
     * used.
     */
    private double sleepTime, wakeTime;
    private SleepReportReceiver receiver;
    private MaterialDialog progressDialog;
    /**
     * Runs parallel to records: entry i is the first header's start time, in seconds, of session i
     * in the service's list.
     */
    private List<Integer> recordStartTimes;

    @Override
    protected void onServiceBound(AT202Service.ServiceBinder binder) {
        // The binder must be stored before refreshRecords, which reads the record list through it.
        service = binder;
        if (deviceNameView != null)
            deviceNameView.setText(service.getDeviceName());
        refreshRecords();
        actionLayout.setVisibility(View.VISIBLE);
        if (stateView != null) {
            String state = "";
            // Maps the GATT connection constant to a label; a value outside these four cases
            // leaves the label empty.
            switch (service.getConnectionState()) {
                case BluetoothGatt.STATE_DISCONNECTED:
                    state = "Disconnected";
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    state = "Connecting";
                    break;
                case BluetoothGatt.STATE_CONNECTED:
                    state = "Connected";
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    state = "Disconnecting";
                    break;
            }
            stateView.setText(state);
        }
    }

    @Override
    protected void onServiceUnbound() {
        // Clearing the binder makes the null checks in handlers skip service calls until the next
        // bind.
        service = null;
        if (stateView != null)
            stateView.setText("");
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return AT202Service.class;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rr_records);
        deviceNameView = (TextView) findViewById(R.id.device_name);
        stateView = (TextView) findViewById(R.id.ble_state);
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the engineer main screen as a new activity; this activity is not finished
                // here.
                Intent setIntent = new Intent(RrRecordsActivity.this, EngineerMainActivity.class);
                RrRecordsActivity.this.startActivity(setIntent);
            }
        });
        Button btnIgnore = (Button) findViewById(R.id.btn_ignore);
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    // Clears the service's record list and rebuilds the rows so the screen shows
                    // the emptied list.
                    service.clearRecordList();
                    refreshRecords();
                }
            }
        });
        actionLayout = (LinearLayout) findViewById(R.id.featurebtnLayout);
        // Stays hidden until onServiceBound or onDeviceConnected makes it visible.
        actionLayout.setVisibility(View.GONE);
        records = new ArrayList<>();
        recordListView = (ListView) findViewById(R.id.listview_rrrecinfo);
        // Starts empty; refreshRecords replaces this adapter once the service supplies records.
        adapter = new StringPairAdapter(this, records);
        recordListView.setAdapter(adapter);
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (service == null)
                    return;
                // The row position indexes both recordStartTimes and the service list, so both
                // must come from the same refreshRecords call.
                pickedSleepStart = recordStartTimes.get(position);
                // The last header's start time becomes the default for the sleep-off picker.
                pickedSleepEnd = service.getRecordList().get(position).getLastHeader().startTime;
                showDatePicker(1);
                // The picker dialogs show asynchronously, so this is set before any picker
                // callback can read it.
                selectedIndex = position;
            }
        });
    }

    // Step 1 picks the sleep-on time, step 2 the sleep-off time.
    private void showDatePicker(int step) {
        // Stored so dateSetListener and the time listener know which step they complete.
        pickStep = step;
        if (pickStep == 1) {
            Toast.makeText(RrRecordsActivity.this, "請選擇入睡時間", Toast.LENGTH_SHORT).show();
            showSnackbar("請選擇入睡時間", "");
            // Show the date picker dialog.
            DatePickerDialog dateDialog;
            // With no tapped start time, the picker opens on the shared calendar, which keeps the
            // last picked date.
            if (pickedSleepStart == 0)
                dateDialog = new DatePickerDialog(
                        this,
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
            else
                dateDialog = new DatePickerDialog(
                        this,
                        dateSetListener,
                        getYear(pickedSleepStart, false),
                        getMonth(pickedSleepStart, false),
                        getDayOfMonth(pickedSleepStart, false));
            // Cancelling removes the prompt snackbar but leaves pickStep and the picked times as
            // they are.
            dateDialog.setOnCancelListener(cancelListener);
            dateDialog.show();
        } else {
            Toast.makeText(RrRecordsActivity.this, "請選擇出睡時間", Toast.LENGTH_SHORT).show();
            showSnackbar("請選擇出睡時間", "");
            // Show the date picker dialog.
            DatePickerDialog dateDialog;
            if (pickedSleepEnd == 0)
                dateDialog = new DatePickerDialog(
                        this,
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
            else
                dateDialog = new DatePickerDialog(
                        this,
                        dateSetListener,
                        getYear(pickedSleepEnd, false),
                        getMonth(pickedSleepEnd, false),
                        getDayOfMonth(pickedSleepEnd, false));
            dateDialog.setOnCancelListener(cancelListener);
            dateDialog.show();
        }
    }

    /**
     * Shared by the date and time pickers at both steps; it only dismisses the indefinite prompt,
     * so the flow must be restarted by tapping a row.
     */
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (snackbar != null)
                snackbar.dismiss();
        }
    };

    private void buildRecordItems(List<RecordSession> records) {
        // A new list object is built each time, so the adapter holding the old list must be
        // replaced, as refreshRecords does.
        this.records = new ArrayList<>();
        recordStartTimes = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (RecordSession record : records) {
            // Header start times are seconds; for example 1,500,000,000 becomes 1,500,000,000,000
            // ms for display through the long multiply.
            recordStartTimes.add(((RecordHeader) record.getHeaderList().get(0)).startTime);
            String time = sdf.format(new Date(((RecordHeader) record.getHeaderList().get(0)).startTime * 1000L));
            // The row's value shows how many RR entries the session holds.
            KeyValue kvSport = new KeyValue(time, "資料量:" + record.getRrList().size());
            this.records.add(kvSport);
        }
    }

    private void showSnackbar(String action, String btnString) {
        if (snackbar != null)
            snackbar.dismiss();
        // LENGTH_INDEFINITE keeps the prompt up until it is dismissed, by the next showSnackbar
        // call, a cancel, or the end of step 2.
        snackbar = Snackbar.make((RelativeLayout) findViewById(R.id.main_layout), action, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        View snackbarLayout = snackbar.getView();
        snackbarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        // The support library's snackbar text view is recolored to match the accent action color
        // on the white background.
        TextView textView = (TextView) snackbarLayout.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        snackbar.show();
    }

    /**
     * Converts seconds to milliseconds before reading the field; when utc is true the zone is
     * switched after the instant is set, so the field is read in UTC and not in the device zone.
     */
    private int getYear(long timeStemp, boolean utc) {
        Calendar temp = Calendar.getInstance();
        // timeStemp is a long, so the multiply is done in long arithmetic; 1,500,000,000 s becomes
        // 1,500,000,000,000 ms without overflow.
        temp.setTimeInMillis(timeStemp * 1000);
        if (utc)
            temp.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return temp.get(Calendar.YEAR);
    }

    private int getMonth(long timeStemp, boolean utc) {
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(timeStemp * 1000);
        if (utc)
            temp.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return temp.get(Calendar.MONTH);
    }

    private int getDayOfMonth(long timeStemp, boolean utc) {
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(timeStemp * 1000);
        if (utc)
            temp.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return temp.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Used with getMinute to give the time picker its default hour and minute.
     */
    private int getHourOfDay(long timeStemp, boolean utc) {
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(timeStemp * 1000);
        if (utc)
            temp.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return temp.get(Calendar.HOUR_OF_DAY);
    }

    private int getMinute(long timeStemp, boolean utc) {
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(timeStemp * 1000);
        if (utc)
            temp.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return temp.get(Calendar.MINUTE);
    }

    final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Writes the picked date into the shared calendar, which also sets the defaults for
            // the next picker that opens with no stored time.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            final String[] date = new String[1];
            date[0] = "yyyy-MM-dd";
            // Formats the picked date as year-month-day; the time listener appends the time to
            // this string.
            date[0] = new SimpleDateFormat(date[0]).format(calendar.getTime());

            // Show the time picker dialog.
            TimePickerDialog.OnTimeSetListener timePickerListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Only hour and minute are set; second and millisecond keep whatever
                            // the shared calendar already held.
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            date[0] += " " + String.valueOf(hour) + ":" + String.valueOf(minute) + ":00.000 UTC";
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz");
                            try {
                                Date d = dateFormat.parse(date[0]);
                                long pickedTime = calendar.getTimeInMillis();
                                if (pickStep == 1) {
                                    // Integer division before widening to double drops the
                                    // milliseconds: 1,500,000,123,456 ms becomes 1,500,000,123 s.
                                    sleepTime = calendar.getTimeInMillis() / 1000;
                                    Log.d("CPC setSleepingTime:", String.valueOf((int) sleepTime));
                                    // Step 1 chains straight into step 2, so one tap runs four
                                    // dialogs in order.
                                    showDatePicker(2);
                                } else if (pickStep == 2) {
                                    wakeTime = calendar.getTimeInMillis() / 1000;
                                    Log.d("CPC setSleepingOffTime:", String.valueOf((int) wakeTime));
                                    // Uses selectedIndex from the row tap; the snackbar is
                                    // dismissed afterwards because step 2 is the last prompt.
                                    showConfirmSleepDialog("確認出入睡時間", "", selectedIndex);
                                    if (snackbar != null)
                                        snackbar.dismiss();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    };
            TimePickerDialog timeDialog;
            // Defaults follow the current step: the tapped session's start or end time when
            // non-zero, otherwise the calendar just set from the chosen date; the final true
            // selects 24-hour mode.
            if (pickStep == 1) {
                if (pickedSleepStart == 0) {
                    timeDialog = new TimePickerDialog(
                            RrRecordsActivity.this,
                            timePickerListener,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                } else
                    timeDialog = new TimePickerDialog(
                            RrRecordsActivity.this,
                            timePickerListener,
                            getHourOfDay(pickedSleepStart, false),
                            getMinute(pickedSleepStart, false),
                            true
                    );
            } else {
                if (pickedSleepEnd == 0) {
                    timeDialog = new TimePickerDialog(
                            RrRecordsActivity.this,
                            timePickerListener,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                } else
                    timeDialog = new TimePickerDialog(
                            RrRecordsActivity.this,
                            timePickerListener,
                            getHourOfDay(pickedSleepEnd, false),
                            getMinute(pickedSleepEnd, false),
                            true
                    );
            }
            // Cancelling the time picker leaves the chosen date in the shared calendar.
            timeDialog.setOnCancelListener(cancelListener);
            timeDialog.show();
        }
    };


    /**
     * Indeterminate and not cancelable, so it stays until the done broadcast or onPause dismisses
     * it.
     */
    private void createProgressDialog(String title, String message) {
        progressDialog = new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .progress(true, 100)
                .cancelable(false)
                .progressIndeterminateStyle(true)
                .build();
    }

    private void showProgressDialog(String title, String message) {
        // Built only on the first call; later calls reuse that dialog and ignore their title and
        // message arguments.
        if (progressDialog == null)
            createProgressDialog(title, message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * sleepTime and wakeTime are seconds; they are cast to long before scaling to milliseconds for
     * display, and passed on unscaled to analyzeRecord.
     */
    private void showConfirmSleepDialog(String title, String message, int pickedIndex) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String time = "入睡時間:" + sdf.format(new Date((long) sleepTime * 1000));
        time += "\n出睡時間:" + sdf.format(new Date((long) wakeTime * 1000));
        new MaterialDialog.Builder(this)
                .title(title)
                .content(time)
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // analyzeRecord is skipped if the binder was lost while the dialog was
                        // open; cancelling sends nothing.
                        if (service != null)
                            service.analyzeRecord(pickedIndex, (long) sleepTime, (long) wakeTime);
                        dialog.dismiss();
                    }
                })
                .negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A single-button information dialog, used for the analysis result.
     */
    private void showMessageDialog(String title, String message) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        registerProcessReceiver();
        if (service == null) {
            // With no binder yet, the stored device address and name are used to connect; the
            // records load once the service binds.
            String mac = SharePreference.getMac(getApplication());
            String deviceName = SharePreference.getDeviceName(getApplication());
            if (mac != "") {
                connect(mac, deviceName);
            }
        } else {
            Logger.logDebug("mServiceBinder not null");
            // Already bound, so the list is rebuilt to pick up sessions that changed while the
            // activity was away.
            refreshRecords();
        }
    }

    private void refreshRecords() {
        // Dereferences service, so callers must ensure a binder is present.
        buildRecordItems(service.getRecordList());
        // A new adapter is needed because buildRecordItems swapped in a new records list.
        adapter = new StringPairAdapter(RrRecordsActivity.this, records);
        recordListView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterProcessReceiver();
        // Dismissed here so the dialog does not stay showing while no receiver is listening for
        // the done broadcast.
        dismissProgressDialog();
    }

    private void initIntentFilter() {
        // Built once and reused for every registration.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_CPCPROCESSING");
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_CPCPROCESS_DONE");
        }
    }

    private void registerProcessReceiver() {
        initIntentFilter();
        // The same receiver instance is reused so unregisterProcessReceiver removes exactly the
        // one registered.
        if (receiver == null)
            receiver = new RrRecordsActivity.SleepReportReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void unregisterProcessReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Handles the service's processing and done broadcasts delivered through
     * LocalBroadcastManager.
     */
    class SleepReportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.AT202Service.ACTION_CPCPROCESSING".equals(intent.getAction())) {
                // The processing broadcast shows the progress dialog; showProgressDialog does
                // nothing if it is already showing.
                showProgressDialog("睡眠報告分析", "等待運算中");
            } else if ("com.kiipo.AT202Service.ACTION_CPCPROCESS_DONE".equals(intent.getAction())) {
                // A missing Result extra reads as -1, so it is reported as a failure; only 0
                // counts as success.
                final int errorCode = intent.getIntExtra("Result", -1);
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (errorCode == 0) {
                    // Time is milliseconds, shown as seconds to three decimals: 2345 becomes
                    // 2.345.
                    int nTime = intent.getIntExtra("Time", 0);
                    showMessageDialog("睡眠報告分析", "分析完成，花費" + String.format("%.3f秒", nTime / 1000.0F));
                } else
                    showMessageDialog("睡眠報告分析", "分析失敗，錯誤碼:" + errorCode);
                // Rebuilds the list after each result, whether or not it succeeded, so the rows
                // match the service's current record list.
                refreshRecords();
            }
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // Connection callbacks only update the labels; the action buttons are shown once
        // connected.
        if (stateView != null)
            stateView.setText("Connecting");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        if (deviceNameView != null)
            deviceNameView.setText(device.getName());
        if (stateView != null)
            stateView.setText("Connected");
        // Shows the actions on connect, as onServiceBound does on bind.
        actionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setDefaultUi() {

    }

    @Override
    protected UUID getFilterUuid() {
        return null;
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        // Only the state label changes on link loss; the list and the actions stay as they are.
        if (stateView != null)
            stateView.setText("Link loss");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        if (deviceNameView != null)
            deviceNameView.setText(device.getName() + " is ready");
        // Device setup goes through the service once the device reports ready, and only while
        // bound.
        if (service != null)
            service.initDevice();
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // Errors are logged and also shown to the user as a toast with the code.
        Logger.logFormatted("Error occurred: " + message + ",  error code: " + errorCode);
        showToast(message + " (" + errorCode + ")");
    }

    @Override
    public void onSupportChecked(BluetoothDevice device, boolean supported) {
    }

    @Override
    public void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel) {
    }
}
