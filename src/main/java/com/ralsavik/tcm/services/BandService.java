/*
 * Bound Android service that pulls heart-rate wear spans, sleep-state intervals and raw sleep RR
 * data from a paired band through a wear client, then stores, merges and broadcasts them locally.
 * Clients call LocalBinder, which starts a request; the wear client answers on commandCallback or
 * dataCallback, which buffer the payload and post processPendingTask, processSleepDataTask or
 * notifySleepTimeTask to the handler, so parsing and storage run on the thread that created it.
 * Each of those tasks starts the next request itself: spans waiting in sleepTimeQueue go first,
 * otherwise one more day of RR data is fetched. The querying flag (with its 60 s timeout),
 * sleepTimeQueue and bindCount decide when stopIfIdle lets the service stop, checked 4 s after the
 * last unbind and again at the end of the tasks.
 */
package com.ralsavik.tcm.services;

import android.accounts.Account;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.hwawei.HrDataStore;
import com.ralsavik.tcm.hwawei.HuaweiWearClient;
import com.ralsavik.tcm.hwawei.HwSleepRrParser;
import com.ralsavik.tcm.hwawei.models.HuaweiDevice;
import com.ralsavik.tcm.hwawei.models.SleepRrRaw;
import com.ralsavik.tcm.hwawei.models.SleepStateRaw;
import com.ralsavik.tcmmodule.analysis.ManualSleepAnalyzer;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.provider.sleepstate.BandSleepStateCursor;
import com.ralsavik.tcmmodule.provider.sleepstate.BandSleepStateSelection;
import com.ralsavik.tcmmodule.provider.sleepstate.BandSleepStateValues;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.DeviceConfig;
import com.ralsavik.tcmmodule.util.Logger;
import com.wear.service.aidl.CommandCallback;
import com.wear.service.aidl.DataCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BandService extends Service {
    private static ConnectionState connectionState = ConnectionState.NOT_PAIRING_YET;
    /**
     * Last device status parsed from a command result. It is static, so it outlives one instance,
     * and the constructor and onDestroy reset it to null. Every query here treats connection
     * status 2 as connected.
     */
    private static HuaweiDevice huaweiDevice = null;
    /**
     * Wall-clock millis of the last wear-time request started through the binder, used for the
     * 5-minute throttle; a command error resets it to 0 so the next call is not throttled.
     */
    private static long lastWearQueryTime = 0;
    /**
     * End of the current RR request window in unix seconds; once that day is handled, the stored
     * last-query time becomes this value plus 86400.
     */
    private static int sleepQueryStartTime = 0;

    private LocalBinder binder = new LocalBinder();
    /**
     * Number of active bindings; stopping is only considered when it drops to zero or below.
     */
    private int bindCount = 0;
    private boolean serviceReady = false;
    /**
     * Device id cached when a status result reports status 2; saveSleepRr falls back to it when no
     * device status is held.
     */
    private static String deviceId = null;

    /**
     * Request-in-flight flag, read through isQuerying, which clears it after 60 s, and written
     * through setQuerying.
     */
    private boolean querying = false;
    /**
     * Heart-rate result string handed from the binder-thread callback to processPendingTask.
     */
    private String pendingResult = null;
    private long queryStartedAt = 0;
    /**
     * True while processPendingTask stores a wear result, so stopIfIdle does not stop the service
     * mid-write.
     */
    private boolean processingPending = false;
    /**
     * Set when the pending data request came from querySleepTime; tells processSleepDataTask to
     * treat the chunks as sleep-state data rather than RR data.
     */
    private boolean awaitingSleepResult = false;
    /**
     * Payload fragments from dataCallback in arrival order; replaced with a new list before each
     * data request and joined by buildSleepStateRaw or buildSleepRrRaw.
     */
    private List<String> sleepDataChunks;
    /**
     * True only once the chunk with index maxCount - 1 arrived with code 0, so partial data is not
     * parsed as complete.
     */
    private boolean sleepDataReceived;
    /**
     * Requested spans {start, end} in unix seconds; index 0 is the span being served.
     * querySleepTime may insert a stored band span at index 1 for notifySleepTimeTask.
     */
    private List<int[]> sleepTimeQueue = new ArrayList<int[]>();
    private Handler handler;
    /**
     * Posted 4 s after the last unbind; it rechecks bindCount when it runs, so a bind within that
     * delay keeps the service alive.
     */
    Runnable stopIfIdleTask = new Runnable() {
        @Override
        public void run() {
            if (bindCount <= 0) {
                stopIfIdle();
            }
        }
    };
    private Object lock = new Object();
    private LinkedList<Object> pendingQueue = new LinkedList<Object>();

    /**
     * Handles a requested span already covered by a stored band record: querySleepTime placed that
     * record at index 1, so once the head is removed it is the next element.
     */
    Runnable notifySleepTimeTask = new Runnable() {

        @Override
        public void run() {
            int[] oldSleepTime = sleepTimeQueue.remove(0);
            List<int[]> newSleepTimes = new ArrayList<int[]>();
            newSleepTimes.add(sleepTimeQueue.remove(0));
            matchSleepTime(oldSleepTime, newSleepTimes, false);
            int result = 0;
            // Serve the next queued span; with an empty queue result stays 0 and no stop is
            // attempted here.
            if (sleepTimeQueue.size() > 0) {
                result = querySleepTime();
            }
            if (result != 0 && bindCount <= 0) {
                stopIfIdle();
            }
        }
    };
    /**
     * Runs on the handler after a heart-rate command result: stores it, refreshes the device
     * status, then starts the next request, queued sleep spans first.
     */
    Runnable processPendingTask = new Runnable() {

        @Override
        public void run() {
            if (pendingResult != null) {
                processingPending = true;
                handleWearResult(pendingResult);
                // Cleared after handling, so a second run of this task does not store the same
                // result twice.
                pendingResult = null;
                processingPending = false;
            }
            int result = -1;
            if (huaweiManager!=null) {
                huaweiManager.queryDeviceStatus();
                if (sleepTimeQueue.size() > 0) {
                    result = querySleepTime();
                } else {
                    result = querySleepRr();
                }
            }
            // Only a failed start (negative code) with no binders leads to stopIfIdle, which still
            // checks the queue and the querying flag.
            if (result < 0 && bindCount <= 0) {
                stopIfIdle();
            }

        }
    };

    /**
     * Runs on the handler when a data request completes or fails with 30005; the branch depends on
     * whether the request came from a sleep-span query or an RR day query.
     */
    Runnable processSleepDataTask = new Runnable() {

        @Override
        public void run() {
            if (huaweiManager!=null) {
                huaweiManager.queryDeviceStatus();
            }

            int result = 0;
            if (awaitingSleepResult) {
                awaitingSleepResult = false;
                // Sleep-state branch: only a complete payload is parsed. The head span is removed
                // in both sub-branches so the queue advances; a parse failure removes it without
                // any broadcast.
                if(sleepDataChunks.size()>0 && sleepDataReceived) {
                    List<int[]> newSleepTimes = parseSleepStateTimes();
                    int[] oldSleepTime = sleepTimeQueue.remove(0);
                    if (newSleepTimes != null) {
                        matchSleepTime(oldSleepTime, newSleepTimes, false);
                    }
                }else {
                    // Incomplete or empty data: clients get the requested span with the
                    // no-band-sleep broadcast.
                    int[] oldSleepTime = sleepTimeQueue.remove(0);
                    Intent intent = new Intent(BROADCAST_NOTIFY_NO_BAND_SLEEPTIME);
                    intent.putExtra("OldSleepTime", oldSleepTime);
                    broadcastIntent(intent);
                }
                if (sleepTimeQueue.size() > 0) {
                    result = querySleepTime();
                }
            } else {
                // RR branch: a complete payload is stored, and saveSleepRr advances the last-query
                // time; a partial one leaves that time unchanged, so the same day is requested
                // again.
                if (sleepDataChunks.size() > 0) {
                    if (sleepDataReceived) {
                        saveSleepRr();
                    }
                } else {
                    // No data at all still marks this day done by moving the last-query time to
                    // the window end plus one day.
                    SharePreference.setLastQueryHwRrTime(getApplicationContext(), sleepQueryStartTime + 24 * 60 * 60);
                }
                if (sleepTimeQueue.size() > 0) {
                    result = querySleepTime();
                } else {
                    result = querySleepRr();
                }
            }
            if (result != 0 && bindCount <= 0) {
                stopIfIdle();
            }
        }
    };

    /**
     * Tracks whether the wear service connection is ready; only read back through
     * LocalBinder.isKitConnected.
     */
    HuaweiWearClient.StatusListener aidlCallback = new HuaweiWearClient.StatusListener() {
        @Override
        public void onStatusChanged(boolean ready) {
            AnalyticsTracker.trackTcmMessage("BAND_SERVICE-GETAIDL", "Result:" + ready);
            if (ready) {
                serviceReady = true;
            } else {
                serviceReady = false;
            }

        }
    };
    /**
     * Receives command results on a binder thread; every result clears the querying flag, and
     * storage work is posted to the handler.
     */
    private CommandCallback commandCallback = new CommandCallback.Stub() {

        @Override
        public void onResult(int resCode, String result) {
            Logger.logDebug("resCode:" + resCode + "\n" + "onResult:" + result);
            setQuerying(false);
            if (resCode == 0) {
                // A payload containing hrp is heart-rate data requested by queryWearTime; it is
                // stored on the handler thread.
                if (result.contains("hrp")) {
                    pendingResult = result;
                    handler.post(processPendingTask);
                } else if (result.contains("mBatteryLevel")) {
                    try {
                        huaweiDevice = new Gson().fromJson(result, HuaweiDevice.class);
                        // Only status 2 caches the id for saveSleepRr.
                        if (huaweiDevice.getConnectionStatus() == 2) {
                            deviceId = huaweiDevice.mDeviceID;
                        }
                        broadcastAction(BROADCAST_ACTION_GOTWUAWEIDEVICEINFO);
                        Logger.logDebug(huaweiDevice.toString());
                    } catch (Exception e) {
                        huaweiDevice = null;
                    }
                }

            } else {
                Logger.logDebug("HWWear Command result:" + resCode);
                AnalyticsTracker.trackTcmMessage("BAND_SERVICE-CommonCallback", "Error:" + resCode);
                // 30002 is treated as a request already running and changes nothing else.
                if (resCode == 30002) {
                    Logger.logDebug("Request is in process");
                } else {
                    lastWearQueryTime = 0; //reset lastWearQueryTime
                    broadcastAction(BROADCAST_NOTIFY_BAND_CONNECTION_ERROR);
                }
            }


        }
    };

    /**
     * Receives data as chunks cIndex 0..maxCount-1 on a binder thread; processSleepDataTask is
     * posted after the last chunk or on error 30005.
     */
    private DataCallback dataCallback = new DataCallback.Stub() {
        @Override
        public void onData(int resCode, int maxCount, int cIndex, String Data) {
            Logger.logDebug("resCode:" + resCode + "," + "maxCount" + maxCount + "," + "cIndex:" + cIndex + "," + "Data.length = " + Data.length());

            if (resCode == 0) {
                sleepDataChunks.add(Data);
                // Example: with maxCount 3 the task is posted after chunk index 2.
                if (cIndex == maxCount - 1) {
                    setQuerying(false);
                    sleepDataReceived = true;
                    handler.post(processSleepDataTask);
                }

            } else {
                // On error only the call with cIndex equal to maxCount ends the request; for codes
                // other than 30005 no task is posted.
                if (cIndex == maxCount) {
                    setQuerying(false);
                    if (resCode == 30005) {
                        handler.post(processSleepDataTask);
                    }
                }

            }

        }
    };
    private HuaweiWearClient huaweiManager = null;


    public static final String BROADCAST_ACTION_GOTWUAWEIDEVICEINFO = "com.kiipo.BandService.ACTION_GOTWUAWEIDEVICEINFO";
    public static final String BROADCAST_NOTIFY_BAND_CONNECTION_ERROR = "com.kiipo.BandService.DEVICE_CONNECTION_ERROR";
    public static final String BROADCAST_NOTIFY_BAND_SLEEPTIME_OUT_OF_RANGE = "com.kiipo.BandService.BAND_SLEEPTIME_OUT_OF_RANGE";
    public static final String BROADCAST_NOTIFY_BAND_SLEEPTIME = "com.kiipo.BandService.GOT_BAND_SLEEPTIME";
    public static final String BROADCAST_NOTIFY_NO_BAND_SLEEPTIME = "com.kiipo.BandService.GOT_NO_BAND_SLEEPTIME";

    public enum ConnectionState {
        NOT_PAIRING_YET, DISCONNECTED, CONNECTED
    }

    public BandService() {
        // Clears the static device status left by an earlier instance.
        huaweiDevice = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindCount = 0;
        // Handler tied to the looper of the thread running onCreate; all posted tasks run there.
        handler = new Handler();
        // The wear client reports back through the three callbacks above.
        huaweiManager = new HuaweiWearClient(getApplicationContext(), commandCallback, dataCallback, aidlCallback);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("BandService onDestroy");
        if (huaweiManager != null) {
            huaweiManager.unbindWearService();
        }
        huaweiManager = null;
        huaweiDevice = null;
        // Static state is cleared so a later instance does not reuse this device's id.
        deviceId = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindCount++;
        Logger.logDebug("BandService onBind, mBindedCount:" + bindCount);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Reached for new binds because onUnbind returns true; refreshes the status, or creates
        // the client when none exists.
        bindCount++;
        Logger.logDebug("BandService onReBind, mBindedCount:" + bindCount);
        if (huaweiManager != null) {
            huaweiManager.queryDeviceStatus();
        } else {
            huaweiManager = new HuaweiWearClient(getApplicationContext(), commandCallback, dataCallback, aidlCallback);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        if (bindCount <= 0) {
            // The stop check is delayed 4 s, and stopIfIdleTask repeats the bindCount test before
            // stopping.
            handler.postDelayed(stopIfIdleTask, 4000);
        }
        Logger.logDebug("BandService onUnbind, mBindedCount:" + bindCount);
        // Returning true asks the system to call onRebind for later binds.
        return true;
    }

    private void stopIfIdle() {
        // Stops only with no request in flight, no wear result being stored and no queued sleep
        // span.
        if (!isQuerying() && !processingPending && sleepTimeQueue.size() == 0) {
            stopSelf();
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }


    public class LocalBinder extends Binder {

        public boolean isKitConnected() {
            return serviceReady;
        }

        /**
         * Returns the client's code, or -1 without a client; the status itself arrives later on
         * commandCallback.
         */
        public int refreshDeviceStatus() {
            if (huaweiManager!=null) {
                return huaweiManager.queryDeviceStatus();
            }
            return -1;
        }

        public HuaweiDevice getDevice() {
            return huaweiDevice;
        }

        /**
         * Codes: -1 without a client, -5 when the device is not connected, -4 within 5 minutes of
         * the last start, else the code from the outer queryWearTime.
         */
        public int queryWearTime() {
            int result = -1;
            if (huaweiManager!=null) {
                if (huaweiDevice != null && huaweiDevice.getConnectionStatus() == 2) {
                    long currentTimestamp = System.currentTimeMillis();
                    long timeDiffer = currentTimestamp - lastWearQueryTime;
                    Logger.logDebug("queryWearTime timeDiffer:" + timeDiffer);
                    if (timeDiffer > 300000L) {//more than 5 min after last query
                        // The throttle time is stamped before the request is tried.
                        lastWearQueryTime = currentTimestamp;
                        result = BandService.this.queryWearTime();
                    } else {
                        result = -4;//repeat fetch
                    }
                } else {
                    result = -5;
                }
            }
            return result;
        }

        /**
         * Queues the span; if nothing is in flight the queue head is requested now, otherwise it
         * returns 2 and the span waits for the tasks to reach it.
         */
        public int querySleepTime(int[] timespan) {
            int result = 0;
            Logger.logDebug("querySleepTime:" + timespan[0] + "," + timespan[1]);
            sleepTimeQueue.add(timespan);
            if (!isQuerying()) {
                result = BandService.this.querySleepTime();

            } else {
                Logger.logDebug("Previous query still in process");
                result = 2;
            }

            return result;
        }

    }

    private boolean isQuerying() {
        // A flag older than 60 s is treated as stale and cleared, so a lost callback does not
        // block new requests. Example: started at 0 ms and checked at 61000 ms, it reads false.
        if (querying &&
                (System.currentTimeMillis() - queryStartedAt) > 60000) {
            querying = false;
        }
        return querying;
    }

    private void setQuerying(boolean p) {
        if (p) {
            querying = true;
            queryStartedAt = System.currentTimeMillis();
        } else {
            querying = false;
            queryStartedAt = 0;
        }
    }

    /**
     * Requests heart-rate data from the end of the newest stored wear index up to now, in
     * milliseconds, reaching back at most 10 days.
     */
    private int queryWearTime() {
        long endTimestamp = System.currentTimeMillis() / 1000L;
        TaskHwwearIndex lastTaskHwwearIndex = ProviderQueries.getLatestHwwearIndex(getApplication());
        long startTimestamp;
        if (lastTaskHwwearIndex != null) {
            startTimestamp = lastTaskHwwearIndex.end_time;
            // Example: now 2,000,000 s and a last end of 1,000,000 s differ by more than 864,000,
            // so the start becomes 1,136,500.
            if ((endTimestamp - startTimestamp) > 10 * 24 * 60 * 60 || (startTimestamp > endTimestamp)) {
                //ignore existed weartime index, if its time is later than current time, or
                // more than 10 Days ago than current time
                startTimestamp = endTimestamp - 10 * 24 * 60 * 60 + 500;
            }
        } else {
            startTimestamp = endTimestamp - 10 * 24 * 60 * 60 + 500;
        }
        // The client takes millisecond timestamps.
        startTimestamp *= 1000L;
        endTimestamp *= 1000L;

        int result = -1;
        if (huaweiManager!=null) {
            result = huaweiManager.requestHrData(startTimestamp, endTimestamp);

            if (result == 0) {
                setQuerying(true);
                Log.d("BandService", "startTime:" + startTimestamp + "," + "endTime:" + endTimestamp);
                AnalyticsTracker.trackTcmMessage("BAND_SERVICE-QUERYWEARTIME", "startTime:" + startTimestamp + "," + "endTime:" + endTimestamp);
            } else {
                Log.d("BandService", "Query Error:" + result);
                AnalyticsTracker.trackTcmMessage("BAND_SERVICE-QUERYWEARTIME", "Error:" + result);
            }
        }
        return result;
    }

    /**
     * Folds consecutive daily wear entries that share a task period (TaskProgress.getPeriodIndex
     * of the date) into one index each, holding the first non-zero start, the last end and the
     * summed minutes.
     */
    private List<TaskHwwearIndex> buildWearIndexes(List<HrDataStore.DailyWear> dailyWears) {
        StringBuilder timeInfo = new StringBuilder();
        Log.d("BandService", "WearDateTime:");
        for (HrDataStore.DailyWear dailyWear : dailyWears) {
            timeInfo.append(dailyWear.toString() + "\n");
        }
        AnalyticsTracker.trackTcmMessage("BAND_SERVICE-WEARTIME", timeInfo.toString());
        Log.d("BandService", timeInfo.toString());

        List<TaskHwwearIndex> cachedWearIndices = new ArrayList<>();
        int lastTaskId;
        int startTime = 0;
        int endTime = 0;
        int mins = 0;
        if (dailyWears.size() > 0) {
            TaskHwwearIndex wearIndex = null;
            HrDataStore.DailyWear dailyWear = dailyWears.get(0);
            lastTaskId = TaskProgress.getPeriodIndex(dailyWear.date);
            startTime = dailyWear.startTime;
            endTime = dailyWear.endTime;
            mins = dailyWear.wearMinutes;
            if (dailyWears.size() > 1) {
                for (int i = 1; i < dailyWears.size(); i++) {
                    dailyWear = dailyWears.get(i);
                    int taskId = TaskProgress.getPeriodIndex(dailyWear.date);
                    // Period change: emit the finished group and start a new one from this day.
                    if (taskId != lastTaskId) {
                        wearIndex = new TaskHwwearIndex(lastTaskId, startTime, endTime, mins);
                        cachedWearIndices.add(wearIndex);
                        lastTaskId = taskId;
                        startTime = dailyWear.startTime;
                        endTime = dailyWear.endTime;
                        mins = dailyWear.wearMinutes;
                    } else {
                        // A group whose first day had start 0 takes the next day's start.
                        if (startTime == 0) {
                            startTime = dailyWear.startTime;
                        }
                        endTime = dailyWear.endTime;
                        mins += dailyWear.wearMinutes;
                    }
                }
                // Flush the final group. Example: periods 3, 3, 4 with minutes 100, 200, 50 give
                // (3, 300 minutes) then (4, 50 minutes).
                if (cachedWearIndices.size() == 0
                        || cachedWearIndices.get(cachedWearIndices.size() - 1).task_id != lastTaskId) {
                    cachedWearIndices.add(new TaskHwwearIndex(lastTaskId, startTime, endTime, mins));
                }
            } else {
                cachedWearIndices.add(new TaskHwwearIndex(lastTaskId, startTime, endTime, mins));
            }
        }
        return cachedWearIndices;
    }


    /**
     * Merges each index into the database; the timestamp of the last successful merge becomes the
     * account's index timestamp and triggers an upload. With no successful merge nothing is
     * updated or uploaded.
     */
    private void saveWearIndexes(List<TaskHwwearIndex> cachedWearIndices) {
        Context context = getApplicationContext();
        int lastTaskTime = 0;
        boolean result;
        for (TaskHwwearIndex i : cachedWearIndices) {
            Logger.logDebug(i.toString());
            result = ContentDbHelper.mergeHwwearIndex(context, i);
            if (result) {
                lastTaskTime = i.timestamp;
            }
        }
        if (lastTaskTime != 0) {
            AccountHelper.updateTaskHwwearIndexTimestamp(context, lastTaskTime);
            BandService.this.uploadData();
        }
    }

    /**
     * Syncs on a new background thread, and only when a network is available; otherwise nothing is
     * sent.
     */
    private void uploadData() {

        final Context context = getApplicationContext();
        if (NetworkDialogs.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Account account = AccountHelper.getCurrentAccount(context);
                    DataSyncTask dataSync = new DataSyncTask(context, account);
                    dataSync.sync((short) 4);

                }
            }).start();
        }
    }


    /**
     * Parses the heart-rate JSON into wear spans, groups them by day, turns those into per-period
     * indexes, then stores and uploads them.
     */
    private void handleWearResult(String result) {
        HrDataStore hrStore = new HrDataStore();
        hrStore.loadJson(result);
        Log.i("BandService", hrStore.toString());
        List<HrDataStore.DailyWear> dailyWears = hrStore.groupByDay(hrStore.buildSpans());
        List<TaskHwwearIndex> cachedWearIndices = buildWearIndexes(dailyWears);
        saveWearIndexes(cachedWearIndices);

    }


    /**
     * Pairs a requested span with the first band span whose start or end lies within 3 hours of
     * the request's start or end. Example: request {1000, 30000} and band {12000, 40000}: starts
     * differ by 11000 but ends by 10000, under 10800, so they match. With noBroadcast the analysis
     * runs here; otherwise clients get the pair by broadcast.
     */
    private void matchSleepTime(int[] oldSleepTime, List<int[]> newSleepTimes, boolean noBroadcast) {
        boolean matchTime = false;
        int threehour = 3 * 60 * 60;
        for (int[] newTime : newSleepTimes) {
            if (Math.abs(newTime[0] - oldSleepTime[0]) < threehour
                    || Math.abs(newTime[1] - oldSleepTime[1]) < threehour) {
                if (noBroadcast) {
                    new ManualSleepAnalyzer(this).startAnalysis("huawei", oldSleepTime, newTime, true, true);
                } else {
                    Intent intent = new Intent(BROADCAST_NOTIFY_BAND_SLEEPTIME);
                    intent.putExtra("OldSleepTime", oldSleepTime);
                    intent.putExtra("NewSleepTime", newTime);
                    broadcastIntent(intent);
                }
                matchTime = true;
                break;
            }
        }
        // No match: only the broadcast path tells clients.
        if (!matchTime) {
            Logger.logDebug("Band's SleepTime out of Ecg Sleep range");
            if (!noBroadcast) {
                Intent intent = new Intent(BROADCAST_NOTIFY_BAND_SLEEPTIME_OUT_OF_RANGE);
                intent.putExtra("OldSleepTime", oldSleepTime);
                broadcastIntent(intent);
            }
        }

    }

    /**
     * Joins the chunks into sleep-state data, sorts the states and merges them into stored
     * records; returns their spans, or null when the data did not parse or held no states.
     */
    private List<int[]> parseSleepStateTimes() {
        SleepStateRaw sleepStateRaw = buildSleepStateRaw();
        if (sleepStateRaw == null) {
            return null;
        }
        HwSleepRrParser parser = new HwSleepRrParser();
        List<HwSleepRrParser.SleepState> sleepStates = parser.parseSleepState(sleepStateRaw.getStatusDataRaw());
        // mergeSleepStates needs the states in time order to split them on gaps.
        Collections.sort(sleepStates);
        List<int[]> newSleepTimes = null;
        if (sleepStates.size() > 0) {
            newSleepTimes = mergeSleepStates(sleepStates);
        }

        return newSleepTimes;
    }

    /**
     * Stores one day's RR payload: matches its sleep states against stored sleep intervals, writes
     * the combined raw bytes in packs, then marks the day done.
     */
    private void saveSleepRr() {
        SleepRrRaw sleepRrRaw = buildSleepRrRaw();
        if (sleepRrRaw == null) {
            // An unparseable payload still advances the last-query time, so the day is skipped
            // rather than retried.
            SharePreference.setLastQueryHwRrTime(getApplicationContext(), sleepQueryStartTime + 24 * 60 * 60);
            return;
        }
        HwSleepRrParser parser = new HwSleepRrParser();
        List<HwSleepRrParser.SleepState> sleepStates = parser.parseSleepState(sleepRrRaw.getStatusDataRaw());
        int startTimestamp;
        int endTimestamp;
        if (sleepStates.size() > 0) {
            // The span is read before matchEcgSleep, because its merge removes every element from
            // sleepStates.
            startTimestamp = sleepStates.get(0).timeStart;
            endTimestamp = sleepStates.get(sleepStates.size() - 1).timeEnd;
            matchEcgSleep(sleepStates);
        } else {
            startTimestamp = 0;
            endTimestamp = 0;
        }

        byte[] rawData = sleepRrRaw.getCombineRaw();
        // Payloads of 8 bytes or fewer are not stored.
        if (rawData.length > 8) {
            int packCount = 0;
            int start = 0;

            String mDeviceIDTmp;
            int mDeviceTypeTemp;
            // The device id falls back from the current status to the cached id, then to UNKNOWN
            // with type 0.
            if (huaweiDevice != null && huaweiDevice.mDeviceID != null) {
                mDeviceIDTmp = huaweiDevice.mDeviceID;
                mDeviceTypeTemp = huaweiDevice.mDeviceType;
            } else {
                if (deviceId != null && deviceId.length() > 0) {
                    mDeviceIDTmp = deviceId;
                } else {
                    mDeviceIDTmp = "UNKNOWN";
                }
                mDeviceTypeTemp = 0;
            }
            // store the raw data in packs of at most 1800000 bytes
            while (start < rawData.length) {
                byte[] buff;
                // Example: 4,000,000 bytes become packs of 1,800,000, 1,800,000 and 400,000 with
                // packCount 0, 1, 2, each row carrying the total length.
                int length = rawData.length - start;
                if (length > 1800000) {
                    buff = new byte[1800000];
                    System.arraycopy(rawData, start, buff, 0, 1800000);
                    start += 1800000;

                } else {
                    buff = new byte[length];
                    System.arraycopy(rawData, start, buff, 0, length);
                    start += length;

                }
                RawData saveData = new RawData(mDeviceIDTmp, 0, 0, mDeviceTypeTemp, startTimestamp, endTimestamp, packCount, rawData.length, buff);

                ContentDbHelper.insertRawData(this.getApplicationContext(), saveData);

                packCount++;

            }
        }
        // The window end plus one day becomes the new last-query time that getQueryDayOffset
        // reads.
        SharePreference.setLastQueryHwRrTime(getApplicationContext(), sleepQueryStartTime + 24 * 60 * 60);

    }


    /**
     * Looks up stored sleep intervals for the day of the last band state's end. If any exist, the
     * band states are merged into stored records and each interval is paired with them, running
     * the analysis without broadcasts; without intervals, nothing is stored.
     */
    private void matchEcgSleep(List<HwSleepRrParser.SleepState> sleepStates) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sleepStates.get(sleepStates.size() - 1).timeEnd * 1000L);
        List<int[]> oldSleepTimes = ProviderQueries.getSleepIntervals(getApplicationContext(), calendar);
        List<int[]> newSleepTimes;
        if (oldSleepTimes != null) {
            newSleepTimes = mergeSleepStates(sleepStates);
            for (int[] i : oldSleepTimes) {
                if (newSleepTimes != null) {
                    matchSleepTime(i, newSleepTimes, true);
                }
            }

        } else {
            Logger.logDebug("No primitive sleep report");
        }
    }

    /**
     * Needs a non-empty list sorted by time, and empties it. Splits the states into segments at
     * gaps over 3 hours, then stores each segment, merging it with any stored record that ends
     * within 3 hours before it.
     */
    private List<int[]> mergeSleepStates(List<HwSleepRrParser.SleepState> allSleepStates) {
        for (HwSleepRrParser.SleepState i : allSleepStates) {
            Logger.logInfo(i.toString());
        }
        List<List<HwSleepRrParser.SleepState>> segmentedSamples = new ArrayList<List<HwSleepRrParser.SleepState>>();
        int lastEnd;
        List<HwSleepRrParser.SleepState> segment = new ArrayList<HwSleepRrParser.SleepState>();
        segment.add(allSleepStates.get(0));
        lastEnd = allSleepStates.remove(0).timeEnd;
        while (allSleepStates.size() > 0) {
            HwSleepRrParser.SleepState state = allSleepStates.remove(0);
            // a gap of more than 3 hours starts a new segment
            if (state.timeStart - lastEnd > 3 * 3600) {
                segmentedSamples.add(segment);
                segment = new ArrayList<HwSleepRrParser.SleepState>();
            }
            segment.add(state);
            lastEnd = state.timeEnd;
        }
        segmentedSamples.add(segment);
        List<int[]> newSleepTimes = new ArrayList<int[]>();
        for (List<HwSleepRrParser.SleepState> samples : segmentedSamples) {
            // Any stored record with the same start is dropped first, so reading the same night
            // again replaces it instead of duplicating it.
            deleteSleepRecord(samples.get(0).timeStart);
            // A stored record ending in the 3 hours before this segment is treated as the same
            // night.
            List<HwSleepRrParser.SleepState> dbStates = querySleepStates(samples.get(0).timeStart, 10800);
            if (dbStates == null) {
                saveSleepRecord(samples);
                newSleepTimes.add(new int[]{samples.get(0).timeStart, samples.get(samples.size() - 1).timeEnd});
            } else {
                // The stored record is deleted by its first state's start, which equals its start
                // time when saveSleepRecord wrote it, then rewritten as the sorted union with
                // equal states kept once.
                deleteSleepRecord(dbStates.get(0).timeStart);
                for (HwSleepRrParser.SleepState state : samples) {
                    if (!dbStates.contains(state)) {
                        dbStates.add(state);
                    }
                }
                Collections.sort(dbStates);
                saveSleepRecord(dbStates);
                newSleepTimes.add(new int[]{dbStates.get(0).timeStart, dbStates.get(dbStates.size() - 1).timeEnd});
            }

        }
        return newSleepTimes;
    }

    /**
     * Returns null when the joined text cannot be turned into SleepStateRaw.
     */
    private SleepStateRaw buildSleepStateRaw() {
        StringBuilder sb = new StringBuilder();
        for (String chunk : sleepDataChunks) {
            sb.append(chunk);
        }
        SleepStateRaw obj = null;
        try {
            obj = new SleepStateRaw(sb.toString());
            Logger.logDebug(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Gson-decodes the joined chunks; any exception, including one from logging a null result,
     * yields null.
     */
    private SleepRrRaw buildSleepRrRaw() {
        StringBuilder sb = new StringBuilder();
        for (String chunk : sleepDataChunks) {
            sb.append(chunk);
        }
        SleepRrRaw obj = null;
        try {
            obj = new Gson().fromJson(sb.toString(), SleepRrRaw.class);
            Logger.logDebug(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    private int querySleepTime() {//one sleepTime each query
        if (isBluetoothEnabled() && huaweiDevice != null
                && huaweiDevice.getConnectionStatus() == 2) {

            // The queue head is widened by 3 hours on each side; the start then moves past any
            // stored band record that already covers it, so only newer data is requested.
            int startTime = sleepTimeQueue.get(0)[0] - 10800;
            int endTime = sleepTimeQueue.get(0)[1] + 10800;
            int[] oldSleepTime = queryBandSleepTime(startTime, 0);
            if (oldSleepTime != null) {
                Logger.logDebug("got previous sleep state time");
                startTime = oldSleepTime[1];

            }
            String bandSleepTimeInfo = "Request SleepState:" +
                    formatTime(startTime * 1000L, "MM/dd HH:mm") +
                    "-" + formatTime(endTime * 1000L, "MM/dd HH:mm");
            Logger.logDebug("startTime:" + startTime + ","
                    + "endTime:" + endTime + "," + bandSleepTimeInfo);
            if (endTime > startTime) {
                sleepDataChunks = new ArrayList<String>();
                sleepDataReceived = false;
                long startTimestamp = startTime * 1000L;
                long endTimestamp = endTime * 1000L;
                int result = -1;
                if (huaweiManager!=null) {
                    result = huaweiManager.requestSampleCount(startTimestamp, endTimestamp);

                    if (result == 0) {
                        setQuerying(true);
                        awaitingSleepResult = true;
                    }
                    Logger.logDebug("querySleepTime, result:" + result);
                }

                return result;
            } else if (oldSleepTime != null) {
                sleepTimeQueue.add(1, oldSleepTime);
                handler.post(notifySleepTimeTask);
                return 1;
            } else {
                // Returns -1 without removing the head.
                return -1;
            }
        } else {
            Logger.logDebug("Band isn't connected");
            // Without a connected band, the head span is dropped with no broadcast.
            sleepTimeQueue.remove(0);
            return -5;
        }

    }

    private int querySleepRr() {//one day of RR data each query
        // Returns -1 when Bluetooth is off, no day is due or the client is missing, and -5 when
        // the device is not connected.
        int result = -1;
        if (isBluetoothEnabled()) {
            if (huaweiDevice != null && huaweiDevice.getConnectionStatus() == 2) {
                int dayDiff = getQueryDayOffset();
                if (dayDiff >= 0) {
                    // The window end is today's local midnight minus 12 hours, moved dayDiff days
                    // earlier; the start is one day before it. Example: dayDiff 0 covers noon two
                    // days ago to noon yesterday.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 0, 0, 0);
                    calendar.add(Calendar.HOUR, -12);
                    calendar.add(Calendar.DATE, -dayDiff);
                    // Calendar.set leaves milliseconds untouched, so both stamps are cut to whole
                    // seconds.
                    sleepQueryStartTime = (int) (calendar.getTimeInMillis() / 1000L);
                    long endTimestamp = sleepQueryStartTime * 1000L;
                    calendar.add(Calendar.DATE, -1);
                    long startTimestamp = (calendar.getTimeInMillis() / 1000L) * 1000L;
                    String dateDuration = "Request SleepRR:" +
                            formatTime(startTimestamp, "MM/dd HH:mm") +
                            "-" + formatTime(endTimestamp, "MM/dd HH:mm");
                    Log.i("BandService", "startTime:" + startTimestamp + "," + "endTime:" + endTimestamp + "," + dateDuration);
                    AnalyticsTracker.trackTcmMessage("BAND_SERVICE-QUERYSLEEPRR", "startTime:" + startTimestamp + "," + "endTime:" + endTimestamp);
                    sleepDataChunks = new ArrayList<String>();
                    sleepDataReceived = false;
                    if (huaweiManager!=null) {
                        result = huaweiManager.requestSampleData(startTimestamp, endTimestamp);

                        if (result == 0) {
                            setQuerying(true);
                        }
                    }
                }
            } else {
                Logger.logDebug("Device ins't connected");
                result = -5;
            }
        }
        return result;
    }

    /**
     * Days to step back for the next window: whole days since the last-query time minus one,
     * capped at 7, or -1 when less than a day has passed. Examples: 3 days give 2, 10 days give 7,
     * 12 hours give -1.
     */
    private int getQueryDayOffset() {
        int lastQueryTime = SharePreference.getLastQueryHwRrTime(getApplicationContext());
        int currentUnixTime = DateUtils.currentUnixTime();
        int daysAgo = (currentUnixTime - lastQueryTime) / 86400;
        Logger.logDebug("getQueryDay daysAgo =" + daysAgo);
        if (daysAgo > 7) {
            daysAgo = 7;
        } else if (daysAgo < 1) {
            daysAgo = -1;
        } else {
            daysAgo--;
        }
        return daysAgo;
    }

    /***
     * Formats a millisecond timestamp with the given date pattern.
     */
    public static String formatTime(long timestamp, String format) {
        // The result uses the default time zone and locale.
        Date date = new Date(timestamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        SimpleDateFormat myFmt2 = new SimpleDateFormat(format);
        return myFmt2.format(c.getTime());
    }


    /**
     * Deletes every stored band record starting exactly at startTime and returns the number
     * deleted.
     */
    public int deleteSleepRecord(int startTime) {
        BandSleepStateSelection where = new BandSleepStateSelection();
        where.whereStartTimeIn(new int[]{startTime});
        return where.delete(getContentResolver());
    }

    /**
     * Writes one record spanning the first state's start to the last state's end, with the end's
     * date, the current time, the device time offset and the states as a JSON array; returns the
     * new row id, or 0 for an empty list.
     */
    public long saveSleepRecord(List<HwSleepRrParser.SleepState> sleepRecord) {

        long id = 0;
        if (sleepRecord.size() > 0) {
            int startTime = sleepRecord.get(0).timeStart;
            int endTime = sleepRecord.get(sleepRecord.size() - 1).timeEnd;
            String date = DateUtils.formatUnixTime(endTime, "yyyy/MM/dd");
            HwSleepRrParser.SleepState[] sleepStates = sleepRecord.toArray(new HwSleepRrParser.SleepState[sleepRecord.size()]);
            BandSleepStateValues values = new BandSleepStateValues();
            values.setTimestamp(DateUtils.currentUnixTime());
            values.setDate(date);
            values.setTimeOffset(DeviceConfig.getTimeOffset());
            values.setStartTime(startTime);
            values.setEndTime(endTime);
            values.setStates(new Gson().toJson(sleepStates));
            Uri uri = values.insert(getContentResolver());
            id = ContentUris.parseId(uri);
        }
        return id;
    }

    /**
     * Returns {start, end} of the most recently written record covering startTime, widened by
     * margin on each side, or null when none does.
     */
    private int[] queryBandSleepTime(int startTime, int margin) {
        BandSleepStateSelection where = new BandSleepStateSelection();
        where.whereStartTimeLessOrEqual(startTime - margin).and()
                .whereEndTimeGreaterOrEqual(startTime + margin).orderBy("timestamp", false);
        String[] projection = {
                "starttime",
                "endtime"
        };
        BandSleepStateCursor cursor = where.query(getContentResolver(), projection);
        int[] timeSpan = null;
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            try {
                timeSpan = new int[]{cursor.getStartTime(), cursor.getEndTime()};
            } catch (Exception e) {
            }
            cursor.close();
        }
        return timeSpan;
    }

    /**
     * Decodes the states of the first record whose end lies strictly between start - span and
     * start; returns null when no record matches, and an empty list when its JSON does not decode.
     */
    public List<HwSleepRrParser.SleepState> querySleepStates(int start, int span) {
        BandSleepStateSelection where = new BandSleepStateSelection();
        where.whereEndTimeGreaterThan(start - span).and()
                .whereEndTimeLessThan(start);
        BandSleepStateCursor cursor = where.query(getContentResolver(), null);
        List<HwSleepRrParser.SleepState> result = null;
        HwSleepRrParser.SleepState[] sleepStateJson;
        if (cursor != null && cursor.getCount() != 0) {
            result = new ArrayList<HwSleepRrParser.SleepState>();
            cursor.moveToFirst();
            try {
                sleepStateJson = new Gson().fromJson(cursor.getStates(), HwSleepRrParser.SleepState[].class);
                for (HwSleepRrParser.SleepState sleepState : sleepStateJson) {
                    result.add(sleepState);
                }

            } catch (Exception e) {
            }
            cursor.close();
        }
        return result;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    protected boolean isBluetoothEnabled() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * LocalBroadcastManager delivers only to receivers inside this app's process.
     */
    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }
}
