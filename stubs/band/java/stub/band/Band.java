/*
 * A plain stand-in for the band (the ECG and motion patch), which is a device and can't be had.
 *
 * On Robolectric's Bluetooth shadows it advertises the Nordic UART service under its name, takes
 * each GATT connection the app opens to its address, and answers the commands the app writes to RX
 * (6E400002) with notifications on TX (6E400003), as the app's protocol classes speak them
 * (com.ralsavik.at202.flash.CommandQueue, DeviceController, FlashReader): a reply starts with the
 * command's code. It keeps its owner (the user id the app verifies with), clock, battery, charging
 * and recording state, do-not-disturb, and its Flash; live ECG samples handed in are streamed as
 * wave packets while the app has the wave flag on, and their beats as real-time RR packets while
 * it has the RR flag on.
 * ENTER_DFU restarts it into its bootloader: a Nordic Secure DFU target advertised as "DfuTarg" at
 * the next address, which takes the init packet and the image objects, answers select, create,
 * checksum and execute on its control point, and once the image matches the init packet's size
 * and CRC-32 runs it (the band then reports the init packet's version) and resets.
 */
package stub.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Band {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    private static final UUID DFU_CONTROL = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    private static final UUID DFU_PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");
    /** Bytes of page data in one READ_BUFFER notification (20 bytes with code and offset). */
    private static final int CHUNK = 17;

    public final BluetoothDevice device;
    public final Flash flash = new Flash();
    public int battery = 80;
    public boolean charging;
    public boolean recording;
    private final byte[] id;
    private int version;
    private boolean inBootloader;
    private byte[] owner;
    private byte[] pending;
    private boolean dnd;
    private int wave;
    private boolean realtimeRr;
    /** Seconds the band's clock is ahead of the phone's; SET_TIME sets it right. */
    public int clockOffset;
    private byte[] buffer = new byte[Flash.PAGE];
    private int[] live = new int[0];
    private int waveSequence;
    private int beatSequence;
    private Link link;

    /** A band at address, advertising name, with its device id (hex) and firmware version. */
    public Band(String address, String name, String idHex, int version) {
        id = new byte[idHex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(idHex.substring(2 * i, 2 * i + 2), 16);
        }
        this.version = version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (!inBootloader) {
                link = new Link(gatt);
            }
        });
        advertise(device, name, SERVICE);
    }

    private static void advertise(BluetoothDevice device, String name, UUID service) {
        shadowOf(device).setName(name);
        byte[] uuid = new byte[16];
        for (int i = 0; i < 16; i++) {
            long half = i < 8 ? service.getLeastSignificantBits() : service.getMostSignificantBits();
            uuid[i] = (byte) (half >>> (8 * (i % 8)));
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[] {2, 0x01, 0x06, 17, 0x07}, 0, 5);
        adv.write(uuid, 0, 16);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -55, SystemClock.elapsedRealtimeNanos()));
    }

    /** A band already paired to userId. */
    public Band ownedBy(String userId) {
        owner = secret(userId);
        return this;
    }

    /** The wearer taps the band: a pairing waiting for it takes the asking user as owner. */
    public void tap() {
        if (owner == null && pending != null) {
            owner = pending;
            send(join(0x9B, owner));
        }
    }

    /** Live ECG samples (250 Hz) to stream while the app has the wave or the RR flag on. */
    public void live(int... samples) {
        live = samples;
        stream();
    }

    public boolean isOwnedBy(String userId) {
        return owner != null && Arrays.equals(owner, secret(userId));
    }

    public boolean isDndOn() {
        return dnd;
    }

    private static byte[] secret(String userId) {
        byte[] s = new byte[16];
        for (int i = 0; i < userId.length() && i < 16; i++) {
            s[i] = (byte) userId.charAt(i);
        }
        return s;
    }

    private int now() {
        return (int) (System.currentTimeMillis() / 1000) + clockOffset;
    }

    private void answer(byte[] c) {
        int code = c[0] & 0xFF;
        if (code < 0x80) {
            return;
        }
        switch (code) {
            case 0x9B: // VERIFY
                byte[] secret = Arrays.copyOfRange(c, 1, 17);
                byte[] reply = new byte[16];
                if (owner == null) {
                    pending = secret;
                } else if (Arrays.equals(owner, secret)) {
                    reply = owner;
                } else {
                    Arrays.fill(reply, (byte) 0xFF);
                }
                send(join(code, reply));
                break;
            case 0x82: // DEVICE_ID
                send(join(code, id));
                break;
            case 0x83: // DEVICE_VER
                send(join(code, int32(version)));
                break;
            case 0x84: // BATTER_PERCENTAGE
                send(new byte[] {(byte) code, (byte) battery});
                break;
            case 0x86: // SET_TIME
                clockOffset = Flash.get32(c, 1) - (int) (System.currentTimeMillis() / 1000);
                // fall through: the reply is the new time
            case 0x85: // GET_TIME
                send(join(code, int32(now())));
                break;
            case 0x87: // GET_FLASH_RANGE
                byte[] range = new byte[10];
                range[0] = (byte) code;
                range[1] = c[1];
                Flash.put32(range, 2, flash.start[c[1]]);
                Flash.put32(range, 6, flash.end[c[1]]);
                send(range);
                break;
            case 0x8A: // RESET_FLASH: the records kept so far are dropped
                System.arraycopy(flash.end, 0, flash.start, 0, 3);
                send(new byte[] {(byte) code});
                break;
            case 0x8D: // FLASH_TO_BUFFER
                buffer = flash.page(Flash.get32(c, 5));
                send(new byte[] {(byte) code});
                break;
            case 0x8E: // READ_BUFFER
                int from = Flash.get32(c, 1), to = Math.min(Flash.PAGE, from + Flash.get32(c, 5));
                for (int at = from; at < to; at += CHUNK) {
                    byte[] chunk = new byte[3 + Math.min(CHUNK, to - at)];
                    System.arraycopy(buffer, at, chunk, 3, chunk.length - 3);
                    chunk[0] = (byte) code;
                    chunk[1] = (byte) (at >>> 8);
                    chunk[2] = (byte) at;
                    send(chunk);
                }
                break;
            case 0x8F: // BLE_WAVE_FLAG_SET
                wave = c[1];
                send(new byte[] {(byte) code});
                stream();
                break;
            case 0x90: // BLE_RPK_FLAG_SET
                realtimeRr = c[1] != 0;
                send(new byte[] {(byte) code});
                stream();
                break;
            case 0x92: // GET_FLASH_READY
                send(new byte[] {(byte) code, 1});
                break;
            case 0x93: // IS_RECORDING
                send(new byte[] {(byte) code, (byte) (recording && !dnd ? 1 : 0)});
                break;
            case 0x94: // GET_BAD_BLK_LENGTH: no bad blocks
                send(new byte[] {(byte) code, 0});
                break;
            case 0x96: // ENTER_DFU: the band resets into its bootloader at the next address
                send(new byte[] {(byte) code});
                inBootloader = true;
                new Handler(Looper.getMainLooper()).post(link.gatt::disconnect);
                String next = String.format("%012X", Long.parseLong(device.getAddress().replace(":", ""), 16) + 1);
                BluetoothDevice target = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(next.replaceAll("(..)(?!$)", "$1:"));
                shadowOf(target).setGattConnectionInterceptor(Bootloader::new);
                advertise(target, "DfuTarg", DFU);
                break;
            case 0xA4: // SET_PARTITION_START
                flash.start[c[1]] = Flash.get32(c, 2);
                send(new byte[] {(byte) code});
                break;
            case 0xA5: // HARD_RESET
                owner = null;
                flash.erase();
                send(new byte[] {(byte) code});
                break;
            case 0xA7: // SET_DND_ENABLED: a first byte 0 stops recording for the day
                dnd = c[1] == 0;
                // fall through: the reply is the state
            case 0xA8: // GET_DND_ENABLED
                send(new byte[] {(byte) code, (byte) (dnd ? 1 : 0)});
                break;
            case 0xA9: // IS_CHARGING
                send(new byte[] {(byte) code, (byte) (charging ? 1 : 0)});
                break;
            default: // the other commands are only acknowledged
                send(new byte[] {(byte) code});
        }
    }

    /**
     * Wave packets (type 0), with the wave flag on: sequence, first sample index, five sample
     * steps as signed 16-bit. With real-time RR on, each beat (a peak above 60 % of the highest
     * sample) follows as a type 3 packet with the interval in ms in bytes 5-8.
     */
    private void stream() {
        if (link == null || wave == 0 && !realtimeRr || live.length == 0) {
            return;
        }
        int[] samples = live;
        live = new int[0];
        int top = 0, lastBeat = -1;
        for (int s : samples) {
            top = Math.max(top, s);
        }
        for (int i = 0; i + 5 <= samples.length; i += 5) {
            byte[] packet = new byte[20];
            packet[0] = (byte) (waveSequence & 0x3F);
            Flash.put32(packet, 1, i);
            for (int k = 0; k < 5; k++) {
                int step = samples[i + k] - (i + k > 0 ? samples[i + k - 1] : 0);
                packet[5 + 2 * k] = (byte) (step >> 8);
                packet[6 + 2 * k] = (byte) step;
            }
            if (wave != 0) {
                waveSequence++;
                send(packet);
            }
            for (int k = i; k < i + 5 && realtimeRr; k++) {
                boolean peak = samples[k] > top * 6 / 10 && (k == 0 || samples[k] > samples[k - 1])
                        && (k + 1 == samples.length || samples[k] >= samples[k + 1]);
                if (peak && lastBeat >= 0) {
                    byte[] beat = new byte[20];
                    beat[0] = (byte) (0xC0 | beatSequence++ & 0x3F);
                    Flash.put32(beat, 5, (k - lastBeat) * 4);
                    send(beat);
                }
                lastBeat = peak ? k : lastBeat;
            }
        }
    }

    private void send(byte[] data) {
        if (link != null) {
            link.notify(data);
        }
    }

    private static byte[] join(int code, byte[] payload) {
        byte[] b = new byte[payload.length + 1];
        b[0] = (byte) code;
        System.arraycopy(payload, 0, b, 1, payload.length);
        return b;
    }

    private static byte[] int32(int v) {
        byte[] b = new byte[4];
        Flash.put32(b, 0, v);
        return b;
    }

    /** One GATT connection: the band's service on it, and the app's callback it answers through. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic tx;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service =
                    new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            gatt.connect();
        }

        /**
         * The value goes to the app's callback even if the app never wrote the CCCD descriptor,
         * unlike a BLE peripheral, which notifies only after the client has enabled notifications
         * there. The callback also runs right away on the calling thread, inside the write that
         * asked for it, whereas Android delivers GATT callbacks later on a binder thread.
         */
        void notify(byte[] data) {
            if (shadowOf(gatt).isConnected()) {
                tx.setValue(data);
                app.onCharacteristicChanged(gatt, tx);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        /**
         * The command is answered only from within the app's write callback, so every reply
         * reaches the app before its write call has returned. On a device, replies come back
         * separately over the air.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] command = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                link = this;
                answer(command);
            }
        }
    }

    /**
     * The bootloader's side of one DFU connection: objects 1 (init packet) and 2 (image data). As
     * over the air, the client hears back on another thread, a little after its call returned.
     */
    private final class Bootloader extends BluetoothGattCallback {
        private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic control;
        private final ByteArrayOutputStream[] objects = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        private int type = 1;
        private int executed;

        Bootloader(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            control = new BluetoothGattCharacteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            control.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(control);
            service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            gatt.connect();
        }

        /** Answers as over the air: on the radio's thread, a connection interval later. */
        private void later(Runnable answer) {
            radio.schedule(answer, 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            // Packet writes are only appended here. The object's announced max size is never
            // checked, and no packet receipt notification is ever sent, even after opcode 0x02
            // sets a count. Nordic Secure DFU sends a CRC notification every that many packets.
            if (DFU_PACKET.equals(c.getUuid())) { // kept before the client reuses the array for the next
                objects[type].write(v, 0, v.length);
                later(() -> app.onCharacteristicWrite(g, c, status));
                return;
            }
            later(() -> app.onCharacteristicWrite(g, c, status));
            if (v[0] == 0x06 || v[0] == 0x01) { // SELECT and CREATE name the object type
                type = v[1];
            }
            if (v[0] == 0x01) { // a new object drops what was sent of one not executed
                byte[] kept = Arrays.copyOf(objects[type].toByteArray(), type == 1 ? 0 : executed);
                objects[type].reset();
                objects[type].write(kept, 0, kept.length);
            }
            byte[] held = objects[type].toByteArray();
            CRC32 crc = new CRC32();
            crc.update(held);
            ByteBuffer r = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x60).put(v[0]).put((byte) 1);
            ByteBuffer init = ByteBuffer.wrap(objects[1].toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            // EXECUTE of object 1 always answers success here, and only the image's size and
            // CRC-32 are compared. A Nordic Secure DFU bootloader checks the init packet itself
            // (its signature and version rules) before accepting it.
            boolean last = v[0] == 0x04 && type == 2 && held.length == init.getInt(0);
            if (v[0] == 0x06) { // SELECT: the object's max size, then offset and CRC as for CALCULATE_CHECKSUM
                r.putInt(type == 1 ? 256 : 4096);
            }
            if (v[0] == 0x06 || v[0] == 0x03) {
                r.putInt(held.length).putInt((int) crc.getValue());
            }
            if (v[0] == 0x04 && type == 2) {
                executed = held.length;
            }
            if (last && (int) crc.getValue() != init.getInt(4)) {
                r.put(2, (byte) 0x05); // EXECUTE of an image that does not match: invalid object
                last = false;
            }
            byte[] answer = Arrays.copyOf(r.array(), r.position());
            later(() -> {
                control.setValue(answer);
                app.onCharacteristicChanged(g, control);
            });
            if (last) { // runs the new image: the band is back at its address with the new version
                version = init.getInt(8);
                inBootloader = false;
                radio.schedule(g::disconnect, 200, TimeUnit.MILLISECONDS);
            }
        }
    }
}
