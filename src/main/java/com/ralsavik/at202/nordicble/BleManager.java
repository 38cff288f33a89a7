/*
 * Drives one GATT connection through a fixed sequence. connect calls connectGatt, and the link-up
 * event starts service discovery. The subclass then checks the services and names a notify
 * characteristic, and its CCCD is written. A successful descriptor write marks the device ready.
 * GATT events arrive on binder threads and are posted to handlers; they are dropped when they come
 * from any client other than the current gatt, so a closed or replaced link cannot touch state.
 * connectionState and userDisconnected decide whether a drop is reported as a disconnect, a link
 * loss, or an error followed by a disconnect.
 */
package com.ralsavik.at202.nordicble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * The GATT link to one device. It connects, discovers services, lets the subclass check them and
 * name the characteristic to enable notifications on, and then reports the device ready. Every
 * step goes to callbacks of type E. GATT events are handed to the main thread, so the callbacks and
 * the subclass hooks run there; notifications and write confirmations go to the thread of
 * getDataLooper, the main one unless a subclass names another.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    /** Client Characteristic Configuration descriptor, written to turn notifications on. */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    protected E callbacks;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created while the object is constructed, so the data looper is fixed once and getDataLooper
     * is not consulted again.
     */
    private final Handler dataHandler = new Handler(getDataLooper());
    /**
     * Volatile because getRssi and writeCharacteristic may run on other threads. Those methods
     * copy it to a local before use, so a concurrent close cannot null it between the check and
     * the call.
     */
    private volatile BluetoothGatt gatt;
    private BluetoothDevice device;
    /**
     * Goes from DISCONNECTED to CONNECTING in connect, to CONNECTED on the link-up event, and to
     * DISCONNECTING in disconnect. It returns to DISCONNECTED only through close.
     */
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean ready;
    /**
     * Set by disconnect and cleared by connect. It lets handleConnectionStateChange report a
     * requested drop as onDeviceDisconnected rather than onLinkLoss.
     */
    private boolean userDisconnected;
    private volatile boolean highPriority;
    /**
     * Written on the main thread from onReadRemoteRssi; it stays 0 until a successful reading
     * arrives.
     */
    private volatile int rssi;

    /**
     * @param highPriority whether to ask for the high connection priority once the device is ready
     */
    public BleManager(Context context, boolean highPriority) {
        this.context = context;
        this.highPriority = highPriority;
    }

    /** The looper notifications and write confirmations are handed to. */
    protected Looper getDataLooper() {
        return Looper.getMainLooper();
    }

    public void setGattCallbacks(E callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Connects to the device, dropping any earlier link of this manager first.
     *
     * @param autoConnect passed to connectGatt: wait for the device instead of failing after a timeout
     */
    public void connect(BluetoothDevice device, boolean autoConnect) {
        // Closing first means events from an earlier client no longer match gatt and are ignored.
        close();
        this.device = device;
        userDisconnected = false;
        // Set before connectGatt so that a disconnect called during the attempt takes the
        // CONNECTING branch.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        callbacks.onDeviceConnecting(device);
        // The returned client becomes the current gatt; its events reach gattCallback on a binder
        // thread.
        gatt = device.connectGatt(context, autoConnect, gattCallback);
    }

    /**
     * Asks the device to disconnect; onDeviceDisconnected follows. A connection attempt still in
     * progress is dropped at once, since no event would end it.
     */
    public void disconnect() {
        userDisconnected = true;
        // In DISCONNECTED or DISCONNECTING, nothing happens apart from setting the flag.
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            connectionState = BluetoothProfile.STATE_DISCONNECTING;
            callbacks.onDeviceDisconnecting(device);
            gatt.disconnect();
        } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            // close runs before the callback, so the state already reads DISCONNECTED when the
            // listener hears of it.
            close();
            callbacks.onDeviceDisconnected(device);
        }
    }

    /**
     * Releases the GATT client without reporting anything. Events of the closed link are ignored.
     */
    public void close() {
        if (gatt != null) {
            // From here on, events of the old client fail every eventGatt == gatt check.
            gatt.close();
            gatt = null;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        // Cleared so isReady stays false until a new link enables notifications again.
        ready = false;
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * @return one of the BluetoothProfile STATE_ values
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Returns the last signal strength read, in dBm (0 before the first reading), and asks for a
     * new reading for the next call.
     */
    public int getRssi() {
        final BluetoothGatt currentGatt = gatt;
        if (currentGatt != null && isConnected()) {
            // The reading completes asynchronously in onReadRemoteRssi, so this call still returns
            // the earlier value. For example, the first call gives 0, and a later call gives
            // whatever was read in between.
            currentGatt.readRemoteRssi();
        }
        return rssi;
    }

    /**
     * Switches between the high and the balanced connection priority. The high one gives faster
     * transfers for more power.
     */
    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
        // When not connected, the value is only stored; deviceReady of the next link applies it if
        // it is high.
        if (isConnected()) {
            requestPriority();
        }
    }

    /**
     * Reports the link again to the current callbacks, for a manager that was handed over while
     * connected. Only onDeviceConnected is repeated; readiness is not reported twice.
     */
    public void resumeConnection() {
        if (isConnected()) {
            // device is still the one from the last connect, since close does not clear it.
            callbacks.onDeviceConnected(device);
        }
    }

    protected BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * True once notifications are on, until the link is closed.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Starts a write with response. Only one GATT request may be outstanding, so the caller waits
     * for onCharacteristicWritten before the next one.
     *
     * @return false when the write could not start
     */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        final BluetoothGatt currentGatt = gatt;
        if (currentGatt == null) {
            return false;
        }
        // The value is stored on the characteristic object itself, which is one reason only one
        // write may be in flight.
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Returns only whether the request started; the outcome arrives later through
        // onCharacteristicWritten on the data thread.
        return currentGatt.writeCharacteristic(characteristic);
    }

    /**
     * Reports an error to the callbacks on the main thread, for requests made on other threads.
     */
    protected void reportError(final String message, final int errorCode) {
        // Captured now so the error names the current device, even if connect replaces it before
        // the post runs.
        final BluetoothDevice errorDevice = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onError(errorDevice, message, errorCode);
            }
        });
    }

    /**
     * Checks the discovered services and keeps the characteristics the subclass needs.
     *
     * @return false when the device does not have them
     */
    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /**
     * @return the characteristic to enable notifications on before the device counts as ready, or
     * null for none
     */
    protected abstract BluetoothGattCharacteristic getNotifyCharacteristic();

    /**
     * Called when the device is ready, before the callbacks hear of it.
     */
    protected void onReady() {
    }

    protected abstract void onCharacteristicNotified(BluetoothGattCharacteristic characteristic, byte[] value);

    /**
     * @param status the GATT status of the write
     */
    protected abstract void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status);

    private void requestPriority() {
        final BluetoothGatt currentGatt = gatt;
        if (currentGatt != null) {
            // Reached from deviceReady and setHighPriority; without a client, no request is made.
            currentGatt.requestConnectionPriority(highPriority ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    private void handleConnectionStateChange(BluetoothGatt eventGatt, int status, int newState) {
        // Events of a closed or replaced client are dropped here.
        if (eventGatt != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connectionState = BluetoothProfile.STATE_CONNECTED;
            callbacks.onDeviceConnected(device);
            // A true return only means discovery started; its result arrives in
            // handleServicesDiscovered.
            if (!gatt.discoverServices()) {
                callbacks.onError(device, "Service discovery could not start", BluetoothGatt.GATT_FAILURE);
            }
            return;
        }
        // Other successful transitions, such as CONNECTING or DISCONNECTING, change nothing. Any
        // non-success status falls through to the down branch, even with a CONNECTED newState.
        if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        // Down, or a failed attempt.
        final boolean wasConnected = connectionState == BluetoothProfile.STATE_CONNECTED
                || connectionState == BluetoothProfile.STATE_DISCONNECTING;
        // wasConnected is read before this call because close resets connectionState to
        // DISCONNECTED.
        close();
        // A requested disconnect wins over link loss. For example, an unrequested drop while still
        // CONNECTING counts as a failed attempt and reports onError, then onDeviceDisconnected.
        if (userDisconnected) {
            callbacks.onDeviceDisconnected(device);
        } else if (wasConnected) {
            callbacks.onLinkLoss(device);
        } else {
            callbacks.onError(device, "Connection failed", status);
            callbacks.onDeviceDisconnected(device);
        }
    }

    private void handleServicesDiscovered(BluetoothGatt eventGatt, int status) {
        if (eventGatt != gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            callbacks.onError(device, "Service discovery failed", status);
            return;
        }
        if (!isRequiredServiceSupported(gatt)) {
            callbacks.onDeviceNotSupported(device);
            // The state is CONNECTED here, so disconnect goes through gatt.disconnect and ends
            // later in onDeviceDisconnected.
            disconnect();
            return;
        }
        callbacks.onServicesDiscovered(device, false);

        final BluetoothGattCharacteristic characteristic = getNotifyCharacteristic();
        final BluetoothGattDescriptor cccd = characteristic != null ? characteristic.getDescriptor(CCCD_UUID) : null;
        // A null characteristic, or one without a CCCD, skips the descriptor write, and the device
        // is ready at once.
        if (cccd == null) {
            deviceReady();
            return;
        }
        // Enables local delivery of notifications. The CCCD write below asks the device to send
        // them, and its result comes to handleDescriptorWrite.
        gatt.setCharacteristicNotification(characteristic, true);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(cccd)) {
            callbacks.onError(device, "Enabling notifications failed", BluetoothGatt.GATT_FAILURE);
        }
    }

    private void handleDescriptorWrite(BluetoothGatt eventGatt, int status) {
        if (eventGatt != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The descriptor itself is not checked, so any successful descriptor write on the
            // current client marks the device ready.
            deviceReady();
        } else {
            callbacks.onError(device, "Enabling notifications failed", status);
        }
    }

    private void deviceReady() {
        // Set before onReady and onDeviceReady, so both already see isReady true.
        ready = true;
        if (highPriority) {
            requestPriority();
        }
        onReady();
        callbacks.onDeviceReady(device);
    }

    /**
     * Runs on a binder thread; each event is posted to the main thread (data to the data looper's)
     * with the GATT client it came from, so events of a closed client can be told apart.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt eventGatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateChange(eventGatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt eventGatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(eventGatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt eventGatt, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleDescriptorWrite(eventGatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt eventGatt, final BluetoothGattCharacteristic characteristic) {
            // Each notification sets a new value array, so this one stays as received.
            final byte[] value = characteristic.getValue();
            // The value is taken on the binder thread before posting. The gatt check runs later on
            // the data thread, so notifications still queued when close runs are discarded.
            dataHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventGatt == gatt) {
                        onCharacteristicNotified(characteristic, value);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt eventGatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Uses the same data handler as notifications, so confirmations and notifications
            // reach the subclass in the order they were posted.
            dataHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventGatt == gatt) {
                        onCharacteristicWritten(characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt eventGatt, final int value, final int status) {
            // Posted so rssi is written on the main thread; a failed reading leaves the previous
            // value in place.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        rssi = value;
                    }
                }
            });
        }
    };
}
