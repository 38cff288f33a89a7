/*
 * Runs background heart-rate analysis as a bound Android service. Clients feed RR records into a
 * process-wide RtAnalysisBuffer through LocalBinder, then trigger analyseBuffer, which starts up
 * to three jobs: saving real-time records, relax-index analysis and sleep-report (CPC) analysis.
 * Worker threads report back by posting coded messages to Handlers created on the thread that
 * constructs the service, and those handlers broadcast progress locally, update the notification
 * and call onAnalysisComplete. A pending-job counter guarded by analysisLock decides when the last
 * job has ended; at that point the service requests a sync, leaves the foreground and stops itself
 * if no client is bound. Sleep analysis also binds to BandService and works through sleepRrRecList
 * and suspectSleepRrRecList one entry at a time, driven by band broadcasts, query results and
 * timeouts.
 */
package com.ralsavik.tcm.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.control.DataProcessor;
import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.RecordHeaderInfo;
import com.ralsavik.at202.flash.RecordParser;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.notifications.NotificationHelper;
import com.ralsavik.tcmmodule.analysis.HrRelaxAnalyzer;
import com.ralsavik.tcmmodule.analysis.ManualSleepAnalyzer;
import com.ralsavik.tcmmodule.analysis.SleepTimeAnalyzer;
import com.ralsavik.tcmmodule.analysis.models.RtAnalysisBuffer;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.RawDataUploader;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.managers.saver.EcgRecordSaver;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.relaxindex.RtRelaxIndex;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * State is split between static fields, which are shared by every instance in the process and kept
 * when the service stops and is created again, and instance fields, which start fresh with each
 * new service object.
 */
public class AnalysisService extends Service {
    /**
     * Null until the load thread in loadBufferFromFile assigns it; set back to null by
     * releaseBuffer or by bufferHandler after the final save before stopping. LocalBinder methods
     * other than the page getters and setters use it directly, so they need a loaded buffer
     * (hasBuffer true, announced by ACTION_BUFFERREADY).
     */
    private static RtAnalysisBuffer rtBuffer;
    /**
     * True from onBind/onRebind until onUnbind; when false, the end of analysis and the end of a
     * buffer save lead to stopSelf.
     */
    private static boolean bound = false;
    /**
     * Raised and lowered inside the load and save threads; while set, a further load or save
     * request is skipped.
     */
    private static boolean bufferLoading = false;
    private static boolean bufferSaving = false;

    /**
     * Device info set through LocalBinder.setDataSource and passed to each EcgRecordSaver that the
     * worker threads build.
     */
    private DeviceInfo dataSource;
    private NotificationManager notificationManager;
    /**
     * Sleep window that updateSleepRange accumulates over the records of one sleep run; both start
     * at 0 and are reported as arg1/arg2 of the cpcHandler 200 message.
     */
    private int sleepStart, sleepEnd;

    /**
     * Created in onCreate; it only carries the band-query timeout task.
     */
    private Handler timerHandler = null;
    private final Binder binder = new LocalBinder();
    /**
     * Set by stopSafely and cleared when a client binds again; bufferHandler stops the service
     * after a save only while this is set and nobody is bound.
     */
    private boolean stopRequested = false;

    /**
     * pendingAnalysis counts started jobs not yet reported through onAnalysisComplete;
     * incAnalysisCount and decAnalysisCount change it under this lock.
     */
    private Object analysisLock = new Object();
    private int pendingAnalysis = 0;
    /**
     * Set by any job that wrote new rows; when the job count reaches zero it leads to one sync
     * request and is cleared.
     */
    private boolean recordsInserted = false;

    /**
     * 0 is idle and 1 is analysing; while it is 1, isAnalysing is true and stop requests from the
     * binder are ignored.
     */
    private int serviceState = 0;
    /**
     * Row id of the sleep report still being filled from real-time data, 0 when there is none;
     * turnRtSleepReport and replaceRtSleepReport reset it.
     */
    private long rtSleepReportId = 0;

    private List<int[]> sleepTimePairs = new ArrayList<int[]>();
    /**
     * True once a record in the current sleep run produced a result; only then does the cpcHandler
     * 200 message mark the buffer's sleep list analysed.
     */
    private boolean cpcExecuted;

    /**
     * Raised by the binder before the save thread starts and lowered at the end of that thread,
     * also for an empty list, so isBusy covers the whole save.
     */
    private boolean ecgSaving = false;
    private boolean rawSaving = false;

    protected Binder getBinder() {
        return binder;
    }

    /**
     * abnormalKilled is set to true here and back to false only in onDestroy, so it remains true
     * if the process ends without onDestroy running.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        timerHandler = new Handler();
        registerSleepReceiver();
        createChannel();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Starts from the row that ProviderQueries.getMinSleepId reports, so a report left by an
        // earlier instance can still be finalised by turnRtSleepReport at the end of a sleep run.
        rtSleepReportId = ProviderQueries.getMinSleepId(getApplication());

        SharePreference.setAbnormalKilled(this,true);
    }
    /**
     * Notification channels are needed from API 26 onward; the channel's sound is cleared so the
     * frequent progress updates posted to it make no sound.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "com.ralsavik.tcm.RtMonitorService";
            CharSequence name = "AnalysisService";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setSound(null,null);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Starting the service does no work by itself; analysis only begins through LocalBinder calls.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Notification id 200 is shared with showNotification and cancelNotification, so later
     * progress updates replace the foreground notification instead of adding another.
     * stopForeground(false) leaves the last notification on screen.
     */
    private void setForegroundState(boolean isForeground) {
        DebugLog.logVerbose("setForeground:" + isForeground);
        if (isForeground) {
            startForeground(200,
                    NotificationHelper.buildProgressNotification(this,
                            getString(R.string.analysis_service_ongoing),
                            getString(R.string.analysis_ongoing_note), 0, true));
        } else {
            stopForeground(false);
        }
    }

    /**
     * With a buffer present the stop is deferred: the buffer is written to file first and
     * bufferHandler calls stopSelf when the save ends. While an analysis is running nothing is
     * saved here; onAnalysisComplete calls this again after setting the state back to 0 if no
     * client is bound.
     */
    private void stopSafely() {
        AnalyticsTracker.trackTcm("ANALYSIS-STOP_SERVICE_SAFELY");
        if (rtBuffer != null) {
            stopRequested = true;
            if (serviceState != 1) {
                saveBufferToFile();
            }
        } else {
            this.stopSelf();
        }
    }

    /**
     * The write runs on a new thread; messages 1 and 2 to bufferHandler mark its start and end,
     * and message 2 completes any pending stop.
     */
    private void saveBufferToFile() {
        DebugLog.logVerbose("saveRtBufferToFile");
        if (rtBuffer != null && !bufferSaving) {
            AnalyticsTracker.trackTcmMessage("ANALYSIS-SAVE_BUFFER_2_FILE",
                    rtBuffer.toShortString());
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    bufferSaving = true;
                    bufferHandler.sendEmptyMessage(1);
                    rtBuffer.saveToFile(AnalysisService.this);
                    bufferHandler.sendEmptyMessage(2);
                    bufferSaving = false;
                }
            });
            t.start();
        }
    }

    /**
     * The receiver is removed first so band broadcasts arriving during shutdown no longer drive
     * the sleep loop; the buffer save runs on its own thread and can finish after this method
     * returns.
     */
    @Override
    public void onDestroy() {
        AnalyticsTracker.trackTcm("ANALYSIS-onDestroy");
        DebugLog.logVerbose("AnalysisService onDestroy");
        unregisterSleepReceiver();
        saveBufferToFile();
        cancelNotification();
        unbindBand();
        SharePreference.setAbnormalKilled(this,false);
        super.onDestroy();
    }

    private void unregisterSleepReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                sleepTimeReceiver);
    }

    /**
     * The three band actions feed the sleep loop handled in sleepTimeReceiver;
     * LocalBroadcastManager keeps them inside this process.
     */
    private void registerSleepReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kiipo.BandService.GOT_BAND_SLEEPTIME");
        filter.addAction("com.kiipo.BandService.GOT_NO_BAND_SLEEPTIME");
        filter.addAction("com.kiipo.BandService.BAND_SLEEPTIME_OUT_OF_RANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                sleepTimeReceiver, filter);
    }

    /**
     * unbindService throws IllegalArgumentException when this connection was never bound, for
     * example when bindBandService refused below kit mode 2; that case is only printed.
     */
    private void unbindBand() {
        try {
            unbindService(bandConnection);
            bandBinder = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * A load starts only when no buffer is held and no load is running; with a buffer already
     * present it just reports the buffer's summary. After a successful load bufferHandler
     * broadcasts ACTION_BUFFERREADY, after which the buffer-dependent binder methods can be used.
     */
    private void loadBufferFromFile(final String debugStr) {
        DebugLog.logVerbose("loadRtBufferFromFile:" + debugStr);
        if (rtBuffer == null && !bufferLoading) {
            AnalyticsTracker.trackTcmMessage("ANALYSIS-LOAD_BUFFER_FROM_FILE", debugStr);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    bufferLoading = true;
                    bufferHandler.sendEmptyMessage(3);
                    rtBuffer = RtAnalysisBuffer.loadFromFile(AnalysisService.this);
                    bufferHandler
                            .sendEmptyMessage(4);
                    bufferLoading = false;
                }
            });
            t.start();
        } else if (bufferLoading) {
            DebugLog.logVerbose("loadRtBufferFromFile is in processing");
        } else if (rtBuffer != null) {
            String msg = rtBuffer.toShortString();
            DebugLog.logVerbose("Buffer not null" + '\n' + msg);
            AnalyticsTracker.trackTcmMessage("ANALYSIS-LOAD_BUFFER_DONE", msg);
        }
    }

    /**
     * Runs on the thread that constructed the service. Codes 3 and 4 mark the start and end of a
     * load, 1 and 2 the start and end of a save; only 4 and 2 do more than log.
     */
    private Handler bufferHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3:
                    DebugLog.logVerbose("Loading rtBuffer from file");
                    break;
                case 4:
                    DebugLog.logVerbose("Load rtBuffer file done");
                    if (rtBuffer != null) {
                        String msgStr = rtBuffer.toShortString();
                        DebugLog.logVerbose(msgStr);
                        AnalyticsTracker.trackTcmMessage("ANALYSIS-LOAD_BUFFER_COMPLETE",
                                msgStr);
                        AnalysisService.this.sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_BUFFERREADY");
                    } else {
                        DebugLog.logVerbose("Error: Load Buffer");
                        AnalyticsTracker.trackTcm("ANALYSIS-LOAD_BUFFER_ERROR");
                    }
                    break;
                case 1:
                    DebugLog.logVerbose("Saving rtBuffer to file");
                    AnalyticsTracker.trackTcm("ANALYSIS-SAVING_BUFFER");
                    break;
                case 2:
                    AnalyticsTracker.trackTcm("ANALYSIS-SAVE_BUFFER_COMPLETE");
                    DebugLog.logVerbose("rtBuffer to file Done");
                    // Stops only when no client has bound since the stop request; a bind in
                    // between clears stopRequested and keeps the buffer and the service alive.
                    if (!bound && stopRequested) {
                        // The static buffer is dropped so it does not carry over into the next
                        // service instance; a later bind reloads it from file.
                        rtBuffer = null;
                        AnalysisService.this.stopSelf();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * The binder is returned at once while the buffer load continues in the background, so the
     * client must wait for ACTION_BUFFERREADY before using buffer methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        onClientBound("onBind");
        return getBinder();
    }

    @Override
    public final void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
        onClientBound("onRebind");
    }

    /**
     * Shared by onBind and onRebind: any pending stop is cancelled and an asynchronous load
     * starts; the source string only goes to the log and analytics.
     */
    private void onClientBound(String source) {
        bound = true;
        stopRequested = false;
        loadBufferFromFile(source); // async
    }

    /**
     * Only clears bound; stopping is left to stopSafely, to bufferHandler after a save, or to the
     * end of analysis.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        DebugLog.logVerbose("onUnbind");
        bound = false;
        return false;
    }

    private void setState(int state) {
        serviceState = state;
    }

    /**
     * Client API; calls run directly on the caller's thread. getRrStartPage and getRrEndPage
     * return -1 and setRrStartPage and setRrEndPage only log when no buffer is loaded; the other
     * buffer methods expect a loaded buffer.
     */
    public class LocalBinder extends Binder {
        public void setForeground(boolean isForeground) {
            AnalysisService.this.setForegroundState(isForeground);
        }

        /**
         * Ignored while analysing; once the last job ends, onAnalysisComplete calls stopSafely
         * itself if no client is bound.
         */
        public void stopServiceSafely() {
            AnalyticsTracker.trackTcmMessage("ANALYSIS-STOP_SERVICE", "Binder-Called");
            if (serviceState != 1) {
                DebugLog.logVerbose("stopServiceSafely");
                AnalysisService.this.stopSafely();
            }
        }

        /**
         * Busy covers analysis plus either save thread still running.
         */
        public boolean isBusy() {
            return isAnalysing() || isRawSaving() || isEcgSaving();
        }

        public boolean isAnalysing() {
            return serviceState == 1;
        }

        public boolean isEcgSaving() {
            return ecgSaving;
        }

        public boolean isRawSaving() {
            return rawSaving;
        }

        public void setDataSource(DeviceInfo dataSource) {
            AnalysisService.this.dataSource = dataSource;
        }

        public boolean hasBuffer() {
            return rtBuffer != null;
        }

        /**
         * The newest start page is always recorded; a start page of 0 counts as unset, so the
         * first newest page also becomes the start page. Example: start 0, call with 42, both
         * become 42; a later call with 50 only moves the newest page.
         */
        public void setNewestRrStartPage(int pageIndex) {
            rtBuffer.setNewestRtRrRecStartPageIndex(pageIndex);
            if (hasBuffer() && rtBuffer.getRtRrRecStartPageIndex() == 0) {
                setRrStartPage(pageIndex);
            }
        }

        public void setRrStartPage(int pageIndex) {
            if (hasBuffer()) {
                rtBuffer.setRtRrRecStartPageIndex(pageIndex);
            } else {
                DebugLog.logVerbose("Buffer not ready error.");
            }
        }

        /**
         * -1 means no buffer, which differs from page 0, the value setNewestRrStartPage treats as
         * unset.
         */
        public int getRrStartPage() {
            if (hasBuffer()) {
                return rtBuffer.getRtRrRecStartPageIndex();
            } else {
                return -1;
            }
        }

        public void setRrEndPage(int pageIndex) {
            if (hasBuffer()) {
                rtBuffer.setRtRrRecEndPageIndex(pageIndex);
            } else {
                DebugLog.logVerbose("Buffer not ready error.");
            }
        }

        public int getRrEndPage() {
            if (hasBuffer()) {
                return rtBuffer.getRtRrRecEndPageIndex();
            } else {
                return -1;
            }
        }

        /**
         * A null session returns false without touching the buffer; otherwise the buffer's own
         * result is returned.
         */
        public boolean addUncompleteRrRec(RecordSession rr) {
            if (rr != null) {
                return rtBuffer.addUncompleteRrRec(rr);
            } else {
                return false;
            }
        }

        public void addRrRecList(List<RecordSession> rrList) {
            rtBuffer.addRrRecList(AnalysisService.this, rrList);
        }

        public void addReloadRrRec(RecordSession rr) {
            rtBuffer.addReloadRrRec(rr);
        }

        public void addReloadRrRecList(List<RecordSession> rrList) {
            rtBuffer.addReloadRrRecList(rrList);
        }

        /**
         * The data source is stored even when no analysis starts; analysis runs when forced or
         * when the buffer reports that background analysis is due.
         */
        public void analyseBufferWith(DeviceInfo dataSource, boolean forceAnalyse) {
            setDataSource(dataSource);
            if (forceAnalyse || rtBuffer.needBackgroundAnalysisNow()) {
                sortAndAnalyse(rtBuffer);
            }
        }

        /**
         * buffer.sortAndCombineRrRecList runs before analyseBuffer reads the buffer's lists.
         */
        public void sortAndAnalyse(RtAnalysisBuffer buffer) {
            buffer.sortAndCombineRrRecList();
            analyseBuffer(buffer);
        }

        /**
         * ecgSaving is raised on the caller's thread before the save thread starts, so isBusy is
         * true from this call on.
         */
        public void saveEcgRecords(List<EcgRecord> records) {
            ecgSaving = true;
            AnalysisService.this.saveEcgRecords(records);
        }

        public void saveRawRecords(List<AccRecord> records) {
            rawSaving = true;
            saveAccRecords(records);
        }

        public void clearSleepBufferByTime(int boundary) {
            rtBuffer.clearSleepBufferByTime(boundary);
        }

        /**
         * Clears the buffer's content and drops the static reference; hasBuffer stays false until
         * a later bind loads the buffer from file again.
         */
        public void releaseBuffer() {
            if (rtBuffer != null) {
                rtBuffer.clearAll();
                rtBuffer = null;
            }
        }
    }

    /**
     * Uses the foreground notification's id 200; progress -1 with indeterminate true is used for
     * running phases, and 0 with false for finished ones.
     */
    protected void showNotification(String title, String text, int progress,
                                    boolean indeterminate) {
        notificationManager.notify(200,
                NotificationHelper.buildProgressNotification(this, title, text,
                        progress, indeterminate));
    }

    private void cancelNotification() {
        notificationManager.cancel(200);
    }

    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Analyses the whole buffer.
     */
    private void analyseBuffer(RtAnalysisBuffer buffer) {
        // Each job that starts adds one to pendingAnalysis and reports through onAnalysisComplete
        // once, so the closing steps there run after the last job reports; jobs with no input
        // start nothing and add nothing.
        initTaskPeriods();
        saveRtRecordsToDb(buffer.getRtRrRecList());
        analyseRrRecords(buffer);
        analyseSlpRecords(buffer);
    }

    private void initTaskPeriods() {
        TaskProgress.initPeriods(getApplicationContext());
    }

    /**
     * An empty list starts no thread and adds no job. saveAll returns two counts, raw rows in [0]
     * and task rows in [1]; task rows refresh the relax-index view level, and both go to dbHandler
     * code 1, which ends this job.
     */
    private void saveRtRecordsToDb(final List<SleepRecord> rrRecList) {
        if (rrRecList.size() > 0) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    incAnalysisCount("saveRtRecordsToDB");
                    Application app = getApplication();
                    EcgRecordSaver saver = new EcgRecordSaver(app, dataSource,
                            rrRecList);
                    int[] inserted = saver.saveAll();
                    if (inserted[1] > 0) {
                        ViewLevelManager.updateRiViewLevel(app);
                    }
                    dbHandler.obtainMessage(1, inserted[0], inserted[1], null)
                            .sendToTarget();
                }
            });
            t.start();
        }
    }

    /**
     * Code 1 ends the real-time save job, 2 marks the end of analyseRtRelax, and 3 and 4 follow
     * ECG and ACC saves and start a raw-data sync; 0 only logs.
     */
    private Handler dbHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    DebugLog.logVerbose("Got Records:" + msg.arg1 + ",Save file:"
                            + msg.arg2);
                    break;
                case 1:
                    int rtDataProcessed = msg.arg1;
                    int rtTaskProcessed = msg.arg2;
                    DebugLog.logVerbose("Raw Inserted:" + rtDataProcessed
                            + ",Task Inserted:" + rtTaskProcessed);
                    AnalyticsTracker.trackTcmMessage("ANALYSIS-RR_2_DB",
                            "Raw Inserted:" + rtDataProcessed + ",Task Inserted:"
                                    + rtTaskProcessed);
                    // Either count above zero means new rows, so the final completion step will
                    // request a sync.
                    if (rtDataProcessed > 0 || rtTaskProcessed > 0) {
                        recordsInserted = true;
                    }
                    AnalysisService.this.onAnalysisComplete("RawData_Analysis");
                    AnalysisService.this.sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_RAWANALYSCOMPLETE");
                    break;
                case 2:
                    DebugLog.logVerbose("RealTime EcgTaskIndex Analysis Done");
                    break;
                case 3:
                    DebugLog.logVerbose("Ecg Record to DB Done, inserted:"
                            + msg.arg1);
                    AnalyticsTracker.trackTcmMessage("ANALYSIS-ECG_2_DB",
                            "Raw Inserted:" + msg.arg1);
                    syncData();
                    break;
                case 4:
                    DebugLog.logVerbose("Acc Record to DB Done, inserted:"
                            + msg.arg1);
                    AnalyticsTracker.trackTcmMessage("ANALYSIS-ACC_2_DB",
                            "Raw Inserted:" + msg.arg1);
                    syncData();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Only logs the result of background uploads: 1 for the temporary relax index and 2 for the
     * temporary sleep report, with the server errcode in arg1 (0 when no response came); 0 follows
     * a raw-data sync.
     */
    private Handler uploadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    DebugLog.logVerbose("Upload Temp RelaxIndex result:" + msg.arg1);
                    break;
                case 2:
                    DebugLog.logVerbose("Upload Temp SleepReport result:" + msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Relax analysis starts when there are completed RR sessions or a real-time record; with
     * neither, no job is counted.
     */
    private void analyseRrRecords(RtAnalysisBuffer buffer) {
        List<RecordSession> records = buffer.getRrRecList();
        SleepRecord rtRecord = buffer.getRtRiAnalysisData();

        if (records.size() > 0 || rtRecord != null) {
            analyseRelaxIndex(records, rtRecord);
        }
    }

    /**
     * Sleep analysis starts only for a non-empty sleep list; startCpcAnalysis filters it further.
     */
    private void analyseSlpRecords(RtAnalysisBuffer buffer) {
        if (buffer.getSlpRrRecList().size() > 0) {
            startCpcAnalysis(buffer.getSlpRrRecList());
        }
    }

    /**
     * Called by relaxHandler with the merged real-time index. EcgRecordSaver turns it into task
     * indexes; when any come back, the view level is refreshed and, with a network, they are
     * uploaded on this same thread before code 2 is posted.
     */
    private void analyseRtRelax(final RelaxIndex index) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Application app = getApplication();
                EcgRecordSaver saver = new EcgRecordSaver(app, dataSource, null);
                TaskEcgIndex[] indexes = saver.processRelaxIndexes(index);
                if (indexes != null && indexes.length > 0) {
                    ViewLevelManager.updateRiViewLevel(app);
                    if (NetworkDialogs.isNetworkAvailable(app)) {
                        uploadEcgIndexes(indexes);
                    }
                }
                dbHandler.obtainMessage(2, 0, 0, null).sendToTarget();
            }
        });
        t.start();
    }

    /**
     * The request runs synchronously on the calling worker thread. Without an account or a cached
     * token nothing is sent, since peekAuthToken only reads the cache. A success or duplicate
     * response counts as done, errcode 300 is logged as an invalid token, and an IOException
     * leaves resp null.
     */
    private void uploadEcgIndexes(TaskEcgIndex[] taskIndexes) {
        Account account = AccountHelper.getCurrentAccount(getApplication());
        if (account == null) {
            return;
        }
        AccountManager manager = AccountManager.get(AnalysisService.this);
        String authToken = manager.peekAuthToken(account,
                "com.ralsavik.tcm.authtoken");
        if (authToken != null) {
            ServerApiSyncData api = new ServerApiSyncData();
            api.setToken(authToken);
            if (taskIndexes != null) {
                ResponseBasic resp = null;
                try {
                    resp = api.updateTaskEcgIndex(account.name, taskIndexes);
                } catch (IOException e) {
                    // Do nothing
                }
                if (resp == null) {
                    DebugLog.logVerbose("uploadRtTaskEcgIndex Resp = null");
                } else if (resp.isSucceed() || resp.isDataDuplicate()) {
                    DebugLog.logVerbose("uploadRtTaskEcgIndex success");
                } else if (resp.errcode == 300) {
                    DebugLog.logVerbose("uploadRtTaskEcgIndex token invalid");
                }
            }
        }
    }

    /**
     * For an empty list only ecgSaving is lowered; otherwise the saved count goes to dbHandler
     * code 3, which starts syncData.
     */
    private void saveEcgRecords(final List<EcgRecord> list) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (list.size() > 0) {
                    int updatedCount;
                    Application app = getApplication();
                    EcgRecordSaver saver = new EcgRecordSaver(app, dataSource,
                            null);
                    updatedCount = saver.saveEcgList(list);
                    dbHandler.obtainMessage(3, updatedCount, 0, null)
                            .sendToTarget();
                    // Pages of type 10 (RecordParser makes EcgRecords of them) up to the start
                    // of the list's last record are deleted. saveAccRecords deletes its type 11
                    // pages the same way.
                    ContentDbHelper.deleteRecordsByIdAndTime(app,
                            10, list
                                    .get(list.size() - 1).getStartHeader().startTime);
                }
                ecgSaving = false;
            }
        });
        t.start();
    }

    /**
     * Same steps as saveEcgRecords, with dbHandler code 4 and page type 11.
     */
    private void saveAccRecords(final List<AccRecord> list) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (list.size() > 0) {
                    int updatedCount;
                    Application app = getApplication();
                    EcgRecordSaver saver = new EcgRecordSaver(app, dataSource,
                            null);
                    updatedCount = saver.saveAccList(list);
                    dbHandler.obtainMessage(4, updatedCount, 0, null)
                            .sendToTarget();
                    ContentDbHelper.deleteRecordsByIdAndTime(app,
                            11, list
                                    .get(list.size() - 1).getStartHeader().startTime);
                }
                rawSaving = false;
            }
        });
        t.start();
    }

    /**
     * State 1 is set on the calling thread before the worker starts, so isAnalysing is true at
     * once. The worker reports through relaxHandler: 0 at the start with the record count, 1 per
     * valid index, -1 per failure, and 200 at the end with the number processed and the number of
     * valid indexes from completed records.
     */
    private void analyseRelaxIndex(final List<RecordSession> records,
                                   final SleepRecord rtRecord) {
        setState(1);
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                DebugLog.logVerbose("AvgHrRelaxAnalysis analysing");
                incAnalysisCount("startRelaxIndexAnalysis");
                int total = records.size();
                int cur = 0;
                int validResults = 0;
                relaxHandler.obtainMessage(0, total, -1, null).sendToTarget();
                RtRelaxIndex rtRelaxIndex = null;

                HrRelaxAnalyzer analyzer = new HrRelaxAnalyzer(getApplication());
                if (records.size() > 0) {
                    // The buffer's real-time relax index is reset before completed records are
                    // analysed.
                    rtBuffer.resetRtRelaxIndex();

                    int timestamp = 0;
                    // [0] is the row id and [1] the start time that
                    // ProviderQueries.getRelaxIdAndStart returns; an id of 0 means no row, the
                    // same test updateRtRelaxIndex uses.
                    long[] idTime = ProviderQueries
                            .getRelaxIdAndStart(getApplication());
                    for (RecordSession rr : records) {
                        cur++;
                        RelaxIndex index = analyzer.analyze(rr, true);
                        if (index != null) {
                            // A completed index covering that row's start time replaces the row:
                            // it is deleted once and idTime[0] is zeroed so later indexes do not
                            // delete again. Example: row start 5000 and index 4800 to 5200 gives
                            // 4800 <= 5000 < 5200, so the row goes; an index ending exactly at
                            // 5000 keeps it.
                            if (idTime[0] != 0
                                    && index.starttime <= idTime[1]
                                    && index.endtime > idTime[1]) {
                                ContentDbHelper.deleteRelaxIndexById(
                                        getApplication(), idTime[0]);
                                idTime[0] = 0;
                            }
                            saveRelaxIndex(index);
                            validResults++;
                            // Keeps the newest timestamp among saved indexes for the account
                            // update below.
                            if (index.getTimestamp() > timestamp) {
                                timestamp = index.getTimestamp();
                            }
                            if (index.isSleepSuspected()) {
                                addSuspectSleepPairs(index);
                            }
                            relaxHandler.obtainMessage(1,
                                    cur, analyzer.getProcessTime(), null)
                                    .sendToTarget();
                        } else {
                            relaxHandler.obtainMessage(
                                    -1,
                                    cur, -1, null).sendToTarget();
                        }
                    }
                    // Only when at least one index was saved: the newest timestamp goes to the
                    // account and the pending temporary-upload flag is cleared.
                    if (timestamp != 0) {
                        recordsInserted = true;
                        AccountHelper.updateRelaxIndexTimestamp(
                                getApplication(), timestamp);
                        SharePreference.setUploadTempRi(getApplication(),
                                false);
                    }
                }

                // The real-time record is analysed with false as the second argument, unlike
                // completed records. Its result is merged into the buffer's running index, and the
                // merged index read back from the buffer is what gets stored, uploaded and sent as
                // msg.obj.
                if (rtRecord != null) {
                    cur++;
                    RelaxIndex index = analyzer.analyze(rtRecord, false);
                    if (index != null) {
                        if (index.isSleepSuspected()) {
                            addSuspectSleepPairs(index);
                        }
                        rtRelaxIndex = new RtRelaxIndex(index,
                                rtRecord.getLastPartRiRrList());
                        rtBuffer.updateRtRelaxIndex(rtRelaxIndex);
                        rtRelaxIndex = rtBuffer.getRtRelaxIndex();
                        saveRtRelaxIndex(rtRelaxIndex);
                        // The uploaded copy carries the timestamp of this analysis rather than one
                        // from the merged index.
                        RelaxIndex ri = new RelaxIndex(rtRelaxIndex);
                        ri.setTimestamp(index.getTimestamp());
                        uploadTempRelaxIndex(new RelaxIndex[]{ri});
                        rtBuffer.setRtRelaxIndexAnalysed();
                        relaxHandler.obtainMessage(1, cur,
                                analyzer.getProcessTime(), rtRelaxIndex).sendToTarget();
                    } else {
                        relaxHandler.obtainMessage(
                                -1, cur, -1, null)
                                .sendToTarget();
                    }
                } else {
                    // With no real-time record, the buffered real-time relax data is reset and
                    // code -1 with arg2 -2 reports that there was nothing to analyse.
                    rtBuffer.resetRtRelaxData();
                    relaxHandler.obtainMessage(-1, cur,
                            -2, null)
                            .sendToTarget();
                }
                // Models are saved once after all records, then code 200 reports cur, which also
                // counts the real-time record, and validResults, which does not.
                analyzer.saveModels();
                relaxHandler.obtainMessage(200, cur,
                        validResults, null).sendToTarget();
            }
        });
        t.start();
    }

    /**
     * Called on the relax worker thread. A suspected sleep range is queued only when the provider
     * has no sleep intervals in it. The add is posted to relaxHandler, and because those posts are
     * queued ahead of the final code 200 message, the list is complete when that handler checks
     * it.
     */
    private void addSuspectSleepPairs(RelaxIndex index) {
        List<int[]> timePairs = index.getSuspectSleepTimePairList();
        if (timePairs != null && timePairs.size() > 0) {
            Context context = getApplicationContext();
            for (int[] range : timePairs) {
                List<?> list = ProviderQueries.getSleepIntervalsInRange(context,range);
                boolean added = false;
                if (list.size() == 0) {
                    // if no proper existing data then analyze
                    final SleepRange rr = new SleepRange(range[0], range[1], null);
                    relaxHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            suspectSleepRrRecList.add(rr);
                        }
                    });
                    added = true;
                }
                DebugLog.logVerbose("SuspectSleepTimepair:" + range[0] + ":"
                        + range[1] + ",add to list:" + added);
            }
        }
    }

    /**
     * Deleting by start time first means re-analysing the same session replaces its row instead of
     * adding a second one.
     */
    private void saveRelaxIndex(RelaxIndex relaxIndex) {
        ContentDbHelper.deleteRelaxIndexByTask(getApplication(),
                relaxIndex.starttime);
        ContentDbHelper.insertRelaxIndex(getApplication(), relaxIndex);
    }

    /**
     * When no stored row exists, all relax indexes are cleared before the insert, and the new row
     * id goes onto the buffer's index so later calls can refer to it.
     */
    private void saveRtRelaxIndex(RtRelaxIndex relaxIndex) {
        if (!updateRtRelaxIndex(relaxIndex)) {
            ContentDbHelper.clearAllRelaxIndexes(getApplication());
            long id = ContentDbHelper.insertRelaxIndex(getApplication(), relaxIndex);
            rtBuffer.getRtRelaxIndex().setDbId(id);
            DebugLog.logVerbose("Insert new rtRealxIndex, dbid:" + id);
        }
    }

    /**
     * Returns false only when no row exists (id 0). With the same start time the row is updated in
     * place; with a different start the old row is stamped with the current time, a new row is
     * inserted and its id is set on the buffer's index. Example: row start 5000 and index start
     * 5000 updates; index start 8000 stamps and inserts.
     */
    private boolean updateRtRelaxIndex(RtRelaxIndex relaxIndex) {
        Application app = getApplication();
        long[] idTime = ProviderQueries
                .getRelaxIdAndStart(app);
        if (idTime[0] != 0) {
            int starttime = (int) idTime[1];
            DebugLog.logVerbose("_id:" + idTime[0] + ",starttime:"
                    + starttime + ", DbId:"
                    + rtBuffer.getRtRelaxIndex().getDbid());
            if (starttime == relaxIndex.starttime) {
                ContentDbHelper.updateRelaxIndex(app, idTime[0], relaxIndex);
            } else {
                ContentDbHelper.updateRelaxIndexById(app, idTime[0],
                        DateUtils.currentUnixTime());
                long dbId = ContentDbHelper.insertRelaxIndex(app, relaxIndex);
                rtBuffer.getRtRelaxIndex().setDbId(dbId);
                DebugLog.logVerbose("Insert new rtRealxIndex, dbid:" + dbId);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps records with at least 6000 RR entries, so a record of 5999 is dropped; returns a new
     * list, empty when none qualify.
     */
    private List<SleepRecord> filterCpcEnough(List<SleepRecord> sourceList) {
        List<SleepRecord> filteredList = new ArrayList<SleepRecord>();
        for (SleepRecord record : sourceList) {
            if (record.getRrList().size() >= 6000) {
                filteredList.add(record);
            }
        }
        return filteredList;
    }

    /**
     * True from the first analyseSleepRrList call of a sleep run until cpcHandler handles 200; it
     * makes the run's start steps (state, job count, processing message) happen once per run.
     */
    private boolean cpcRunning = false;
    /**
     * Queues sleep ranges found in the records, then binds BandService, whose connection callback
     * starts the loop, or starts the loop at once when already bound. If bindBandService refuses
     * (kit mode below 2), the loop is not started from here.
     */
    private void startCpcAnalysis(List<SleepRecord> rrRecList) {
        DebugLog.logVerbose("queryBandSleepTimeThenStartCpcAnalysis: rrRecList.size()="
                + rrRecList.size());
        if (rrRecList.size() > 0) {
            cpcExecuted = setSleepRrList(rrRecList);
            if (bandBinder == null) {
                bindBandService();
            } else {
                analyseSleepRrList();
            }
        }
    }

    /**
     * Each qualifying record gets its own SleepTimeAnalyzer. The reported start and end update
     * sleepStart and sleepEnd; end -1 means no sleep and counts as executed without queuing, and a
     * changed window queues a SleepRange holding the record. The return value becomes cpcExecuted.
     */
    private boolean setSleepRrList(List<SleepRecord> rrRecList) {
        boolean mCpcAnalysisExecuted = false;
        List<SleepRecord> cpcEnoughRrList = filterCpcEnough(rrRecList);
        DebugLog.logVerbose("setSleepRrList, rrRecList.size = " + rrRecList.size()
                + ",cpcEnoughRrList.size=" + cpcEnoughRrList.size());
        for (SleepRecord rr : cpcEnoughRrList) {
            SleepTimeAnalyzer analyzer = new SleepTimeAnalyzer(0.001F, 1, 1);

            if (analyzer.analyzeRecord(rr)) {
                int start = analyzer.getSdkSleepStart();
                int end = analyzer.getSdkSleepEnd();
                boolean changed = updateSleepRange(start, end);
                AnalyticsTracker.trackTcmMessage("SLEEP-TIME-PARAMS",
                        "Start:" + analyzer.getSdkSleepStart() + ",End:" + analyzer.getSdkSleepEnd() + ",Changed:" + changed);
                if (end == -1) {
                    DebugLog.logVerbose("SleepTime Analysed: Not in Sleep");
                    mCpcAnalysisExecuted = true;
                } else if (changed) {
                    SleepRange rec = new SleepRange(start, end, rr);
                    addSleepRrRec(rec);
                    mCpcAnalysisExecuted = true;
                } else {
                    DebugLog.logVerbose("SleepTime Not Changed");
                }
            } else {
                DebugLog.logVerbose("Set SleepRrData Error");
            }
        }
        return mCpcAnalysisExecuted;
    }

    /**
     * A range overlapping any queued range is dropped, so queued records cover separate time
     * spans.
     */
    private void addSleepRrRec(SleepRange rec) {
        if (sleepRrRecList != null) {
            boolean overlapped = false;
            for (SleepRange record : sleepRrRecList) {
                if (record.overlaps(rec)) {
                    overlapped = true;
                    break;
                }
            }
            if (!overlapped) {
                sleepRrRecList.add(rec);
            } else {
                DebugLog.logVerbose("addSleepRrRec sleepRrRec TimeOverlap");
            }
        }
    }

    /**
     * Matching uses the start time only. A hit in sleepRrRecList also drops suspect ranges
     * overlapping it; the suspect list is searched only when the first list had no match. The
     * result decides whether sleepTimeReceiver runs band-based analysis.
     */
    private boolean removeSleepRecord(int[] range) {
        boolean removed = false;
        if (sleepRrRecList.size() > 0) {
            int index = 0;
            for (; index < sleepRrRecList.size(); index++) {
                if (sleepRrRecList.get(index).range[0] == range[0]) {
                    break;
                }
            }
            if (index < sleepRrRecList.size()) {
                SleepRange rec = sleepRrRecList.remove(index);
                removeOverlappingSuspects(rec);
                removed = true;
            }
        }
        if (suspectSleepRrRecList.size() > 0 && !removed) {
            int index = 0;
            for (; index < suspectSleepRrRecList.size(); index++) {
                if (suspectSleepRrRecList.get(index).range[0] == range[0]) {
                    break;
                }
            }
            if (index < suspectSleepRrRecList.size()) {
                suspectSleepRrRecList.remove(index);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Builds a new list instead of removing while iterating; a suspect that only touches the range
     * at an end point also counts as overlapping and is dropped.
     */
    private void removeOverlappingSuspects(SleepRange sleeping) {
        if (suspectSleepRrRecList.size() > 0) {
            List<SleepRange> filteredList = new ArrayList<SleepRange>();
            for (SleepRange suspect : suspectSleepRrRecList) {
                if (!sleeping.overlaps(suspect)) {
                    filteredList.add(suspect);
                }
            }
            suspectSleepRrRecList = filteredList;
        }
    }

    /**
     * Moves the sleep loop one step. The first call of a run marks it running, counts one job and
     * posts the processing message. Each call queries the band for the head of sleepRrRecList,
     * else the head of the suspect list; with both empty it posts 200 with the accumulated window,
     * ending the run. Entries are removed elsewhere, so calling this again without a removal
     * re-queries the same head.
     */
    private void analyseSleepRrList() {
        if (!cpcRunning) {
            cpcRunning = true;
            setState(1);
            incAnalysisCount("analysisSleepRrList");
            cpcHandler.obtainMessage(0, -1, -1, null)
                    .sendToTarget();
        }
        if (sleepRrRecList.size() > 0) {
            queryBandSleepTime(sleepRrRecList.get(0).range);
        } else if (suspectSleepRrRecList.size() > 0) {
            queryBandSleepTime(suspectSleepRrRecList.get(0).range);
        } else {
            cpcHandler.obtainMessage(200,
                    sleepStart, sleepEnd, null).sendToTarget();
        }
    }

    /**
     * Non-null only while connected to BandService; set in onServiceConnected and cleared on
     * disconnect or in unbindBand.
     */
    private BandService.LocalBinder bandBinder;
    /**
     * querySleepTime runs on a new thread and its int result becomes the bandQueryHandler message
     * code. Without a binder it binds instead, and the connection callback re-enters
     * analyseSleepRrList.
     */
    private void queryBandSleepTime(final int[] range) {
        if (bandBinder != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    int result = bandBinder.querySleepTime(range);
                    AnalyticsTracker.trackTcmMessage("QUERY_BAND_SLEEP",
                            "SleepTime:" + range[0] + "," + range[1] + ",Result:" + result);
                    bandQueryHandler.obtainMessage(result).sendToTarget();
                }
            });
            t.start();
        } else {
            DebugLog.logVerbose("_bandServiceBinder == null");
            bindBandService();
        }
    }

    /**
     * Codes 0 and 1 mean the query was taken and the answer comes later as a sleepTimeReceiver
     * broadcast, so a 10000 ms timeout is armed; 2 means an earlier query is still running and
     * gets 40000 ms. Codes -1 to -5 move to the next entry at once, and any other code neither
     * arms a timeout nor advances the loop.
     */
    private Handler bandQueryHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 2:
                    DebugLog.logVerbose("Query Band's SleepTime success, but previous query still processing");
                    timerHandler.postDelayed(queryTimeoutTask, 40000L);
                    break;
                case 0:
                case 1:
                    DebugLog.logVerbose("Query Band's SleepTime success");
                    timerHandler.postDelayed(queryTimeoutTask, 10000L);
                    break;
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    DebugLog.logVerbose("Query Band's SleepTime failed");
                    runNextCpc();
                    break;
            }
        }
    };

    /**
     * Fires when the band sent no answer in time and moves on, so one silent query does not hold
     * the loop; receiver paths that handle an answer remove it first.
     */
    private Runnable queryTimeoutTask = new Runnable() {

        @Override
        public void run() {
            DebugLog.logVerbose("queryBandSleepTimeout");
            AnalyticsTracker.trackTcm("QUERY_BAND_SLEEP_TIMEOUT");
            runNextCpc();
        }
    };

    /**
     * Passes the old and new sleep times from the band to ManualSleepAnalyzer; cpcCallback
     * continues the loop when it reports 200 or 400.
     */
    private void runBandCpc(int[] oldST, int[] newST) {
        ManualSleepAnalyzer offlineAnalyzer = new ManualSleepAnalyzer(getApplicationContext(), cpcCallback);
        offlineAnalyzer.startAnalysis("huawei", oldST, newST, false, false);
    }

    /**
     * GOT_BAND_SLEEPTIME with both arrays removes the entry whose start equals the old start; on a
     * match the timeout is cancelled and band-based analysis runs, otherwise the armed timeout
     * moves the loop on. With either array missing the loop is re-entered. OUT_OF_RANGE and
     * NO_BAND both cancel the timeout and go to the next entry.
     */
    private BroadcastReceiver sleepTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.BandService.GOT_BAND_SLEEPTIME".equals(intent.getAction())) {
                int[] oldST = intent
                        .getIntArrayExtra("OldSleepTime");
                int[] newST = intent
                        .getIntArrayExtra("NewSleepTime");
                if (oldST != null && newST != null) {
                    AnalyticsTracker.trackTcmMessage("GOT_BAND_SLEEPTIME",
                            "oldTime:" + oldST[0] + "," + oldST[1] + "newTime:" + newST[0] + "," + newST[1]);
                    boolean removed = removeSleepRecord(oldST);
                    if (removed) {
                        timerHandler.removeCallbacks(queryTimeoutTask);
                        runBandCpc(oldST, newST);
                    }
                } else {
                    analyseSleepRrList();
                }
            } else if ("com.kiipo.BandService.BAND_SLEEPTIME_OUT_OF_RANGE"
                    .equals(intent.getAction())
                    || "com.kiipo.BandService.GOT_NO_BAND_SLEEPTIME".equals(
                    intent.getAction())) {
                int[] oldST = intent
                        .getIntArrayExtra("OldSleepTime");
                if (oldST != null && oldST.length == 2) {
                    AnalyticsTracker.trackTcmMessage("GOT_NO_BAND_SLEEPTIME", "oldTime:" + oldST[0] + "," + oldST[1]);
                }
                timerHandler.removeCallbacks(queryTimeoutTask);
                runNextCpc();
            }
        }
    };

    /**
     * Pops the head of sleepRrRecList, drops the suspects overlapping it and runs CPC on its
     * record; otherwise pops one suspect without analysis and queries the next. With both lists
     * empty it does nothing.
     */
    private void runNextCpc() {
        DebugLog.logVerbose("getRecordDataAndRunCpcAnalysis,mSleepRrRecList.size()="
                + sleepRrRecList.size()
                + ",mSuspectSleepRrRecList.size()="
                + suspectSleepRrRecList.size());
        if (sleepRrRecList.size() > 0) {
            SleepRange rec = sleepRrRecList.remove(0);
            removeOverlappingSuspects(rec);
            analyseCpc(rec.rrList);

        } else if (suspectSleepRrRecList.size() > 0) {
            suspectSleepRrRecList.remove(0);
            analyseSleepRrList();
        }
    }

    /**
     * Settles the row from getMinSleepId before a newer report is stored. If its sleeping time
     * differs from the new report's by more than 3600, the old row is finalised with the current
     * time and a sync is flagged; otherwise it is deleted and the new report takes its place.
     * Example: new 20000 and stored 18000 differ by 2000, so it is deleted; stored 15000 differs
     * by 5000 and is finalised.
     */
    private void replaceRtSleepReport(final SleepReportContent rtSleepReport) {
        long mostRecentSleep = ProviderQueries.getMinSleepId(getApplication());
        if (mostRecentSleep != 0) {
            int[] sleepTimes = ProviderQueries.getSleepTimesById(this,
                    mostRecentSleep);
            DebugLog.logVerbose("_id:" + mostRecentSleep + ",sleeptime:"
                    + sleepTimes[0] + ",sleepOffTime:" + sleepTimes[1]);
            if (Math.abs(rtSleepReport.sleepingTime - sleepTimes[0]) > 3600) {
                // Turn the old one
                int current = DateUtils.currentUnixTime();
                ContentDbHelper.updateSlpReport(getApplication(),
                        mostRecentSleep, current);
                AccountHelper.updateSleepReportTimestamp(getApplication(), current);
                recordsInserted = true;
            } else {
                // Replace the old one with the new one
                ContentDbHelper.deleteSlpReportById(getApplication(),mostRecentSleep);
            }
            rtSleepReportId = 0;
        }
    }

    /**
     * CPC runs on a worker thread. A report whose sleepOffTime is more than 10800 before now
     * counts as completed and is saved at once; the rest are in progress and only the last one is
     * kept as the live report. Example: now 100000, off 85000 gives 15000, completed; off 95000 is
     * in progress. The thread always ends with cpcHandler 1, which continues the loop.
     */
    private void analyseCpc(final RecordSession record) {
        if (record != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<SleepReportContent> result = runCpcAnalysis(record);
                    SleepReportContent lastOnline = null;
                    SleepReportContent lastOnDevice = null;
                    int inserted = 0;
                    int highestTimeStamp = 0;
                    int current = DateUtils.currentUnixTime();
                    if (result != null) {
                        for (SleepReportContent rt : result) {
                            if (rt != null) {
                                if ((current - rt.sleepOffTime) > 10800) {
                                    // Completed sleep report
                                    if (lastOnline == null) {
                                        lastOnline = rt;
                                    }
                                    if (saveSleepReport(rt)) {
                                        inserted++;
                                        if (rt.timeStamp > highestTimeStamp) {
                                            highestTimeStamp = rt.timeStamp;
                                        }
                                    }
                                } else {
                                    // Sleep report still in progress
                                    lastOnDevice = rt;
                                }
                                AnalyticsTracker.trackTcmMessage("NEW-SLEEP-REPORT",
                                        rt.toSimpleString());
                            }
                        }
                    }
                    // Only when a completed report was saved with a positive timestamp: the
                    // temporary-sleep upload flag is cleared and the account timestamp updated.
                    if (highestTimeStamp > 0) {
                        recordsInserted = true;
                        SharePreference.setUploadTempSleep(getApplication(), false);
                        replaceRtSleepReport(lastOnline);
                        AccountHelper.updateSleepReportTimestamp(
                                getApplication(), highestTimeStamp);
                    }
                    // The live report replaces the previous live row: rows around its start are
                    // deleted, then it is merged into a stored report with the same start
                    // (uploading the merged row if a merge happened) or uploaded and inserted as
                    // new. rtSleepReportId ends on the live row, falling back to getMinSleepId
                    // when the insert fails.
                    if (lastOnDevice != null) {
                        replaceRtSleepReport(lastOnDevice);
                        int deleted = ContentDbHelper.deleteSlpReportsInRange(
                                getApplication(), lastOnDevice.sleepingTime,
                                1800);
                        DebugLog.logVerbose("delete same startTime report count:"
                                + deleted);
                        int mergeResult = mergeSleepReport(lastOnDevice.toRtFormat());
                        if (mergeResult >= 0) {
                            if (mergeResult > 0) {
                                SlpReportData slpData = ProviderQueries.
                                        getLatestSleepReport(getApplication());
                                slpData.setTimestamp(lastOnDevice.getTimeStamp());
                                uploadTempSleepReport(new SlpReportData[]{slpData});
                            }
                            rtSleepReportId = ProviderQueries.getMinSleepId(getApplication());
                        } else {
                            uploadTempSleepReport(new SlpReportData[]{new SlpReportData(lastOnDevice)});
                            rtSleepReportId = ContentDbHelper.insertSleepReport(getApplication(), lastOnDevice.toRtFormat());
                            if (rtSleepReportId > 0) {
                                inserted++;
                            } else {
                                rtSleepReportId = ProviderQueries.getMinSleepId(getApplication());
                            }
                        }
                    }
                    if (highestTimeStamp > 0 || lastOnDevice != null) {
                        ViewLevelManager
                                .updateSleepViewLevel(getApplication());
                    }
                    AnalyticsTracker.trackTcmMessage("SLEEP-REPORT",
                            "inserted:" + inserted + ",mRtSlpReport_id:"
                                    + rtSleepReportId);
                    // arg1 is the number of queued sleep entries left; arg2 is always 0 here.
                    cpcHandler.obtainMessage(1,
                            sleepRrRecList.size(), 0, null).sendToTarget();
                }
            });
            t.start();
        } else {
            // no record then keep analyzing sleepRrRecList
            analyseSleepRrList();
        }
    }

    /**
     * Rows within 1800 of the report's start are deleted through deleteSlpReportsInRange before
     * the merge attempt; with no stored report to merge into (-1) the report is inserted. Returns
     * true when a row was inserted or merged.
     */
    private boolean saveSleepReport(SleepReportContent rt) {
        int count = ContentDbHelper.deleteSlpReportsInRange(getApplication(),
                rt.sleepingTime, 1800);
        DebugLog.logVerbose("delete same startTime report count:" + count);
        int result = mergeSleepReport(rt);
        if (result < 0) {
            long row = ContentDbHelper.insertSleepReport(getApplication(), rt);
            return row > 0;
        } else {
            return result > 0;
        }
    }

    /**
     * Returns -1 when no stored report has this start time, 1 when a combined report was inserted
     * and the old row deleted, and 0 otherwise. A merge is tried only when the new end is more
     * than 600 past the stored end and the combined report keeps the stored start. Example: stored
     * end 30000, new end 30500 returns 0; new end 30700 tries a merge.
     */
    private int mergeSleepReport(SleepReportContent rt) {
        SleepReportContent oldSleepReport = ProviderQueries.getSleepReportContent(getApplication(), rt.sleepingTime);
        if (oldSleepReport != null) {
            if ((rt.sleepOffTime - oldSleepReport.sleepOffTime) > 600) {
                Application app = getApplication();
                SleepReportContent newSleepReport = new SleepReportContent(
                        oldSleepReport, rt);
                if (newSleepReport.sleepingTime == oldSleepReport.sleepingTime) {
                    // The old row id is read before the insert, so this lookup by start time
                    // cannot return the row about to be inserted.
                    long oldRtSlpId = ProviderQueries.
                            getFirstRecordId(app, oldSleepReport.sleepingTime);
                    long newRtSlpId = ContentDbHelper.insertSleepReport(app, newSleepReport);
                    if (newRtSlpId > 0) {
                        ContentDbHelper.deleteSlpReportById(app, oldRtSlpId);
                        return 1;
                    }
                }
            }
            return 0;
        }
        // Old sleep report not found
        return -1;
    }

    /**
     * Finalises the live report once its sleep-off time is more than 10800 before current: the row
     * gets a fresh currentUnixTime stamp rather than the argument, the account timestamp is
     * updated, the id is cleared and a sync requested. A row without both times also clears the
     * id. Returns false only while the report is still recent.
     */
    private boolean turnRtSleepReport(int current) {
        int[] sleepTimes = ProviderQueries.getSleepTimesById(
                AnalysisService.this, rtSleepReportId);
        DebugLog.logVerbose("_id:" + rtSleepReportId + ",sleeptime:"
                + sleepTimes[0] + ",sleepOffTime:" + sleepTimes[1]);
        if (sleepTimes[0] != 0 && sleepTimes[1] != 0) {
            if ((current - sleepTimes[1]) > 10800) {
                AnalyticsTracker.trackTcmMessage("TURN_RTSLEEP_COMPLETE",
                        "mRtSlpReport_id:" + rtSleepReportId);
                current = DateUtils.currentUnixTime();
                ContentDbHelper.updateSlpReport(getApplication(),
                        rtSleepReportId, current);
                AccountHelper.updateSleepReportTimestamp(getApplication(), current);
                rtSleepReportId = 0;
                // After Turn Rt, request Sync
                TcmSyncAdapter.requestSync(getApplication());
                return true;
            } else {
                return false;
            }
        } else {
            rtSleepReportId = 0;
            return true;
        }
    }

    /**
     * Start: -1 is always taken, otherwise only a later start replaces the stored one. End: a
     * later end or -1 replaces it. Example: stored 100 to 500, call (100, 600) keeps the start,
     * sets end 600, true; then (150, 400) sets start 150, true; then (120, 550) changes nothing,
     * false.
     */
    private boolean updateSleepRange(int start, int end) {
        boolean changed;
        if (start <= sleepStart && start != -1) {
            changed = false;
        } else {
            sleepStart = start;
            changed = true;
        }
        if (end > sleepEnd || end == -1) {
            sleepEnd = end;
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the reports only when generateReports gives a positive count. Zero reports post
     * cpcHandler -3, and a negative count or a failed analyzeRecord posts -2; both only log, and
     * the null return makes analyseCpc save nothing before continuing the loop.
     */
    private List<SleepReportContent> runCpcAnalysis(RecordSession record) {
        SleepTimeAnalyzer analyzer = new SleepTimeAnalyzer(
                0.001F,
                1, 1);

        boolean success = analyzer.analyzeRecord(record);
        if (success) {
            int size = analyzer.generateReports(false);
            int processTime = (int) analyzer.getElapsedMillis();
            DebugLog.logVerbose("CPC processTime:" + processTime / 1000);
            AnalyticsTracker.trackTcmMessage("CPC_ANALYSIS_DONE", "ReportCounts:"
                    + size + ",ProcessTime" + processTime);
            cpcExecuted = true;
            if (size > 0) {
                return analyzer.getReports();
            } else if (size == 0) {
                cpcHandler.obtainMessage(-3, 0, 0, null).sendToTarget();
            } else if (size < 0) {
                cpcHandler.obtainMessage(-2, 0, -1, null).sendToTarget();
            }
        } else {
            cpcHandler.obtainMessage(-2, 0, -1, null).sendToTarget();
        }
        return null;
    }

    private void incAnalysisCount(String source) {
        DebugLog.logVerbose("incAnalysisCount:" + source);
        synchronized (analysisLock) {
            pendingAnalysis++;
        }
    }

    private void decAnalysisCount() {
        synchronized (analysisLock) {
            pendingAnalysis--;
        }
    }

    /**
     * A completion with the count already at 0 is ignored. The one that brings it to 0 runs the
     * closing steps: the buffer's RR start page and the real-time relax start time (0 without an
     * index) go to preferences, and if either setter reports a change, raw data is rebuilt from
     * that page and the page is added to the broadcast. Then a sync follows if rows were inserted,
     * foreground and state are cleared, and an unbound service stops.
     */
    private void onAnalysisComplete(String source) {
        DebugLog.logVerbose("analysisComplete from:" + source);
        if (pendingAnalysis > 0) {
            decAnalysisCount();
            DebugLog.logVerbose("analysisComplete, waiting:" + pendingAnalysis);
            if (pendingAnalysis == 0) {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE");
                int startPageIndex = rtBuffer.getRtRrRecStartPageIndex();
                boolean pageIndexChanged = SharePreference.setRtRecStartIndex(context,
                        startPageIndex);
                RtRelaxIndex rtRelaxIndex = rtBuffer.getRtRelaxIndex();
                boolean startTimeChanged = SharePreference.setRtRecStartTime(context,
                        rtRelaxIndex != null ? rtRelaxIndex.starttime : 0);
                DebugLog.logVerbose("rrPageIndexChanged:" + pageIndexChanged + ",rrStartTimeChanged:"
                        + startTimeChanged);
                if (pageIndexChanged || startTimeChanged) {
                    remakeRawData(context, startPageIndex);
                    intent.putExtra("RRPAGESTART", startPageIndex);
                }
                if (recordsInserted) {
                    AnalyticsTracker.trackTcm("ANALYSIS-REQUESTSYNC");
                    TcmSyncAdapter.requestSync(context);
                    recordsInserted = false;
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                DebugLog.logVerbose(rtBuffer.toString());
                AnalyticsTracker.trackTcmMessage("SERVICE-ANALYSIS_COMPLETE", rtBuffer.toShortString());
                setForegroundState(false);
                setState(0);
                if (!bound) {
                    stopSafely();
                }
            }
        }
    }

    // Re-processes the stored pages from the given start page into raw data.
    private void remakeRawData(Context context, int startPageIndex) {
        // With no pages from startPageIndex nothing is parsed or deleted;
        // RecordParser.splitSegments returns int pairs used as the first and last page of each
        // segment.
        List pageIndexes = ProviderQueries.getRawPagesFrom(context, startPageIndex);
        if (pageIndexes.size() > 0) {
            for (Iterator iterator = RecordParser.splitSegments(pageIndexes).iterator(); iterator.hasNext();) {
                int[] range = (int[]) iterator.next();
                // Ranges whose first page already has a record are skipped. The pages before
                // startPageIndex are still deleted afterwards.
                if (!ProviderQueries.hasRecordAt(context, range[0])) {
                    List<PageBuffer> pages = ProviderQueries.getPages(context, range[0], range[1]);
                    if (pages.size() > 0) {
                        // Each segment gets its own DataProcessor and PageList; parsed sessions
                        // arrive in rrAnalysisCallback, which stores them.
                        DataProcessor processor = new DataProcessor(rrAnalysisCallback);
                        PageList pageList = new PageList();
                        for (PageBuffer page : pages) {
                            pageList.addPage(page);
                        }
                        processor.parseFile(pageList);
                    }
                }
            }
            ContentDbHelper.deleteRecordsByKey(context, startPageIndex);
        }
    }

    /**
     * Runs the relax job's messages on the service's thread; code 200 is the only one that ends
     * the job.
     */
    private Handler relaxHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    DebugLog.logVerbose("AvgHrRelaxAnalysis is Processing");
                    sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_RELAXPROCESSING");
                    showNotification(getString(R.string.relax_processing),
                            null, -1, true);
                    break;
                case 1:
                    Intent intent = new Intent("com.kiipo.AnalysisService.ACTION_RELAXANALYSISDONE");
                    intent.putExtra("RELAXRSLT", msg.arg1);
                    intent.putExtra("RELAXTIME", msg.arg2);
                    LocalBroadcastManager.getInstance(AnalysisService.this)
                            .sendBroadcast(intent);
                    // obj is set only for the real-time index, which starts analyseRtRelax;
                    // per-record results only broadcast progress.
                    if (msg.obj != null) {
                        sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_GOT_RTRELAXRESULT");
                        analyseRtRelax((RtRelaxIndex) msg.obj);
                    }
                    break;
                case -1:
                    // arg2 -2 means there was no real-time record; -1 means the analyzer returned
                    // no index for a record, reported with its position in RELAXRSLT.
                    if (msg.arg2 == -2) {
                        DebugLog.logVerbose("RelaxIndex analysis: NORTDATA_TO_ANALYSIS");
                        sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_RTRELAXCOMPLETE");
                    } else if (msg.arg2 == -1) {
                        DebugLog.logVerbose("RelaxIndex analysis error: DATA_NOT_ENOUGH");
                        Intent error = new Intent("com.kiipo.AnalysisService.ACTION_RELAXANALYSISDONE");
                        error.putExtra("RELAXRSLT", msg.arg1);
                        LocalBroadcastManager.getInstance(AnalysisService.this)
                                .sendBroadcast(error);
                    }
                    break;
                case 200:
                    AnalyticsTracker.trackTcmMessage("ANALYSIS-RELAX_COMPLETE",
                            "Analysed:" + msg.arg1 + ",Inserted:" + msg.arg2);
                    rtBuffer.setRrRecListAnalysed();
                    sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_RELAXANALYSCOMPLETE");
                    // arg2 is the count of valid indexes from completed records; with none, the
                    // processing notification is cancelled instead of replaced.
                    if (msg.arg2 > 0) {
                        showNotification(getString(R.string.relax_completed),
                                null, 0, false);
                    } else {
                        cancelNotification();
                    }
                    // Suspects queued during this relax run start a sleep run here when none is
                    // active.
                    if (!cpcRunning && suspectSleepRrRecList.size() > 0) {
                        analyseSleepRrList();
                    }
                    onAnalysisComplete("AvgHrRelaxAnalysis");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Runs the sleep job's messages: 0 starts the run, 1 follows each analyseCpc, negative codes
     * report errors, and 200 ends the run.
     */
    private Handler cpcHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    DebugLog.logVerbose("CPC is Processing");
                    sendLocalBroadcast("com.kiipo.AnalysisService.ACTION_CPCPROCESSING");
                    showNotification(getString(R.string.cpc_processing),
                            null, -1, true);
                    break;
                case -1:
                    DebugLog.logVerbose("CPC analysis error:" + msg.arg2);
                    Intent msgIntent = new Intent("com.kiipo.AnalysisService.ACTION_CPCPROCESS_DONE");
                    msgIntent.putExtra("CPCRSLT", msg.arg1);
                    LocalBroadcastManager.getInstance(AnalysisService.this)
                            .sendBroadcast(msgIntent);
                    showNotification(
                            getString(R.string.cpc_failed),
                            getString(R.string.cpc_failed_error, msg.arg2), 0,
                            false);
                    break;
                case -4:
                    DebugLog.logVerbose("Sleep Time not change");
                    break;
                case -3:
                    DebugLog.logVerbose("No Sleep in this Record");
                    break;
                case -2:
                    DebugLog.logVerbose("Set RR Data Error");
                    break;
                case 1:
                    // The next loop step is started before the result broadcast; with the arg2 of
                    // 0 that analyseCpc posts, the broadcast is ACTION_GOT_RTSLPREPORT.
                    analyseSleepRrList();
                    if (msg.arg2 > 0) {
                        msgIntent = new Intent("com.kiipo.AnalysisService.ACTION_CPCPROCESS_DONE");
                    } else {
                        msgIntent = new Intent("com.kiipo.AnalysisService.ACTION_GOT_RTSLPREPORT");
                    }
                    msgIntent.putExtra("CPCRSLT", msg.arg1);
                    LocalBroadcastManager.getInstance(AnalysisService.this)
                            .sendBroadcast(msgIntent);
                    break;
                case 200:
                    AnalyticsTracker.trackTcmMessage("ANALYSIS-CPC_COMPLETE",
                            "SleepStart:" + msg.arg1 + ",SleepEnd:" + msg.arg2 + ",mCpcAnalysisExecuted:" + cpcExecuted);
                    // msg.arg1: sleepStart
                    if (cpcRunning) {
                        cpcRunning = false;
                        // msg.arg2: sleepEnd
                        if (cpcExecuted) {
                            rtBuffer.setSlpRecListAnalysed(msg.arg1, msg.arg2);
                        }
                        // A live report left from an earlier run is checked for finalising at the
                        // end of each run.
                        if (rtSleepReportId > 0) {
                            turnRtSleepReport(DateUtils.currentUnixTime());
                        }
                        Intent intent = new Intent("com.kiipo.AnalysisService.ACTION_CPCANALYSCOMPLETE");
                        intent.putExtra("SLPSTART", msg.arg1);
                        intent.putExtra("SLPEND", msg.arg2);
                        LocalBroadcastManager.getInstance(AnalysisService.this)
                                .sendBroadcast(intent);
                        showNotification(getString(R.string.cpc_completed),
                                null, 0, false);
                        onAnalysisComplete("SleepReport");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    private List<SleepRange> sleepRrRecList = new ArrayList<SleepRange>();
    private List<SleepRange> suspectSleepRrRecList = new ArrayList<SleepRange>();

    /**
     * A start/end pair plus the record to run CPC on; the record is null for suspect ranges.
     */
    private class SleepRange {
        public int[] range;
        public SleepRecord rrList;

        public SleepRange(int start, int end, SleepRecord rrRec) {
            this.range = new int[]{start, end};
            this.rrList = rrRec;
        }

        /**
         * Closed intervals: [100,200] and [200,300] overlap because both contain 200, while
         * [100,199] and [200,300] do not.
         */
        public boolean overlaps(SleepRange sleeping) {
            return (sleeping.range[0] <= range[1] && sleeping.range[1] >= range[0]);
        }
    }

    /**
     * Connecting starts the sleep loop, so entries queued while the bind was pending are picked up
     * on connect.
     */
    private ServiceConnection bandConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bandBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.logVerbose("BandService connected");
            bandBinder = (BandService.LocalBinder) service;
            analyseSleepRrList();
        }
    };

    /**
     * Only for kit mode 2 or above. The service is started first because bindService with flags 0,
     * lacking BIND_AUTO_CREATE, does not create it; returns whether the bind was accepted.
     */
    private boolean bindBandService() {
        if (SharePreference.getKitMode(getApplicationContext()) >= 2) {
            Intent intent = new Intent(this, BandService.class);
            startService(intent);
            DebugLog.logVerbose("Binding to the BandService...");
            return bindService(intent, bandConnection, 0);
        } else {
            return false;
        }
    }

    /**
     * Receives the parse results of remakeRawData; only onRead and onBlocks act. Records with
     * average heart rate below 20 are only logged, and the others go to saveEcgRawData, with an
     * analytics event when it reports a save.
     */
    DataProcessor.Listener rrAnalysisCallback = new DataProcessor.Listener() {
        @Override
        public void onCode(int state) {
        }

        @Override
        public void onRead(int pageIndex, int totalPages, RecordSession rr) {
            EcgRecordSaver saver = new EcgRecordSaver(getApplication());
            SleepRecord record = new SleepRecord(rr, false);
            int avgHr = record.getAvgHr();
            if (avgHr < 20) {
                DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);
            } else if (saver.saveEcgRawData(record)) {
                AnalyticsTracker.trackTcmMessage(
                        "ANALYSIS_REMAKE_RAWDATA",
                        "RecTimeStamp:" + rr.getFirstHeader().startTime + "pageCount:" + rr.getHeaderList().size());
            }
        }

        @Override
        public void onBlocks(List<RecordSession> recList) {
            EcgRecordSaver saver = new EcgRecordSaver(getApplication());
            for (RecordSession rr : recList) {
                SleepRecord record = new SleepRecord(rr, false);
                int avgHr = record.getAvgHr();
                if (avgHr < 20) {
                    DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);
                } else if (saver.saveEcgRawData(record)) {
                    AnalyticsTracker.trackTcmMessage(
                            "ANALYSIS_REMAKE_RAWDATA",
                            "RecTimeStamp:" + rr.getFirstHeader().startTime + "pageCount:" + rr.getHeaderList().size());
                }
            }
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onEcgRecords(List<EcgRecord> recordList) {
        }

        @Override
        public void onRecords(List<RecordHeaderInfo> recordHdrList) {
        }

        @Override
        public void onAccRecords(List<AccRecord> recordList) {
        }
    };

    /**
     * Runs when the network is up or when RawDataUploader reports an upload already running. An
     * account and a cached token are both needed for the sync, and uploadHandler receives message
     * 0 either way.
     */
    private void syncData() {
        if (NetworkDialogs.isNetworkAvailable(this) || RawDataUploader.isUploading()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Account account = AccountHelper.getCurrentAccount(getApplication());
                    AccountManager manager = AccountManager.get(AnalysisService.this);
                    if (account != null) {
                        String authToken = manager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                        if (authToken != null) {
                            RawDataUploader uploader = new RawDataUploader(AnalysisService.this, account);
                            uploader.syncRawData();
                        }
                    }
                    uploadHandler.obtainMessage(0, 0, 0, null).sendToTarget();
                }
            });
            t.start();
        }
    }

    /**
     * Statuses 200 and 400 end a ManualSleepAnalyzer run and continue the loop; the other statuses
     * only log.
     */
    private ManualSleepAnalyzer.StatusListener cpcCallback = new ManualSleepAnalyzer.StatusListener() {

        @Override
        public void onStatus(int status) {
            switch (status) {
                case 1:
                    DebugLog.logVerbose("ManualCpcAnalysis success");
                    break;
                case -1:
                    DebugLog.logVerbose("ManualCpcAnalysis failed");
                    break;
                case 2:
                    DebugLog.logVerbose("ManualCpcAnalysis request clear buffer");
                    break;
                case 0:
                    DebugLog.logVerbose("ManualCpcAnalysis processing");
                    break;
                case 200:
                case 400:
                    DebugLog.logVerbose("ManualCpcAnalysis:" + status);
                    analyseSleepRrList();
                    break;
                default:
                    break;
            }
        }
    };

    /************************ For Relax Index Batch Upload **********************/
    private void uploadTempRelaxIndex(final RelaxIndex[] indexes) {
        // The pending flag is set first so it stays set when offline or when the upload fails;
        // only a successful response clears it, as does a later save in analyseRelaxIndex. Any
        // exception leaves resp null and the status sent to uploadHandler at 0.
        SharePreference.setUploadTempRi(this, true);
        if (!NetworkDialogs.isNetworkAvailable(this)) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseBasic resp = null;
                Account account = AccountHelper.getCurrentAccount(getApplication());
                AccountManager manager = AccountManager.get(AnalysisService.this);
                if (account != null) {
                    String authToken = manager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                    if (authToken != null) {
                        ServerApiSyncData api = new ServerApiSyncData();
                        api.setToken(authToken);
                        try {
                            resp = api.uploadTempRelaxIndex(account.name, indexes);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                int status = 0;
                if (resp != null) {
                    status = resp.errcode;
                    if (resp.isSucceed()) {
                        SharePreference.setUploadTempRi(AnalysisService.this, false);
                    }
                }
                uploadHandler.obtainMessage(1, status, 0, null).sendToTarget();
            }
        });
        t.start();
    }

    /************************ For SleepReport Batch Upload **********************/
    private void uploadTempSleepReport(final SlpReportData[] reports) {
        // Same pattern as uploadTempRelaxIndex with the sleep flag, which analyseCpc also clears
        // when it saves completed reports.
        SharePreference.setUploadTempSleep(this, true);
        if (!NetworkDialogs.isNetworkAvailable(this)) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseBasic resp = null;
                Account account = AccountHelper.getCurrentAccount(getApplication());
                AccountManager manager = AccountManager.get(AnalysisService.this);
                if (account != null) {
                    String authToken = manager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                    if (authToken != null) {
                        ServerApiSyncData api = new ServerApiSyncData();
                        api.setToken(authToken);
                        try {
                            resp = api.uploadTempSleepReport(account.name, reports);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                int status = 0;
                if (resp != null) {
                    status = resp.errcode;
                    if (resp.isSucceed()) {
                        SharePreference.setUploadTempSleep(AnalysisService.this, false);
                    }
                }
                uploadHandler.obtainMessage(2, status, 0, null).sendToTarget();
            }
        });
        t.start();
    }
}
