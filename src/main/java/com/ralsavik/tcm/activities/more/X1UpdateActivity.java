/*
 * Lets the user start a firmware update of the paired Bluetooth device. onCreate picks the header
 * text from the launching intent. Each onResume registers a local status receiver and, once coarse
 * location is granted, runs a short BLE probe for a "DfuTarg" bootloader before connecting to
 * RtMonitorService. The upgrade button leads through dialogs and checks against the bound service,
 * ending in a request that the service enter DFU. The service's ACTION_ENTERDFU broadcast starts a
 * longer scan, and a batch result matching the address derived from the stored mac stops scanning
 * and opens DfuActivity.
 */
package com.ralsavik.tcm.activities.more;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.dfu.DfuActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class X1UpdateActivity extends BaseActivity {
	/**
	 * Built once by initIntentFilter and reused on every registration in onResume.
	 */
	private IntentFilter m_IntentFilter = null;
	private StatusReceiver statusReceiver = null;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; every upgrade step
	 * checks it before calling the service.
	 */
	private RtMonitorService.ServiceBinder rtService = null;

	private LinearLayout upToDateLayout;
	private TextView upToDateContent;
	private TextView upToDateTitle;
	private TextView updateContent;
	private ImageView upToDateCheck;
	private Button updateButton;

	private ConfirmDialog confirmDialog;

	/**
	 * Read in onCreate and reread in connectToDevice; the expected DFU address is derived from it
	 * for each scan result.
	 */
	private String deviceMac;

	private Handler handler;
	/**
	 * Guards stopScan, so the scanner is only told to stop a scan this activity started; both the
	 * timeout runnable and a matching result call stopScan.
	 */
	private boolean scanning = false;
	/**
	 * Keeps the system prompt to one request per activity instance; later onResume calls still
	 * report the permission as pending, so no scan starts until the result callback grants it.
	 */
	private boolean locationPermissionAsked = false;
	/**
	 * Holds bindService's return value so onStop only unbinds a connection that was accepted.
	 */
	private boolean bound = false;

	private DepairRunnable depairRunnable = new DepairRunnable();

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			rtService = (RtMonitorService.ServiceBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			rtService = null;
		}
	};

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// With a report delay set in scanForDfuTarget, results arrive here in batches, which
			// is why onScanResult is left empty.
			for (ScanResult result : results) {//scan dfu device
				Logger.logInfo(result.toString());
				final String scannedAddress = result.getDevice().getAddress();
				String dfuDeviceAddress = DfuActivity.incrementMacAddress(deviceMac);//get dfu mac
				if (dfuDeviceAddress.equals(scannedAddress)) { //confirm equal with mac
					stopScan();
					// After a match, the delayed runnable clears the field handler, which removes
					// the pending scan-timeout runnable so connectToDevice does not run once
					// DfuActivity has been launched.
					new Handler().postDelayed( new Runnable() {//then start dfu Activity

						@Override
						public void run() {
							startDfuActivity();
							handler.removeCallbacksAndMessages(null);
						}
					}, 500);
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_x1_update);

		handler = new Handler();

		upToDateLayout = (LinearLayout) findViewById(R.id.x1_up_to_date_layout);
		upToDateContent = (TextView) findViewById(R.id.x1_up_to_date_content);
		upToDateTitle = (TextView) findViewById(R.id.x1_up_to_date_title);
		updateContent = (TextView) findViewById(R.id.x1_update_content);
		updateButton = (Button) findViewById(R.id.x1_update_button);
		upToDateCheck = (ImageView) findViewById(R.id.x1_up_to_date_check);

		Intent intent = getIntent();
		// A null version is turned into an empty string so the length check below chooses the
		// disconnected text instead of failing.
		boolean version_update= intent.getBooleanExtra("update", false);
		String version = intent.getStringExtra("version");
		if (version == null) {
			version = "";
		}
		if (version_update) {
			upToDateLayout.setVisibility(View.GONE);
			updateContent.setText(getString(R.string.x1_update_found_content, version));
		} else {
			// Example: update=false with version "1.2" shows the check mark and the up-to-date
			// text; with no version extra the check mark is hidden, the disconnected title is
			// shown and the content is cleared.
			if (version.length() != 0) {
				upToDateCheck.setVisibility(View.VISIBLE);
				upToDateTitle.setText(R.string.x1_up_to_date);
				upToDateContent.setText(getString(R.string.x1_up_to_date_content, version));
			} else {
				upToDateCheck.setVisibility(View.GONE);
				upToDateTitle.setText(R.string.x1_update_x1_disconnected_no_update);
				upToDateContent.setText("");
			}
		}
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeDialog();
			}
		});

		// Read here so the scan callback already has a mac when the first scan in onResume reports
		// results.
		deviceMac = SharePreference.getMac(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logDebug("onResume");

		// Registered on every resume and unregistered in onStop, so broadcasts are only handled
		// while the activity is visible.
		registerStatusReceiver();

		boolean handleLocationPm = false;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			// A true result means the permission is missing and a request is pending or was already
			// made; scanForDfuTargetOrClose then runs
			// from onRequestPermissionsResult once access is granted, so it is not called twice.
			handleLocationPm = requestLocationPermission();
		}
		if (!handleLocationPm) {
			scanForDfuTargetOrClose();
		}
	}

	//判断藍芽是否開啟屬於沒連接藍芽的提前處理，剩下的交由 onRequestPermissionsResult 處理
	private void scanForDfuTargetOrClose() {
		if (isBluetoothEnabled()) {
			// The 2000 value is what the timeout runnable tests to decide whether to connect
			// afterwards.
			scanForDfuTarget(2000);
		} else {
			Toast.makeText(this, "請先開啟藍牙", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private boolean isBluetoothEnabled() {
		BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ba = bm.getAdapter();
		// A null adapter, as on a device without Bluetooth, counts as disabled.
		return ba != null && ba.isEnabled();
	}

	private void connectToDevice() {
		// A true return means GPS is off and the settings dialog is already showing; the update
		// button is then hidden and no connection is attempted.
		if (!checkGpsEnabled()) {

			deviceMac = SharePreference.getMac(this);
			// A null or empty stored mac only shows a toast; the button keeps its layout
			// visibility.
			if (deviceMac != null && deviceMac.length()!= 0) {
				updateButton.setVisibility(View.VISIBLE);

				Intent intent = new Intent(this, RtMonitorService.class);
				// The service is started with the address and name extras only when it is not
				// already running; binding happens in both cases with flags 0, so the bind itself
				// does not create the service.
				if (!isServiceRunning(RtMonitorService.class)) {
					String deviceName = SharePreference.getDeviceName(getApplication());
					if (deviceMac != null && deviceMac.length() > 0) {
						intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", deviceMac);
						intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", deviceName);
						startService(intent);
					}
				}
				bound = bindService(intent, serviceConnection, 0);
			} else {
				Toast.makeText(this, "No device mac info", Toast.LENGTH_SHORT).show();
			}

		} else {
			updateButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only the positive button goes on to startUpgrade; cancelling does nothing.
	 */
	private void showUpgradeDialog() {
		new MaterialDialog.Builder(this)
				.content(R.string.dfu_upgrade_hint)
				.cancelable(true)
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						startUpgrade();
					}
				})
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

					}
				})
				.build()
				.show();
	}

	/**
	 * Returns true meaning "stop here": only on API 23 and above when the GPS provider is reported
	 * disabled or the check throws, since gps_enabled then stays false. Below API 23 it always
	 * returns false.
	 */
	private boolean checkGpsEnabled() {
		boolean gps_enabled = false;

		if (android.os.Build.VERSION.SDK_INT >= 23) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
			Logger.logDebug("gps_enabled:" + gps_enabled);

			if (!gps_enabled) {
				showGpsSettingsDialog();
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the system location settings; coming back triggers onResume, which probes and connects
	 * again.
	 */
	private void showGpsSettingsDialog() {
		new MaterialDialog.Builder(this)
				.content(R.string.setting_dfu_turnon_gps)
				.cancelable(true)
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
						startActivity(myIntent);
					}
				})
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

					}
				})
				.build()
				.show();
	}

	//android 6
	private boolean requestLocationPermission() {
		// Returns true whenever the permission is missing, even if the prompt was already shown;
		// the request code 1 is what onRequestPermissionsResult matches on.
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (!locationPermissionAsked) {
				locationPermissionAsked = true;
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
			return true;
		} else {
			return false;
		}
	}

	private void startDfuOnDevice(boolean clearQueue) {
		boolean result = true;
		// With no bound service the result stays true, so no toast is shown even though DFU is not
		// started.
		if (rtService != null) {
			if (clearQueue) {
				// clearQueue is true only on the path through showSyncingDialog; a false result
				// from either call shows the no-update toast.
				result = rtService.clearTasksAndStartDfu();
			} else {
				result = rtService.startDfu();
			}
		}
		if (!result) {
			Toast.makeText(this, R.string.x1_update_x1_disconnected_no_update, Toast.LENGTH_SHORT).show();
		}
	}

	//在按下升級後，才去判斷狀態能不能升級
	private void startUpgrade() {
		// Checks run in order: the service must be bound, no ECG recording may be running, and the
		// first task count must be zero; each failure shows its own toast and stops.
		if (rtService == null) {
			Toast.makeText(this, getString(R.string.x1_update_x1_disconnected), Toast.LENGTH_SHORT).show();
			return;
		}
		if (rtService.isEcgRecording()) {
			Toast.makeText(this, R.string.setting_device_upgrade_wearing, Toast.LENGTH_SHORT).show();
			return;
		}
		// The array is read as holding at least three counts; for example counts {0, 2, 0} lead to
		// the syncing dialog, {0, 0, 0} straight to the confirmation.
		int[] taskCounts = rtService.getTaskCounts();
		if (taskCounts[0] > 0) {
			Toast.makeText(this, R.string.setting_device_upgrade_syncing, Toast.LENGTH_SHORT).show();
			return;
		}
		// Positive counts in the second or third slot only need a confirmation, and that path
		// clears the task queue before entering DFU.
		if (taskCounts[1] > 0 || taskCounts[2] > 0) {
			showSyncingDialog();
		} else {
			showUpdateConfirmDialog(false);
		}
	}

	private void showSyncingDialog() {
		new MaterialDialog.Builder(this)
				.content(R.string.setting_device_upgrade_syncing2)
				.cancelable(true)
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// The binder is checked again because the service may have disconnected
						// while this dialog was open.
						if (rtService != null) {
							showUpdateConfirmDialog(true);
						} else {
							Toast.makeText(X1UpdateActivity.this, getString(R.string.x1_update_x1_disconnected_no_update), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

					}
				})
				.build()
				.show();
	}

	/**
	 * The dialog is kept in a field so the listener can dismiss it; clearQueue is captured and
	 * passed unchanged to startDfuOnDevice on confirmation.
	 */
	private void showUpdateConfirmDialog(final boolean clearQueue) {
		confirmDialog = new ConfirmDialog(this
				, getString(R.string.x1_update_notification_title)
				, getString(R.string.x1_update_notification_description));
		confirmDialog.setPositiveText(getString(R.string.x1_update_notification_yes));
		confirmDialog.setNegativeText(getString(R.string.x1_update_notification_no));
		confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onConfirm() {
				//yes
				confirmDialog.dismiss();
				startDfuOnDevice(clearQueue);
			}

			@Override
			public void onCancel() {
				//no
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						UiUtils.showLocationPermissionDialog(this, requestCode);
					} else {
						//繼續之前要做的事
						scanForDfuTargetOrClose();
					}
				} else {
					//沒有權限
					UiUtils.showLocationPermissionDialog(this, requestCode);
				}
				return;
			}
		}
	}

	private void unregisterStatusReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The flag is cleared before unbinding, and exceptions from unbindService are swallowed so
		// onStop always reaches the receiver unregistration.
		if (bound) {
			bound = false;
			try {
				this.unbindService(serviceConnection);
			} catch (Exception e) {
			}
		}
		unregisterStatusReceiver();
	}

	/**
	 * On OK, sends the force-stop broadcast to the service, unpairs through AccountHelper and
	 * finishes with a result code.
	 */
	private void showDepairDialog() {
		new MaterialDialog.Builder(this)
				.content(getString(R.string.setting_device_depair_connect_hint))
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						Intent intent = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
						LocalBroadcastManager.getInstance(X1UpdateActivity.this).sendBroadcast(intent);
						AccountHelper.unpairDevice(getApplicationContext());
						finishWithResult();
					}
				})
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

					}
				})
				.build()
				.show();
	}

	private void finishWithResult() {
		// Removes any pending depairRunnable on the field handler before finishing.
		handler.removeCallbacks(depairRunnable);
		setResult(51);
		finish();
	}

	/**
	 * Hard reset finishes with a result; ACTION_ENTERDFU starts the 5000 ms scan for the
	 * bootloader; ACTION_DEVICEINFOREADY is received but does nothing.
	 */
	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(action)) {

			} else if ("com.kiipo.RtMonitorService.ACTION_HARDRESETDEVICE".equals(action)) {
				finishWithResult();
			} else if ("com.kiipo.RtMonitorService.ACTION_ENTERDFU".equals(action)) {
				scanForDfuTarget(5000);
			}
		}
	}

	private void startDfuActivity() {
		// Sends the force-stop broadcast to the service before launching DfuActivity.
		Intent intent = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
		LocalBroadcastManager.getInstance(X1UpdateActivity.this).sendBroadcast(intent);
		Intent actIntent = new Intent();
		actIntent.setClass(X1UpdateActivity.this, DfuActivity.class);
		X1UpdateActivity.this.startActivity(actIntent);
	}

	private void scanForDfuTarget(final int timeout) {
		// Every scan uses the same scanCallback instance, so stopScan stops whichever scan is
		// running.
		BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
		final ScanSettings scanSettings = new ScanSettings.Builder()
				.setScanMode(2)
				.setReportDelay(1000)
				.setUseHardwareBatchingIfSupported(false)
				.build();
		List<ScanFilter> filters = new ArrayList<>();
		// Only devices advertising the name "DfuTarg" are reported; the address comparison happens
		// in onBatchScanResults.
		final ScanFilter filter = new ScanFilter.Builder().setDeviceName("DfuTarg").build();
		filters.add(filter);

		scanner.startScan(filters, scanSettings, scanCallback);
		scanning = true;
		// Posted on the field handler, so a matching result, which clears that handler, cancels
		// this timeout.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
				// Only the 2000 ms probe started from scanForDfuTargetOrClose goes on to connect to
				// the device afterwards; the 5000 ms scan after ACTION_ENTERDFU just stops,
				// because by then the activity only waits for the bootloader to show up.
				if (timeout == 2000) {
					connectToDevice();
				}
			}
		}, timeout);
	}

	private void stopScan() {
		if (scanning) {
			BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
			scanning = false;
		}
	}

	private void initIntentFilter() {
		if (m_IntentFilter == null) {
			m_IntentFilter = new IntentFilter();
			m_IntentFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
			m_IntentFilter.addAction("com.kiipo.RtMonitorService.ACTION_HARDRESETDEVICE");
			m_IntentFilter.addAction("com.kiipo.RtMonitorService.ACTION_ENTERDFU");
		}
	}

	private void registerStatusReceiver() {
		initIntentFilter();
		// The first call creates the receiver; later calls unregister it before registering again,
		// so it is never registered twice.
		if (statusReceiver == null)
			statusReceiver = new StatusReceiver();
		else
			unregisterStatusReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, m_IntentFilter);
	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Compares class names across all running services, since Integer.MAX_VALUE places no
		// limit on the count.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the unpair dialog when run; finishWithResult removes it from the handler.
	 */
	private class DepairRunnable implements Runnable {
		@Override
		public void run() {
			showDepairDialog();
		}
	}
}
