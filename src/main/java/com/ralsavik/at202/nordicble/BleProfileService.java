/*
 * Runs as an Android service that owns one manager and acts as its callback receiver, turning each
 * link event into a local broadcast tagged with the device. onCreate builds the manager and
 * registers for adapter state changes. onStartCommand takes the address from the intent and starts
 * a connection, and disconnect or shutdown end it. The connection state itself lives in the
 * manager. The service keeps only the address, the name and the connecting and reconnectEnabled
 * flags, which the callback methods update before broadcasting.
 */
package com.ralsavik.at202.nordicble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that keeps the link to one device. Started with EXTRA_DEVICE_ADDRESS (and optionally
 * EXTRA_DEVICE_NAME), it connects through the manager from initializeManager and receives the
 * manager's callbacks itself. Subclasses override those callbacks and call super; the base sends
 * each event as a local broadcast for the bound activities (see
 * {@link BleProfileServiceReadyActivity}). Clients reach the service through getBinder().
 */
public abstract class BleProfileService extends Service implements DeviceManagerCallbacks {
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";
    /** The BluetoothDevice an event is about; in every broadcast below. */
    public static final String EXTRA_DEVICE = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE";

    /** EXTRA_CONNECTION_STATE holds a BluetoothProfile STATE_ value or STATE_LINK_LOSS. */
    public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
    /**
     * Negative, so it cannot clash with the BluetoothProfile STATE_ values sent in the same extra.
     */
    public static final int STATE_LINK_LOSS = -1;

    /** EXTRA_OPTIONAL_SERVICES tells whether optional services were found. */
    public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
    public static final String EXTRA_OPTIONAL_SERVICES = "no.nordicsemi.android.nrftoolbox.EXTRA_OPTIONAL_SERVICES";
    public static final String BROADCAST_DEVICE_READY = "no.nordicsemi.android.nrftoolbox.BROADCAST_DEVICE_READY";
    public static final String BROADCAST_DEVICE_NOT_SUPPORTED = "no.nordicsemi.android.nrftoolbox.BROADCAST_DEVICE_NOT_SUPPORTED";
    /** Carries EXTRA_ERROR_MESSAGE and EXTRA_ERROR_CODE. */
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";

    /**
     * The manager driving the link. Subclasses may store their own manager here, or replace it
     * with one handed over from elsewhere (after setting its callbacks to this service). It is a
     * raw type because subclasses use it both as a DeviceManager of DeviceManagerCallbacks and as
     * a BleManager of BleManagerCallbacks.
     */
    @SuppressWarnings("rawtypes")
    protected DeviceManager bleManager;
    /** True while a client is bound. */
    protected boolean bound;
    /** True from a connection attempt until it succeeds or fails. */
    protected boolean connecting;
    /** True after startConnection, false after a disconnect was asked for. */
    protected boolean reconnectEnabled;

    /**
     * Null when the system has no Bluetooth service; every use goes through a null check or
     * isBluetoothEnabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    /**
     * Cached name. It is cleared when the address changes and filled lazily by getDeviceName.
     */
    private String deviceName;

    /**
     * Returns this service's binder, usually a subclass of LocalBinder.
     */
    protected abstract LocalBinder getBinder();

    /**
     * Creates the manager; called once from onCreate. Every manager here is a DeviceManager.
     */
    protected abstract BleManager<? extends BleManagerCallbacks> initializeManager();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        super.onCreate();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // The cast is needed because initializeManager returns a BleManager while the field is a
        // DeviceManager. A manager that is not one throws ClassCastException here.
        bleManager = (DeviceManager) initializeManager();
        // The service registers itself, so every manager event passes through the callback methods
        // below before any broadcast.
        bleManager.setGattCallbacks(this);
        // Registered for the whole life of the service and unregistered in onDestroy.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Connects to the device in EXTRA_DEVICE_ADDRESS, unless already connected or connecting to
     * it. A different address drops the current link first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an address, leaves the link as it is.
        final String address = intent != null ? intent.getStringExtra(EXTRA_DEVICE_ADDRESS) : null;
        if (address != null) {
            // A new address closes the old link silently. For example, switching from device A to
            // device B sends no disconnect broadcast for A.
            if (!address.equals(deviceAddress)) {
                bleManager.close();
                connecting = false;
                setDeviceAddress(address);
            }
            final String name = intent.getStringExtra(EXTRA_DEVICE_NAME);
            // For the same address, a missing name keeps the known one; for a new address,
            // setDeviceAddress has already cleared it.
            if (name != null) {
                deviceName = name;
            }
            // Harmless for the same device, because connect returns early while the manager is not
            // DISCONNECTED.
            startConnection();
        }
        // If the system kills the service, it restarts it with the last intent, which connects to
        // the same address again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Unregistered before closing, so no adapter event reaches a service being torn down.
        unregisterReceiver(bluetoothStateReceiver);
        bleManager.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Set before onBound so the hook already sees bound true.
        bound = true;
        onBound();
        return getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
        onRebind();
    }

    /**
     * Returns true so that a later bind calls onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        onUnbind();
        return true;
    }

    /** The first client bound. */
    protected void onBound() {
    }

    /** A client bound again after all had unbound. */
    protected void onRebind() {
    }

    /** The last client unbound. */
    protected void onUnbind() {
    }

    /** Bluetooth was turned on. */
    protected void onBluetoothEnabled() {
    }

    /** Bluetooth was turned off. */
    protected void onBluetoothDisabled() {
    }

    /**
     * Whether connectGatt should wait for the device to come in range rather than give up after a
     * timeout.
     */
    protected boolean shouldAutoConnect() {
        return false;
    }

    /**
     * Whether the service stops itself once the device is disconnected.
     */
    protected boolean stopWhenDisconnected() {
        return false;
    }

    /**
     * Sets the device to connect to. It does not connect; see startConnection.
     */
    protected void setDeviceAddress(String address) {
        // The same address keeps the cached name; a new one drops it so getDeviceName looks it up
        // again.
        if (!address.equals(deviceAddress)) {
            deviceName = null;
        }
        deviceAddress = address;
    }

    protected String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * The name the service was started with, otherwise the name Android knows for the address; ""
     * when there is none.
     */
    protected String getDeviceName() {
        if (deviceName == null && deviceAddress != null && bluetoothAdapter != null) {
            // getName may also return null. Then "" is returned, and the lookup repeats on the
            // next call.
            deviceName = bluetoothAdapter.getRemoteDevice(deviceAddress).getName();
        }
        return deviceName != null ? deviceName : "";
    }

    /**
     * Connects to the device set by setDeviceAddress and turns reconnecting on.
     */
    protected void startConnection() {
        reconnectEnabled = true;
        connect();
    }

    /**
     * One connection attempt to the set device. Does nothing while the manager has a link or an
     * attempt under way, or when Bluetooth is off.
     */
    protected void connect() {
        // Returning on any state other than DISCONNECTED keeps a second connectGatt from replacing
        // a live or pending client. For example, a repeated start while CONNECTING does nothing.
        if (deviceAddress == null || !isBluetoothEnabled()
                || bleManager.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        // Set before the call because the manager calls onDeviceConnecting synchronously from
        // inside connect.
        connecting = true;
        bleManager.connect(bluetoothAdapter.getRemoteDevice(deviceAddress), shouldAutoConnect());
    }

    /**
     * Disconnects and turns reconnecting off.
     */
    protected void disconnect() {
        reconnectEnabled = false;
        // The manager reports the outcome through onDeviceDisconnecting and onDeviceDisconnected,
        // or does nothing when there is no link.
        bleManager.disconnect();
    }

    /**
     * Disconnects and stops the service; it ends once no client is bound.
     */
    protected void shutdown() {
        disconnect();
        stopSelf();
    }

    /**
     * Called after a disconnect: stops the service when stopWhenDisconnected says so.
     */
    protected void handleDisconnection() {
        if (stopWhenDisconnected()) {
            // stopSelf does not end a service that still has bound clients; it ends once the last
            // one unbinds.
            stopSelf();
        }
    }

    protected boolean isConnected() {
        // The null check covers calls made before onCreate has created the manager.
        return bleManager != null && bleManager.isConnected();
    }

    protected boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // connecting also turns true in connect. Every attempt ends with it false in
        // onDeviceConnected, onDeviceDisconnected or onLinkLoss.
        connecting = true;
        sendConnectionState(device, BluetoothProfile.STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        connecting = false;
        sendConnectionState(device, BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        sendConnectionState(device, BluetoothProfile.STATE_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        connecting = false;
        sendConnectionState(device, BluetoothProfile.STATE_DISCONNECTED);
        // Runs after the broadcast, so listeners hear of the disconnect before the service may
        // stop.
        handleDisconnection();
    }

    @Override
    public void onLinkLoss(BluetoothDevice device) {
        connecting = false;
        // Unlike onDeviceDisconnected, this does not call handleDisconnection, so a link loss
        // never stops the service here.
        sendConnectionState(device, STATE_LINK_LOSS);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        final Intent intent = newBroadcast(BROADCAST_SERVICES_DISCOVERED, device);
        // BleManager always passes false here.
        intent.putExtra(EXTRA_OPTIONAL_SERVICES, optionalServicesFound);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        sendLocalBroadcast(newBroadcast(BROADCAST_DEVICE_READY, device));
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        sendLocalBroadcast(newBroadcast(BROADCAST_DEVICE_NOT_SUPPORTED, device));
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        final Intent intent = newBroadcast(BROADCAST_ERROR, device);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        sendLocalBroadcast(intent);
    }

    private void sendConnectionState(BluetoothDevice device, int state) {
        final Intent intent = newBroadcast(BROADCAST_CONNECTION_STATE, device);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        sendLocalBroadcast(intent);
    }

    private Intent newBroadcast(String action, BluetoothDevice device) {
        final Intent intent = new Intent(action);
        // Every broadcast carries the device, which receivers read back with getParcelableExtra.
        intent.putExtra(EXTRA_DEVICE, device);
        return intent;
    }

    private void sendLocalBroadcast(Intent intent) {
        // Delivered asynchronously on the main thread, only to receivers registered inside this
        // app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intermediate states such as TURNING_ON and TURNING_OFF match neither branch; a
            // missing extra counts as STATE_OFF.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothDisabled();
            }
        }
    };

    /**
     * What bound clients can ask of any profile service.
     */
    public class LocalBinder extends Binder {

        public String getDeviceName() {
            return BleProfileService.this.getDeviceName();
        }

        public String getDeviceAddress() {
            return BleProfileService.this.getDeviceAddress();
        }

        /**
         * @return one of the BluetoothProfile STATE_ values
         */
        public int getConnectionState() {
            // Reads the manager's state directly rather than the service's connecting flag.
            return bleManager.getConnectionState();
        }

        public boolean isConnected() {
            return BleProfileService.this.isConnected();
        }

        /**
         * @return the last signal strength read, in dBm
         */
        public int getRssi() {
            // Also starts a new reading, so the next call may return a fresher value.
            return bleManager.getRssi();
        }

        public void disconnect() {
            BleProfileService.this.disconnect();
        }

        public void shutdown() {
            BleProfileService.this.shutdown();
        }
    }
}
