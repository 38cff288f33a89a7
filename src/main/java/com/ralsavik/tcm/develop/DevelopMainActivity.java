/*
 * A developer menu screen whose buttons open other screens, reset the saved task state, delete the
 * provider's raw data rows, run a wear-time sync, and stop the monitor service before opening the
 * engineer screen. onStart requests storage and then location permission, and it starts and binds
 * the band service; onPause unbinds it. The file also holds a point-level task subclass and a
 * data-processor listener. That listener saves only raw sessions whose summary average heart rate
 * is 20 or above, and records an analytics event after each successful save.
 */
package com.ralsavik.tcm.develop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.RecordHeaderInfo;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.control.DataProcessor;
import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.authorization.ChangePhoneNumberActivity;
import com.ralsavik.tcm.activities.insights.InsightActivity;
import com.ralsavik.tcm.hwawei.WearTimeSyncTask;
import com.ralsavik.tcm.services.BandService;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.engineer.activities.EngineerMainActivity;
import com.ralsavik.tcmmodule.managers.saver.RecordSaver;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.GetPointLevelTask;

import java.util.List;

public class DevelopMainActivity extends AppCompatActivity {

    /**
     * Set when the band service connects and cleared on disconnect or in onPause; onStart binds
     * only while it is null.
     */
    private BandService.LocalBinder bandBinder;
    private PointLevelTask pointTask = null;
    /**
     * Non-null while a wear-time sync runs, so the button cannot start a second one; the task
     * clears it when it finishes or is cancelled.
     */
    private HuaweiWearDataTask huaweiTask = null;
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_develop_main);
        setupButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check permission
        UiUtils.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{0, 1});
        if (bandBinder == null) {
            Intent intent = new Intent(this, BandService.class);
            // The service is started before binding because flags 0 omit BIND_AUTO_CREATE. The
            // bind does not create the service, and the started service keeps running after
            // unbind.
            startService(intent);
            DebugLog.logVerbose("Binding to the BandService...");
            bindService(intent, bandConnection, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService throws IllegalArgumentException when the connection is not registered;
        // that is caught and ignored.
        try {
            if (bandBinder != null) {
                unbindService(bandConnection);
                // Cleared so the next onStart binds again.
                bandBinder = null;
            }
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For code 0, granting storage goes on to request location under code 1; a denial, or an
        // empty result from an interrupted request, shows the storage dialog. For code 1, only a
        // denial or an empty result does anything, by showing the location dialog.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        UiUtils.requestPermissions(
                                DevelopMainActivity.this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{1});
                    } else {
                        UiUtils.showStoragePermissionDialog(DevelopMainActivity.this, requestCode);
                    }
                } else {
                    UiUtils.showStoragePermissionDialog(DevelopMainActivity.this, requestCode);
                }
                break;

            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        UiUtils.showLocationPermissionDialog(DevelopMainActivity.this, requestCode);
                    }
                } else {
                    UiUtils.showLocationPermissionDialog(DevelopMainActivity.this, requestCode);
                }
                break;
            default:
                break;
        }
    }

    private void setupButtons() {
        Button button_test = (Button) findViewById(R.id.button_test);
        button_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DevelopMainActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        Button button_test2 = (Button) findViewById(R.id.button_test2);
        button_test2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the saved task finish state to 0.
                SharePreference.setTaskFinishState(getApplication(), 0);
            }
        });

        Button button_test3 = (Button) findViewById(R.id.button_test3);
        button_test3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("content://com.ralsavik.tcmmodule.provider/rawdata");
                // No selection or arguments are passed, so the provider is asked to delete at the
                // raw data URI without a filter.
                getContentResolver().delete(uri, null, null);
            }
        });

        Button button_test4 = (Button) findViewById(R.id.button_test4);
        button_test4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Syncs the current task's wear time from the Huawei cloud; one run at a time.
                if (huaweiTask == null) {
                    huaweiTask = new HuaweiWearDataTask(getApplicationContext());
                    // The back reference lets the task clear huaweiTask when it ends, so the
                    // button works again.
                    huaweiTask.owner = DevelopMainActivity.this;
                    huaweiTask.execute();
                }
            }
        });

        Button button_test5 = (Button) findViewById(R.id.button_test5);
        button_test5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Button button_test6 = (Button) findViewById(R.id.button_test6);
        button_test6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent testIntent = new Intent();
                testIntent.setClass(DevelopMainActivity.this, TestMonitorActivity.class);
                startActivity(testIntent);
            }
        });

        Button button_test7 = (Button) findViewById(R.id.button_test7);
        button_test7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The force-stop broadcast is sent before the engineer screen opens.
                sendStopService();
                Intent testIntent = new Intent();
                testIntent.setClass(DevelopMainActivity.this, EngineerMainActivity.class);
                startActivity(testIntent);
            }
        });

        Button buttonTest8 = (Button) findViewById(R.id.button_test8);
        buttonTest8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DevelopMainActivity.this, ChangePhoneNumberActivity.class);
                startActivity(intent);
            }
        });

        Button buttonTest9 = (Button) findViewById(R.id.button_test9);
        buttonTest9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DevelopMainActivity.this, InsightActivity.class);
                startActivity(intent);
            }
        });
    }

    private void sendStopService() {
        Intent forceStopIntent = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
        LocalBroadcastManager.getInstance(DevelopMainActivity.this).sendBroadcast(forceStopIntent);
    }

    /**
     * An inner task tied to this activity through owner. The caller must set owner before execute,
     * because both completion paths dereference it.
     */
    public class HuaweiWearDataTask extends WearTimeSyncTask {
        DevelopMainActivity owner;

        HuaweiWearDataTask(Context context) {
            super(context, -1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Routes completion through handleResult, which logs the result and frees the
            // activity's slot.
            handleResult((Integer) result);
        }

        @Override
        protected void handleResult(Integer result) {
            // The logged response code comes from the parent task and is separate from the result
            // value passed in.
            int responseCode = getResultCode();
            DebugLog.logVerbose("HuaweiWearGetData api resultCode:" + responseCode);
            DebugLog.logVerbose("result:" + result);
            result.intValue();
            // Clearing the field allows the next button press to start a new run.
            owner.huaweiTask = null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled run frees the slot as well, so the button is never left blocked.
            owner.huaweiTask = null;
        }
    }

    private class PointLevelTask extends GetPointLevelTask {
        protected PointLevelTask() {
            super(null);
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // Total points are logged only when the result code is 0.
            if (resultCode.intValue() == 0) {
                DebugLog.logVerbose(totalPoints);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * onBlocks and onRead follow the same rule. Each session is summarised as a SleepRecord; a
     * session with an average heart rate below 20 is logged as abnormal and skipped, otherwise its
     * raw data is saved. For example, an average of 15 is skipped and an average of 60 is saved.
     */
    DataProcessor.Listener dataListener = new DataProcessor.Listener() {
        @Override
        public void onIdle() { }

        @Override
        public void onCode(int dummyCounter) { }

        @Override
        public void onRecords(List<RecordHeaderInfo> headers) { }

        @Override
        public void onBlocks(List<RecordSession> rrSessionList) {
            // One saver serves the whole list of sessions.
            RecordSaver saver = new RecordSaver(getApplication());
            SleepRecord smryRec;
            for (RecordSession session : rrSessionList) {
                smryRec = new SleepRecord(session, true);
                int avgHr = smryRec.getAvgHr();
                if (avgHr < 20) {
                    DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);
                    // Skips only this session; the rest of the list is still processed.
                    continue;
                }
                boolean saveOk = saver.saveRawData(session);
                if (saveOk) {
                    // The event is tracked only after a successful save. Its text joins the fields
                    // with no separator, e.g. start time 1000 and 3 pages give
                    // "RecTimeStamp:1000pageCount:3".
                    AnalyticsTracker.trackTcmMessage("ANALYSIS_REMAKE_RAWDATA",
                            "RecTimeStamp:" + session.getFirstHeader().startTime + "pageCount:" + session.getHeaderList().size());
                }
            }
        }

        @Override
        public void onEcgRecords(List<EcgRecord> ecgList) {
        }

        @Override
        public void onAccRecords(List<AccRecord> accList) { }

        @Override
        public void onRead(int timeStamp, int recordType, RecordSession oxigenSession) {
            // The same filter and save steps as onBlocks, applied to a single session; a low
            // average returns without saving.
            RecordSaver saver = new RecordSaver(getApplication());
            SleepRecord smryRec;
            smryRec = new SleepRecord(oxigenSession, true);
            int avgHr = smryRec.getAvgHr();
            if (avgHr < 20) {
                DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);
                return;
            }
            boolean saveOk = saver.saveRawData(oxigenSession);
            if (saveOk) {
                AnalyticsTracker.trackTcmMessage("ANALYSIS_REMAKE_RAWDATA",
                        "RecTimeStamp:" + oxigenSession.getFirstHeader().startTime + "pageCount:" + oxigenSession.getHeaderList().size());
            }
        }
    };

    private ServiceConnection bandConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the band service's local binder type; it stays set until
            // disconnect or onPause clears it.
            bandBinder = (BandService.LocalBinder) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bandBinder = null;
        }
    };
}
