/*
 * Runs a Bluetooth UART background service that connects to a recording device, checks it by
 * product name and pair key, and queries its id, firmware version, battery level and clock.
 * Incoming packets and write confirmations go to whichever command queue is active, either the
 * device controller or the flash reader, and a small state field decides whether new queries may
 * start. Clients bind through MonitorBinder, call connectDevice and then runSetupSequence, and
 * results and status changes go out as local broadcasts. A notification is posted while the
 * service is unbound and removed on rebind or destroy.
 */
package com.ralsavik.tcm.develop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.CommandQueue;
import com.ralsavik.at202.flash.DeviceController;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.FileHeader;
import com.ralsavik.at202.flash.FlashReader;
import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.RecordParser;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.nordicble.BleManager;
import com.ralsavik.at202.nordicble.BleManagerCallbacks;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.UARTManager;
import com.ralsavik.at202.nordicble.UARTService;
import com.ralsavik.at202.nordicble.UartManager;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.List;

/**
 * As the CommandSender, this service writes queued commands to the link and is told when a queue
 * drains.
 */
public class MonitorServiceBase extends UARTService
		implements CommandQueue.CommandSender {
	private static final int NOTIFICATION_ID = 199;
	/**
	 * Command queue for device queries such as id, version, battery, time, recording and
	 * verification; it is the active handler unless switchHandler(true) selected the flash reader.
	 */
	private DeviceController deviceHandler;
	private FlashReader flashReader;
	private RecordParser recordReader;
	/**
	 * Queue that receives incoming packets, write confirmations, link-loss resets and
	 * pending-command clears; it is the device controller or the flash reader.
	 */
	private CommandQueue activeHandler;
	// Global state machine
	private static final int STATE_IDLE = 0;
	private static final int STATE_TRANSITION = 1;
	private static final int STATE_FLASHREAD = 2;
	private static final int STATE_PARSERDATA = 3;
	/**
	 * TRANSITION marks a device query in flight; IDLE and TRANSITION both let new queries start,
	 * while FLASHREAD and PARSERDATA block them.
	 */
	private int state=STATE_IDLE;
	private final BleProfileService.LocalBinder binder = new MonitorBinder();

	@Override
	protected BleProfileService.LocalBinder getBinder() {
		return binder;
	}
	@Override
	protected boolean stopWhenDisconnected(){
		return false;
	}
	private boolean shouldRunForeground(){
		// Always false, so onStartCommand never calls startForeground and onDeviceDisconnected
		// never calls stopForeground.
		return false;
	}
	@Override
	protected BleManager<BleManagerCallbacks> initializeManager() {
		// Builds the default manager; connectDevice later replaces bleManager with the instance
		// the caller passes in.
		return bleManager = new UartManager(this, false);
	}
	public class MonitorBinder extends BleProfileService.LocalBinder {
		/**
		 * Adopts a manager created elsewhere instead of the one from initializeManager, routes its
		 * GATT callbacks to this service and records the address. An already connected link is
		 * resumed and the controller is marked ready at once; otherwise a new connection is
		 * started.
		 */
		public void connectDevice(UARTManager service, String address) {
			bleManager = service;
			bleManager.setGattCallbacks(MonitorServiceBase.this);
			setDeviceAddress(address);

			if (bleManager.isConnected()) {
				bleManager.resumeConnection();
				deviceHandler.setReady(true);
			} else
				startConnection();
		}

		/**
		 * All four queries go out in one call: the first sets TRANSITION, and isIdleState still
		 * accepts TRANSITION, so the later checks pass too. None of them is sent while the state
		 * is FLASHREAD or PARSERDATA.
		 */
		public void runSetupSequence() {
			queryDeviceId();
			queryDeviceVersion();
			queryBatteryPercentage();
			queryTime();
		}

		/**
		 * When flash reading or parsing is under way, the request is dropped without an error and
		 * without queueing.
		 */
		public void queryDeviceId() {
			if (isIdleState()) {
				setState(STATE_TRANSITION);
				deviceHandler.queryDeviceId();
				return;
			}

		}

		public void queryDeviceVersion() {
			if (isIdleState()) {
				setState(STATE_TRANSITION);
				deviceHandler.queryDeviceVersion();
			}
		}

		public void queryBatteryPercentage() {
			if (isIdleState()) {
				setState(STATE_TRANSITION);
				deviceHandler.queryBatteryPercentage();
			}
		}

		public void queryTime() {
			if (isIdleState()) {
				setState(STATE_TRANSITION);
				deviceHandler.queryTime();
			}
		}
	}

	/**
	 * Receives parsed replies from the device controller; most of them only log, but the time
	 * reply drives clock resync and disconnection.
	 */
	DeviceController.DeviceCallback deviceListener = new DeviceController.DeviceCallback() {

		@Override
		public void onDeviceId(String id) {
			DebugLog.logVerbose("Device id:" + id);
		}

		@Override
		public void onDeviceVersion(int ver) {
			DebugLog.logVerbose("Device fw ver:" + ver);
		}

		@Override
		public void onBatteryPercentage(int percentage) {
			DebugLog.logVerbose("battery:" + percentage);
		}

		@Override
		public void onNotReady() {
		}

		@Override
		public void onTime(long timestamp) {
			// Resync the device clock when it drifts more than 30 seconds
			if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 30L) {
				// The device time is in seconds, since it is compared with the phone clock divided
				// by 1000. For example, a phone at 1000 s and a device at 960 s differ by 40, so
				// this branch runs; a device at 1020 s differs by 10 and goes to the else branch.
				broadcastAction("com.kiipo.MonitorServiceBase.ACTION_DEVICESETTIME");
				deviceHandler.queryRecording();
				// Uses the controller's current recording flag. While recording, the clock is left
				// alone and control falls through to the disconnect; otherwise the time is written
				// and read back, and the return keeps the link open for that next reply.
				if (!deviceHandler.isRecording()) {
					deviceHandler.setTime();
					deviceHandler.queryTime();
					return;
				}
			} else if (deviceHandler.getDeviceInfo().isReady())
				onDeviceInfoReady();

			// The link is dropped after the time reply, unless a rewrite and re-query are still queued.
			bleManager.disconnect();
		}

		@Override
		public void onVerified() {
			broadcastAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING");
		}

		@Override
		public void onReadyChanged(boolean flashReady) {
			// Persists the device address and name before the verified broadcast goes out.
			SharePreference.setBleDevice(getApplication(), getDeviceAddress(), getDeviceName());
			broadcastAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED");
		}

		@Override
		public void onDataBatch(List<byte[]> rawData) {

		}

		@Override
		public void onRealtimeRr(int rrInterval) {

		}

		@Override
		public void onChargingChanged(boolean isCharging) {

		}

		@Override
		public void onRecordingChanged(boolean isRecording) {

		}

		@Override
		public void onDndChanged(boolean isDnd) {

		}

		@Override
		public void onDfuEntered() {

		}

		@Override
		public void onHardReset() {

		}
	};
	FlashReader.ReaderListener flashListener = new FlashReader.ReaderListener() {
		@Override
		public void onHwVersionUnset(int hwVersion) {
			if (hwVersion <= 0)
				DebugLog.logVerbose("Device ver not set yet !");
		}

		@Override
		public void onHeaderInvalid() {
			DebugLog.logVerbose("Read Flash Header Error");
			// Drops the reader's partial state, then hands packets back to the device controller
			// and sets the state back to IDLE.
			flashReader.reset(false);
			switchHandler(false);
		}

		@Override
		public void onReadInfo(FileHeader info) {
			Intent intent = new Intent(
					"com.kiipo.MonitorServiceBase.ACTION_FLASHINFOREADY");
			LocalBroadcastManager.getInstance(MonitorServiceBase.this)
					.sendBroadcast(intent);
		}
		@Override
		public void onReadDone() {
			Intent intent = new Intent("com.kiipo.MonitorServiceBase.ACTION_NORECORD");
			LocalBroadcastManager.getInstance(MonitorServiceBase.this)
					.sendBroadcast(intent);	
		}
		@Override
		public void onRequestsIdle() {
			// Only when isBusy returns false does control return to the device controller and
			// ECG streaming start.
			if (!flashReader.isBusy()) {
				switchHandler(false);
				deviceHandler.startEcgStream();
			}
		}

		@Override
		public void onProgress(float progress) {
			// progress percent
			Intent intent = new Intent(
					"com.kiipo.MonitorServiceBase.ACTION_READPROGRESS");
			// Progress arrives as a fraction; 0.456 becomes 45 because the cast truncates.
			intent.putExtra("Progress",
					(int) (progress * 100));
			LocalBroadcastManager.getInstance(MonitorServiceBase.this)
					.sendBroadcast(intent);
		}

		@Override
		public void onBufferReady(PageList buffer) {
			DebugLog.logVerbose("readRecordDone");
			Intent intent = new Intent(
					"com.kiipo.MonitorServiceBase.ACTION_READFLASHDONE");
			LocalBroadcastManager.getInstance(MonitorServiceBase.this)
					.sendBroadcast(intent);
			// The done broadcast goes out first, then parsing starts and moves the state to
			// PARSERDATA.
			onRecordRead(buffer);
		}

		@Override
		public void onIdle() {
			DebugLog.logVerbose("readRecord interrupt");
			Intent intent = new Intent(
					"com.kiipo.MonitorServiceBase.ACTION_READFLASHINTERRUPT");
			LocalBroadcastManager.getInstance(MonitorServiceBase.this)
					.sendBroadcast(intent);
		}

	};
	/**
	 * All three parser callbacks are empty, so parsed sessions, ECG records and acceleration
	 * records are not used by this service.
	 */
	RecordParser.ParseListener recordListener = new RecordParser.ParseListener() {
		@Override
		public void onBlocks(List<RecordSession> blocks) {
 
		}

		@Override
		public void onEcgRecords(List<EcgRecord> ecg) {
			
		}

		@Override
		public void onAccRecords(List<AccRecord> acc) {
			 
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		deviceHandler = new DeviceController(this, deviceListener);
		flashReader = new FlashReader(this, flashListener);

		setState(STATE_IDLE);
		// activeHandler must be set before any link callback arrives, because onDataReceived,
		// onDataSent, onLinkLoss and send dereference it.
		selectActiveHandler();
	}

	private void setState(int newState) {
		state = newState;
		DebugLog.logVerbose("ServiceState Change:" + newState);
	}

	private void selectActiveHandler() {
		activeHandler = deviceHandler;
	}

	/**
	 * Going back to the controller leaves the current handler in place while a query is in
	 * TRANSITION, but the state becomes IDLE in every case; choosing the flash reader sets
	 * FLASHREAD.
	 */
	private void switchHandler(boolean useFlashHandler) {
		if (false == useFlashHandler) {
			if (state != STATE_TRANSITION)
				activeHandler = deviceHandler;
			setState(STATE_IDLE);
		} else {
			activeHandler = flashReader;
			setState(STATE_FLASHREAD);
		}
	}

	private boolean isIdleState() {
		return (state == STATE_IDLE || state == STATE_TRANSITION);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (shouldRunForeground())
			startForeground(NOTIFICATION_ID,
					buildNotification(R.string.uart_notification_connected_message,
							0));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		DebugLog.logVerbose("Monitor onDestroy");
		cancelNotification();
		super.onDestroy();
	}

	@Override
	protected void onRebind() {
		cancelNotification();
	}

	@Override
	protected void onUnbind() {
		// Posts the connected notification when clients unbind; onRebind cancels it, so it shows
		// only while nothing is bound.
		updateNotification(R.string.uart_notification_connected_message,
				0);
	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {
		super.onDeviceConnected(device);
		// Each new connection starts with the device controller handling packets, even if the
		// flash reader was active before.
		selectActiveHandler();
	}

	@Override
	public void onDeviceReady(BluetoothDevice device) {
		super.onDeviceReady(device);
		// Check Product
		if (getDeviceName().contains(getString(R.string.device_product_name))) {
			String pairKey = SharePreference.getCurrentUser(getApplication());
			DebugLog.logVerbose("PairKey:" + pairKey);
			deviceHandler.verify(pairKey);
		} else {
			broadcastAction("com.kiipo.AT202Service.ACTION_WRONGDEVICE");
			bleManager.disconnect();
		}
	}

	@Override
	public void onLinkLoss(BluetoothDevice device) {
		super.onLinkLoss(device);
		broadcastAction("com.kiipo.AT202Service.ACTION_DISCONNECTED");
		// Resets only the active queue; the other queue keeps its state.
		activeHandler.reset();
	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device) {
		super.onDeviceDisconnected(device);
		broadcastAction("com.kiipo.AT202Service.ACTION_DISCONNECTED");
		handleDisconnection();
		if (shouldRunForeground())
			stopForeground(true);
		
	}

	private Notification buildNotification(int messageResId, int defaults) {
		// The content intent opens a two-activity stack: the first intent, with NEW_TASK, becomes
		// the root and the second goes on top.
		final Intent parentIntent = new Intent(this, DevelopMainActivity.class);
		parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent targetIntent = new Intent(this, DevelopMainActivity.class);

		// Add the "disconnect" action
		final Intent disconnect = new Intent(
				"no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT");
		disconnect.putExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_SOURCE",
				0);
		// The different request codes keep the broadcast and activity pending intents apart;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		final PendingIntent disconnectAction = PendingIntent.getBroadcast(this,
				23, disconnect, PendingIntent.FLAG_UPDATE_CURRENT);
		final PendingIntent pendingIntent = PendingIntent.getActivities(this,
				77, new Intent[] { parentIntent, targetIntent },
				PendingIntent.FLAG_UPDATE_CURRENT);

		final String channelId = "monitor_service";
		// Channels exist only from Android O onward; creating the same id again does not add a
		// second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, channelId);
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(messageResId, getDeviceName()));
		builder.setSmallIcon(R.drawable.ic_action_bluetooth);
		// Both callers pass 0, so no timestamp and no sound or vibration defaults are used; the
		// notification is ongoing, so the user cannot swipe it away.
		builder.setShowWhen(defaults != 0).setDefaults(defaults)
				.setAutoCancel(true).setOngoing(true);
		builder.addAction(new NotificationCompat.Action(
				R.drawable.ic_action_bluetooth,
				getString(R.string.uart_notification_action_disconnect),
				disconnectAction));
		return builder.build();
	}

	@Override
	protected void updateNotification(int messageResId, int defaults) {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID,
				buildNotification(messageResId, defaults));
	}

	private void cancelNotification() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}

	@Override
	public void onDataReceived(BluetoothDevice device, byte[] data) {
		super.onDataReceived(device, data);
		// Packets go to whichever queue is active, so replies during a flash read reach the reader
		// and not the controller.
		activeHandler.onPacket(data);
	}

	@Override
	public void onDataSent(BluetoothDevice device, byte[] data) {
		super.onDataSent(device, data);
		activeHandler.onDataWritten(data);
	}

	@Override
	public void onError(BluetoothDevice device, String state, int error) {
		broadcastAction("com.kiipo.AT202Service.ACTION_CONNECTIONERROR");
	}
	@Override
	public void send(CommandQueue.Command cmd) {
		// When the link is down, the active queue's pending commands are discarded rather than
		// held for a reconnect.
		if (bleManager.isConnected()) {
			bleManager.send(cmd.getBytes());
		} else {
			activeHandler.clearPending();
		}
	}
	// call by cmdqueue on complete
	@Override
	public void onQueueEmpty() {
		// While the flash reader is active, the state stays FLASHREAD when its queue drains; only
		// a drained controller queue reopens queries.
		if (activeHandler == deviceHandler)
			setState(STATE_IDLE);
		
	}

	@Override
	public void onDeviceInfoReady() {
		broadcastAction("com.kiipo.MonitorServiceBase.ACTION_DEVICEINFOREADY");

	}

	// record read done. 
	private void onRecordRead(PageList pages) {
		// A new parser is built for each finished read, and PARSERDATA blocks device queries until
		// something sets the state back.
		setState(STATE_PARSERDATA);
		recordReader = new RecordParser(recordListener);
		recordReader.parseFile(pages);

	  
	}
	private void broadcastAction(final String action) {
		// Broadcasts stay inside the app, so only receivers registered with LocalBroadcastManager
		// see them.
		final Intent broadcastType = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastType);
	}
}
