/*
 * Pairs a band over BLE on top of UARTService, which owns the connection and calls back here on
 * connect, ready, data and disconnect. Received and written packets go to activeManager, always
 * the DeviceController made in onCreate. That controller sends commands back out through send and
 * reports results to deviceCallback. Outcomes reach the UI only as local broadcasts. Notification
 * 199 is shown only while no client is bound.
 */
package com.ralsavik.tcm.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsavik.at202.flash.CommandQueue;
import com.ralsavik.at202.flash.DeviceController;
import com.ralsavik.at202.flash.DeviceController.DeviceCallback;
import com.ralsavik.at202.nordicble.BleManager;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.UARTManager;
import com.ralsavik.at202.nordicble.UARTManagerCallbacks;
import com.ralsavik.at202.nordicble.UARTService;
import com.ralsavik.at202.nordicble.UartDeviceManager;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.develop.DevelopMainActivity;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Pairing flow: requestPairing scans for a device with the UART service and connects to the first
 * one whose name contains the product name. On ready, check the device name and verify with the
 * current user id. When ready, set the time and ask for the device id. On the id reply, store the
 * device, sync if logged in, then broadcast that the connection is verified. Pairing that is not
 * done within 20 s ends with ACTION_SERVICETIMEOUT and the service shuts down.
 */
public class DevicePairService extends UARTService implements CommandQueue.CommandSender {

	/**
	 * Typed as the queue, so incoming packets, write reports, resets and clears go through one
	 * reference.
	 */
	private CommandQueue activeManager;
	private DeviceController deviceManager;

	/**
	 * Only logged on change. It is set to 0 on create and whenever the command queue empties.
	 */
	private int serviceState = 0;

	/**
	 * Handed to clients through getBinder; the PairingBinder subtype adds requestPairing.
	 */
	private final BleProfileService.LocalBinder binder = new PairingBinder();

	private final Handler handler = new Handler();
	/**
	 * Guards startScan and stopScan so each acts once per scan, and makes the scan callback ignore
	 * results after stopping.
	 */
	private boolean scanning;
	// Set from requestPairing until the device id arrives or the pairing time runs out.
	private boolean pairing;

	/**
	 * Fires 20 s after requestPairing unless onDeviceId removes it first. It ends the scan and
	 * calls shutdown, so a client has to start again to retry.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			pairing = false;
			stopScan();
			broadcastAction("com.kiipo.DevicePairService.ACTION_SERVICETIMEOUT");
			shutdown();
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// The name comes from the advertising record, and results without one are ignored.
			String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
			// Results can still arrive after stopScan, so scanning is checked. Stopping first
			// makes sure only the first matching device is connected.
			if (scanning && name != null && name.contains(getString(R.string.device_product_name))) {
				stopScan();
				setDeviceAddress(result.getDevice().getAddress());
				startConnection();
			}
		}
	};

	DeviceCallback deviceCallback = new DeviceCallback() {

		@Override
		public void onVerified() {
			broadcastAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING");
		}

		@Override
		public void onReadyChanged(boolean ready) {
			// setTime and queryDeviceId are sent only after the device reports ready. The id reply
			// arrives in onDeviceId, which finishes pairing.
			if(ready){
				deviceManager.setTime();
				deviceManager.queryDeviceId();
			}else{
				// A not-ready report gets the same wrong-device broadcast as a bad name, but the
				// link is left connected here.
				broadcastAction("com.kiipo.AT202Service.ACTION_WRONGDEVICE");
			}
		}

		@Override
		public void onTime(long time) {

		}

		@Override
		public void onDataBatch(List<byte[]> packets) {

		}

		@Override
		public void onDeviceVersion(int version) {

		}


		@Override
		public void onDeviceId(String deviceId) {
			Context context = getApplicationContext();
			// The device is saved and the info flagged as changed before any sync, so this happens
			// even with no network or no account.
			SharePreference.setBleDevice(context,getDeviceAddress(),getDeviceName(),deviceId);
			AccountHelper.setDeviceInfoChanged(getApplication(), true);
			boolean is300 = DeviceUtils.is300(context);
			if(NetworkDialogs.isNetworkAvailable(DevicePairService.this)){
				AccountManager am = AccountManager.get(DevicePairService.this);
				Account account = AccountHelper.getCurrentAccount(context);
				// Sync runs only with a network, a current account and a cached auth token.
				// peekAuthToken never prompts the user.
				if(account!=null && am.peekAuthToken(account,"com.ralsavik.tcm.authtoken")!=null) {
					DataSyncTask dataSyncTask = new DataSyncTask(context, account);
					// The sync argument depends only on DeviceUtils.is300.
					dataSyncTask.sync(is300?(short) 4160:(short) 64);
				}
			}
			// Sent whether or not the sync ran.
			handler.removeCallbacks(timeoutRunnable);
			// Cleared together with the timeout removal, so a later requestPairing starts a fresh
			// 20 s window.
			pairing = false;
			broadcastAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED");
		}

		@Override
		public void onChargingChanged(boolean charging) {

		}

		@Override
		public void onBatteryPercentage(int percentage) {

		}

		@Override
		public void onDndChanged(boolean enabled) {

		}

		@Override
		public void onRecordingChanged(boolean recording) {

		}

		@Override
		public void onDfuEntered() {

		}

		@Override
		public void onHardReset() {

		}

		@Override
		public void onNotReady() {

		}

		@Override
		public void onRealtimeRr(int rrInterval) {

		}
	};

	@Override
	protected BleProfileService.LocalBinder getBinder() {
		return binder;
	}

	/**
	 * This method must always return an instance of your local implementation of {@link BleManager}.
	 *
	 * @return the communication manager
	 */
	@Override
	protected BleManager<UARTManagerCallbacks> initializeManager() {
		// Also stores the manager in uartManager, which send, onDeviceReady and the binder
		// use.
		return uartManager = new UARTManager(this, false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// deviceManager must exist before updateActiveManager, or activeManager would be null when
		// packets arrive.
		deviceManager = new DeviceController(this,deviceCallback);
		// State 0 is the value the queue returns to when idle.
		setServiceState(0);

		updateActiveManager();
	}

	private void setServiceState(int state){
		serviceState = state;
		DebugLog.logVerbose("ServiceState Change:"+state);
	}

	private void updateActiveManager() {
		// activeManager is always deviceManager. Incoming packets, write confirmations, resets and
		// clears all go through it.
		activeManager = deviceManager;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (isForeground())
			startForeground(199, buildNotification(R.string.uart_notification_connected_message, 0));

		// The base class still handles the start intent as usual.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		DebugLog.logVerbose("DevicePairService onDestroy");
		// Removing the timeout keeps it from calling shutdown on a destroyed service, and stopping
		// the scan keeps its callback from connecting afterwards.
		handler.removeCallbacks(timeoutRunnable);
		stopScan();
		cancelNotification();
		super.onDestroy();
	}

	@Override
	protected void onRebind() {
		// The notification is shown only while no client is bound: added on unbind, removed on
		// rebind.
		cancelNotification();
	}

	@Override
	protected void onUnbind() {
		// Defaults of 0 means no sound or vibration and no time shown.
		showNotification(R.string.uart_notification_connected_message, 0);
	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {
		super.onDeviceConnected(device);
		updateActiveManager();
	}

	@Override
	public void onDeviceReady(BluetoothDevice device) {
		super.onDeviceReady(device);
		// The name must contain the product name string. Any other device gets the wrong-device
		// broadcast and is disconnected.
		if(getDeviceName().contains(getString(R.string.device_product_name))) {
			String userId = SharePreference.getCurrentUser(this.getApplication());
			// The device checks the current user id from SharePreference, and its answer comes
			// back through deviceCallback.
			deviceManager.verify(userId);
		}else{
			broadcastAction("com.kiipo.AT202Service.ACTION_WRONGDEVICE");
			// Neither the pairing flag nor the timeout is touched here, so the 20 s timeout still
			// ends the attempt.
			uartManager.disconnect();
		}
	}

	@Override
	public void onLinkLoss(BluetoothDevice device) {
		super.onLinkLoss(device);

		// Link loss and a normal disconnect send the same broadcast, so receivers cannot tell them
		// apart.
		broadcastAction("com.kiipo.AT202Service.ACTION_DISCONNECTED");

		// Clears queued commands so none carry over to the next connection.
		activeManager.reset();
	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device) {
		DebugLog.logVerbose("onDeviceDisconnected");
		// The base class handles the disconnect before the broadcast goes out.
		super.onDeviceDisconnected(device);
		broadcastAction("com.kiipo.AT202Service.ACTION_DISCONNECTED");
		if (isForeground())
			stopForeground(true);
	}

	@Override
	protected boolean stopWhenDisconnected() {
		return true;
	}

	/**
	 * Builds the notification.
	 *
	 * @param stringRes message resource, formatted with the device name
	 * @param defaults notification defaults; the time is shown only when not 0
	 */
	private Notification buildNotification(int stringRes, int defaults) {

		// PendingIntent.getActivities starts the first intent outside any activity context, which
		// requires FLAG_ACTIVITY_NEW_TASK on it.
		final Intent parentIntent = new Intent(this, DevelopMainActivity.class);
		parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final Intent targetIntent = new Intent(this, DevelopMainActivity.class);

		final Intent disconnect = new Intent("no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT");
		disconnect.putExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_SOURCE", 0);
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its extras.
		// Request codes 23 and 77 keep the two PendingIntents apart.
		final PendingIntent disconnectAction = PendingIntent.getBroadcast(this, 23, disconnect,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Builds a back stack: targetIntent opens on top of parentIntent. Both intents start
		// DevelopMainActivity.
		final PendingIntent pendingIntent = PendingIntent.getActivities(this, 77, new Intent[] { parentIntent, targetIntent },
				PendingIntent.FLAG_UPDATE_CURRENT);

		final String channelId = "device_pair_service";
		// Channels exist only from API 26; below that the builder ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setContentIntent(pendingIntent);

		// getString formats the device name into the message resource, so the resource needs a
		// matching placeholder.
		builder.setContentTitle(getString(R.string.app_name)).setContentText(getString(stringRes, getDeviceName()));
		builder.setSmallIcon(R.drawable.ic_action_bluetooth);
		// Ongoing, so it cannot be swiped away. Auto-cancel removes it when tapped.
		builder.setShowWhen(defaults != 0).setDefaults(defaults).setAutoCancel(true).setOngoing(true);
		// The disconnect action sends the broadcast built earlier instead of opening an activity.
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_bluetooth, getString(R.string.uart_notification_action_disconnect), disconnectAction));

		return builder.build();
	}

	@Override
	protected void showNotification(int stringRes, int defaults) {
		final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 199 is shared with startForeground and cancelNotification, so a new notification
		// replaces the old one.
		nm.notify(199, buildNotification(stringRes, defaults));
	}

	private void cancelNotification() {
		final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels id 199 whether showNotification or startForeground posted it.
		nm.cancel(199);
	}

	private boolean isForeground() {
		return false;
	}

	@Override
	public void onDataReceived(BluetoothDevice device, byte[] data) {
		// Every incoming packet goes to DeviceController, which was given deviceCallback in
		// onCreate.
		activeManager.onPacket(data);
	}

	@Override
	public void onDataSent(BluetoothDevice device, byte[] data) {
		// Each write that the BLE manager reports is handed to the queue.
		activeManager.onDataWritten(data);
	}

	@Override
	public void onError(BluetoothDevice device, String errorMessage, int errorCode) {
		// Only broadcasts. The pairing flag and timeout stay as they are, so the timeout still
		// ends a failed attempt.
		broadcastAction("com.kiipo.AT202Service.ACTION_CONNECTIONERROR");
	}

	@Override
	public void send(CommandQueue.Command command) {
		// With no connection the command is not sent, and every pending command is dropped.
		if (uartManager.isConnected()) {
			uartManager.send(command.getBytes());
		} else {
			activeManager.clearPending();
		}
	}

	@Override
	public void onQueueEmpty() {
		// The state returns to 0 whenever the device queue goes idle.
		if (activeManager == deviceManager) {
			setServiceState(0);
		}
	}

	@Override
	public void onDeviceInfoReady() {
		broadcastAction("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY");

	}


	/**
	 * Scans for devices advertising the UART service. A scan already running is left alone, and
	 * nothing is scanned while Bluetooth is off.
	 */
	private void startScan() {
		if (!scanning && isBluetoothEnabled()) {
			// LOW_LATENCY scans most often, finding the device fastest at the cost of battery,
			// which suits a 20 s pairing window.
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			List<ScanFilter> filters = new ArrayList<>();
			// Filtering by the UART service UUID means only matching advertisers reach
			// scanCallback, which then checks the name.
			filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UartDeviceManager.SERVICE_UUID)).build());
			BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
			// Set after startScan so stopScan knows a scan is live. The STARTSCAN broadcast goes
			// out only when a scan really started.
			scanning = true;
			broadcastAction("com.kiipo.DevicePairService.ACTION_STARTSCAN");
		}
	}

	private void stopScan() {
		if (scanning) {
			// Must pass the same callback object that started the scan.
			BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
			scanning = false;
			broadcastAction("com.kiipo.DevicePairService.ACTION_STOPSCAN");
		}
	}

	/**
	 * Sends a local broadcast with the given action.
	 */
	private void broadcastAction(String action) {
		final Intent intent = new Intent(action);
		// Local broadcasts stay inside this app's process, so receivers must register with
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Binder that lets bound clients start pairing, stop the service and reach its UART manager.
	 */
	public class PairingBinder extends BleProfileService.LocalBinder {

		public void stopService() {
			// The system destroys a service only after its bound clients have unbound, so stopSelf
			// alone does not end it while any client is still bound.
			DevicePairService.this.stopSelf();
		}

		public UARTManager getPairedDevice() {
			// Returns the live manager, so callers share the connection with this service.
			return uartManager;
		}

		/**
		 * Starts the 20 s pairing time. A connected device is verified again at once; otherwise the
		 * scan starts. Returns false, doing nothing, while an earlier request is still pairing.
		 */
		public boolean requestPairing() {
			// A second request while pairing is not queued. The caller waits for the verified or
			// timeout broadcast instead.
			if (pairing) {
				return false;
			}
			pairing = true;
			// The timeout is posted before the scan or verify starts, so every path ends within 20
			// s.
			handler.postDelayed(timeoutRunnable, 20000);
			// A connected device skips the scan, and its verify reply comes through deviceCallback
			// the same way a fresh connection's does.
			if (isConnected()) {
				deviceManager.verify(SharePreference.getCurrentUser(getApplication()));
			} else {
				startScan();
			}
			return true;
		}
	}
}
