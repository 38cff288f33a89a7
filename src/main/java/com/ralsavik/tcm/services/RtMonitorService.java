/*
 * Runs a Bluetooth LE session with a recording device, reads its RR, ACC and ECG flash data,
 * stores each page in the content database and passes the parsed records to AnalysisService.
 * Incoming notifications are queued and replayed on the main handler into DeviceControl, whose
 * events arrive through connectionListener and readFlashListener. RR pages collect in flashBuffer
 * and other page types in two alternating PageLists; DataProcessor parses them and reports to
 * recordParseListener or unCompleteListener, which feed the analysis binder. Outgoing commands
 * pass through send(), where shouldPauseFor may hold flash reads until analysis is bound and idle.
 * Flash reads wait for the analysis binder, and parseState keeps parses from overlapping.
 */
package com.ralsavik.tcm.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.CommandQueue;
import com.ralsavik.at202.flash.DeviceController;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.FileHeader;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.RecordHeaderInfo;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.control.DataProcessor;
import com.ralsavik.at202.control.DeviceControl;
import com.ralsavik.at202.control.FlashRecordReader;
import com.ralsavik.at202.control.TaskQueue.Task;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.DeviceManager;
import com.ralsavik.at202.nordicble.DeviceManagerCallbacks;
import com.ralsavik.at202.nordicble.UARTService;
import com.ralsavik.at202.nordicble.UartDeviceManager;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.notifications.NotificationHelper;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * As the CommandQueue.CommandSender, every command DeviceControl issues passes through send(), so
 * connection checks and pause rules sit in one place.
 */
public class RtMonitorService extends UARTService implements CommandQueue.CommandSender {

    /**
     * Static, so the value is kept between service instances in the same process. 0 means no
     * real-time record start is known. onRealtimeRr, onPage and the DB reloads set it, leaving
     * recording clears it, and clients read it through the binder.
     */
    private static int rtRecordStartTime;
    /**
     * Chooses which of primaryBuffer and secondaryBuffer is active. parseBuffer flips it before
     * parsing, so pages added during a parse go to the other list.
     */
    private boolean usePrimaryBuffer;
    private PageList primaryBuffer;
    private PageList secondaryBuffer;
    /**
     * Holds RR pages from the device or reloaded from the database until parseFlashBuffer parses
     * and clears them. The ACTION_BUFFERREADY reload only runs while it is empty.
     */
    private PageList flashBuffer;
    private AnalysisService.LocalBinder analysisBinder;
    private Context appContext;
    private DataProcessor flashParser;
    private NotificationManager notificationManager;
    private DeviceControl protocolController;
    /**
     * Two Unix times, the start and end of the stored RR record range, read from the provider.
     * isWithinRecordRange checks pages against it, and onPage widens it.
     */
    private int[] recordTimeIndex;
    /**
     * Built without a looper during service construction, so it uses the main thread's looper. The
     * packet runnables, timers and scan timeout all run there.
     */
    private Handler handler = new Handler();
    /**
     * Vector methods are synchronized, so packets can be added while a runnable removes them, and
     * they are replayed in arrival order.
     */
    private Vector<byte[]> rrPacketQueue = new Vector();
    private Vector<byte[]> accPacketQueue = new Vector();
    /**
     * Held around each bleManager.send so that only one write is issued at a time.
     */
    private Object analysisLock = new Object();
    /**
     * Set when RR records were parsed but analysis has not finished. onRawData starts analysis
     * while it is set, and ACTION_ALLANALYSCOMPLETE clears it.
     */
    private boolean pendingAnalysis = false;
    /**
     * Whether real-time RR streaming is wanted. Change it through setShouldTurnOnRr so
     * DeviceControl gets the new mode.
     */
    private boolean shouldTurnOnRr = false;
    /**
     * Set by setWaveStream. While true, incoming data also goes to the superclass handler, and
     * flash reads pause while the device records.
     */
    private boolean rawEcgEnabled = false;
    // Set when a partially written ACC page was read and has to be parsed again
    private boolean needEcgReload = false;
    /**
     * Result of bindService, checked in onDestroy so unbindService is only called after a bind was
     * accepted.
     */
    private boolean analysisBound = false;
    // Set when flash reading was skipped because the analysis service was not bound yet
    private boolean analysisDirty = false;
    /**
     * When set by a client, onUnbind does not schedule the automatic stop.
     */
    private boolean skipAutoStop = false;
    private int latestFwVer;
    /**
     * 3 while a DataProcessor parse is running and 0 otherwise. parseFlashBuffer and parseBuffer
     * refuse to start while it is 3.
     */
    private int parseState = 0;
    private final Object rrLock = new Object();
    /**
     * The last 20 real-time RR intervals, oldest first. Both writers and getMedianRr hold rrLock.
     */
    private List<Integer> rrHistory = new ArrayList<>();
    /**
     * Scratch array for sorting; 20 slots match the cap on rrHistory.
     */
    private int[] sortedRrBuffer = new int[20];
    private final BleProfileService.LocalBinder binder = new ServiceBinder();

    /**
     * Of the actions registered in registerStatusReceiver, only the four compared here do
     * anything; the others reach no branch.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE".equals(intent.getAction())) {
                pendingAnalysis = false;
                // Reloaded so isWithinRecordRange sees the range the finished analysis stored.
                recordTimeIndex = ProviderQueries.getRecordTimeIndex(appContext);
                DebugLog.log("mCurRecordTimeIndex:" + recordTimeIndex[0] + ":" + recordTimeIndex[1]);
                // Replaces any download progress notification with the plain ongoing one at
                // progress 0.
                showNotification(getString(R.string.service_ongoing),
                        getString(R.string.service_ongoing_note),
                        0,
                        true);
            } else if ("com.kiipo.AnalysisService.ACTION_BUFFERREADY".equals(intent
                    .getAction())) {
                boolean needReload = false;
                // Pages are only reloaded into an empty buffer. An RR start page of 0 means none
                // is recorded, so all stored pages are loaded; otherwise only those after the
                // analysis end page, and the real-time start comes from the start page's stored
                // time.
                if (flashBuffer.getPageCount() == 0 && analysisBinder != null) {
                    int rtRecStartIndex = analysisBinder.getRrStartPage();
                    if (rtRecStartIndex == 0) {
                        needReload = loadAllDbRrPagesToBuffer();
                    } else {
                        needReload = loadPartialDbRrPagesToBuffer();
                        rtRecordStartTime = ProviderQueries.getLastStartTime(appContext, rtRecStartIndex);
                    }
                }
                // When nothing was reloaded, the manual sleep end is applied and any RR read
                // deferred in onRawData is resumed.
                if (needReload) {
                    parseFlashBuffer();
                } else {
                    applyManualSleepEnd();
                    if (analysisDirty) {
                        analysisDirty = false;
                        // Restarts the RR read that onRawData dropped while the analysis binder
                        // was missing.
                        protocolController.requestRrRange();
                    }
                }
            } else if ("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF".equals(intent.getAction())) {
                AnalyticsTracker.trackTcm("SERVICE-STOP_SERVICE(FORCE)");
                // Force stop order: drop the link, reset DeviceControl without reconnecting, stop
                // AnalysisService, store the current time as the RR read time, then stopSelf.
                if (isConnected()) {
                    bleManager.disconnect();
                }
                protocolController.restart(false);
                if (analysisBinder != null) {
                    analysisBinder.stopServiceSafely();
                }
                SharePreference.setReadRrTime(appContext, DateUtils.currentUnixTime());
                stopServiceNow("Force to stop service");
            } else if ("com.kiipo.ManualCpcAnalysis.ACTION_CLEAR_RTBUFFER".equals(intent.getAction())) {
                applyManualSleepEnd();
            }
        }
    };

    /**
     * Results are only logged by device name; nothing here connects. With the report delay set in
     * startScan, results come in batches, so onScanResult stays empty.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("BleName", String.valueOf(sr.getScanRecord().getDeviceName()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * Posted 3 s after Bluetooth is enabled. It does nothing when reconnecting is disabled or a
     * connection attempt is already running.
     */
    Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            if (reconnectEnabled && !connecting) {
                connect();
            }
        }
    };


    /**
     * Posted 3 s after the last client unbinds. If a client rebinds first, bound is true and
     * nothing happens; tryStopService itself still declines while the device is busy.
     */
    Runnable stopServiceRunnable = new Runnable() {

        @Override
        public void run() {
            if (!bound) {
                tryStopService();
            }
        }
    };
    private boolean scanning;

    /**
     * The binder is kept in analysisBinder and set to null on disconnect. That is why every use
     * elsewhere checks for null first.
     */
    private ServiceConnection analysisConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.log("AnalysisService onServiceConnected");
            AnalyticsTracker.trackTcm("SERVICE-Analysis_Connected");
            analysisBinder = (AnalysisService.LocalBinder) service;
            // protocolController is created in onCreate before any bind, so device info can be
            // passed as soon as the connection arrives.
            analysisBinder.setDataSource(protocolController.getDeviceInfo());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.log("AnalysisService onServiceDisconnected:" + name.toShortString());
            AnalyticsTracker.trackTcmMessage("SERVICE-Analysis_Disconnected", "Killed by system");
            analysisBinder = null;
        }
    };

    /**
     * Each post drains the whole queue, so a later run may find it empty and do nothing. Packets
     * reach onPacket on the main thread in the order they were added.
     */
    Runnable rrPacketRunnable = new Runnable() {

        @Override
        public void run() {
            while (rrPacketQueue.size() > 0) {
                protocolController.onPacket((byte[]) rrPacketQueue.remove(0));
            }
        }
    };
    /**
     * Same as rrPacketRunnable, but for packets from the secondary characteristic.
     */
    Runnable accPacketRunnable = new Runnable() {

        @Override
        public void run() {
            while (accPacketQueue.size() > 0) {
                protocolController.onPacket((byte[]) accPacketQueue.remove(0));
            }
        }
    };

    /**
     * Makes shouldPauseFor send one analytics event per pause period. Cleared when the next
     * command goes out unpaused.
     */
    private boolean pauseReported = false;

    /**
     * Turns DeviceControl's connection and status events into local broadcasts and follow-up
     * commands.
     */
    DeviceController.DeviceCallback connectionListener = new DeviceController.DeviceCallback() {

        @Override
        public void onVerified() {
            Intent intent = new Intent(
                    "com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        @Override
        public void onReadyChanged(boolean valid) {
            if (valid) {
                DebugLog.log("connectVerified");
                AnalyticsTracker.trackTcm("SERVICE-CONNECT_VERIFIED");
                Intent intent = new Intent(
                        "com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                // After a successful verify, all device information is queried. onDeviceInfoReady
                // then passes it on.
                protocolController.queryAllInfo(false);
            } else {
                AnalyticsTracker.trackTcm("SERVICE-CONNECT_VERIFIED_ERROR");
                Intent intent = new Intent(
                        "com.kiipo.RtMonitorService.ACTION_CONNECT_VERIFIY_ERROR");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }

        }

        @Override
        public void onDeviceId(String deviceId) {
            DebugLog.log("BasicControl", "Device id:" + deviceId);
        }

        @Override
        public void onDeviceVersion(int version) {
            SharePreference.setDeviceVer(appContext, version);
            DebugLog.log("BasicControl", "Device Ver:" + version);
        }

        @Override
        public void onBatteryPercentage(int percent) {
            DebugLog.log("BasicControl", "battery:" + percent);
        }

        @Override
        public void onChargingChanged(boolean isCharging) {
            DebugLog.log("BasicControl", "isCharging:" + isCharging);
            Intent intent = new Intent(
                    "com.kiipo.RtMonitorService.ACTION_DEVICE_CHARGING");
            intent.putExtra("CHARGING", isCharging);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        @Override
        public void onTime(long deviceTime) {
            DebugLog.log("BasicControl", "deviceUnixTime:" + deviceTime);
            // Device time is in seconds, so the phone's milliseconds are divided by 1000 before
            // comparing.
            long unixTime = System.currentTimeMillis() / 1000;
            // Resync the device clock when it drifts more than 30 seconds
            if (Math.abs(unixTime - deviceTime) > 30) {
                AnalyticsTracker.trackTcmMessage("SERVICE-DEVICE_SET-TIME(Time_Shift)",
                        "Device=" + deviceTime + ",system" + unixTime);
                DebugLog.log("Set Time: mDevice=" + deviceTime + ",system" + unixTime);
                Intent intent = new Intent(
                        "com.kiipo.RtMonitorService.ACTION_DEVICESETTIME");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                protocolController.setTime();
                if (!protocolController.isRecording()) {
                    protocolController.setDnd(true);
                    protocolController.setDnd(false);
                }
            }
        }

        @Override
        public void onDfuEntered() {
            // The stored real-time record index is reset when the device enters DFU.
            SharePreference.resetRtRecIndex(appContext);
            broadcastAction("com.kiipo.RtMonitorService.ACTION_ENTERDFU");
        }

        @Override
        public void onDndChanged(boolean startDnd) {
            DebugLog.log("Dnd Mode:" + startDnd);
            Intent intent = new Intent(
                    "com.kiipo.RtMonitorService.ACTION_DNDMODE_STATE");
            intent.putExtra("DNDSTATE", startDnd);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        @Override
        public void onHardReset() {
            // A hard reset removes the pairing from the account, tells the UI, and stops the
            // service.
            AccountHelper.unpairDevice(appContext);
            broadcastAction("com.kiipo.RtMonitorService.ACTION_HARDRESETDEVICE");
            stopServiceNow("device hard reset");
        }

        @Override
        public void onRecordingChanged(boolean enterState) {
            DebugLog.log("ecgRecordingStateChange:" + enterState);
            // Leaving recording stops the periodic read, reads the remaining RR data once, and
            // clears the real-time start time. The next real-time RR then stamps a new start.
            if (!enterState) {
                handler.removeCallbacks(periodicReadRunnable);
                protocolController.requestRrRange();
                rtRecordStartTime = 0;
            } else {
                // 180000 ms is three minutes, the same interval periodicReadRunnable uses to
                // reschedule itself.
                handler.postDelayed(periodicReadRunnable, 180000L);
            }
            Intent intent = new Intent(
                    "com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE");
            intent.putExtra("RECDING", enterState);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        @Override
        public void onDataBatch(List<byte[]> data) {
        }

        @Override
        public void onRealtimeRr(int rrInterval) {
            // rrLock keeps the history consistent with getMedianRr. The 21st value pushes out the
            // oldest, so the window holds 20.
            synchronized (rrLock) {
                rrHistory.add(rrInterval);
                if (rrHistory.size() > 20) {
                    rrHistory.remove(0);
                }
            }
            // 0 means no real-time record start time yet, so the current time is used.
            if (rtRecordStartTime == 0) {
                rtRecordStartTime = DateUtils.currentUnixTime();
            }
            Intent intent = new Intent(
                    "com.kiipo.RtMonitorService.ACTION_REALTIME_RR");
            // The broadcast carries the median of the recent window, not the interval just
            // received.
            intent.putExtra("RTRR", getMedianRr());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        @Override
        public void onNotReady() {

        }
    };


    // Re-reads the RR flash every three minutes while the device is recording
    Runnable periodicReadRunnable = new Runnable() {

        @Override
        public void run() {
            // The chain ends once the link drops or recording stops. While a flash read is
            // running, the RR read is skipped but the next run is still scheduled.
            if (isConnected()) {
                if (!protocolController.isReadingFlash()) {
                    protocolController.requestRrRange();
                }
                if (protocolController.isRecording()) {
                    handler.postDelayed(periodicReadRunnable, 180000);
                }
            }
        }
    };


    /**
     * Handles DeviceControl's flash reading events. It stores and filters pages, drives the
     * progress notification, and in onRequestsIdle picks the next read or parse for the finished
     * task.
     */
    FlashRecordReader.RecordListener readFlashListener = new FlashRecordReader.RecordListener() {

        // Holds the last onDone code until onRequestsIdle reads it to decide on an ECG retry, then
        // resets it to 0.
        int lastErrorType = 0;

        @Override
        public void onHwVersionUnset(int hwVersion) {
            // A version of 0 or below stops the controller.
            if (hwVersion <= 0) {
                DebugLog.log("Device ver not set yet !");
                protocolController.stop();
            }
        }

        @Override
        public void onHeaderInvalid() {
            AnalyticsTracker.trackTcm("SERVICE-READFALSH_HEADER_ERROR");
            DebugLog.log("Read Flash Header Error");
            // An unreadable header stops the controller and tells the UI through
            // ACTION_READFLASHERROR.
            protocolController.stop();
            broadcastAction("com.kiipo.RtMonitorService.ACTION_READFLASHERROR");
        }

        @Override
        public void onReadInfo(FileHeader header) {
            broadcastAction("com.kiipo.RtMonitorService.ACTION_FLASHINFOREADY");
            DebugLog.log("readRecordReady");
            // A high connection priority is requested for the duration of the flash read on
            // Android O and newer. onBufferReady releases it.
            if (isOreoOrNewer()) {
                bleManager.setHighPriority(true);
            }
        }

        // When rangeStart equals rangeEnd the device has no pages beyond what was
        // already read, and the else branch only finishes the task.
        @Override
        public void onRawData(int partition, int rangeStart, int rangeEnd) {
            if (rangeStart != rangeEnd) {
                // Without the analysis binder the read is dropped and analysisDirty is set. The
                // ACTION_BUFFERREADY receiver then asks for the RR range again.
                if (analysisBinder == null) {
                    analysisDirty = true;
                    bindAnalysisService();
                    protocolController.clearPendingRead();
                } else {
                    // Only one read request may be outstanding; a second attempt is only logged.
                    if (!protocolController.isRequestPending()) {
                        switch (partition) {
                            case 1:
                                // Partition 1 is read only when the third entry of the task counts
                                // is 0.
                                if (protocolController.getTaskCounts()[2] == 0) {
                                    protocolController.requestAcc(rangeStart, rangeEnd, true);
                                }
                                break;
                            case 2:
                                // RR pages need an analysis buffer to go into. Without one the
                                // read is dropped and ACTION_LOADINGBUFFER tells clients to wait.
                                if (analysisBinder.hasBuffer()) {
                                    analysisBinder.setForeground(true);
                                    protocolController.requestRr(true);
                                } else {
                                    DebugLog.log("AnalysisService isn't ready");
                                    protocolController.clearPendingRead();
                                    broadcastAction("com.kiipo.RtMonitorService.ACTION_LOADINGBUFFER");
                                }
                                break;
                        }
                    } else {
                        DebugLog.log("Already attempt to read flash");
                    }
                }
            } else {
                // Nothing new on the device. For partition 2 the next flash read is queued, using
                // the while-recording request only when a client is bound and the device records.
                protocolController.clearPendingRead();
                if (partition == 2) {
                    if (!protocolController.isReadingFlash()) {
                        if (protocolController.isRecording() && bound) {
                            protocolController.queueTurnOnRr();
                        } else {
                            protocolController.requestAccRange();
                        }
                    }
                    // Starts the analysis still pending from an earlier parse, unless one is
                    // already running.
                    if (pendingAnalysis && analysisBinder != null
                            && !analysisBinder.isAnalysing()) {
                        analysisBinder.analyseBufferWith(protocolController.getDeviceInfo(), bound);
                    }
                } else if (partition == 1) {
                    // With no new partition 1 pages, reading moves on to raw ECG.
                    readEcgRaw();
                }
            }
            // Called on every path, including dropped and skipped reads.
            protocolController.handleTaskResult(partition);
        }

        @Override
        public void onPage(PageBuffer pageBuffer) {
            // Each page completes the current command before the page is handled, so the queue can
            // move on.
            protocolController.completeCurrentCommand();
            DebugLog.logDetail("gotPage:" + protocolController.getCurrentTask().type);
            if (protocolController.getCurrentTask().type == Task.TaskType.READ_RR) {
                int sortIndex = pageBuffer.getHeader().startTime;
                int fwVer = pageBuffer.getHeader().version;
                // Version 8 pages are kept without a range check; version 7 pages are filtered by
                // start time; other versions in an RR task are dropped.
                if (fwVer == 8) {
                    flashBuffer.addPage(pageBuffer);
                    ContentDbHelper.savePage(appContext, pageBuffer);
                } else if (fwVer == 7) {
                    // Skip pages whose start time is already covered by the stored record range
                    if (!isWithinRecordRange(sortIndex)) {
                        flashBuffer.addPage(pageBuffer);
                        ContentDbHelper.savePage(appContext, pageBuffer);
                        // When the analysis service has no RR start page yet, this page's index is
                        // stored as the real-time record start index.
                        if (analysisBinder.getRrStartPage() == 0) {
                            SharePreference.setRtRecStartIndex(appContext, pageBuffer.pageIdx);
                        }
                        // The first kept page sets the record start and the real-time start. Each
                        // later page moves the record end forward.
                        if (recordTimeIndex[0] == 0) {
                            recordTimeIndex[0] = sortIndex;
                            rtRecordStartTime = sortIndex;
                        }
                        recordTimeIndex[1] = sortIndex;
                    }
                }
            } else {
                // Non-RR pages are saved only when valid; invalid pages are only logged.
                if (pageBuffer.isValid()) {
                    ContentDbHelper.savePage(appContext, pageBuffer);
                    // An ACC page shorter than a full page has to be parsed again later
                    if (pageBuffer.getHeader().version == 10 && pageBuffer.getHeader().dataLen != 4224) {
                        needEcgReload = true;
                    }
                } else {
                    DebugLog.logDetail("Error page:" + pageBuffer.getHeader());
                }
            }
        }

        @Override
        public void onDone(int errorCode) {
            DebugLog.log("errorType:" + errorCode);
            lastErrorType = errorCode;
            // Code 401 drops the oldest pending ECG read entry. onRequestsIdle retries the ECG
            // read for this code when the device is not recording.
            if (errorCode == 401) {
                ContentDbHelper.deleteOldestPendingEcgRead(appContext);
            }
        }

        @Override
        public void onProgress(float processRate) {
            Task task = protocolController.getCurrentTask();
            if (task.type == Task.TaskType.READ_RR) {
                Intent intent = new Intent(
                        "com.kiipo.RtMonitorService.ACTION_READPROGRESS");
                intent.putExtra("RECTYPE", task.type);
                int percent;
                // Reading RR pages covers the first 80 percent of the progress
                if (processRate > 0) {
                    // Example: a rate of 0.5 gives 40 percent in both the broadcast and the
                    // notification. A rate of 0 or less reports 81 and leaves the notification
                    // unchanged.
                    percent = (int) (80 * processRate);
                    intent.putExtra("Progress", percent);
                    showNotification(getString(R.string.x1_downloading_no_arg),
                            getString(R.string.x1_downloading, percent),
                            percent, true);
                } else {
                    intent.putExtra("Progress", 81);
                }
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }

        @Override
        public void onBufferReady(PageList pageList) {
            DebugLog.log("readRecordDone");
            // Id 200 is the foreground notification's id, so this replaces the download progress
            // with the ongoing text.
            notificationManager.notify(200,
                    NotificationHelper.build(appContext,
                            getString(R.string.service_ongoing),
                            getString(R.string.service_ongoing_note),
                            0, true)
            );

            // Pending commands are flushed, then the high connection priority from onReadInfo is
            // dropped.
            protocolController.flushCommands();
            if (isOreoOrNewer()) {
                bleManager.setHighPriority(false);
            }
            broadcastAction("com.kiipo.RtMonitorService.ACTION_READFLASHDONE");
        }

        @Override
        public void onReadDone() {
            // ACTION_NORECORD is only broadcast when the finished read was an RR read.
            if (protocolController.getCurrentTask().type == Task.TaskType.READ_RR) {
                broadcastAction("com.kiipo.RtMonitorService.ACTION_NORECORD");
            }
        }

        @Override
        public void onRequestsIdle() {
            // The finished task decides what comes next: after RR, parse and read the ACC range;
            // after ACC, reparse partial pages, all stored pages, or read ECG; after ECG, read RR
            // or retry ECG, then parse the stored ECG pages.
            Task task = protocolController.finishFlashTask();
            if (task.type == Task.TaskType.READ_RR) {
                parseFlashBuffer();
                if (bound && protocolController.isRecording()) {
                    // Turning on real-time RR only makes sense when a client is bound and the
                    // device records.
                    setShouldTurnOnRr(true);
                }
                protocolController.requestAccRange();
            } else if (task.type == Task.TaskType.READ_ACC) {
                if (protocolController.isRecording()) {
                    // A partial ACC page from onPage is parsed again from the database, and the
                    // flag is cleared whether or not pages were found.
                    if (needEcgReload) {
                        if (loadPartialAccPagesToBuffer()) {
                            parseBuffer(getActiveBuffer());
                        }
                        needEcgReload = false;
                    } else {
                        readEcgRaw();
                    }
                } else {
                    // When the device is not recording, every stored ACC page is loaded and
                    // parsed.
                    if (loadAllDbAccPagesToBuffer()) {
                        parseBuffer(getActiveBuffer());
                    }
                }
            } else if (task.type == Task.TaskType.READ_ECG) {
                if (protocolController.isRecording()) {
                    protocolController.requestRrRange();
                } else {
                    if (lastErrorType == 401) {
                        readEcgRaw();
                    }
                }
                // Stored ECG pages are parsed in both the recording and the non-recording case.
                if (loadAllDbEcgPagesToBuffer()) {
                    parseBuffer(getActiveBuffer());
                }
            }
            // Reset so a stale code cannot trigger a retry after the next task.
            lastErrorType = 0;
        }

        @Override
        public void onIdle() {
            DebugLog.log("readRecord interrupt");
            broadcastAction("com.kiipo.RtMonitorService.ACTION_READFLASHINTERRUPT");
        }
    };
    /**
     * Receives DataProcessor results for every parse in parseFlashBuffer and parseBuffer.
     * needLoadRr and loadRrBeforeTime build up across onRead and onBlocks and are used and reset
     * in onCode.
     */
    DataProcessor.Listener recordParseListener = new DataProcessor.Listener() {

        boolean needLoadRr;
        int loadRrBeforeTime = 0;

        @Override
        public void onCode(int currentTagType) {
            DebugLog.log("recordParseDone:" + currentTagType);
            // Tag 7 ends an RR parse. If earlier pages must be reloaded and some are found,
            // analysis is left to unCompleteListener's onCode; otherwise analysis is requested
            // here.
            if (currentTagType == 7) {
                Intent intent = new Intent(
                        "com.kiipo.RtMonitorService.ACTION_PARSEDATADONE");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                DebugLog.log("needToLoadRrPages:" + needLoadRr + ",loadRrBeforeThisTime = "
                        + loadRrBeforeTime);
                if (needLoadRr) {
                    if (!reloadPagesBefore(loadRrBeforeTime)) {
                        requestAnalysis();
                    }
                } else {
                    requestAnalysis();
                }
                // Reset so the next parse starts without a pending reload.
                needLoadRr = false;
                loadRrBeforeTime = 0;
            } else if (currentTagType == 11) {
                // Tag 11 starts the next raw ECG read.
                readEcgRaw();
            }
        }

        @Override
        public void onRead(int currentReading, int totalRecord,
                           RecordSession incompleteSession) {
            DebugLog.log("got unComplete Record, start:" + currentReading + ",end:"
                    + totalRecord);

            if (analysisBinder != null) {
                // Tells the analysis service which pages this parse ended at.
                analysisBinder.setNewestRrStartPage(currentReading);
                analysisBinder.setRrEndPage(totalRecord);
                // A reload is only needed when the analysis service accepts the incomplete
                // session.
                if (analysisBinder.addUncompleteRrRec(incompleteSession)) {
                    needLoadRr = true;
                }
                DebugLog.log("needToLoadRrPages:" + needLoadRr + ",loadRrBeforeThisTime = "
                        + loadRrBeforeTime);
                // Only the first incomplete session sets the reload time. onBlocks below
                // overwrites it with the start of the first block.
                if (needLoadRr && loadRrBeforeTime == 0) {
                    // Example: an incomplete session starting at 1000 sets the reload time to
                    // 1000. A later incomplete session leaves it at 1000 because it is no longer
                    // 0.
                    loadRrBeforeTime = incompleteSession.getFirstHeader().startTime;
                }
            } else {
                DebugLog.log("Error: mAnalysisBinder==null");
            }
            // Set even when the analysis service is missing. ACTION_ALLANALYSCOMPLETE clears it,
            // and onRawData starts analysis while it is set.
            pendingAnalysis = true;
        }

        @Override
        public void onBlocks(List<RecordSession> recordList) {
            if (analysisBinder != null) {
                analysisBinder.addRrRecList(recordList);
                needLoadRr = true;
                // Takes the first block's first header start time and overwrites any time set
                // earlier by onRead.
                loadRrBeforeTime = recordList.get(0).getFirstHeader().startTime;
                DebugLog.log("loadRrBeforeThisTime = " + loadRrBeforeTime);
            } else {
                DebugLog.log("Error: mAnalysisBinder==null");
            }
        }

        @Override
        public void onRecords(List<RecordHeaderInfo> recordList) {
            for (RecordHeaderInfo recordHeaderInfo : recordList) {
                Log.i("BTN", recordHeaderInfo.toString());
                // Type 128 marks a button event record; its ECG page is stored as a pending read
                // (timestamp 0), which deleteOldestPendingEcgRead drops once that ECG is saved.
                if (recordHeaderInfo.type == 128) {
                    ContentDbHelper.insertReadEcgIndex(appContext, 0, recordHeaderInfo.endTime);
                }
            }
            // After button entries are stored, the raw ECG read is attempted.
            readEcgRaw();
        }

        @Override
        public void onAccRecords(List<AccRecord> recordList) {
            // A non-empty ACC batch is stored through the analysis service (if bound), and one
            // pending ECG read entry is removed.
            if (recordList.size() > 0) {
                if (analysisBinder != null) {
                    analysisBinder.saveRawRecords(recordList);
                }
                ContentDbHelper.deleteOldestPendingEcgRead(appContext);
            }
        }

        @Override
        public void onIdle() {
            if (analysisBinder != null) {
                // Ends the foreground analysis mode that onRawData turned on for the RR read.
                analysisBinder.setForeground(false);
            }
        }

        @Override
        public void onEcgRecords(List<EcgRecord> recordList) {
            if (analysisBinder != null) {
                analysisBinder.saveEcgRecords(recordList);
            }
        }
    };
    /**
     * Used only by reloadPagesBefore. Reloaded sessions go to the analysis service's reload lists,
     * tag 7 requests analysis, and the other callbacks do nothing.
     */
    DataProcessor.Listener unCompleteListener = new DataProcessor.Listener() {

        @Override
        public void onCode(int currentTagType) {
            if (currentTagType == 7) {
                requestAnalysis();
            }
        }

        @Override
        public void onAccRecords(List<AccRecord> recordList) {

        }

        @Override
        public void onEcgRecords(List<EcgRecord> recordList) {

        }

        @Override
        public void onRead(int currentReading, int totalRecord,
                           RecordSession incompleteSession) {
            DebugLog.log("got unComplete Record, start:" + currentReading + ",end:"
                    + totalRecord);
            if (analysisBinder != null) {
                analysisBinder.addReloadRrRec(incompleteSession);
            } else {
                DebugLog.log("Error: mAnalysisBinder==null");
            }
        }

        @Override
        public void onBlocks(List<RecordSession> recordList) {
            if (analysisBinder != null) {
                analysisBinder.addReloadRrRecList(recordList);
            } else {
                DebugLog.log("Error: mAnalysisBinder==null");
            }
        }

        @Override
        public void onRecords(List<RecordHeaderInfo> recordList) {

        }

        @Override
        public void onIdle() {

        }
    };

    @Override
    protected BleProfileService.LocalBinder getBinder() {
        return binder;
    }

    @Override
    protected boolean shouldAutoConnect() {
        // Connection is started by scanning and connect() calls in this class, not automatically
        // by the base service.
        return false;
    }

    @Override
    public void onBound() {
        // Scanning starts only when no device is connected.
        if (!isConnected()) {
            startScan();
        }
    }

    @Override
    protected void onRebind() {
        DebugLog.log("onRebind");
        // bound is checked by stopServiceRunnable, so rebinding within 3 s keeps the service
        // running; the mode is reapplied with the current RR setting.
        bound = true;
        protocolController.applyMode(bound, shouldTurnOnRr);
        if (!isConnected()) {
            startScan();
        }
    }

    @Override
    protected void onUnbind() {
        // Real-time RR is turned off with the last client. If no flash read is running, the ACC
        // range is requested.
        bound = false;
        setShouldTurnOnRr(false);
        if (isConnected() && !protocolController.isReadingFlash()) {
            protocolController.requestAccRange();
        }
        if (!skipAutoStop) {
            // Stop the service after 3 s unless a client has bound again
            handler.postDelayed(stopServiceRunnable, 3000);
        }
    }

    @Override
    protected DeviceManager<DeviceManagerCallbacks> initializeManager() {
        // The same object is stored in bleManager, which the rest of the class uses.
        return bleManager = new UartDeviceManager(this, false);
    }

    @Override
    public void onCreate() {
        // The notification channel has to exist before any notification, and the listeners must
        // exist before DeviceControl is built with them.
        super.onCreate();
        appContext = getApplicationContext();
        createNotificationChannel();
        notificationManager = (NotificationManager) getSystemService("notification");
        registerStatusReceiver();
        protocolController = new DeviceControl(this, connectionListener, readFlashListener);
        resetBleState();
        primaryBuffer = new PageList();
        secondaryBuffer = new PageList();
        flashBuffer = new PageList();
        recordTimeIndex = new int[]{0, 0};
        latestFwVer = SharePreference.getLatestFwVer(appContext);
        recordTimeIndex=ProviderQueries.getRecordTimeIndex(appContext);
        DebugLog.log("mCurRecordTimeIndex:"+recordTimeIndex[0]+":"+recordTimeIndex[1]);
        // A stored record start above 0 means there is recorded data, so the analysis service is
        // bound right away.
        if(recordTimeIndex[0]>0){
            bindAnalysisService();
        }
        setRecordState(0);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O on.
        if (!isOreoOrNewer()) {
            return;
        }

        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "com.ralsavik.tcm.RtMonitorService";
        String channelName = "RtMonitorService";

        NotificationChannel notificationChannel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        // A null sound makes the channel silent, so progress updates make no noise.
        notificationChannel.setSound(null, null);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    private boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE");
        filter.addAction("com.kiipo.AnalysisService.ACTION_RAWANALYSCOMPLETE");
        filter.addAction("com.kiipo.AnalysisService.ACTION_RELAXANALYSCOMPLETE");
        filter.addAction("com.kiipo.AnalysisService.ACTION_GOT_RTRELAXRESULT");
        filter.addAction("com.kiipo.AnalysisService.ACTION_RTRELAXCOMPLETE");
        filter.addAction("com.kiipo.AnalysisService.ACTION_CPCANALYSCOMPLETE");
        filter.addAction("com.kiipo.AnalysisService.ACTION_GOT_RTSLPREPORT");
        filter.addAction("com.kiipo.AnalysisService.ACTION_BUFFERREADY");
        filter.addAction("com.kiipo.ManualCpcAnalysis.ACTION_CLEAR_RTBUFFER");
        filter.addAction("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    private void unregisterStatusReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    private void applyManualSleepEnd() {
        int lastEventTime = SharePreference.getManualSleepEnd(appContext);
        // The stored manual sleep end is applied once and then reset to 0. Without the analysis
        // binder it stays stored for the next call.
        if (lastEventTime > 0 && analysisBinder != null) {
            analysisBinder.clearSleepBufferByTime(lastEventTime);
            SharePreference.setManualSleepEnd(appContext, 0);
        }
    }

    private void startScan() {
        if (!scanning) {
            if (!isBluetoothEnabled()) {
                return;
            }
            DebugLog.log("startScan");
            BluetoothLeScannerCompat bleScanner = BluetoothLeScannerCompat
                    .getScanner();
            // Mode 2 is the low-latency scan mode. The 1000 ms report delay makes results arrive
            // in batches through onBatchScanResults.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(2)
                    .setReportDelay(1000L)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();
            List<ScanFilter> filters = new ArrayList<>();
            ParcelUuid uuid = new ParcelUuid(UartDeviceManager.SERVICE_UUID);
            // Only devices advertising the UART service UUID are reported.
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            bleScanner.startScan(filters, settings, scanCallback);
            // The flag keeps a second startScan from starting an overlapping scan before the 3 s
            // timeout stops this one.
            scanning = true;

            // Scan only for 3 seconds
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopScan();
                }
            }, 3000L);
        }
    }

    private void stopScan() {
        if (scanning) {
            DebugLog.log("stopScan");
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scanning = false;
        }
    }

    @Override
    protected void onBluetoothEnabled() {
        DebugLog.log("onBluetoothEnabled");
        AnalyticsTracker.trackTcm("SERVICE-Bluetooth_Enabled");
        // Reconnecting waits 3 s after Bluetooth comes back on.
        handler.postDelayed(reconnectRunnable, 3000);
    }

    @Override
    protected void onBluetoothDisabled() {
        DebugLog.log("Bluetooth_Disabled");
        AnalyticsTracker.trackTcm("SERVICE-Bluetooth_Disabled");
        // Cleared so reconnectRunnable is not blocked by a connection attempt that ended with
        // Bluetooth.
        connecting = false;
    }

    private void resetBleState() {
        bleManager.reset();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // isForegroundEnabled always returns true. Id 200 is shared with showNotification and
        // onBufferReady, so those calls update this notification.
        if (isForegroundEnabled()) {
            startForeground(200,
                    NotificationHelper.build(this, getString(R.string.service_ongoing),
                            getString(R.string.service_ongoing_note), 0, true
                    ));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLog.log("onTaskRemoved");
        // The service keeps running when the task is removed while a connected device is busy.
        if (!isConnected() || protocolController.isIdle()) {
            stopServiceNow("onTaskRemoved");
        }
    }

    private boolean tryStopService() {
        // Returns false while a connected device still has work; otherwise it disconnects if
        // needed and stops.
        if (isConnected() && !protocolController.isIdle()) {
            return false;
        }
        if (isConnected()) {
            bleManager.disconnect();
        }
        stopServiceNow("stopServiceSafely");
        return true;
    }

    private void stopServiceNow(String message) {
        AnalyticsTracker.trackTcmMessage("SERVICE-STOP_SERVICE_SAFELY", message);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        DebugLog.log("RtMonitorService onDestroy");
        AnalyticsTracker.trackTcmMessage("SERVICE_onDestroy",
                "Bind to Analysis:" + (analysisBinder == null));
        // Pending reconnects, stops, scan timeouts and packet runnables are dropped first so none
        // runs after teardown.
        handler.removeCallbacksAndMessages(null);
        protocolController.restart(false);
        stopScan();
        cancelNotification();
        unregisterStatusReceiver();
        if (analysisBinder != null) {
            analysisBinder.releaseBuffer();
        }
        if (analysisBound) {
            // Exceptions from unbindService are swallowed.
            try {
                unbindService(analysisConnection);
            } catch (Exception e) {

            }
        }
        super.onDestroy();
    }

    private void bindAnalysisService() {
        // startService comes first because a bind with flag 0 does not create the service. This
        // keeps AnalysisService running after the unbind in onDestroy.
        if (analysisBinder == null) {
            Intent analysisIntent = new Intent(this, AnalysisService.class);
            startService(analysisIntent);
            analysisBound = bindService(analysisIntent, analysisConnection, 0);
            DebugLog.log("Bind AnalysisService:" + analysisBound);
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        super.onDeviceConnecting(device);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        AnalyticsTracker.trackTcm("SERVICE-DEVICE_CONNECTED");
        super.onDeviceConnected(device);
        // Once connected, BLE state is reset and the running scan ends.
        resetBleState();
        stopScan();
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        super.onDeviceReady(device);
        String secrets = SharePreference.getCurrentUser(getApplication());
        // The device is verified with the stored current user; the result comes back in
        // onReadyChanged.
        protocolController.verify(secrets);
    }

    @Override
    public void onLinkLoss(BluetoothDevice device) {
        AnalyticsTracker.trackTcm("SERVICE-DEVICE_LINKLOSS");
        super.onLinkLoss(device);
        // A lost link or disconnect resets DeviceControl with true; force stop and onDestroy pass
        // false.
        protocolController.restart(true);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        super.onDeviceDisconnecting(device);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        AnalyticsTracker.trackTcm("SERVICE-DEVICE_DISCONNECTED");
        super.onDeviceDisconnected(device);
        protocolController.restart(true);
    }

    @Override
    public void onQueueEmpty() {

    }

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] data) {
        // When raw ECG streaming is on, the superclass handles the data too. Every packet is still
        // queued for DeviceControl.
        if (rawEcgEnabled) {
            super.onDataReceived(device, data);
        }
        rrPacketQueue.add(data);
        handler.post(rrPacketRunnable);
    }

    /** A confirmed write completes its command, so the queue sends the next one. */
    @Override
    public void onDataSent(BluetoothDevice device, byte[] data) {
        super.onDataSent(device, data);
        protocolController.onDataWritten(data);
    }

    @Override
    public void onSecondaryDataReceived(BluetoothDevice device, byte[] data) {
        // Secondary-channel packets go only to DeviceControl, through their own queue.
        accPacketQueue.add(data);
        handler.post(accPacketRunnable);
    }

    @Override
    public void send(CommandQueue.Command command) {
        // Three outcomes: send the bytes, skip a paused command, or clear pending work when no
        // device is connected.
        if (isConnected()) {
            if (!shouldPauseFor(command)) {
                synchronized (analysisLock) {
                    bleManager.send(command.getBytes());
                }
            } else {
                // A paused command is not sent. stopTasks has already been called in
                // shouldPauseFor before the queue advances.
                protocolController.completeCurrentCommand();
            }
        } else {
            protocolController.clearPending();
            DebugLog.log("No connection, request can't be executed");
        }
    }

    /**
     * Only READ_BUFFER commands can be paused. The first matching reason wins: raw ECG while
     * recording, then real-time RR during ACC or ECG reads, then the analysis service's state.
     */
    private boolean shouldPauseFor(CommandQueue.Command command) {
        boolean shouldPause = false;
        Task task = protocolController.getCurrentTask();
        String pauseReason = "";
        if (command.getType() == CommandQueue.Command.CommandType.READ_BUFFER) {
            if (rawEcgEnabled && protocolController.isRecording()) {
                shouldPause = true;
                pauseReason = "Reading ECG wave";
            } else if (((task.type == Task.TaskType.READ_ACC)
                    || (task.type == Task.TaskType.READ_ECG))
                    && shouldTurnOnRr) {
                shouldPause = true;
                pauseReason = "Reading real-time RR";
            } else {
                // A missing analysis binder pauses every flash read task type and starts the bind.
                if (analysisBinder == null) {
                    if (task.type == Task.TaskType.READ_RR || (task.type == Task.TaskType.READ_ACC)
                            || (task.type == Task.TaskType.READ_ECG)) {
                        bindAnalysisService();
                        shouldPause = true;
                        pauseReason = "AnalysisService is not ready";
                    }
                } else {
                    // With the binder present, only RR reads can wait, until the analysis service
                    // is idle and has a buffer; ACC and ECG reads continue.
                    if (task.type == Task.TaskType.READ_RR) {
                        if (!analysisBinder.isAnalysing()
                                && analysisBinder.hasBuffer()) {
                            shouldPause = false;
                        } else {
                            shouldPause = true;
                            pauseReason = "RR data analysing";
                        }
                    }
                }
            }
        }
        // The analytics event fires once per pause period, but the log line and stopTasks run for
        // every paused command.
        if (shouldPause) {
            if (!pauseReported) {
                AnalyticsTracker
                        .trackTcmMessage("SERVICE-PAUSE_REQUEST",
                                task.type.name() + ", " + "Reason:"
                                        + pauseReason);
                pauseReported = true;
            }
            DebugLog.log(task.type.name() + " "
                    + command.getType().name() + " in pause, reason:"
                    + pauseReason);
            protocolController.stopTasks(false);
        } else {
            if (pauseReported) {
                AnalyticsTracker.trackTcmMessage("SERVICE-PAUSE_REQUEST_RELEASED",
                        task.type.name());
                pauseReported = false;
            }
        }
        return shouldPause;
    }

    @Override
    public void onDeviceInfoReady() {
        // Device info goes to the analysis service when bound, then to clients and analytics.
        DeviceInfo info = protocolController.getDeviceInfo();
        if (analysisBinder != null) {
            analysisBinder.setDataSource(info);
        }
        broadcastAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
        AnalyticsTracker.identifyEcg(info.getDeviceId(), info.getVersion());
    }

    /**
     * Uses the foreground id 200, so it replaces the ongoing notification instead of adding one.
     */
    protected void showNotification(String title, String message, int progress,
                                    boolean constant) {
        notificationManager.notify(
                200,
                NotificationHelper.build(this, title, message,
                        progress, constant));
    }

    private void cancelNotification() {
        notificationManager.cancel(200);
    }

    private void setRecordState(int state) {
        parseState = state;
    }

    public void setShouldTurnOnRr(boolean shouldTurnOnRr) {
        DebugLog.log("mShouldTurnOnRr:" + this.shouldTurnOnRr + ",set:"
                + shouldTurnOnRr);

        // DeviceControl is only told when the value actually changes.
        if (this.shouldTurnOnRr != shouldTurnOnRr) {
            this.shouldTurnOnRr = shouldTurnOnRr;
            protocolController.applyMode(bound, shouldTurnOnRr);
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isForegroundEnabled() {
        return true;
    }

    /**
     * The client API returned from onBind. Its methods act on the enclosing service's fields and
     * its DeviceControl.
     */
    public class ServiceBinder extends BleProfileService.LocalBinder {

        /**
         * Affects the next onUnbind: when set, the 3 s automatic stop is not scheduled.
         */
        public void setSkipAutoStop(boolean skipStop) {
            skipAutoStop = skipStop;
        }

        public boolean stopServiceFromClient() {
            DebugLog.log("stopService()");
            return tryStopService();
        }

        public boolean depairIfPaired(boolean needPair) {
            // Depairing only happens while the device is idle. With needPair false it returns true
            // without resetting the device.
            if (protocolController.isIdle()) {
                if (needPair) {
                    AnalyticsTracker.trackTcm("SERVICE-DEPAIR(NORMAL)");
                    protocolController.hardReset();
                }
                return true;
            }
            return false;
        }

        /**
         * Unlike depairIfPaired, the task queue is cleared even when disconnected, and the reset
         * goes out whether or not work was running.
         */
        public boolean forceDepair() {
            AnalyticsTracker.trackTcm("SERVICE-DEPAIR(FORCE)");
            protocolController.clearTasks();
            if (isConnected()) {
                protocolController.hardReset();
                return true;
            }
            return false;
        }

        @Override
        public boolean isConnected() {
            return RtMonitorService.this.isConnected();
        }

        @Override
        public int getRssi() {
            // Returns 0 when no BLE manager exists.
            if (bleManager != null) {
                return bleManager.getRssi();
            }
            return 0;
        }

        public boolean isPauseAllowed() {
            return bleManager.isPauseAllowed();
        }

        public void setRrEnabled(boolean isTurnOn) {
            setShouldTurnOnRr(isTurnOn);
        }

        /**
         * The flag is set before the command is sent, so shouldPauseFor and onDataReceived use the
         * new value right away.
         */
        public void setWaveStream(boolean on, int waveMode) {
            rawEcgEnabled = on;
            protocolController.sendWaveSet(on, waveMode);
        }

        public void rescanIfDisconnected() {
            // The BLE manager is closed before connecting again, so no old link state carries
            // over.
            if (!isConnected()) {
                bleManager.close();
                RtMonitorService.this.connect();
            }
        }

        public void queryAllInfo() {
            protocolController.queryAllInfo(false);
        }

        public void refreshStatus() {
            protocolController.refreshStatus(false);
        }

        public void enableRecording() {
            // Recording is controlled through DND: false lets the device record, true pauses it,
            // and setRrRecording passes the negation of its argument.
            protocolController.setDnd(false);
        }

        public boolean isEcgRecording() {
            return protocolController.isRecording();
        }

        public boolean isNotReadingRr() {
            return protocolController.getCurrentTask().type != Task.TaskType.READ_RR;
        }

        public DeviceInfo getDeviceInfo() {
            // Returns null while DeviceControl is not connected.
            if (protocolController != null && protocolController.isConnected()) {
                return protocolController.getDeviceInfo();
            }
            return null;
        }

        public int getRtRecordStartTime() {
            return rtRecordStartTime;
        }

        public boolean isDeviceReady() {
            return protocolController.isConnected();
        }

        public int getBatteryPercent() {
            return protocolController.readBatteryPercent();
        }

        public void requestRrRead(boolean isStreaming) {
            protocolController.requestRr(isStreaming);
        }

        public int[] getTaskCounts() {
            return protocolController.getTaskCounts();
        }

        public boolean startDfu() {
            if (isConnected()) {
                protocolController.enterDfu();
                return true;
            }
            return false;

        }

        /**
         * Unlike startDfu, this resets the task queue first, even when disconnected.
         */
        public boolean clearTasksAndStartDfu() {
            protocolController.clearTasks();
            if (isConnected()) {
                protocolController.enterDfu();
                return true;
            }
            return false;
        }

        public boolean pauseRecording() {
            if (isConnected()) {
                protocolController.setDnd(true);
                return true;
            }
            return false;
        }

        public boolean setRrRecording(boolean shouldRecoridng) {
            if (isConnected()) {
                protocolController.setDnd(!shouldRecoridng);
                return true;
            }
            return false;

        }

        public boolean isAnalysing() {
            if (analysisBinder != null) {
                return analysisBinder.isAnalysing();
            }
            return false;
        }

        public boolean isAnalysisBusy() {
            if (analysisBinder != null) {
                return analysisBinder.isBusy();
            }
            return false;
        }

        public boolean isUpdateAvailable() {
            // latestFwVer is read once in onCreate. Example: latest 12 and device 11 gives true;
            // equal versions give false.
            return isConnected()
                    && (latestFwVer > protocolController.getDeviceInfo().getVersion());
        }

        public void setRrPartitionStart(int page) {
            protocolController.setRrPartitionStart(page);
        }

        public boolean isLinked() {
            return bleManager.isReady();
        }

        /**
         * Verifies again with the current user, as onDeviceReady does.
         */
        public void initializeDevice() {
            protocolController.verify(SharePreference.getCurrentUser(getApplication()));
        }

        public boolean isRrStreamEnabled() {
            return shouldTurnOnRr;
        }

        /** Whether a screen shows live data now; the stored real-time setting stays. */
        public void setRealtimeActive(boolean active) {
            // Passes active where other calls pass bound, without changing bound or the stored RR
            // setting.
            protocolController.applyMode(active, shouldTurnOnRr);
        }

        public boolean isSyncing() {
            return protocolController.isReadingFlash();
        }

        public void requestDndState() {
            protocolController.queryDndEnabled();
        }

        public void startScan() {
            RtMonitorService.this.startScan();
        }

    }

    @Override
    public void onError(BluetoothDevice servcie, String errorMessage, int errorCode) {
        AnalyticsTracker.trackTcmMessage("SERVICE-DEVICE_CONNECTIONERROR",
                "Code:" + errorCode + ", " + errorMessage);
        super.onError(servcie, errorMessage, errorCode);
        // After an error, a reconnect is tried once after 2 s if reconnecting is enabled.
        if (reconnectEnabled) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    connect();
                }
            }, 2000L);

        }
    }

    // Buffer that receives pages from the database before parsing
    private PageList getActiveBuffer() {
        return usePrimaryBuffer ? primaryBuffer : secondaryBuffer;
    }

    private void switchBuffer() {
        usePrimaryBuffer = !usePrimaryBuffer;
    }

    // Clears the buffer that was active before the last switch
    private void clearParsedBuffer() {
        // parseBuffer flips the flag before parsing, so the other buffer is the one just parsed.
        // Example: primary active, switch makes secondary active, primary is parsed, and this
        // clears primary.
        if (usePrimaryBuffer) {
            secondaryBuffer.clear();
        } else {
            primaryBuffer.clear();
        }
    }

    // Median of the recent real-time RR intervals
    private int getMedianRr() {
        // Fewer than 3 values returns the oldest one. Otherwise the window is sorted and the
        // element at size/2 is taken: 800, 820, 790, 900 sorts to 790, 800, 820, 900 and gives
        // 820.
        synchronized (rrLock) {
            int size = rrHistory.size();
            if (size < 3) {
                return (int) rrHistory.get(0);
            }
            int median;

            for (int i = 0; i < size; i++) {
                sortedRrBuffer[i] = (int) rrHistory.get(i);
            }
            Arrays.sort(sortedRrBuffer, 0, size);
            median = sortedRrBuffer[size / 2];
            return median;
        }
    }

    private boolean loadAllDbRrPagesToBuffer() {
        boolean needLoad = false;
        DebugLog.log("loadAllDbRrPagesToBuffer");
        // Page index 0 as the lower bound loads every stored RR page. The first page sets the
        // real-time start, and the record range is read again.
        List<PageBuffer> pages = ProviderQueries.getPagesAfter(appContext, 0);

        if (pages.size() > 0) {
            needLoad = true;
            for (PageBuffer record : pages) {
                flashBuffer.addPage(record);
            }
            // The real-time record start time is the start time of the first reloaded page.
            rtRecordStartTime = ProviderQueries.getLastStartTime(appContext, pages.get(0).pageIdx);
            recordTimeIndex = ProviderQueries.getRecordTimeIndex(appContext);
            List<PageBuffer> list = flashBuffer.getPages();
            DebugLog.log("mRrFlashBuffer reloaded from:" + list.get(0).pageIdx
                    + " to " + list.get(list.size() - 1).pageIdx);
        }
        return needLoad;
    }

    private boolean loadPartialDbRrPagesToBuffer() {
        boolean needLoad = false;
        int rtRecEndIndex = analysisBinder.getRrEndPage();
        int rtRecStartIndex = analysisBinder.getRrStartPage();
        int[] rtDbPageIndex = ProviderQueries.getRtDbPageIndex(appContext);
        recordTimeIndex = ProviderQueries.getRecordTimeIndex(appContext);
        DebugLog.log("rtRecEndIndex:" + rtRecEndIndex + ",rtDbPageIndex[1]:"
                + rtDbPageIndex[1]);
        // Pages are reloaded only when the analysis end page differs from the last page index in
        // the database. A start-index mismatch is logged and tracked, and loading continues.
        if (rtRecEndIndex != rtDbPageIndex[1]) {
            if (rtRecStartIndex != rtDbPageIndex[0]) {
                DebugLog.log("PageIndex in DB not match RtRecStartIndex, delete all pages in DB");
                AnalyticsTracker.trackTcmMessage(
                        "LOAD_PAGES_ERROR",
                        "(PARTIAL)Index not match, startIndex:"
                                + rtRecStartIndex + ",DbStartIndex:"
                                + rtDbPageIndex[0]);
            }
            List<PageBuffer> pages = ProviderQueries
                    .getPagesAfter(appContext, rtRecEndIndex);
            if (pages.size() > 0) {
                needLoad = true;
                for (PageBuffer record : pages) {
                    flashBuffer.addPage(record);
                }
                List<PageBuffer> list = flashBuffer.getPages();
                DebugLog.log("mRrFlashBuffer reloaded from:" + list.get(0).pageIdx
                        + " to " + list.get(list.size() - 1).pageIdx);
            }
        } else {
            DebugLog.log("No Need to Load Pages from DB");
        }
        return needLoad;
    }

    private boolean loadAllDbAccPagesToBuffer() {
        DebugLog.log("loadAllDbAccPagesToBuffer");
        // Loads every stored page of type 10, the same type onPage checks for partial pages.
        List<PageBuffer> pages = ProviderQueries.getAllPages(appContext,
                10);
        if (pages.size() > 0) {
            addPagesToBuffer(pages);
            return true;
        }
        return false;
    }

    private boolean loadPartialAccPagesToBuffer() {
        DebugLog.log("loadPartialAccPagesToBuffer");
        // Asks for stored type 10 pages by the same 4224 length onPage uses to flag a page for
        // reloading.
        List<PageBuffer> pages = ProviderQueries.getIncompletePages(appContext,
                10, 4224);
        if (pages.size() > 0) {
            addPagesToBuffer(pages);
            return true;
        }
        return false;
    }

    private boolean loadAllDbEcgPagesToBuffer() {
        DebugLog.log("loadAllDbEcgPagesToBuffer");
        List<PageBuffer> pages =
                ProviderQueries.getAllPages(appContext, 11);
        if (pages.size() > 0) {
            addPagesToBuffer(pages);
            return true;
        }
        return false;
    }

    // Adds pages to the active buffer, skipping indices inside the range already added
    private void addPagesToBuffer(List<PageBuffer> pages) {
        // The first page is always added. Later pages are added only above the last added index or
        // below the first, and maxIndex follows the last added page. Example: 5, 6, 6, 7 adds 5, 6
        // and 7 and skips the repeated 6.
        int minIndex = pages.get(0).pageIdx;
        getActiveBuffer().addPage(pages.get(0));
        int maxIndex = pages.get(0).pageIdx;
        for (int i = 1; i < pages.size(); i++) {
            int curIndex = pages.get(i).pageIdx;
            if (curIndex > maxIndex || curIndex < minIndex) {
                getActiveBuffer().addPage(pages.get(i));
                maxIndex = curIndex;
            }
        }
    }

    /**
     * A start of 0 means no range, so the result is false. Example with range 100 to 200: 150 is
     * inside and 250 is not; when start equals end, only that exact time matches.
     */
    private boolean isWithinRecordRange(int time) {
        if (recordTimeIndex[0] != 0) {
            if (recordTimeIndex[0] != recordTimeIndex[1]) {
                if (time >= recordTimeIndex[0] && time <= recordTimeIndex[1]) {
                    return true;
                }
            } else {
                if (recordTimeIndex[0] == time) {
                    return true;
                }
            }
        }
        return false;
    }

    private void parseFlashBuffer() {
        // parseState is 3 from before parseFile until after the buffer is cleared, so a parse
        // started from a listener callback in that time is refused and only logged.
        if (parseState != 3) {
            if (flashBuffer.getPageCount() > 0) {
                setRecordState(3);
                DebugLog.log("LastPageIndex:" + flashBuffer.getLastPageIndex());
                flashParser = new DataProcessor(recordParseListener);
                flashParser.parseFile(flashBuffer);
                flashBuffer.clear();
                setRecordState(0);
            } else {
                DebugLog.log("mRrFlashBuffer is empty");
            }
        } else {
            DebugLog.log("Still Parsing Flash Data");
        }
    }

    private void parseBuffer(PageList buffer) {
        if (parseState != 3) {
            // The flag is switched before parsing, so pages loaded during the parse go to the
            // other list and clearParsedBuffer empties the one parsed.
            setRecordState(3);
            switchBuffer();
            flashParser = new DataProcessor(recordParseListener);
            flashParser.parseFile(buffer);
            clearParsedBuffer();
            setRecordState(0);
        } else {
            DebugLog.log("Still Parsing Flash Data");
        }
    }


    /**
     * Uses its own parser and unCompleteListener, so recordParseListener's reload fields stay as
     * they are. Returns false when nothing was found so the caller requests analysis itself.
     */
    private boolean reloadPagesBefore(int startime) {
        PageList pageList = new PageList();
        List<PageBuffer> pages = ProviderQueries
                .getPagesByVersion(getApplicationContext(), startime);
        if (pages != null && pages.size() > 0) {
            DebugLog.log("reload pageList count:" + pages.size());
            for (PageBuffer record : pages) {
                pageList.addPage(record);
            }
            DataProcessor flashParser = new DataProcessor(
                    unCompleteListener);
            flashParser.parseFile(pageList);
            pageList.clear();
            return true;
        }
        return false;
    }

    private void requestAnalysis() {
        // Without the analysis service, it is bound and pendingAnalysis is set, so onRawData
        // can start the analysis later.
        if (analysisBinder != null) {
            // bound is passed so the analysis service knows whether a client is attached.
            analysisBinder.analyseBufferWith(protocolController.getDeviceInfo(), bound);
        } else {
            DebugLog.log("Error: mAnalysisBinder==null");
            bindAnalysisService();
            pendingAnalysis = true;
        }
    }

    private void readEcgRaw() {
        // A stored page index of 0 means there is nothing to read. Otherwise an ECG window
        // starting at that page is requested with the fixed second value 35.
        if (protocolController.canReadEcg()) {
            int readPageIndex = ProviderQueries.getEcgRawPageIndex(appContext);
            DebugLog.log("attemptToReadEcgRaw, pageIndex:" + readPageIndex);
            if (readPageIndex != 0) {
                protocolController.requestEcgWindow(new int[]{readPageIndex, 35}, true);
            }
        }
    }

}
