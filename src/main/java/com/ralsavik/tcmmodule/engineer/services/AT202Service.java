/*
 * Runs the AT202 link as a foreground service over a BLE UART connection and turns its traffic
 * into local broadcasts, stored reports and server uploads. Every inbound packet and write
 * confirmation goes to one active command queue, either the live device controller or the flash
 * reader, and serviceState decides which queue that is and which binder requests are accepted.
 * Streamed ECG packets are buffered and handed to a background encoder. Flash reads are parsed
 * into sessions that feed the RR and acceleration upload queues, and behavior logs feed a third
 * queue. Each queue keeps one request in flight through its uploadBusy flag, and the network
 * receiver restarts all queues when connectivity returns.
 */
package com.ralsavik.tcmmodule.engineer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.CommandQueue;
import com.ralsavik.at202.flash.DeviceController;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.FileHeader;
import com.ralsavik.at202.flash.FlashReader;
import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.RecordParser;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.at202.nordicble.BleManager;
import com.ralsavik.at202.nordicble.BleManagerCallbacks;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.UARTService;
import com.ralsavik.at202.nordicble.UartManager;
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.analysis.SleepAnalyzer;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.devicelog.LogManager;
import com.ralsavik.tcmmodule.devicelog.LogRecord;
import com.ralsavik.tcmmodule.devicelog.RrExporter;
import com.ralsavik.tcmmodule.engineer.activities.EngineerMainActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAt202TestLog;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportUpdater;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The service is the CommandSender for both command queues, so any command they issue leaves
 * through send() on the shared UART manager.
 */
public class AT202Service extends UARTService implements CommandQueue.CommandSender {
    private int serviceState = 0; // 0:Idle, 1:Process Request, 2:Read Flash, 3:Parsing Record;

    /**
     * Handed out by getBinder; bound activities drive the service through the ServiceBinder
     * methods.
     */
    private final BleProfileService.LocalBinder binder = new ServiceBinder();
    /**
     * The queue that receives every inbound packet and write confirmation. It is always either
     * ecgDevice or flashReader, and only selectBasicMode and switchMode reassign it.
     */
    private CommandQueue currentMode;
    private DeviceController ecgDevice;
    private FlashReader flashReader;
    private LogManager recordManager;

    /**
     * Parsed sessions kept for analyzeRecord to pick by index. rrQueue gets the same sessions but
     * loses them as uploads finish, so the two lists differ in length.
     */
    private List<RecordSession> records = new ArrayList<>();
    private String userName = "";
    /**
     * Counts data batches, not packets. It is reset when recording stops, and
     * getConnectionTimeInfo labels it in minutes.
     */
    private int ecgPacketCount;
    private int uploadEcgCount = 0;
    private int uploadRrCount = 0;
    private int uploadAccCount = 0;
    /**
     * One flag per upload kind: 0 raw, 1 rr, 2 acc, 3 behavior. A flag is set before a request
     * starts and cleared by the matching done callback, or by error() through the error code used
     * as the index.
     */
    private boolean uploadBusy[] = {false, false, false, false}; // raw, rr, acc, behavior
    /**
     * Replaced with a new list after each hand-off rather than cleared, so the list that
     * uploadRawEcg reads on its own thread is never touched again.
     */
    private List<byte[]> rawPackets = new ArrayList<>();
    private List<RecordSession> rrQueue = new ArrayList<>();
    private List<EcgRecord> accQueue = new ArrayList<>();
    /**
     * behaviorDevices and behaviorLists are parallel lists. saveLog adds to both, and
     * behaviorUploadDone removes the head of both, so entry i of each describes the same log.
     */
    private List<DeviceInfo> behaviorDevices = new ArrayList<>();
    private List<List<LogRecord>> behaviorLists = new ArrayList<>();
    private RecordParser recordParser;
    private SleepAnalyzer cpcAnalyzer;
    /**
     * A new API object is created for every upload and stored here, so the field only holds the
     * most recent request.
     */
    private ServerApiAt202TestLog uploadApi;

    @Override
    protected BleManager<BleManagerCallbacks> initializeManager() {
        // Also stores the manager in the inherited field that send() and the connection checks
        // use.
        return manager = new UartManager(this, true);
    }

    @Override
    protected BleProfileService.LocalBinder getBinder() {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later the channel must exist before the foreground notification, whose
        // builder names the same channel id, can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "at202_service", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Both queues must exist before selectBasicMode, which assigns ecgDevice as the current
        // mode, and before resetState, which clears the controller's buffer.
        ecgDevice = new DeviceController(this, deviceCallback);
        flashReader = new FlashReader(this, flashCallback);
        // Setting state 0 first means switchMode(false) in selectBasicMode does not see state 1
        // and assigns ecgDevice.
        setServiceState(0);
        selectBasicMode();
        resetState();
        userName = SharePreference.getUserName(getApplication());
        // onDestroy calls saveLatest on this manager, and the behavior uploads it triggers arrive
        // through behaviorCallback.
        recordManager = new LogManager(behaviorCallback);
        // Unregistered in onDestroy; the receiver resumes queued uploads when a connection
        // appears.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void setServiceState(int state) {
        serviceState = state;
        DebugLog.logVerbose("ServiceStat Change:" + state);
    }

    public int getServiceState() {
        return serviceState;
    }

    /**
     * Drops buffered ECG packets and the batch counter without uploading them.
     */
    private void resetState() {
        ecgPacketCount = 0;
        rawPackets = new ArrayList<>();
        if (ecgDevice != null) ecgDevice.clearBuffer();
    }

    /**
     * currentMode is set before switchMode, so basic mode ends on ecgDevice even when the state
     * was 1 and switchMode skips its own assignment.
     */
    private void selectBasicMode() {
        currentMode = ecgDevice;
        switchMode(false);
    }

    /**
     * Switching to basic mode always ends in state 0. In state 1 the current queue is left
     * unchanged, but the state still drops to 0. Flash mode always installs flashReader and state
     * 2.
     */
    private void switchMode(boolean isFlash) {
        if (!isFlash) {
            if (serviceState != 1) currentMode = ecgDevice;
            setServiceState(0);
        } else {
            currentMode = flashReader;
            setServiceState(2);
        }
    }

    /**
     * Returns true when already in flash mode or after switching, and false only while a basic
     * request is running (state 1). From state 0 or 3 it switches: currentMode becomes flashReader
     * and the state becomes 2.
     */
    private boolean enterReadFlashMode() {
        if (serviceState == 2) {
            DebugLog.logVerbose("Already in readFlashMode");
        } else if (serviceState == 1) {
            DebugLog.logVerbose("BasicControl process still running");
            return false;
        } else
            switchMode(true);
        return true;
    }

    /**
     * State 1 counts as idle, so binder queries can queue several commands back to back. Flash
     * reading (2) and parsing (3) block them.
     */
    private boolean isIdle() {
        return (serviceState == 0 || serviceState == 1);
    }

    /**
     * Always true, so onStartCommand always starts the foreground notification and a disconnect
     * while idle always stops it.
     */
    private boolean isForegroundEnabled() {
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (isForegroundEnabled()) {
            // the service will become foreground service
            startForeground(199, buildConnectedNotification(R.string.uart_notification_connected_message, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        DebugLog.logVerbose("AT202Service onDestroy");
        cancelNotification();
        // The latest log is saved before the manager is nulled. Upload callbacks that arrive later
        // check for null before counting.
        recordManager.saveLatest();
        recordManager = null;
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean shouldAutoConnect() {
        return false;
    }

    @Override
    protected void hideNotification() {
        cancelNotification();
    }

    @Override
    protected void showNotification() {
        createNotification(R.string.uart_notification_connected_message, 0);
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        super.onDeviceConnected(device);
        writeConnectionLog("Connected");
        recordManager.countConnection();
        // Each new connection returns to the device controller in state 0, whatever mode the
        // previous link ended in.
        selectBasicMode();
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        super.onDeviceReady(device);
        // Devices whose name contains the product name must pass verify for the current user. Any
        // other device is marked ready at once.
        if (getDeviceName().contains(getString(R.string.device_product_name))) {
            String currentUser = SharePreference.getCurrentUser(getApplication());
            ecgDevice.verify(currentUser);
        } else ecgDevice.setReady(true);
    }

    @Override
    public void onLinkLoss(final BluetoothDevice device) {
        super.onLinkLoss(device);
        writeConnectionLog("Link Loss");
        recordManager.countDisconnect();
        // The active queue is reset first. The flash reader gets an extra reset(true) only if a
        // flash read was running, unlike the reset(false) used on header or version errors.
        currentMode.reset();
        if (serviceState == 2) flashReader.reset(true);
        ecgDevice.setRecording(false);
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        writeConnectionLog("Disconnected");
        recordManager.countDisconnect();

        // The service shuts down only when idle with no RR sessions left to upload. Otherwise it
        // keeps running, and rrQueue stays for the network receiver to drain.
        if (serviceState == 0 && rrQueue.size() == 0) {
            shutdown();
            if (isForegroundEnabled()) stopForeground(true);
        }
        ecgDevice.setRecording(false);
    }

    /**
     * This method creates an ongoing notification with option to disconnect from the device and open the main activity.
     *
     * @param messageResId a resource id of the message. Message should contain one String parameter that will be filled with device name
     * @param defaults     Notification flags
     */
    private Notification buildConnectedNotification(int messageResId, int defaults) {
        // The parent and target intents together form the activity stack that opens when the
        // notification is tapped.
        final Intent parentIntent = new Intent(this, EngineerMainActivity.class);
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent targetIntent = new Intent(this, EngineerMainActivity.class);
        // both activities will be started
        final Intent disconnect = new Intent("no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT");
        disconnect.putExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_SOURCE", 0);

        // Request codes 23 and 77 with FLAG_UPDATE_CURRENT make later builds replace the earlier
        // pending intents' extras instead of creating new ones.
        final PendingIntent disconnectAction = PendingIntent.getBroadcast(this, 23, disconnect, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent pendingIntent = PendingIntent.getActivities(this, 77, new Intent[]{parentIntent, targetIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "at202_service");
        builder.setContentIntent(pendingIntent);
        // The message resource must take one string argument, which is filled with the connected
        // device name.
        builder.setContentTitle(getString(R.string.app_name)).setContentText(getString(messageResId, getDeviceName()));
        builder.setSmallIcon(R.drawable.ic_action_bluetooth);
        // The timestamp shows only when non-zero defaults are passed. Ongoing keeps the
        // notification from being swiped away while connected.
        builder.setShowWhen(defaults != 0).setDefaults(defaults).setAutoCancel(true).setOngoing(true);
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_bluetooth, getString(R.string.uart_notification_action_disconnect), disconnectAction));
        return builder.build();
    }

    /**
     * This method creates a notification showing the given message that opens the main activity.
     *
     * @param Message show message
     * @param defaults     Notification flags
     */
    private Notification buildNotification(String Message, int defaults) {
        final Intent targetIntent = new Intent(this, EngineerMainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivities(this, 77, new Intent[]{targetIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "at202_service");
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(getString(R.string.app_name)).setContentText(Message);
        builder.setSmallIcon(R.drawable.ic_action_bluetooth);
        // Unlike the connection notification, this one is not ongoing, so the user can dismiss it.
        builder.setShowWhen(true).setDefaults(defaults).setAutoCancel(true).setOngoing(false);
        return builder.build();
    }

    @Override
    protected void createNotification(int messageResId, int defaults) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reuses ID 199, so this replaces the foreground notification rather than adding a second
        // one.
        manager.notify(199, buildConnectedNotification(messageResId, defaults));
    }

    private void cancelNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(199);
    }

    private void writeConnectionLog(String message) {
        // Each entry is a yyyy/MM/dd HH:mm:ss timestamp, a colon, the message and a newline,
        // written to conLog.txt.
        FileUtils.writeTextFileShared(this, "conLog.txt", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + ":" + message + "\n");
    }

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] data) {
        super.onDataReceived(device, data);
        // Which queue parses the bytes depends only on the last switchMode or selectBasicMode
        // call.
        currentMode.onPacket(data);
    }

    @Override
    public void onDataSent(BluetoothDevice device, byte[] data) {
        super.onDataSent(device, data);
        currentMode.onDataWritten(data);
    }

    @Override
    public void send(CommandQueue.Command command) {
        // With no connection, the command is not sent. The current queue's pending commands are
        // cleared and a toast is shown.
        if (manager.isConnected()) {
            manager.send(command.getBytes());
        } else {
            currentMode.clearPending();
            Toast.makeText(this, "No connection, request can't be executed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onQueueEmpty() {
        // When the controller's queue drains, the state 1 set by a binder query returns to 0. In
        // flash mode the state stays at 2.
        if (currentMode == ecgDevice) setServiceState(0);
    }

    //----------------------------------------------------------------------------------------------
    // DeviceController process response
    //----------------------------------------------------------------------------------------------
    DeviceController.DeviceCallback deviceCallback = new DeviceController.DeviceCallback() {
        @Override
        public void onVerified() {
            // Verification and readiness are broadcast separately. Readiness is broadcast only
            // when the flag turns true.
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }

        @Override
        public void onReadyChanged(boolean ready) {
            if (ready) {
                Intent intent = new Intent("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED");
                LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onDeviceId(String deviceId) {

        }

        @Override
        public void onDeviceVersion(int version) {
            // The version is forwarded to the flash reader, which reports onHwVersionUnset when it
            // has none.
            flashReader.setHwVersion(version);
        }

        @Override
        public void onBatteryPercentage(int batteryPercentage) {
            // Battery and time replies both check readiness, so onDeviceInfoReady can fire more
            // than once per connection.
            if (ecgDevice.getDeviceInfo().isReady()) onDeviceInfoReady();
        }

        @Override
        public void onTime(long timeEpoch) {
            // Both times are in seconds. For example, a device time of 1000 against a system time
            // of 1045 differs by 45, which is above 30, so the clock is reset.
            long systemTimeEpoch = System.currentTimeMillis() / 1000;
            if (Math.abs(systemTimeEpoch - timeEpoch) > 30) {
                writeConnectionLog("Set Time: mDevice=" + timeEpoch + ",system" + systemTimeEpoch);
                Intent intent = new Intent("com.kiipo.AT202Service.ACTION_DEVICESETTIME");
                LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
                // The time is set only when the cached recording flag is false. The queryTime that
                // follows triggers another onTime, which can then fall within 30 s and report
                // ready.
                ecgDevice.queryRecording();
                if (!ecgDevice.isRecording()) {
                    ecgDevice.setTime();
                    ecgDevice.queryTime();
                }
            } else {
                if (ecgDevice.getDeviceInfo().isReady()) onDeviceInfoReady();
            }
        }

        @Override
        public void onRecordingChanged(boolean isRecording) {
            if (!isRecording) {
                // Leftover packets are uploaded when a network is available. Otherwise they are
                // discarded, because the list is replaced either way.
                if (rawPackets.size() > 0) {
                    if (NetworkDialogs.isNetworkAvailable(AT202Service.this))
                        uploadRawEcg(rawPackets);
                    rawPackets = new ArrayList<byte[]>();
                }
                if (ecgPacketCount != 0) ecgPacketCount = 0;
            }

            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_ECGRECORDING_STATE");
            intent.putExtra("RECDING", isRecording);
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }

        @Override
        public void onDndChanged(boolean isDndMode) {

        }

        @Override
        public void onChargingChanged(boolean isCharging) {

        }

        @Override
        public void onNotReady() {

        }

        @Override
        public void onRealtimeRr(int rrInterval) {
            recordManager.countRr();
        }

        @Override
        public void onDataBatch(List<byte[]> dataPackets) {
            // The counter counts batches, while rawPackets grows by every packet in the batch.
            ecgPacketCount++;
            recordManager.countEcg();
            rawPackets.addAll(dataPackets);
            // Once 18000 packets are buffered they are uploaded if a network is available.
            // Offline, only the newest 12000 packets are kept, so the oldest packets are dropped
            // and the buffer restarts at 12000.
            if (rawPackets.size() >= 18000) {
                if (NetworkDialogs.isNetworkAvailable(AT202Service.this)) {
                    uploadRawEcg(rawPackets);
                    rawPackets = new ArrayList<byte[]>();
                } else {
                    // For example, 18000 buffered packets offline gives subList(6000, 18000),
                    // keeping the last 12000 packets.
                    rawPackets = new ArrayList<byte[]>(rawPackets.subList(rawPackets.size() - 12000, rawPackets.size()));
                }
            }
        }

        @Override
        public void onDfuEntered() {

        }

        @Override
        public void onHardReset() {

        }
    };

    @Override
    public void onDeviceInfoReady() {
        // Listeners are told first, then the log manager is attached to the same device info
        // object.
        Intent intent = new Intent("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        recordManager.attachDevice(ecgDevice.getDeviceInfo());
    }

    // Joins the raw ECG packets and hands them Base64 encoded to the upload handler
    private void uploadRawEcg(final List<byte[]> packets) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is sized as packet count times the first packet's length, so every
                // packet must have that length and the list must be non-empty. Both callers only
                // pass lists with at least one packet.
                byte[] rawBytes = new byte[packets.size() * packets.get(0).length];
                DebugLog.logVerbose("rawBytes len:" + rawBytes.length);
                int offset = 0;
                for (int i = 0; i < packets.size(); i++) {
                    byte[] packet = packets.get(i);
                    for (int j = 0; j < packet.length; j++) {
                        rawBytes[offset] = packet[j];
                        offset++;
                    }
                }
                // NO_WRAP gives one line of Base64 with no line breaks. The string is posted to
                // ecgHandler, so the upload starts on the handler's thread rather than on this
                // worker thread.
                String encoded = Base64.encodeToString(rawBytes, Base64.NO_WRAP);
                ecgHandler.obtainMessage(0, -1, -1, encoded).sendToTarget();
            }
        }).start();
    }

    /**
     * Created without a looper argument, so it runs on the thread that constructs the service.
     */
    private Handler ecgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // When a raw upload is already in flight, this encoded payload is not queued
                    // and is dropped.
                    if (!uploadBusy[0]) {
                        uploadBusy[0] = true;
                        uploadApi = new ServerApiAt202TestLog(uploadCallback, userName);
                        uploadApi.uploadRaw(ecgDevice.getDeviceInfo().getDeviceId(), String.valueOf(ecgDevice.getDeviceInfo().getVersion()),
                                (String) msg.obj);

                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    ServerApiAt202TestLog.UploadCallback uploadCallback = new ServerApiAt202TestLog.UploadCallback() {
        @Override
        public void ecgRawUploadDone() {
            // Raw uploads have no queue. Completion only frees the flag and bumps the counters.
            uploadBusy[0] = false;
            uploadEcgCount++;
            if (recordManager != null) recordManager.countUploadEcg();
            DebugLog.logVerbose("uploadEcgCount:" + uploadEcgCount);
        }

        @Override
        public void rrUploadDone() {
            uploadBusy[1] = false;
            uploadRrCount++;
            if (recordManager != null) recordManager.countUploadRr();
            // The finished head session is removed, and the next one is started at once. Its
            // upload proceeds if the flag is free.
            if (!rrQueue.isEmpty()) rrQueue.remove(0);
            uploadNextRr();
            DebugLog.logVerbose("uploadRrCount:" + uploadRrCount);
        }

        @Override
        public void accUploadDone() {
            uploadBusy[2] = false;
            uploadAccCount++;
            // The acc queue head is dropped on success, and uploadNextAcc continues with the next
            // record.
            accQueue.remove(0);
            uploadNextAcc();
            DebugLog.logVerbose("uploadAccCount:" + uploadAccCount);
        }

        @Override
        public void behaviorUploadDone() {
            uploadBusy[3] = false;
            // Both parallel lists lose their head together so their indices stay aligned.
            behaviorDevices.remove(0);
            behaviorLists.remove(0);
            uploadNextBehavior();
        }

        @Override
        public void error(int errorCode) {
            DebugLog.logVerbose("UploadError:" + errorCode);
            // The error code is used as the uploadBusy index. A failed item stays at the head of
            // its queue and is retried by the next uploadNext call, from new data or a network
            // change.
            uploadBusy[errorCode] = false;
        }
    };


    //----------------------------------------------------------------------------------------------
    // FlashReader process response
    //----------------------------------------------------------------------------------------------
    FlashReader.ReaderListener flashCallback = new FlashReader.ReaderListener() {
        @Override
        public void onHwVersionUnset(int hwVersion) {
            // Only a version of zero or below aborts the read and returns to basic mode.
            if (hwVersion <= 0) {
                DebugLog.logVerbose("Device ver not set yet !");
                flashReader.reset(false);
                switchMode(false);
            }
        }

        @Override
        public void onHeaderInvalid() {
            // The reader is reset and basic mode restored before the error broadcast.
            DebugLog.logVerbose("Read Flash Header Error");
            // The reader is reset without the flag used on link loss, then the controller becomes
            // the active queue again.
            flashReader.reset(false);
            switchMode(false);
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_READFLASHERROR");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }

        @Override
        public void onReadInfo(FileHeader fileHeader) {
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_FLASHINFOREADY");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }

        @Override
        public void onProgress(float percent) {
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_READPROGRESS");
            // The value is multiplied by 100 and truncated, so 0.375 is sent as 37.
            intent.putExtra("Progress", (int) (percent * 100));
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }

        @Override
        public void onBufferReady(PageList pageRange) {
            DebugLog.logVerbose("readRecordDone");

            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_READFLASHDONE");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
            // The done broadcast is sent before parsing starts, and parsing sets state 3.
            parseFlashRecord(pageRange);
        }

        @Override
        public void onReadDone() {
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_NORECORD");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }

        @Override
        public void onRequestsIdle() {
            // The service returns to basic mode and restarts the stream only when isBusy
            // reports false.
            if (!flashReader.isBusy()) {
                switchMode(false);
                // The stream is restarted on the controller directly, not through the binder, so
                // the state stays 0 instead of moving to 1.
                ecgDevice.startEcgStream();
            }
        }

        @Override
        public void onIdle() {
            DebugLog.logVerbose("readRecord interrupt");
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_READFLASHINTERRUPT");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
        }
    };

    private void parseFlashRecord(PageList pageList) {
        // State 3 lasts until onBlocks or onEcgRecords sets it back to 0. Meanwhile binder queries
        // are refused, but a flash request can still switch to state 2.
        setServiceState(3);
        recordParser = new RecordParser(parseCallback);
        recordParser.parseFile(pageList);
    }

    RecordParser.ParseListener parseCallback = new RecordParser.ParseListener() {
        @Override
        public void onBlocks(List<RecordSession> list) {
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_PARSEDATADONE");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
            // RR counts are summed across all sessions. For example, sessions with 120 and 80
            // intervals add 200 to the log manager.
            int rrCount = 0;
            for (RecordSession record : list) {
                rrCount += record.getRrList().size();
            }

            recordManager.addReadRr(rrCount);
            computeRecordStats(list);
            // The same sessions go both to records, for analysis, and to rrQueue, for upload. An
            // upload starts now only if a network is available, otherwise the network receiver
            // starts it later.
            records.addAll(list);
            rrQueue.addAll(list);
            if (NetworkDialogs.isNetworkAvailable(AT202Service.this)) uploadNextRr();
            setServiceState(0);
        }

        @Override
        public void onAccRecords(List<AccRecord> List) {

        }

        @Override
        public void onEcgRecords(List<EcgRecord> list) {
            Intent intent = new Intent("com.kiipo.AT202Service.ACTION_PARSEDATADONE");
            LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);

            // The records are uploaded one at a time through uploadAcc using each record's file
            // form.
            accQueue.addAll(list);
            if (NetworkDialogs.isNetworkAvailable(AT202Service.this)) uploadNextAcc();
            setServiceState(0);
        }
    };

    private void computeRecordStats(final List<RecordSession> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The export is named with the current MMddHHmm time. Exporting runs off the main
                // thread, and its int result is posted as arg2.
                String timeStr = new SimpleDateFormat("MMddHHmm").format(new Date());
                RrExporter exporter = new RrExporter(timeStr);
                Message message = recordHandler.obtainMessage(0, list.size(), exporter.exportSessions(list));
                message.sendToTarget();
            }
        }).start();
    }

    private Handler recordHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // arg1 is the session count and arg2 the export result. Both are only logged.
                    DebugLog.logVerbose("Got Records:" + msg.arg1 + ",Save file:" + msg.arg2);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Data upload
    //----------------------------------------------------------------------------------------------
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Filled in by onReceive, so isConnected can only run after a broadcast has arrived.
        Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            DebugLog.logVerbose("Network connectivity change to " + isConnected());
            // Each queue's head upload is restarted, and busy flags stop a second request for a
            // queue that already has one in flight.
            if (isConnected()) {
                uploadNextRr();
                uploadNextAcc();
                uploadNextBehavior();
            }
        }

        protected boolean isConnected() {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            return mNetworkInfo != null && mNetworkInfo.isConnected();
        }
    };

    private void uploadNextRr() {
        // Only the head is sent. It stays in the queue until rrUploadDone removes it.
        if (rrQueue.size() > 0 && !uploadBusy[1]) {
            uploadBusy[1] = true;
            uploadRr(rrQueue.get(0));
        }
    }

    private void uploadRr(RecordSession end) {
        uploadApi = new ServerApiAt202TestLog(uploadCallback, userName);
        // The device id and version come from the currently connected device info, not from the
        // session.
        uploadApi.uploadRr(ecgDevice.getDeviceInfo().getDeviceId(), String.valueOf(ecgDevice.getDeviceInfo().getVersion()), end.toUploadContent());
    }

    private void uploadNextAcc() {
        if (accQueue.size() > 0 && !uploadBusy[2]) {
            uploadBusy[2] = true;
            uploadAcc(accQueue.get(0));
        }
    }

    private void uploadAcc(EcgRecord end) {
        uploadApi = new ServerApiAt202TestLog(uploadCallback, userName);
        // EcgRecord supplies its content through toFile, unlike RR sessions, which use
        // toUploadContent.
        uploadApi.uploadAcc(ecgDevice.getDeviceInfo().getDeviceId(), String.valueOf(ecgDevice.getDeviceInfo().getVersion()), end.toFile());
    }

    //----------------------------------------------------------------------------------------------
    private void runCpcAnalysis(final RecordSession record, final long startTime, final long endTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new analyzer is built for every run and stored in the shared field.
                cpcAnalyzer = new SleepAnalyzer(1e-3f, 1, 1);
                // Message 0 lets the main thread broadcast that processing started before the long
                // call begins.
                Message startMessage = cpcHandler.obtainMessage(0);
                startMessage.sendToTarget();

                // A range is passed only when both times are positive. Otherwise both bounds are
                // sent as -1.0.
                if (startTime > 0 && endTime > 0)
                    cpcAnalyzer.process(startTime, endTime, record);
                else
                    cpcAnalyzer.process(-1.0, -1.0, record);

                // A zero result saves the report on this worker thread and posts message 1 with
                // the analysis time as arg2. Any other result posts -1 with the code as arg1.
                int result = cpcAnalyzer.finish();

                int operationTime;
                if (result == 0) {
                    DebugLog.logVerbose("Cpc analysis Done");
                    saveSleepReport(cpcAnalyzer.getSleepDate(), cpcAnalyzer.getReport());
                    operationTime = (int) cpcAnalyzer.getAnalysisTime();
                    Message message = cpcHandler.obtainMessage(1, result, operationTime);
                    message.sendToTarget();
                } else {
                    Message message = cpcHandler.obtainMessage(-1, result, -1);
                    message.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * The outcome is turned into a broadcast and a user notification. The failure text ends with
     * the error code.
     */
    private Handler cpcHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    DebugLog.logVerbose("CPC is Processing");
                    Intent intent = new Intent("com.kiipo.AT202Service.ACTION_CPCPROCESSING");
                    LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
                }
                break;
                case 1: {
                    Intent intent = new Intent("com.kiipo.AT202Service.ACTION_CPCPROCESS_DONE");
                    // Success always reports Result 0 plus the time. Failure reports the analyzer
                    // code and no time.
                    intent.putExtra("Result", 0);
                    intent.putExtra("Time", msg.arg2);
                    LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
                    showSleepNotification("\u7761\u7720\u5206\u6790\u904b\u7b97\u5b8c\u6210");
                }
                break;
                case -1: {
                    DebugLog.logVerbose("CPC analysis error:" + msg.arg1);
                    Intent intent = new Intent("com.kiipo.AT202Service.ACTION_CPCPROCESS_DONE");
                    intent.putExtra("Result", msg.arg1);
                    LocalBroadcastManager.getInstance(AT202Service.this).sendBroadcast(intent);
                    showSleepNotification("\u7761\u7720\u5206\u6790\u904b\u7b97\u5931\u6557\uff0c\u932f\u8aa4\u78bc" + msg.arg1);
                }
                break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * The report is inserted through the content resolver, the account's latest report time is
     * updated, and the new row id is parsed from the returned URI.
     */
    private long saveSleepReport(String date, SleepReportContent report) {
        SleepReportUpdater updater = new SleepReportUpdater();
        updater.setTimestamp(report.timeStamp);
        updater.setDate(date);
        updater.setSleepTime(report.sleepingTime);
        updater.setSleepOffTime(report.sleepOffTime);
        updater.setReport(report.sleepReport.toString());
        updater.setStage(report.sleepStage);
        // A report with no postures stores an empty string instead of leaving the column unset.
        if (report.hasPostures()) updater.setPosture(report.getPostures());
        else updater.setPosture("");
        Uri uri = updater.insert(getContentResolver());
        AccountHelper.updateSleepReportTimestamp(this, report.timeStamp);
        DebugLog.logVerbose(uri.toString());
        return ContentUris.parseId(uri);
    }

    private void showSleepNotification(String message) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // ID 99 is separate from the foreground ID 199, so analysis results never replace the
        // connection notification.
        manager.notify(99, buildNotification(message, 0));
    }


    //----------------------------------------------------------------------------------------------
    // Behavior upload
    //----------------------------------------------------------------------------------------------
    private LogManager.LogSaver behaviorCallback = new LogManager.LogSaver() {
        @Override
        public void saveLog(DeviceInfo device, List<LogRecord> list) {
            DebugLog.logVerbose("uploadBehaviorRec mDevice:" + device.toString());
            behaviorDevices.add(device);
            behaviorLists.add(list);
            if (NetworkDialogs.isNetworkAvailable(AT202Service.this)) uploadNextBehavior();
        }
    };

    private void uploadNextBehavior() {
        // The behavior queue follows the same rule as the others: one request at a time, starting
        // from the head.
        if (behaviorLists.size() > 0 && !uploadBusy[3]) {
            uploadBusy[3] = true;
            uploadBehavior(behaviorLists.get(0));
        }
    }

    private void uploadBehavior(List<LogRecord> list) {
        // The first record's slotIndex times 600000 ms gives a time in 10-minute slots from the
        // epoch. For example, slot 6 gives 3600000 ms, one hour after the epoch, shown in local
        // time. The list must be non-empty.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(list.get(0).slotIndex * 600000L));
        String behavior = LogManager.formatRecords(list);
        uploadApi = new ServerApiAt202TestLog(uploadCallback, userName);
        // The device id and version come from the queued device info, not from ecgDevice.
        uploadApi.uploadBehavior(behaviorDevices.get(0).getDeviceId(),
                String.valueOf(behaviorDevices.get(0).getVersion()), timestamp, behavior);
    }

    //----------------------------------------------------------------------------------------------
    // Cross process service commander
    //----------------------------------------------------------------------------------------------
    public class ServiceBinder extends UARTService.UARTBinder {
        public void stopService() {
            AT202Service.this.stopSelf();
        }

        public int getState() {
            return getServiceState();
        }

        /**
         * Counts sessions still waiting to upload, not all sessions read.
         */
        public int getRrCount() {
            return rrQueue.size();
        }

        public int getBehaviorCount() {
            return behaviorLists.size();
        }

        /**
         * All five queries are accepted from state 0 or 1, because each sets state 1 and isIdle
         * still passes. In flash or parse state none is sent.
         */
        public void queryAllInfo() {
            queryDeviceId();
            queryDeviceVersion();
            queryRecording();
            queryBatteryPercentage();
            queryTime();
        }

        public void refreshStatus() {
            queryRecording();
            queryBatteryPercentage();
            queryTime();
        }

        /**
         * Device setup once the link reports ready: a device whose info is already known gets its
         * status refreshed, otherwise all info is queried, as EngineerMainActivity does on bind.
         */
        public void initDevice() {
            if (isDeviceReady()) refreshStatus();
            else queryAllInfo();
        }

        public boolean isRecording() {
            return ecgDevice.isRecording();
        }

        public boolean isDeviceReady() {
            return ecgDevice.getDeviceInfo().isReady();
        }

        public List<KeyValue> getDeviceInfoList() {
            // Returns an empty list when the controller has not been created.
            if (ecgDevice != null) return ecgDevice.getDeviceInfo().getDeviceItems();
            else return new ArrayList<>();
        }

        public List<KeyValue> getSettingsList() {
            if (ecgDevice != null) return ecgDevice.getDeviceInfo().getConfigItems();
            else return new ArrayList<>();
        }

        public List<KeyValue> getConnectionTimeInfo() {
            List<KeyValue> info = new ArrayList<>();
            // The value is the batch counter shown with a minutes suffix.
            info.add(new KeyValue("目前累積Ecg接收時間", String.valueOf(ecgPacketCount) + "分鐘"));
            return info;
        }

        public List<KeyValue> getFlashInfoList() {
            // With no header read yet, a header read is started and an empty list is returned. The
            // data arrives later after the flash-info-ready broadcast.
            if (flashReader.getReadInfo() != null) return flashReader.getReadInfo().getDisplayItems();
            else {
                readHeader();
                return new ArrayList<>();
            }
        }

        public void readHeader() {
            if (enterReadFlashMode()) flashReader.readHeader();
        }

        public void readRr() {
            // A refused mode switch, while a basic request runs, silently skips the read.
            if (enterReadFlashMode()) flashReader.readRR(false);
        }

        public void readRrAndAcc(boolean resetAfter) {
            // resetAfter is passed to readAcc, while readRr always passes false to readRR.
            if (enterReadFlashMode()) flashReader.readAcc(resetAfter);
        }

        public void readEcgPages() {
            if (enterReadFlashMode()) flashReader.readEcgPages();
        }

        public void clearFlashData() {
            if (enterReadFlashMode()) flashReader.resetFlashRecord();
        }

        public void queryDeviceId() {
            // A query is ignored during flash reading or parsing. Otherwise it sets state 1 until
            // the controller's queue drains.
            if (isIdle()) {
                setServiceState(1);
                ecgDevice.queryDeviceId();
            }
        }

        public void queryDeviceVersion() {
            if (isIdle()) {
                setServiceState(1);
                ecgDevice.queryDeviceVersion();
            }
        }

        public int getDeviceVersion() {
            return ecgDevice.getDeviceInfo().getVersion();
        }

        public void queryBatteryPercentage() {
            if (isIdle()) {
                setServiceState(1);
                ecgDevice.queryBatteryPercentage();
            }
        }

        public void queryTime() {
            if (isIdle()) {
                setServiceState(1);
                ecgDevice.queryTime();
            }
        }

        public void queryRecording() {
            if (isIdle()) {
                setServiceState(1);
                ecgDevice.queryRecording();
            }
        }

        public void startEcgStream() {
            if (isIdle()) {
                setServiceState(1);
                ecgDevice.startEcgStream();
            }
        }

        public List<RecordSession> getRecordList() {
            // Returns the live list, so later additions and removals are visible to the caller.
            return records;
        }

        public void clearRecordList() {
            // Only the analysis list is cleared. rrQueue keeps its sessions, so pending uploads
            // continue.
            records = new ArrayList<RecordSession>();
        }

        public void clearRrQueue() {
            rrQueue = new ArrayList<RecordSession>();
        }

        public void analyzeRecord(int index, long startTime, long endTime) {
            // The session is removed right after analysis starts, so later indices shift down. For
            // example, calling analyzeRecord(0, ...) twice analyzes the first two sessions.
            runCpcAnalysis(records.get(index), startTime, endTime);
            records.remove(index);
        }

        public void logSleepInfo() {
            // Prints the log manager's counters to the debug log.
            DebugLog.logVerbose(recordManager.toString());
        }
    }
}
