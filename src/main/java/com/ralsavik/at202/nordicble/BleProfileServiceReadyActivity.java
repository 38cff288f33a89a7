/*
 * Ties a screen to one profile service. It registers a local receiver for the service's five
 * broadcast actions in onCreate and binds in onStart without creating the service. It unbinds in
 * onDestroy or when the device disconnects. Events are dispatched only while a binder is held, so
 * a screen whose own service is not bound ignores broadcasts. bindRequested and service are
 * tracked separately because a bind may be pending with no binder yet. releaseService clears both
 * and calls onServiceUnbound only when a binder was handed out.
 */
package com.ralsavik.at202.nordicble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralsavik.at202.nordicble.scanner.ScannerFragment;

import java.util.UUID;

/**
 * Base of the screens that work with a {@link BleProfileService}. From its first start until it is
 * destroyed or the device disconnects it is bound to the service of getServiceClass() if that
 * runs, so the subclass keeps the binder while the screen is stopped; connectDevice starts the
 * service for a device and binds. The binder, of type E, arrives in onServiceBound, and again
 * after each later start while bound. The service's broadcasts are turned into the on...
 * callbacks below, which subclasses override. The device picker ({@link ScannerFragment})
 * reports back through onDeviceSelected and onSelectionCancelled.
 *
 * onCreate calls onInitialize, onCreateView and onViewCreated in that order.
 */
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends AppCompatActivity
        implements ScannerFragment.OnDeviceSelectedListener {

    /** The device last picked in the scanner, or set by the subclass. */
    protected BluetoothDevice bluetoothDevice;
    /**
     * Set by connectDevice and by a scanner pick, and cleared by prepareDeviceSelection.
     */
    protected String deviceName;

    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or releaseService; it also
     * gates serviceEventReceiver.
     */
    private E service;
    /** True from bindService until unbindService. */
    private boolean bindRequested;
    /**
     * Created on the main thread during construction, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();

    /** Gives the kept binder to onServiceBound again, as a new binding would after a start. */
    private final Runnable serviceRebound = new Runnable() {
        @Override
        public void run() {
            // The check covers a stop and restart before any binder arrived, when there is nothing
            // to hand out.
            if (service != null) {
                onServiceBound(service);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service of getServiceClass() returns a binder of type E.
            if (binder != null) {
                // A null binder leaves service null, so neither onServiceBound nor event dispatch
                // happens.
                service = (E) binder;
                onServiceBound(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies. bindRequested stays true, so the binding
            // remains, and onServiceConnected runs again if the service comes back.
            service = null;
            onServiceUnbound();
        }
    };

    private final BroadcastReceiver serviceEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every profile service sends these actions; a screen not bound to its own service
            // (the main screen while DevicePairService pairs) has no link they could be about.
            if (service == null) {
                // Checked per event, so broadcasts are ignored until the first binder arrives and
                // again after release.
                return;
            }
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);

            if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
                // A missing extra counts as disconnected; unknown values match no case and are
                // ignored.
                switch (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
                    case BluetoothProfile.STATE_CONNECTING:
                        onDeviceConnecting(device);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        onDeviceConnected(device);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        onDeviceDisconnecting(device);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        onDeviceDisconnected(device);
                        break;
                    case BleProfileService.STATE_LINK_LOSS:
                        onLinkLoss(device);
                        break;
                }
            } else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
                // A missing extra counts as no optional services.
                onServicesDiscovered(device, intent.getBooleanExtra(BleProfileService.EXTRA_OPTIONAL_SERVICES, false));
            } else if (BleProfileService.BROADCAST_DEVICE_READY.equals(action)) {
                onDeviceReady(device);
            } else if (BleProfileService.BROADCAST_DEVICE_NOT_SUPPORTED.equals(action)) {
                onDeviceNotSupported(device);
            } else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
                // A missing error code becomes 0.
                onError(device, intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE),
                        intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run in this order on every creation, including a recreation after a
        // configuration change, before the receiver below exists.
        onInitialize(savedInstanceState);
        onCreateView(savedInstanceState);
        onViewCreated(savedInstanceState);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        filter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_NOT_SUPPORTED);
        filter.addAction(BleProfileService.BROADCAST_ERROR);
        // Registered once here and removed in onDestroy, so events keep arriving while the screen
        // is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceEventReceiver, filter);
    }

    /**
     * Binds to the service if it runs, unless still bound from before. Flags 0 do not create it; a
     * binding made before it starts is completed once it does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!bindRequested) {
            // bindRequested is set even when no service runs, so the pending binding completes if
            // the service is started later.
            bindService(new Intent(this, getServiceClass()), serviceConnection, 0);
            bindRequested = true;
        } else {
            // Posted rather than called, so onServiceBound runs after onStart returns; onStop
            // removes it if the screen stops first.
            handler.post(serviceRebound);
        }
    }

    /** The binding is kept: the subclass may still use the service until onServiceUnbound. */
    @Override
    protected void onStop() {
        // A rebind still queued from onStart is dropped when the screen stops before it ran.
        handler.removeCallbacks(serviceRebound);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Released before unregistering, so onServiceUnbound runs while the activity is still
        // fully set up.
        releaseService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceEventReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subclass gets the first chance; only unhandled items go to the platform.
        return onMenuItemClicked(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Runs in onCreate before onCreateView. */
    protected void onInitialize(Bundle savedInstanceState) {
    }

    /** Sets the content view and finds the views. */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /** Runs in onCreate after onCreateView. */
    protected void onViewCreated(Bundle savedInstanceState) {
    }

    protected abstract void onServiceBound(E binder);

    /** The binder given to onServiceBound must no longer be used. */
    protected abstract void onServiceUnbound();

    protected abstract Class<? extends BleProfileService> getServiceClass();

    /**
     * The service UUID the device scanner filters on, or null for all devices. Defaults to
     * getServiceUuid().
     */
    protected UUID getFilterUuid() {
        return getServiceUuid();
    }

    /** The UUID of the profile's main service, or null. */
    protected UUID getServiceUuid() {
        return null;
    }

    /** Hook for subclasses that keep a service UUID; not called here. */
    protected void setServiceUuid(UUID uuid) {
    }

    /**
     * Puts the screen back in its unconnected state. The default calls resetDefaultUi and
     * resetUi, the names some subclasses use.
     */
    protected void setDefaultUi() {
        // resetUi runs last, so it can override what resetDefaultUi set.
        resetDefaultUi();
        resetUi();
    }

    protected void resetDefaultUi() {
    }

    protected void resetUi() {
    }

    /**
     * Handles an options menu item.
     *
     * @return true when handled
     */
    protected boolean onMenuItemClicked(int id) {
        return false;
    }

    /**
     * Starts the service for the device at address and binds to it. A running service already
     * connected or connecting to that device keeps its link.
     */
    protected void connectDevice(String address, String name) {
        deviceName = name;
        final Intent intent = new Intent(this, getServiceClass());
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_NAME, name);
        startService(intent);
        // The same intent serves both calls. The started service outlives the binding, and flags 0
        // suffice because it was just started.
        bindService(intent, serviceConnection, 0);
        bindRequested = true;
    }

    /** Same as connectDevice. */
    protected void connect(String address, String name) {
        connectDevice(address, name);
    }

    /** Same as connectDevice. */
    protected void connectTo(String address, String name) {
        connectDevice(address, name);
    }

    protected boolean isBluetoothEnabled() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // A missing Bluetooth service or adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /** Same as isBluetoothEnabled. */
    protected boolean isBleEnabled() {
        return isBluetoothEnabled();
    }

    /** Asks the user to turn Bluetooth on. */
    protected void requestBluetoothEnable() {
        // Started without waiting for a result, so the screen is not told whether the user agreed.
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /** Same as requestBluetoothEnable. */
    protected void showBleDialog() {
        requestBluetoothEnable();
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Forgets the previous device and resets the screen, before a newly picked device is used.
     */
    protected void prepareDeviceSelection() {
        // Cleared before setDefaultUi, so a subclass reading bluetoothDevice while resetting sees
        // null.
        bluetoothDevice = null;
        deviceName = null;
        setDefaultUi();
    }

    /**
     * Shows the device picker, filtered on the given service UUID (null for none).
     */
    protected void showScannerDialog(UUID filterUuid) {
        ScannerFragment.newInstance(filterUuid).show(getSupportFragmentManager(), "scan_fragment");
    }

    /**
     * A device was picked in the scanner: connects to it.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device, String name) {
        // Set before connectDevice, which stores the same name again.
        bluetoothDevice = device;
        deviceName = name;
        connectDevice(device.getAddress(), name);
    }

    @Override
    public void onSelectionCancelled() {
        onDialogCanceled();
    }

    /** The scanner was closed without a pick. */
    public void onDialogCanceled() {
    }

    public void onDeviceConnecting(BluetoothDevice device) {
    }

    public void onDeviceConnected(BluetoothDevice device) {
    }

    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    /**
     * Resets the screen and lets go of the service, so that a service stopping itself can end.
     */
    public void onDeviceDisconnected(BluetoothDevice device) {
        // Resetting first lets the UI change before onServiceUnbound tells the subclass the binder
        // is gone.
        setDefaultUi();
        // Without unbinding, a service that stops itself on disconnect would stay alive while this
        // screen is bound.
        releaseService();
    }

    /**
     * The link dropped unasked. The default calls onLinkLossOccurred and onLinkLost, the names
     * some subclasses use.
     */
    public void onLinkLoss(BluetoothDevice device) {
        // Both are called on every link loss, so overriding either one is enough.
        onLinkLossOccurred(device);
        onLinkLost(device);
    }

    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    public void onLinkLost(BluetoothDevice device) {
    }

    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    public void onDeviceReady(BluetoothDevice device) {
    }

    public void onDeviceNotSupported(BluetoothDevice device) {
    }

    public void onError(BluetoothDevice device, String message, int errorCode) {
    }

    // Hooks for events the service does not report (the band sends battery, name and status
    // through its own protocol, and bonding is left to Android). Subclasses override them; this
    // class never calls them, except that onBatteryLevelChanged calls onBatteryLevelReceived.

    public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel) {
        onBatteryLevelReceived(device, batteryLevel);
    }

    public void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel) {
    }

    public void onBondingRequired(BluetoothDevice device) {
    }

    public void onBonded(BluetoothDevice device) {
    }

    public void onDeviceReconnecting(BluetoothDevice device) {
    }

    public void onConnectingChanged(BluetoothDevice device, boolean connecting) {
    }

    public void onDeviceConnectedChange(BluetoothDevice device, boolean connected) {
    }

    public void onSupportChecked(BluetoothDevice device, boolean supported) {
    }

    public void onDeviceNameReceived(BluetoothDevice device, String name) {
    }

    public void onDeviceInfoReceived(BluetoothDevice device, String info) {
    }

    public void onDateReceived(BluetoothDevice device, String date) {
    }

    public void onStatusReceived(BluetoothDevice device, int status) {
    }

    /**
     * Unbinds, and tells the subclass if a binder had been given to it.
     */
    private void releaseService() {
        if (bindRequested) {
            // Guarded because unbindService on a connection that is not bound throws
            // IllegalArgumentException.
            unbindService(serviceConnection);
            bindRequested = false;
        }
        if (service != null) {
            // Cleared before the callback, so a subclass calling back in sees no binder.
            service = null;
            onServiceUnbound();
        }
    }
}
