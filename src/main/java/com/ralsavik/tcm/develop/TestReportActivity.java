/*
 * A developer test screen for ReportTestService. It starts and binds the service, loads a text
 * file picked by the user as lines into the service, and offers buttons that run sleep or CPC
 * analysis, reset the buffer, or stop the service. Button 1 opens a picker with request code 0.
 * onActivityResult copies the picked content into an app-private directory, reads it back line by
 * line and passes the lines to addRrData. reportService is filled in only when the connection
 * delivers a LocalBinder; the buttons call it directly.
 */
package com.ralsavik.tcm.develop;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TestReportActivity extends AppCompatActivity {
    private ReportTestService.LocalBinder reportBinder;

    /**
     * Holds the lines from the most recent successful pick.
     */
    private List<String> fileLines;



    /**
     * Set in onServiceConnected from the LocalBinder.
     */
    private ReportTestService reportService = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A binder of any other type leaves reportService unchanged.
            if (service instanceof ReportTestService.LocalBinder) {
                ReportTestService.LocalBinder binder = (ReportTestService.LocalBinder) service;
                reportService = (ReportTestService) binder.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testreport);

        bindButtons();

        if (reportBinder == null) { // start and bind service

            // The service is started before binding, so it keeps running after unbinding until
            // stopSelf is called. With flags 0, bindService does not create the service itself.
            Intent service = new Intent(this, ReportTestService.class);
            startService(service);

            // Logs whether bindService accepted the request.
            Logger.logDebug("Bind ReportBinder:" + bindService(service, serviceConnection, 0));
        }
    }


    private void bindButtons() {
        Button button = (Button) findViewById(R.id.button_test1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the code onActivityResult handles.
                openFilePicker(0);
            }
        });

        button = (Button) findViewById(R.id.button_test2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportService.analyzeSleepBuffer();
            }
        });

        button = (Button) findViewById(R.id.button_test3);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportService.analyzeCpcBuffer();
            }
        });

        button = (Button) findViewById(R.id.button_test4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportService.resetBuffer();
            }
        });

        button = (Button) findViewById(R.id.button_test5);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops the service, then unbinds; a second press, when no longer bound, throws
                // IllegalArgumentException, which is swallowed.
                reportService.stopSelf();
                try {
                    unbindService(serviceConnection);
                } catch (IllegalArgumentException ignored) {
                    // already unbound
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK is handled. A cancelled pick adds nothing, and super
        // is always called afterwards.
        switch (requestCode) {
            case 0: {
                if (resultCode == RESULT_OK) {
                    // open path specified file to read its content and copy these lines to fileLines
                    String path = copyUriToTempFile(data);
                    // A null path means the copy failed, so no lines are sent to the service.
                    if (path != null) {
                        fileLines = readLines(path);
                        reportService.addRrData(fileLines);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private List<String> readLines(String filePath) {
        // Each line is trimmed before it is stored. On an IOException, the lines read so far are
        // returned; if the file cannot be opened, the list is empty.
        List<String> list = new ArrayList<>();
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;

            while ((line = reader.readLine()) != null) {
                list.add(line.trim()); // add a line from file
            }
            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }


    private void openFilePicker(int requestCode) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        File sd = Environment.getExternalStorageDirectory();
        File storageDir = new File(sd.getAbsolutePath());
        galleryIntent.setDataAndType(Uri.parse(storageDir.getPath()), "text/*");

        try {
            startActivityForResult(Intent.createChooser(galleryIntent, "請選擇睡眠報告檔"), requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "請先至PLAY平台安裝檔案管理App", Toast.LENGTH_SHORT).show();
        }
    }

    public static String[] getFileInfo(Context context, Uri uri) {
        // Slot 0 holds the _data path and slot 1 holds the display name; either stays null when
        // unavailable.
        String[] result = new String[2];

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data", "_id"};
            Cursor cursor = null;
            try {
                // Queries all columns; projection only supplies the _data column name looked up
                // below.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(projection[0]), name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A missing column gives a column index of -1, which becomes null here.
                    result[0] = data < 0 ? null : cursor.getString(data);
                    result[1] = name < 0 ? null : cursor.getString(name);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // For file URIs, the path and the last segment serve as the path and the name.
            result[0] = uri.getPath();
            result[1] = uri.getLastPathSegment();
        }

        return result;
    }


    /**
     * Copies the picked content into the app-private tmpDir under the name from getFileInfo and
     * returns its absolute path, or null if the copy fails. A later pick with the same name
     * overwrites the earlier copy.
     */
    public String copyUriToTempFile(Intent data) {
        Uri uri = data.getData();

        File file = null;
        String[] fileInfo = getFileInfo(this, uri);
        Log.d("State File", String.valueOf(fileInfo[0]));
        Log.d("State File", String.valueOf(fileInfo[1]));

        InputStream in = null;
        FileOutputStream fos = null;

        try {
            in = getContentResolver().openInputStream(uri);

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("tmpDir", Context.MODE_PRIVATE);
            // Without a display name there is nothing to name the copy, so the copy is abandoned
            // and null is returned.
            if (fileInfo[1] == null) {
                throw new IOException("Unknown file name");
            }
            File target = new File(directory, fileInfo[1]);
            // Rejects names that resolve outside tmpDir; for example, "../x" canonicalises to
            // tmpDir's parent and throws.
            if (!target.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileInfo[1]);
            }
            // Assigned only after both checks pass, so any earlier failure leaves file null.
            file = target;

            fos = new FileOutputStream(file);


            // Copies in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int len1 = 0;


            // full copy data
            while ((len1 = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }

            in.close();
            fos.close();


        } catch (FileNotFoundException fnfe1) {
            Log.e("", fnfe1.getMessage());
        } catch (IOException ioe) {
            Log.e("", ioe.getMessage());
        }

        return file == null ? null : file.getAbsolutePath();
    }
}
