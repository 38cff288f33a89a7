/*
 * Plots one day of device behavior counters from a comma-separated log file as five line series,
 * one point per ten-minute slot. onResume calls loadLog, which picks the file: a picked file, or
 * the current or previous log in the AT202/log folder on external storage. It reads the file,
 * parses the rows into LogRecord objects, builds all five data sets, and then shows only the sets
 * whose toggle buttons are checked. The toggles, the swap button and the file picker share the
 * filePath, showCurrent and data-set fields. A picked file is copied into a private folder in
 * onActivityResult, and the onResume that follows loads it. The chosen file, the mode and the
 * toggle states survive recreation through the saved instance state.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.devicelog.LogRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BehaviorLogActivity extends Activity {
    private LineChart lineChart;
    private TextView dateText;
    private ToggleButton ecgToggle, ecgUploadToggle, connectToggle, disconnectToggle, recUploadToggle;

    /**
     * buildDataSets creates all five sets together, so a non-null connectSet means every set
     * exists; loadLog resets it to null before each load.
     */
    private LineDataSet connectSet;
    private LineDataSet disconnectSet;
    private LineDataSet receivedEcgSet;
    private LineDataSet uploadEcgSet;
    private LineDataSet uploadRrSet;

    /**
     * Holds the toggle states in a fixed order: received ECG, ECG upload, connect, disconnect, RR
     * upload. onCreate, restoreToggles and onSaveInstanceState all use this order.
     */
    private boolean[] toggles;
    /**
     * The path of the log to show; when it is null, loadLog derives it from showCurrent.
     */
    private String filePath;
    /**
     * When no file was picked, true selects currentlog.txt and false selects lastlog.txt.
     */
    private boolean showCurrent;

    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing has loaded yet, or the last load failed, so there are no sets to rebuild.
            if(connectSet == null)
                return;
            // Rebuilds from the stored sets instead of rereading the file, so a toggle only
            // changes which series are visible.
            updateChart(buildChartData());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_behaviorlog);
        initViews();
        // A recreated activity gets back its file, mode and toggles; a saved null filePath lets
        // loadLog rebuild the path.
        if(savedInstanceState != null) {
            showCurrent = savedInstanceState.getBoolean("ShowCurrent");
            filePath = savedInstanceState.getString("SelFile");
            toggles = savedInstanceState.getBooleanArray("Toggles");
        } else {
            showCurrent = true;
            toggles = new boolean[] { true, true, true, true, true };
        }
        // Only sets the checked states; onResume draws the chart later.
        restoreToggles(toggles);
    }

    /**
     * Expects at least five entries, indexed in the order of the toggles field.
     */
    private void restoreToggles(boolean[] toggles) {
        ecgToggle.setChecked(toggles[0]);
        ecgUploadToggle.setChecked(toggles[1]);
        connectToggle.setChecked(toggles[2]);
        disconnectToggle.setChecked(toggles[3]);
        recUploadToggle.setChecked(toggles[4]);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putString("SelFile", filePath);
        // A fresh array is filled on each save, so the Bundle holds the toggle states as they are
        // at that moment.
        toggles = new boolean[5];
        toggles[0] = ecgToggle.isChecked();
        toggles[1] = ecgUploadToggle.isChecked();
        toggles[2] = connectToggle.isChecked();
        toggles[3] = disconnectToggle.isChecked();
        toggles[4] = recUploadToggle.isChecked();
        savedState.putBooleanArray("Toggles", toggles);
        savedState.putBoolean("ShowCurrent", showCurrent);

        super.onSaveInstanceState(savedState);
    }

    private void initViews() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        // The chart gets half the display height; for example, a 1920-pixel-tall display gives 960
        // pixels.
        int height = (int)(size.y * 0.5);
        // Init components
        dateText = (TextView)findViewById(R.id.tv_date);
        Button chooseButton = (Button)findViewById(R.id.btn_choose);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker(0);
            }
        });

        // Init Chart
        lineChart = (LineChart)findViewById(R.id.chart_log);
        ViewGroup.LayoutParams params = lineChart.getLayoutParams();
        params.height = height;
        lineChart.setNoDataTextColor(Color.rgb(0,0,0));
        lineChart.setNoDataText("No Data");
        lineChart.setDrawMarkers(false);
        lineChart.setPinchZoom(false);
        lineChart.setDrawGridBackground(false);
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setTextSize(15f);
        // X axis labels keyed by ten-minute slot of the day
        final HashMap<Integer,String> labels = new HashMap<>();
        // For example, key 20 is 20 ten-minute slots, or 200 minutes, which is labeled 3:20; whole
        // hours sit at hour*6.
        labels.put(0, "0:0");
        labels.put(12, "2:00");
        labels.put(20, "3:20");
        labels.put(24, "4:00");
        labels.put(36, "6:00");
        labels.put(40, "6:40");
        labels.put(48, "8:00");
        labels.put(60, "10:00");
        labels.put(72, "12:00");
        labels.put(80, "13:20");
        labels.put(84, "14:00");
        labels.put(96, "16:00");
        labels.put(100, "16:40");
        labels.put(108, "18:00");
        labels.put(120, "20:00");
        labels.put(132, "22:00");
        labels.put(140, "23:20");
        labels.put(144, "24:00");

        XAxis xAxis = lineChart.getXAxis();
        // Granularity 12 keeps axis steps at least 12 slots, or two hours, apart.
        xAxis.setGranularity(12f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The value is cast to int, so a fractional position is truncated; any slot
                // without an entry gets an empty label instead of a number.
                String label = labels.get((int)value);
                if(label != null)
                    return label;
                return "";
            }
        });

        // The counts are whole numbers, so both Y axes step by at least one.
        lineChart.getAxisRight().setGranularity(1f);
        lineChart.getAxisLeft().setGranularity(1f);

        final Button button = (Button)findViewById(R.id.btn_changelog);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing filePath drops any picked file, so after the mode flips loadLog falls
                // back to the current or previous log.
                filePath = null;
                if(showCurrent) {
                    showCurrent = false;
                    // The button text names the log that the next press will switch to.
                    button.setText("顯示最新記錄");
                    loadLog();
                } else {
                    showCurrent = true;
                    button.setText("顯示上次記錄");
                    loadLog();
                }
            }
        });

        connectToggle = (ToggleButton)findViewById(R.id.tbn_connect);
        disconnectToggle = (ToggleButton)findViewById(R.id.tbn_disconnect);
        ecgToggle = (ToggleButton)findViewById(R.id.tbn_ecg);
        ecgUploadToggle = (ToggleButton)findViewById(R.id.tbn_ecgupload);
        recUploadToggle = (ToggleButton)findViewById(R.id.tbn_recupload);

        connectToggle.setOnClickListener(toggleListener);
        disconnectToggle.setOnClickListener(toggleListener);
        ecgToggle.setOnClickListener(toggleListener);
        ecgUploadToggle.setOnClickListener(toggleListener);
        recUploadToggle.setOnClickListener(toggleListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches openFilePicker(0); a cancelled pick leaves filePath and the chart
        // unchanged.
        if(requestCode == 0) {
            if(resultCode == RESULT_OK) {
                // onResume runs after this callback, so loadLog then reads the copied file. If no
                // file name was resolved, filePath is null and loadLog falls back to the log that
                // showCurrent selects.
                String path = copyUriToTemp(data);
                filePath = path;
                // Removes the old plot before the reload.
                lineChart.clear();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start, after the picker returns and after recreation, so each resume
        // redraws from filePath and showCurrent.
        loadLog();
    }

    private void loadLog() {
        // Clearing connectSet first turns toggle clicks into no-ops if this load fails.
        connectSet = null;
        File root = Environment.getExternalStorageDirectory();
        // Without a stored path, the path is rebuilt from showCurrent here.
        if(filePath == null && showCurrent) {
            filePath = new File(root.getAbsolutePath() + "/AT202/log", "currentlog.txt").toString();
        } else if(filePath == null) {
            filePath = new File(root.getAbsolutePath() + "/AT202/log", "lastlog.txt").toString();
        }

        // After the branches above, the path is never null here, so this check only stops an empty
        // stored path.
        if(filePath == null || filePath.length() <= 0)
            return;

        File file = new File(filePath);
        // If the file is missing or has no record lines, the chart is cleared and shows "No Data".
        if(file.exists()) {
            boolean success = loadLogFile(filePath);
            if(success) {
                updateChart(buildChartData());
            } else {
                lineChart.clear();
            }
        } else {
            lineChart.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns each line trimmed; on an IOException it returns whatever lines were read before the
     * error, possibly an empty list.
     */
    private List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        try {
            // 使用檔案讀取
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            // 3. 建立讀檔器BufferedReader
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(fis));

            // 4.逐行讀取檔案內容
            String line;
            while((line = br.readLine()) != null){
                lines.add(line.trim());
            }
            // 5. 關閉檔案讀取
            br.close();
            fis.close();

        } catch(IOException ioException){
            ioException.printStackTrace();
        }
        return lines;
    }

    private boolean loadLogFile(String path) {
        List<String> read = readLines(path);
        // Needs two header lines plus at least one record; for example, a file with only the
        // headers returns false, and the caller clears the chart.
        if(read.size() <= 2)
            return false;

        // Skip the two header lines
        read.remove(0);
        read.remove(0);
        List<LogRecord> records = new ArrayList<>();
        for(String line : read) {
            String[] values = line.split(",");
            // Each row is split on plain commas with no quoting, and LogRecord interprets the
            // fields.
            records.add(new LogRecord(values));
        }

        buildDataSets(records);

        // Update Header
        if(dateText != null)
            dateText.setText(formatDate(records.get(0).slotIndex * 600L));
        
        return true;
    }

    /**
     * Turns the records into five series of 146 points each, with x running from 0 to 145; slots
     * without a record get zero.
     */
    private void buildDataSets(List<LogRecord> records) {
        int recordIndex = 0;
        // A record's x position is hour*6 + minute; for example, hour 2 and minute 0 give slot 12,
        // which is labeled 2:00.
        int recordTime = records.get(recordIndex).hour * 6 + records.get(recordIndex).minute;

        List<Entry> conData = new ArrayList<>();
        List<Entry> disData = new ArrayList<>();
        List<Entry> recvEcgData = new ArrayList<>();
        List<Entry> upEcgData = new ArrayList<>();
        List<Entry> rrData = new ArrayList<>();

        // Records are matched in list order as i rises, so they need ascending, distinct slots. A
        // record whose slot has already passed is never matched and holds back every record after
        // it.
        for(int i = 0; i <= 145; ++i) {
            if(i == recordTime) {
                LogRecord record = records.get(recordIndex);

                conData.add(new Entry(recordTime, record.connectCount));
                disData.add(new Entry(recordTime, record.disconnectCount));
                recvEcgData.add(new Entry(recordTime, record.ecgCount));
                upEcgData.add(new Entry(recordTime, record.uploadEcgCount));
                rrData.add(new Entry(recordTime, record.uploadRrCount));

                ++recordIndex;
                if(records.size() > recordIndex) {
                    recordTime = records.get(recordIndex).hour * 6 + records.get(recordIndex).minute;
                } else {
                    // -1 never equals i, so every remaining slot gets zeros.
                    recordTime = -1;
                }
            } else {
                conData.add(new Entry(i, 0));
                disData.add(new Entry(i, 0));
                recvEcgData.add(new Entry(i, 0));
                upEcgData.add(new Entry(i, 0));
                rrData.add(new Entry(i, 0));
            }
        }

        // Every set has circles and value labels turned off, leaving plain lines across the 146
        // points; each legend label names the unit being counted.
        connectSet = new LineDataSet(conData, "連線(次)");
        connectSet.setColor(Color.rgb(25, 140, 60));
        connectSet.setDrawCircles(false);
        connectSet.setDrawValues(false);

        disconnectSet = new LineDataSet(disData, "斷線(次)");
        disconnectSet.setColor(Color.rgb(240, 20, 80));
        disconnectSet.setDrawCircles(false);
        disconnectSet.setDrawValues(false);

        receivedEcgSet = new LineDataSet(recvEcgData, "收到心電(分)");
        receivedEcgSet.setColor(Color.rgb(50, 20, 240));
        receivedEcgSet.setDrawCircles(false);
        receivedEcgSet.setDrawValues(false);

        uploadEcgSet = new LineDataSet(upEcgData, "上傳心電(次)");
        uploadEcgSet.setColor(Color.rgb(155, 140, 240));
        uploadEcgSet.setDrawCircles(false);
        uploadEcgSet.setDrawValues(false);

        uploadRrSet = new LineDataSet(rrData, "上傳RR記錄(筆)");
        uploadRrSet.setColor(Color.rgb(255, 110, 40));
        uploadRrSet.setDrawCircles(false);
        uploadRrSet.setDrawValues(false);
    }

    private LineData buildChartData() {
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        
        // Sets are added in a fixed order regardless of click order; with no toggle checked, an
        // empty LineData is set.
        if(ecgToggle.isChecked())
            sets.add(receivedEcgSet);

        if(ecgUploadToggle.isChecked())
            sets.add(uploadEcgSet);

        if(connectToggle.isChecked())
            sets.add(connectSet);

        if(disconnectToggle.isChecked())
            sets.add(disconnectSet);

        if(recUploadToggle.isChecked())
            sets.add(uploadRrSet);

        return new LineData(sets);
    }

    private void updateChart(LineData chartData) {
        lineChart.setData(chartData);
        // The chart draws value labels only while at most 144 values are visible, and every set
        // has value drawing turned off anyway.
        lineChart.setMaxVisibleValueCount(144);
        lineChart.setDescription(null);
        lineChart.invalidate();
    }

    private String formatDate(float timestampSec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        // The float is cast to long before it is converted to milliseconds, so any fraction of a
        // second is dropped.
        Date date = new Date((long)timestampSec * 1000);
        return sdf.format(date);
    }

    private void openFilePicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        File root = Environment.getExternalStorageDirectory();
        File logDir = new File(root.getAbsolutePath() + "/AT202/log");
        // The log folder is passed as the intent data, as a hint of where to start.
        Uri uri = Uri.parse(logDir.getPath());
        intent.setDataAndType(uri, "text/*");
        try {

            // The result comes back in onActivityResult with the given request code.
            startActivityForResult(Intent.createChooser(intent, "請選擇檔案"), requestCode);

        } catch (ActivityNotFoundException ex) {
            // If no app can handle the chooser, a short toast asks the user to install a file
            // manager app.
            Toast.makeText(this, "請先至PLAY平台安裝檔案管理App",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns {path, display name}; an entry is null when it cannot be found, and both stay null
     * for schemes other than content and file.
     */
    public static String[] resolveUriInfo(final Context context,
                                          Uri uri) {
        String[] result = new String[2];

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the first entry, the path column name, is used.
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID};

            try {
                final ContentResolver contentResolver = context.getContentResolver();
                // With a null projection all columns come back, so the path and name are looked up
                // by column name; a provider without one of them leaves that entry null.
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                // Only the first row is read, and an empty cursor leaves both entries null. Any
                // exception from the query, including a null cursor, is swallowed by the catch
                // below.
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(projection[0]), name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result[0] = data < 0 ? null : cursor.getString(data);
                    result[1] = name < 0 ? null : cursor.getString(name);
                }
                cursor.close();

            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI carries the path directly, and its last segment serves as the name.
            result[0] = uri.getPath();
            result[1] = uri.getLastPathSegment();
        }

        return result;
    }

    /**
     * Copies the picked content into the app's private tmpDir folder under its display name.
     */
    public String copyUriToTemp(Intent intent) {
        Uri uri = intent.getData();
        File mFile = null;

        String[] fileInfo = resolveUriInfo(this, uri);
        Log.d("State File", String.valueOf(fileInfo[0]));
        Log.d("State File", String.valueOf(fileInfo[1]));
        InputStream in;
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // getDir creates the folder in app-private storage when it is missing.
            File directory = cw.getDir("tmpDir", Context.MODE_PRIVATE);
            if (fileInfo[1] == null) {
                throw new FileNotFoundException("Unresolved file name");
            }
            // getName strips any directory part from the display name; for example, "a/b/log.txt"
            // becomes "log.txt".
            mFile = new File(directory, new File(fileInfo[1]).getName());
            // The canonical check keeps the target inside tmpDir. For example, a name of ".."
            // resolves to tmpDir's parent, fails the prefix test and is rejected.
            if (!mFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Invalid file name: " + fileInfo[1]);
            }
            in = getContentResolver().openInputStream(uri);
            // An existing file with the same name is overwritten.
            FileOutputStream fos = new FileOutputStream(mFile);
            byte[] content = new byte[1024];
            int byteCount;
            // Copies in chunks of up to 1024 bytes until read returns -1.
            while ((byteCount = in.read(content)) != -1) {
                fos.write(content, 0, byteCount);
            }
            in.close();
            fos.close();

        } catch (FileNotFoundException e) {
            Log.e("", e.getMessage());
        } catch (IOException e) {
            Log.e("", e.getMessage());
        }

        // The path is returned even when the copy failed, so the file may be partial or absent;
        // it is null when no file name was resolved.
        return  mFile != null ? mFile.getAbsolutePath() : null;
    }

}
