/*
 * Builds device commands on top of CommandQueue and turns incoming packets into device state and
 * DeviceCallback events. Most operations check ready first and report onNotReady instead of
 * queueing anything. verify is not gated, and its response is what sets ready. onPacket sorts
 * packets by the top two bits of the first byte into streamed packets, recorded data gathered into
 * batches, and command responses that update the shared DeviceInfo session and the listener.
 * Responses do not advance the queue; that happens in onDataWritten.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.flash.CommandQueue.Command.CommandType;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceController extends CommandQueue {
    /**
     * Changed only by setReady and resetDevice; it gates every query and setting method except
     * verify.
     */
    protected boolean ready;
    /**
     * Packets per batch, taken from the session config. It stays 0 until a version response
     * arrives while a config exists, and while it is 0 no batch is ever delivered.
     */
    private int expectedPackets = 0;
    private int packetCount;
    private List<byte[]> dataBuffer;
    private boolean recording;
    private DeviceCallback listener;


    public interface DeviceCallback {
        void onBatteryPercentage(int percentage);

        void onChargingChanged(boolean charging);

        void onDataBatch(List<byte[]> packets);

        void onDeviceId(String deviceId);

        void onDeviceVersion(int version);

        void onDfuEntered();

        void onDndChanged(boolean enabled);

        void onRealtimeRr(int rrInterval);

        void onHardReset();

        void onNotReady();

        void onReadyChanged(boolean isReady);

        void onRecordingChanged(boolean isRecording);

        void onTime(long time);

        void onVerified();
    }

    public DeviceController(CommandSender commandSender, DeviceCallback cb) {
        super(commandSender);
        listener = cb;
        // Also runs clearBuffer, so dataBuffer exists before the first packet arrives.
        resetDevice();
    }

    public void resetDevice() {
        reset();
        ready = false;
        recording = false;
        clearBuffer();
    }

    /**
     * Notifies the listener on every call, even when the value is unchanged.
     */
    public void setReady(boolean isReady) {
        ready = isReady;
        listener.onReadyChanged(isReady);
    }

    public void updateExpectedPackets() {
        if (this.session.config != null) {
            this.expectedPackets = this.session.config.getPacketCount();
        }
    }

    public void clearBuffer() {
        packetCount = 0;
        // Allocates a new list instead of clearing, so a list already passed to onDataBatch is not
        // emptied afterwards.
        dataBuffer = new ArrayList<>();
    }

    public void setRecording(boolean isRecording) {
        // A call with the current value does nothing, so the setRecording(true) made for each
        // recorded-data packet notifies only the first time. Stopping also discards buffered
        // packets.
        if (isRecording != recording) {
            recording = isRecording;
            if (recording) {
                listener.onRecordingChanged(true);
                return;
            }
            clearBuffer();
            listener.onRecordingChanged(false);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void verify(String pwd) {
        // Password characters fill a zeroed 16-byte array, each cast to its low 8 bits. Longer
        // passwords are cut to 16 bytes and shorter ones are zero-padded, so "abc" gives 97, 98,
        // 99 followed by 13 zeros.
        byte[] pm = new byte[16];
        for (int i = 0; i < pwd.length() && i < pm.length; i++) {
            pm[i] = (byte) pwd.charAt(i);
        }
        sendCommand(new CommandQueue.Command(CommandQueue.Command.CommandType.VERIFY, pm));
    }

    public void queryRecording() {
        if (this.ready) {
            sendCommand(new Command(CommandType.IS_RECORDING, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void queryDeviceId() {
        if (this.ready) {
            sendCommand(new Command(CommandType.DEVICE_ID, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void queryDeviceVersion() {
        if (this.ready) {
            sendCommand(new Command(CommandType.DEVICE_VER, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void queryBatteryPercentage() {
        if (this.ready) {
            sendCommand(new Command(CommandType.BATTER_PERCENTAGE, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void queryCharging() {
        if (this.ready) {
            sendCommand(new Command(CommandType.IS_CHARGING, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void queryTime() {
        if (this.ready) {
            sendCommand(new Command(CommandType.GET_TIME, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void setTime() {
        if (this.ready) {
            // The payload is the current Unix time in whole seconds, cast to int and encoded by
            // ByteUtils.intToBytes.
            sendCommand(new Command(CommandType.SET_TIME, ByteUtils.intToBytes((int) (System.currentTimeMillis() / 1000), true)));
        } else {
            this.listener.onNotReady();
        }
    }

    public void enterDfu() {
        if (this.ready) {
            sendCommand(new Command(CommandType.ENTER_DFU, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void queryDndEnabled() {
        if (this.ready) {
            sendCommand(new Command(CommandType.GET_DND_ENABLED, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void setDndEnabled(boolean enabled) {
        if (this.ready) {
            // The 9-byte payload has byte 0 set to 0 to enable or 1 to disable, bytes 1 to 4 set
            // to zero, and bytes 5 to 8 filled with the first four bytes from intToBytes(86399,
            // true).
            byte[] secondBytes = ByteUtils.intToBytes(86399, true);
            byte[] packet = new byte[9];
            packet[0] = enabled ? (byte) 0 : (byte) 1;
            packet[1] = (byte) 0;
            packet[2] = (byte) 0;
            packet[3] = (byte) 0;
            packet[4] = (byte) 0;
            packet[5] = secondBytes[0];
            packet[6] = secondBytes[1];
            packet[7] = secondBytes[2];
            packet[8] = secondBytes[3];
            sendCommand(new Command(CommandType.SET_DND_ENABLED, packet));
            return;
        }
        this.listener.onNotReady();
    }

    public void hardReset() {
        if (this.ready) {
            sendCommand(new Command(CommandType.HARD_RESET, null));
        } else {
            this.listener.onNotReady();
        }
    }

    public void startRrStream() {
        if (this.ready) {
            // enqueue only queues, and the final sendCommand starts transmission, so the flags go
            // out in this order, one per confirmed write.
            enqueue(new Command(CommandType.BLE_WAVE_FLAG_SET, new byte[]{(byte) 0}));
            sendCommand(new Command(CommandType.BLE_RPK_FLAG_SET, new byte[]{(byte) 1}));
            return;
        }
        this.listener.onNotReady();
    }

    public void startEcgStream() {
        if (this.ready) {
            // Same pattern as the RR stream, with ECG channel 0 queued ahead of the wave and RPK
            // flags.
            enqueue(new Command(CommandType.SET_ECG_CHANNEL, new byte[]{(byte) 0}));
            enqueue(new Command(CommandType.BLE_WAVE_FLAG_SET, new byte[]{(byte) 1}));
            sendCommand(new Command(CommandType.BLE_RPK_FLAG_SET, new byte[]{(byte) 1}));
            return;
        }
        this.listener.onNotReady();
    }

    @Override
    public void onPacket(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return;
        }
        // the top two bits of the first byte give the packet type
        int packetType = (packet[0] & 255) >>> 6;
        // For example, a first byte of 0xC5 is 197 after masking, and 197 >>> 6 is 3; the mask
        // keeps a negative byte from sign-extending. Type 1 packets match no branch and are
        // ignored.
        if (packetType == 3) {
            // Streamed packets share the buffer with recorded data but do not count towards a
            // batch.
            dataBuffer.add(packet);
            // Only 20-byte packets report an RR interval; it is read from bytes 5 to 8.
            if (packet.length == 20) {
                this.listener.onRealtimeRr(readRrInterval(packet));
            }
        } else if (packetType == 0) {
            setRecording(true);
            packetCount++;
            dataBuffer.add(packet);
            // With expectedPackets at 10, the tenth recorded packet delivers those ten plus any
            // streamed packets buffered meanwhile, and counting restarts at 0.
            if (expectedPackets > 0 && packetCount >= expectedPackets) {
                listener.onDataBatch(dataBuffer);
                clearBuffer();
            }
        } else if (packetType == 2) {
            // response to a command: first byte is the command code
            byte[] payload = new byte[(packet.length - 1)];
            // Every CommandType except TEST has a value from -128 to -65, whose top two bits are
            // 2, so a response's first byte is both the type marker and the command code. A
            // one-byte packet yields an empty payload.
            System.arraycopy(packet, 1, payload, 0, payload.length);

            if (packet[0] == CommandType.DEVICE_ID.getValue()) {
                // The id is rendered as a hex string and stored in the session before the listener
                // hears of it.
                String str = ByteUtils.toHex(payload);
                session.setDeviceId(str);
                listener.onDeviceId(str);
            } else if (packet[0] == CommandType.DEVICE_VER.getValue()) {
                // The version is stored first, then the batch size is refreshed from the session
                // config, and only then is the listener notified.
                int dv = ByteUtils.bytesToInt(payload, true);
                session.setVersion(dv);
                updateExpectedPackets();
                listener.onDeviceVersion(dv);
            } else if (packet[0] == CommandType.BATTER_PERCENTAGE.getValue()) {
                session.setBattery(ByteUtils.bytesToInt(payload, true));
                listener.onBatteryPercentage(session.getBattery());
            } else if (packet[0] == CommandType.IS_CHARGING.getValue()) {
                // Empty payloads are ignored here, as for recording and DND responses; charging is
                // true only when the first byte is exactly 1.
                if (payload.length > 0) {
                    session.setCharging(payload[0] == 1);
                    listener.onChargingChanged(payload[0] == 1);
                }
            } else if (packet[0] == CommandType.GET_TIME.getValue()) {
                session.setUnixTime(ByteUtils.bytesToInt(payload, true));
                listener.onTime(session.getUnixTime());
            } else if (packet[0] == CommandType.SET_TIME.getValue()) {
                // A SET_TIME response is only logged next to the system's Unix time; no state or
                // listener changes.
                DebugLog.logVerbose("deviceTime:" + ByteUtils.bytesToInt(payload, true) + ",systemUnixtime:" + (System.currentTimeMillis() / 1000));
            } else if (packet[0] == CommandType.IS_RECORDING.getValue()) {
                if (payload.length > 0) {
                    // Any nonzero first byte counts as recording.
                    if (payload[0] == 0) {
                        setRecording(false);
                    } else {
                        setRecording(true);
                    }
                }
            } else if (packet[0] == CommandType.VERIFY.getValue()) {
                // Three leading -1 bytes clear ready. Otherwise, a payload of at least 16 bytes
                // sets ready if any of its first 16 bytes is nonzero, and calls onVerified if all
                // 16 are zero; shorter payloads change nothing.
                if (payload.length >= 3 && payload[0] == -1 && payload[1] == -1 && payload[2] == -1) {
                    setReady(false);
                } else if (payload.length >= 16) {
                    if (((((((((((payload[0] | payload[1]) | payload[2]) | payload[3]) | payload[4]) | payload[5]) | payload[6]) | payload[7]) | payload[8]) | payload[9]) | payload[10] | payload[11] | payload[12] | payload[13] | payload[14] | payload[15]) != 0) {
                        setReady(true);
                    } else {
                        listener.onVerified();
                    }
                }
            } else if (packet[0] == CommandType.ENTER_DFU.getValue()) {
                listener.onDfuEntered();
            } else if (packet[0] == CommandType.SET_DND_ENABLED.getValue() || packet[0] == CommandType.GET_DND_ENABLED.getValue()) {
                // Responses to both setting and querying DND report the state from the first
                // payload byte, true only for exactly 1.
                if (payload.length > 0) {
                    listener.onDndChanged(payload[0] == 1);
                }
            } else if (packet[0] == CommandType.HARD_RESET.getValue()) {
                listener.onHardReset();
            }
        }
    }

    private int readRrInterval(byte[] packet) {
        byte[] buffer = new byte[4];
        // The 20-byte length check in onPacket keeps this copy within bounds; the four bytes are
        // decoded with the same flag used for other values.
        System.arraycopy(packet, 5, buffer, 0, 4);
        return ByteUtils.bytesToInt(buffer, true);
    }
}
