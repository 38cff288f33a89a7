/*
 * Queues byte arrays for a device's RX characteristic and writes them one at a time, in send
 * order. send, onReady and each write completion call writeNext under the queue lock. writeNext
 * starts a write only when none is in flight and the device is ready, so data sent early waits for
 * onReady. The head stays queued while it is written and is polled only on its completion.
 * isRequiredServiceSupported must run first, because it finds the characteristics the other
 * methods compare against.
 */
package com.ralsavik.at202.nordicble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.LinkedList;
import java.util.UUID;

/**
 * A device that takes commands on one characteristic (RX) and sends data as notifications on
 * another (TX), both in one service. The device is ready once TX notifications are on. Writes are
 * queued and go out one at a time; each completed write is reported through onDataSent, each
 * notification through onDataReceived.
 */
public abstract class DeviceManager<E extends DeviceManagerCallbacks> extends BleManager<E> {
    private final UUID serviceUuid;
    private final UUID rxUuid;
    private final UUID txUuid;
    /**
     * Null until isRequiredServiceSupported finds them; notifications and write completions are
     * matched to these by reference.
     */
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;

    /** Data waiting to be written; the head is being written while writing is set. */
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private boolean writing;

    protected DeviceManager(Context context, UUID serviceUuid, UUID rxUuid, UUID txUuid, boolean highPriority) {
        super(context, highPriority);
        this.serviceUuid = serviceUuid;
        this.rxUuid = rxUuid;
        this.txUuid = txUuid;
    }

    /**
     * Queues data for the RX characteristic. It is written once the device is ready and all data
     * queued before it has been written. Any thread may call this.
     */
    public void send(byte[] data) {
        synchronized (writeQueue) {
            writeQueue.add(data);
            writeNext();
        }
    }

    /**
     * True when nothing is being written or waiting to be.
     */
    public boolean isPauseAllowed() {
        synchronized (writeQueue) {
            return !writing && writeQueue.isEmpty();
        }
    }

    /**
     * Drops all queued data, including a write in progress whose completion is then not reported.
     */
    public void reset() {
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
        }
    }

    @Override
    public void close() {
        // The queue is dropped after closing, so onReady does not write data queued for this link
        // on a later connection.
        super.close();
        reset();
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return false;
        }
        rxCharacteristic = service.getCharacteristic(rxUuid);
        txCharacteristic = service.getCharacteristic(txUuid);
        return rxCharacteristic != null && txCharacteristic != null;
    }

    @Override
    protected BluetoothGattCharacteristic getNotifyCharacteristic() {
        return txCharacteristic;
    }

    @Override
    protected void onReady() {
        // Starts data that send queued before the device was ready, since writeNext skipped it
        // then.
        synchronized (writeQueue) {
            writeNext();
        }
    }

    @Override
    protected void onCharacteristicNotified(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == txCharacteristic) {
            callbacks.onDataReceived(getBluetoothDevice(), value);
        }
    }

    @Override
    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
        final byte[] data;
        synchronized (writeQueue) {
            // A completion that arrives after reset cleared writing is ignored, so it cannot poll
            // data that was queued later and never written.
            if (characteristic != rxCharacteristic || !writing) {
                return;
            }
            writing = false;
            // Removes the head that writeNext peeked and wrote.
            data = writeQueue.poll();
        }
        // Callbacks run outside the lock, and writing is already false, so a send from a callback
        // starts the next write itself and the writeNext below then returns.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callbacks.onDataSent(getBluetoothDevice(), data);
        } else {
            callbacks.onError(getBluetoothDevice(), "Write failed", status);
        }
        synchronized (writeQueue) {
            writeNext();
        }
    }

    /**
     * Starts writing the head of the queue when the device is ready and no write is in progress.
     * If the write cannot start, the link is unusable, so the queue is dropped. Holds the queue
     * lock.
     */
    private void writeNext() {
        if (writing || writeQueue.isEmpty() || !isReady()) {
            return;
        }
        // The result of writeCharacteristic says whether the write started; the data stays at the
        // head until its completion.
        writing = writeCharacteristic(rxCharacteristic, writeQueue.peek());
        if (!writing) {
            writeQueue.clear();
            reportError("Write could not start", BluetoothGatt.GATT_FAILURE);
        }
    }
}
