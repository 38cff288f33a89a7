/*
 * Sends device commands one at a time through a CommandSender and keeps them in a FIFO queue until
 * each write is confirmed. sendNext hands the head to the sender without removing it and marks the
 * queue busy. onDataWritten removes the head only when the written bytes equal it, so a mismatch
 * leaves the same head to be sent again, and both paths then call sendNext. While busy, nothing
 * new goes out until more than 5 seconds have passed, after which the head is sent again.
 * Subclasses interpret incoming data through onPacket.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.util.DebugLog;

import java.util.LinkedList;

public abstract class CommandQueue {
    private final LinkedList<Command> queue = new LinkedList<>();
    protected DeviceInfo session;
    /**
     * Whole seconds since the epoch, truncated to int, at which the head was last sent; 0 after
     * resetState.
     */
    private int sentTime = 0;
    private CommandSender sender;
    /**
     * True from a send until its write confirmation or a reset; while set, sendNext does nothing
     * unless the timeout has passed.
     */
    private boolean busy;
    /**
     * The last command handed to the sender. It stays set after resetState, so onDataWritten still
     * checks writes against it.
     */
    private Command current;
    private int retries;

    public CommandQueue(CommandSender commandSender) {
        sender = commandSender;
        session = new DeviceInfo(commandSender);
        resetState();
    }

    public DeviceInfo getDeviceInfo() {
        return session;
    }

    public void reset() {
        resetState();
        clearQueue();
    }

    private void clearQueue() {
        queue.clear();
    }

    protected void resetState() {
        sentTime = 0;
        busy = false;
        retries = 0;
    }

    protected void enqueue(Command command) {
        // Only the last queued command is compared, so an identical command is dropped only when
        // it would follow itself; an equal command earlier in the queue does not stop the add.
        if (queue.size() > 0 && queue.getLast().isDuplicateOf(command)) {
            DebugLog.logVerbose("Repeat command:" + command.getTypeName());
        } else {
            queue.add(command);
        }
    }

    protected void sendCommand(Command command) {
        enqueue(command);
        sendNext();
    }

    /**
     * Inserting at index 1 keeps the head, which may already be in flight, in first place, so the
     * priority command goes out right after it. No duplicate check applies here.
     */
    protected void enqueuePriority(Command command) {
        if (queue.size() > 0) {
            queue.add(1, command);
        } else {
            queue.add(0, command);
        }
        sendNext();
    }

    protected Command sendNext() {
        // A timed-out head is sent again as is, because peekFirst left it in the queue.
        if (!busy || isTimeout()) {
            Command command = queue.peekFirst();
            if (command != null) {
                sentTime = (int) (System.currentTimeMillis() / 1000);
                busy = true;
                current = command;
                sender.send(command);
                return command;
            }
            // With nothing queued the sender is told the queue is empty; this also happens after a
            // confirmed write removes the last command.
            sender.onQueueEmpty();
            return null;
        }
        return null;
    }

    private boolean isTimeout() {
        // For example, sent at second 100: at 105 the difference is 5 and this is not a timeout,
        // at 106 it is.
        if (((int) (System.currentTimeMillis() / 1000)) - sentTime > 5) {
            DebugLog.logVerbose("isExecuteTimeout true");
            return true;
        }
        return false;
    }

    public void onDataWritten(byte[] data) {
        if (current != null) {
            //check response for current command
            if (current.matches(data)) {
                queue.pollFirst();
            } else {
                DebugLog.logVerbose("cmdDataSent:false");
            }
            resetState();
            sendNext();
        }
    }

    /**
     * Drops the head and clears the busy state without sending; nothing further goes out until
     * sendNext runs again.
     */
    protected void removeCurrent() {
        if (queue.size() > 0) {
            queue.pollFirst();
        }
        resetState();
    }

    public abstract void onPacket(byte[] packet);

    /**
     * Clears only busy and timing; the head stays in the queue, so the next sendNext sends it
     * again.
     */
    public void clearPending() {
        resetState();
    }

    public interface CommandSender extends ReadyListener {
        void onQueueEmpty();

        void send(Command command);
    }

    /**
     * Codes are signed bytes, so the ranges are in signed order. For example, BLE_WAVE_FLAG_SET
     * (-113) lies in -115..-110 and is known, while DEVICE_ID (-126) is outside every range and is
     * not SET_PARTITION_START, so it is not. The -121..-118 range also accepts -119, which no
     * CommandType uses.
     */
    public static boolean isKnownCommand(byte code) {
        if (code >= Command.CommandType.FLASH_TO_BUFFER.value && code <= Command.CommandType.GET_FLASH_READY.value) {
            return true;
        }
        if (code >= Command.CommandType.GET_FLASH_RANGE.value && code <= Command.CommandType.RESET_FLASH.value) {
            return true;
        }
        if (code >= Command.CommandType.GET_BAD_BLK_LENGTH.value && code <= Command.CommandType.GET_BAD_BLK_ADDR.value) {
            return true;
        }
        if (code < Command.CommandType.GET_BUFFER_PAGE_NUM.value || code > Command.CommandType.GET_RECORD_INFO.value) {
            return code == Command.CommandType.SET_PARTITION_START.value;
        }
        return true;
    }

    public static final class Command {
        public final CommandType type;
        public final byte[] bytes;

        /**
         * The wire form is the type byte followed by the payload. A null or empty payload gives a
         * single byte, and a 16-byte VERIFY payload gives 17 bytes.
         */
        public Command(CommandType commandType, byte[] payload) {
            type = commandType;
            if (payload == null || payload.length == 0) {
                bytes = new byte[]{commandType.getValue()};
                return;
            }
            bytes = new byte[(payload.length + 1)];
            bytes[0] = commandType.getValue();
            for (int i = 1; i < bytes.length; i++) {
                bytes[i] = payload[i - 1];
            }
        }

        /**
         * Returns the array itself, not a copy.
         */
        public byte[] getBytes() {
            return bytes;
        }

        public int getLength() {
            return bytes.length;
        }

        public CommandType getType() {
            return type;
        }

        public String getTypeName() {
            return type.name();
        }

        /**
         * True only for equal length and equal bytes, type byte included, so the same type with a
         * different payload is not a duplicate.
         */
        public boolean isDuplicateOf(Command command) {
            if (getLength() == command.getLength()) {
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] != command.bytes[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public boolean matches(byte[] data) {
            if (getLength() == data.length) {
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] != data[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Each constant's byte is the first byte sent. The values are Java signed bytes, so codes
         * of 128 and above appear negative.
         */
        public enum CommandType {
            TEST((byte) 0),
            DEVICE_ID((byte) -126),
            DEVICE_VER((byte) -125),
            BATTER_PERCENTAGE((byte) -124),
            GET_TIME((byte) -123),
            SET_TIME((byte) -122),
            GET_FLASH_RANGE((byte) -121),
            GET_FLASH_SIZE((byte) -120),
            RESET_FLASH((byte) -118),
            SET_RECORDING_MODE((byte) -117),
            GET_RECORDING_MODE((byte) -116),
            FLASH_TO_BUFFER((byte) -115),
            READ_BUFFER((byte) -114),
            BLE_WAVE_FLAG_SET((byte) -113),
            BLE_RPK_FLAG_SET((byte) -112),
            FLASH_POWERON((byte) -111),
            GET_FLASH_READY((byte) -110),
            IS_RECORDING((byte) -109),
            GET_BAD_BLK_LENGTH((byte) -108),
            GET_BAD_BLK_ADDR((byte) -107),
            ENTER_DFU((byte) -106),
            SET_POWER_PARAMETER((byte) -105),
            GET_POWER_PARAMETER((byte) -104),
            SET_ECG_PARAMETER((byte) -103),
            GET_ECG_PARAMETER((byte) -102),
            VERIFY((byte) -101),
            SET_USER_DATA((byte) -100),
            GET_USER_DATA((byte) -99),
            POWER_OFF((byte) -98),
            GET_BUFFER_PAGE_NUM((byte) -97),
            GET_RECORD_INFO_RANGE((byte) -96),
            GET_RECORD_INFO((byte) -95),
            SET_ECG_CHANNEL((byte) -94),
            GET_ECG_CHANNEL((byte) -93),
            SET_PARTITION_START((byte) -92),
            HARD_RESET((byte) -91),
            SET_DND_ENABLED((byte) -89),
            GET_DND_ENABLED((byte) -88),
            IS_CHARGING((byte) -87);

            private byte value;

            CommandType(byte value) {
                this.value = value;
            }

            public byte getValue() {
                return this.value;
            }
        }
    }
}
