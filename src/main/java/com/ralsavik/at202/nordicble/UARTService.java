/*
 * Forwards manager callbacks to in-process receivers through LocalBroadcastManager. The disconnect
 * action instead arrives through a receiver registered on the context, so it can come from outside
 * the process. That receiver is registered in onCreate and removed in onDestroy, matching the
 * service's lifetime. All notification drawing is left to subclass overrides of the empty hooks.
 */
package com.ralsavik.at202.nordicble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

/**
 * Profile service for the band's Nordic UART link. Received data goes out as a local
 * BROADCAST_UART_RX, written data as BROADCAST_UART_TX. The ACTION_DISCONNECT broadcast (the
 * "disconnect" action of the subclasses' notifications) shuts the service down. While no client is
 * bound the subclass shows its notification: onUnbind calls showNotification and onRebind
 * hideNotification.
 */
public abstract class UARTService extends BleProfileService implements UARTManagerCallbacks {
    /** EXTRA_DATA holds the received bytes. */
    public static final String BROADCAST_UART_RX = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX";
    /** EXTRA_DATA holds the written bytes as text, for logging. */
    public static final String BROADCAST_UART_TX = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_TX";
    public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.uart.EXTRA_DATA";
    public static final String ACTION_DISCONNECT = "no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT";

    /**
     * The manager, for subclasses that keep it under this name; the same object as bleManager.
     * Raw for the reason given there.
     */
    @SuppressWarnings("rawtypes")
    protected DeviceManager manager;
    /** The manager, for subclasses that create a UARTManager; the same object as bleManager. */
    protected UARTManager uartManager;

    /**
     * Any matching intent triggers shutdown; its extras are not read.
     */
    private final BroadcastReceiver disconnectActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shutdown();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A system-wide receiver: the notification sends the action through a PendingIntent.
        registerReceiver(disconnectActionReceiver, new IntentFilter(ACTION_DISCONNECT));
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, mirroring onCreate, which registers after
        // super.onCreate.
        unregisterReceiver(disconnectActionReceiver);
        super.onDestroy();
    }

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] data) {
        final Intent intent = new Intent(BROADCAST_UART_RX);
        // EXTRA_DEVICE comes from BleProfileService; the device travels as a Parcelable extra.
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_DATA, data);
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDataSent(BluetoothDevice device, byte[] data) {
        final Intent intent = new Intent(BROADCAST_UART_TX);
        intent.putExtra(EXTRA_DEVICE, device);
        // Unlike onDataReceived, this extra is a String: Arrays.toString turns {1, -2} into "[1,
        // -2]", so TX receivers must read it with getStringExtra.
        intent.putExtra(EXTRA_DATA, Arrays.toString(data));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Data from a second notifying characteristic. The UART managers have none, so nothing here
     * calls it; it is a hook for subclasses.
     */
    public void onSecondaryDataReceived(BluetoothDevice device, byte[] data) {
    }

    @Override
    protected void onRebind() {
        // A client is bound again, so the notification shown at unbind is removed.
        hideNotification();
    }

    @Override
    protected void onUnbind() {
        // No client is bound any more; showNotification does nothing unless a subclass overrides
        // it.
        showNotification();
    }

    /** Shows the notification for the time no client is bound. */
    protected void showNotification() {
    }

    /** Removes the notification shown by showNotification. */
    protected void hideNotification() {
    }

    // Notification hooks for subclasses: messageResId is a string resource formatted with the
    // device name, defaults the Notification defaults. This class does not call them.

    protected void createNotification(int messageResId, int defaults) {
    }

    /**
     * This overload is not the no-argument showNotification that onUnbind calls, so overriding it
     * does not change unbind behaviour.
     */
    protected void showNotification(int messageResId, int defaults) {
    }

    protected void updateNotification(int messageResId, int defaults) {
    }

    /**
     * The binder of UART services.
     */
    public class UARTBinder extends LocalBinder {
    }
}
