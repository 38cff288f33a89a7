/*
 * Drives a device's flash reads and status queries on top of DeviceController. A TaskQueue holds
 * range, read and turn-on tasks, and its callback hands the head task to a FlashRecordReader.
 * Every command the reader sends goes out through this controller and is then reported back to the
 * reader. A State value follows the outgoing commands: while it is READFLASH, the query overrides
 * park their commands in a local queue, and flushCommands drains that queue later. Incoming
 * packets are sorted by their top two bits. Tasks end through handleTaskResult, finishFlashTask or
 * setTaskDone, and a paused queue resumes through executeNext.
 */
package com.ralsavik.at202.control;

import android.util.Log;

import com.ralsavik.at202.flash.CommandQueue;
import com.ralsavik.at202.flash.DeviceController;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

import java.util.LinkedList;
import java.util.Queue;

public class DeviceControl extends DeviceController {


    /**
     * Holds commands parked while flash is being read; only flushCommands takes them out again,
     * and clearPending empties it.
     */
    private final Queue<CommandQueue.Command> commandQueue = new LinkedList<CommandQueue.Command>();
    /**
     * Set when an RR read starts and checked only by the two RR read paths, so a second RR read
     * cannot start until clearPendingRead runs; ECG and ACC reads ignore it.
     */
    private boolean flashPending = false;
    /**
     * True only after applyMode enables wave streaming during a recording; while it and
     * isRecording() hold, ECG and ACC read tasks pause instead of starting.
     */
    private boolean waveEnabled = false;
    private State state = State.STANDBY;
    /**
     * TaskQueue calls execute with the head task after marking itself busy. A range task that
     * cannot start is marked done at once, which drops it and moves to the next task. A read task
     * that cannot start pauses the queue instead, which keeps it at the head for a retry on the
     * next executeNext. A range or read that does start leaves the queue busy until a result
     * arrives.
     */
    TaskQueue.Callback taskCallback = new TaskQueue.Callback() {

        @Override
        public void onIdle() {
        }

        @Override
        public void execute(TaskQueue.Task task) {
            switch (task.type) {

                case RR_RANGE:
                    // tryRrRange returns false when the device is not ready or the reader
                    // declines, and the task is then discarded rather than retried.
                    if (!tryRrRange()) {
                        taskQueue.setTaskDone();
                    }
                    break;
                case ECG_RANGE:
                    if (!tryEcgRange()) {
                        taskQueue.setTaskDone();
                    }
                    break;
                case ACC_RANGE:
                    if (!tryAccRange()) {
                        taskQueue.setTaskDone();
                    }
                    break;
                case READ_RR:
                    // begin == 0 selects the full RR read; newReadRr always builds that form.
                    if (task.begin == 0) {
                        // Pausing clears busy but keeps this task at the head, so the next
                        // executeNext dispatches the same RR read again.
                        if (!tryReadRr(task.streaming)) {
                            taskQueue.pause();
                        }
                    } else if (!tryReadRrBlock(task.begin, task.end, task.streaming)) {
                        taskQueue.pause();
                    }
                    break;
                case READ_ECG:
                    // ECG reads wait while wave data streams during a recording; resetWaveState
                    // later resumes the paused queue.
                    if (waveEnabled && isRecording()) {
                        taskQueue.pause();
                    } else if (!tryReadEcg(task.begin, task.end, task.streaming)) {
                        taskQueue.pause();
                    }
                    break;
                case READ_ACC:
                    if (waveEnabled && isRecording()) {
                        taskQueue.pause();
                    } else if (!tryReadAcc(task.begin, task.end, task.streaming)) {
                        taskQueue.pause();
                    }
                    break;
                case TURNON_RR:
                    // At this point the head is this TURNON_RR task, not READ_RR, so startRrStream
                    // does send the turn-on requests before the task is finished.
                    startRrStream();
                    taskQueue.setTaskDone();
                    break;
            }
        }
    };
    private FlashRecordReader flashManager;
    /**
     * Sender given to the FlashRecordReader, so reader commands pass through this controller's
     * sendCommand and their bytes are then fed back to the reader.
     */
    private CommandQueue.CommandSender taskListener = new CommandQueue.CommandSender() {
        @Override
        public void onDeviceInfoReady() {
        }

        @Override
        public void send(CommandQueue.Command command) {
            DeviceControl.this.sendCommand(command);
            // record data
            DeviceControl.this.flashManager.onDataWritten(command.getBytes());
        }

        @Override
        public void onQueueEmpty() {
        }
    };
    private TaskQueue taskQueue;

    public DeviceControl(CommandQueue.CommandSender sender, DeviceCallback callbacks
            , FlashRecordReader.RecordListener listener
    ) {
        super(sender, callbacks);
        // The reader gets taskListener as its sender; the hardware version it is given here is
        // fixed.
        this.flashManager = new FlashRecordReader(this.taskListener, listener);
        this.flashManager.setHwVersion(27);
        this.taskQueue = new TaskQueue(this.taskCallback);
    }

    public boolean isIdle() {

        // Idle needs both no recording and no queued read task; totalTaskCount counts only
        // READ_RR, READ_ECG and READ_ACC, so pending range or turn-on tasks do not count.
        if (isRecording()) {
            return false;
        }

        return this.taskQueue.totalTaskCount() <= 0;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return session;
    }

    public boolean isReadingFlash() {
        DebugLog.logVerbose("isReadingFlash:" + (this.state == State.READFLASH));
        // READFLASH is entered only in sendNext, when a READ_BUFFER command goes out.
        return this.state == State.READFLASH;
    }

    public boolean isRequestPending() {
        return this.flashPending;
    }

    private void setState(State state) {
        DebugLog.logWithTag("RtDeviceControlManager", "setSate:" + state.name());
        this.state = state;
    }

    /**
     * Wave flags are turned on only in real-time mode while recording and streaming; every other
     * combination switches them off. Each enabling call sends the on flag again.
     */
    public void applyMode(boolean isRealTimeMode, boolean isStreaming) {
        if (!isRealTimeMode) {
            resetWaveState();
        } else if (isRecording() && isStreaming) {
            waveEnabled = true;
            sendWaveFlag(true);
        } else {
            resetWaveState();
        }
    }

    private void resetWaveState() {
        // Off flags are sent only if wave streaming was on, so repeated resets send nothing extra.
        if (waveEnabled) {
            sendWaveFlag(false);
        }
        waveEnabled = false;
        // Any paused queue is resumed here, which lets ECG or ACC reads held back by waveEnabled
        // start.
        if (taskQueue.isPaused()) {
            taskQueue.executeNext();
        }
    }

    /**
     * A range task completes only on its own partition id (RR 2, ECG 0, ACC 1); any other value
     * leaves it busy at the head. Other task types are paused, then immediately re-dispatched.
     */
    public void handleTaskResult(int partition) {
        // On an empty queue peekTask returns a NONE task, which takes the default branch: pause,
        // then executeNext, which finds no task and calls onIdle.
        TaskQueue.Task current = taskQueue.peekTask();

        if (current != null) {
            switch (current.type) {
                case RR_RANGE:
                    if (partition == 2) {
                        taskQueue.setTaskDone();
                    }
                    break;
                case ECG_RANGE:
                    if (partition == 0) {
                        taskQueue.setTaskDone();
                    }
                    break;
                case ACC_RANGE:
                    if (partition == 1) {
                        taskQueue.setTaskDone();
                    }
                    break;
                default:
                    // Pause clears busy so that executeNext re-dispatches the same head task; an
                    // RR read whose flashPending is still set fails that retry and pauses again.
                    taskQueue.pause();
                    taskQueue.executeNext();
                    break;
            }
        }
        // The state returns to STANDBY whatever the task type or partition.
        setState(State.STANDBY);
    }

    public void flushCommands() {
        // Parked commands are replayed in arrival order. SET_TIME goes to the parent's setTime,
        // skipping this class's override. A GET_FLASH_RANGE of length 2 whose second byte is 2
        // cancels the head task, resets the reader and requests the RR range again; any other
        // GET_FLASH_RANGE is dropped. The last other command is sent directly and earlier ones go
        // through enqueue.
        if (this.commandQueue.size() > 0) {
            // empty the queue now
            setState(State.BASICCMD);
            while (this.commandQueue.size() > 0) {
                CommandQueue.Command command = this.commandQueue.poll();
                if (command.getType() == CommandQueue.Command.CommandType.SET_TIME) {
                    super.setTime();
                } else {
                    if (command.getType() == CommandQueue.Command.CommandType.GET_FLASH_RANGE) {
                        if (command.getLength() == 2 && (command.getBytes()[1] == 2)) {

                            taskQueue.cancelCurrent();

                            flashManager.reset(false);
                            requestRrRange();
                        }
                    } else if (this.commandQueue.size() == 0) {
                        sendCommand(command);
                    } else {
                        enqueue(command);
                    }
                }
            }
        }
    }

    /**
     * Tasks stay queued; stopTasks only pauses the queue and resets the reader, so a later
     * executeNext resumes from the same head.
     */
    public void restart(boolean isActivityStopped) {
        reset();
        resetSession();

        stopTasks(isActivityStopped);
        setState(State.STANDBY);
    }

    public void stop() {
        stopTasks(false);
        setState(State.STANDBY);
    }

    /**
     * Removes the head only if it is a read task, and setTaskDone then dispatches the next one.
     * Range, turn-on and NONE heads are returned unchanged. The head is returned in both cases.
     */
    public TaskQueue.Task finishFlashTask() {

        TaskQueue.Task current = taskQueue.peekTask();

        DebugLog.logVerbose("setFlashProcessDone getCurrentTask:" + current.type.name());
        switch (current.type) {

            case READ_RR:
            case READ_ECG:
            case READ_ACC:
                taskQueue.setTaskDone();
                break;
        }
        return current;
    }

    public void stopTasks(boolean isActivityStopped) {
        clearPendingRead();
        // Pausing clears busy and sets paused, so resetWaveState or any executeNext can restart
        // the head task.
        this.taskQueue.pause();
        this.flashManager.reset(isActivityStopped);
    }

    public void completeCurrentCommand() {
        removeCurrent();
        clearPendingRead();
    }

    public void clearPendingRead() {
        flashPending = false;
    }

    @Override
    public void resetState() {
        super.resetState();
    }

    @Override
    public void onPacket(byte[] data) {
        // The top two bits of the first byte give the packet class, for example 0x85 = 10000101
        // gives class 2. Class 0 is ignored, classes 1 and 3 go to the parent, and class 2 goes to
        // the reader only for known commands.
        int type = (data[0] & 0xff) >>> 6;

        switch (type) {
            case 0:
                break;
            case 1:
                super.onPacket(data);
                break;
            case 2:
                if (isKnownCommand(data[0])) {
                    flashManager.onPacket(data);
                } else {
                    Log.i("BasicControl", "raw:" + ByteUtils.toHex(data));
                    super.onPacket(data);
                }
                break;
            case 3:
                super.onPacket(data);
                break;
        }
    }

    @Override
    protected CommandQueue.Command sendNext() {
        CommandQueue.Command command = super.sendNext();
        if (command != null) {
            DebugLog.logDefault("Request Cmd:" + command.getTypeName());
        }
        // The state follows the outgoing command: READ_BUFFER gives READFLASH, other known
        // commands give FLASHCMD, and unknown commands leave the state as it is.
        if (command != null && isKnownCommand(command.getType().getValue())) {
            if (command.getType() == CommandQueue.Command.CommandType.READ_BUFFER) {
                setState(State.READFLASH);
            } else {

                setState(State.FLASHCMD);
            }
        }
        return command;
    }

    @Override
    public void clearPending() {
        // Also drops parked commands and pauses the task queue; queued tasks themselves are kept.
        super.clearPending();
        this.flashManager.clearPending();
        stopTasks(false);
        this.commandQueue.clear();
    }

    /**
     * Each query below is sent at once or parked, depending on whether flash is being read. The RR
     * range task and the optional turn-on task go into the task queue instead.
     */
    public void queryAllInfo(boolean isStreaming) {
        queryDeviceId();
        queryDeviceVersion();
        queryRecording();
        setTime();
        queryCharging();
        queryBatteryPercentage();
        queryTime();
        requestRrRange();
        if (isStreaming) {
            requestTurnOnRr();
        }

    }


    /**
     * Uses queueFlashRange rather than requestRrRange, so an RR range is not requested while an RR
     * read is the head task.
     */
    public void refreshStatus(boolean isStreaming) {
        queryRecording();
        queryCharging();
        queryBatteryPercentage();
        queryTime();
        queueFlashRange();
        if (isStreaming) {
            requestTurnOnRr();
        }
    }

    @Override
    public void queryRecording() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.IS_RECORDING, null));
        } else {
            super.queryRecording();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void queryDeviceId() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.DEVICE_ID, null));
        } else {
            super.queryDeviceId();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void queryDeviceVersion() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.DEVICE_VER, null));
        } else {
            super.queryDeviceVersion();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void queryBatteryPercentage() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.BATTER_PERCENTAGE, null));
        } else {
            super.queryBatteryPercentage();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void queryCharging() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.IS_CHARGING, null));
        } else {
            super.queryCharging();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void queryTime() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.GET_TIME, null));
        } else {
            super.queryTime();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void setTime() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.SET_TIME, null));
        } else {
            super.setTime();
            setState(State.BASICCMD);
        }
    }

    public void queueFlashRange() {
        // During an ECG or ACC read, the RR range request is parked as a command carrying byte 2.
        // During an RR read it is skipped. With any other head, including the NONE returned for an
        // empty queue, it is queued as a task.
        final TaskQueue.Task currentTask = this.taskQueue.peekTask();
        if (currentTask.type == TaskQueue.Task.TaskType.READ_ACC || currentTask.type == TaskQueue.Task.TaskType.READ_ECG) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.GET_FLASH_RANGE, new byte[]{2}));
        } else if (currentTask.type != TaskQueue.Task.TaskType.READ_RR) {
            requestRrRange();
        }
    }

    /**
     * Unlike the queries above, this is not deferred: while flash is being read the call is
     * dropped.
     */
    @Override
    public void enterDfu() {
        if (!isReadingFlash()) {
            super.enterDfu();
            setState(State.BASICCMD);
        }
    }

    @Override
    public void queryDndEnabled() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.GET_DND_ENABLED, null));
        } else {
            super.queryDndEnabled();
            setState(State.BASICCMD);
        }
    }

    public void setDnd(boolean enabled) {
        // The parked payload is nine bytes: 0 to enable or 1 to disable, four zero bytes, then the
        // four bytes from intToBytes(86399, true).
        if (isReadingFlash()) {
            byte[] time = ByteUtils.intToBytes(86399, true);
            byte[] data;

            data = new byte[]{enabled ? (byte) 0 : (byte) 1, 0, 0, 0, 0, time[0], time[1], time[2], time[3]};
            CommandQueue.Command command = new CommandQueue.Command(CommandQueue.Command.CommandType.SET_DND_ENABLED, data);
            commandQueue.add(command);
        } else {
            super.setDndEnabled(enabled);
            setState(State.BASICCMD);
        }
    }

    @Override
    public void hardReset() {
        if (isReadingFlash()) {
            commandQueue.add(new CommandQueue.Command(CommandQueue.Command.CommandType.HARD_RESET, null));
        } else {

            super.hardReset();
            setState(State.BASICCMD);
        }
    }

    public boolean isConnected() {
        return session.isReady();
    }

    public void resetSession() {
        this.session.reset();
    }

    public int readBatteryPercent() {
        // -1 tells callers the session is not ready, since no battery value is available yet.
        if (session.isReady()) {
            return session.getBattery();
        }
        return -1;
    }

    public int[] getTaskCounts() {
        return taskQueue.countTasksByType();
    }

    public void requestRrRange() {
        // Only one RR range task is queued at a time; a repeat request only nudges executeNext,
        // which does nothing while a task is running.
        if (taskQueue.countOfType(TaskQueue.Task.TaskType.RR_RANGE) == 0) {

            taskQueue.pushTask(TaskQueue.Task.newRrRange());
        } else {
            taskQueue.executeNext();
            DebugLog.logVerbose("ReadRRRange already in Task queue, current Task:" + taskQueue.peekTask().type.name());
        }
    }

    public void requestRr(boolean isStreaming) {
        // A READ_RR at the head is left alone. Otherwise every queued READ_RR is removed and a
        // fresh one is pushed to the front, or second if a task is running.
        if (taskQueue.peekTask().type != TaskQueue.Task.TaskType.READ_RR) {
            taskQueue.removeType(TaskQueue.Task.TaskType.READ_RR);
            taskQueue.pushTask(TaskQueue.Task.newReadRr(isStreaming));
        } else {
            DebugLog.logVerbose("ReadRR already in Task queue");
        }
    }

    public boolean canReadEcg() {

        return taskQueue.countOfType(TaskQueue.Task.TaskType.READ_ECG) == 0;
    }

    public void requestAccRange() {
        // Queued only when no ACC range or ACC read is pending. insertTask does not dispatch, so
        // executeNext is called here.
        if (taskQueue.countOfType(TaskQueue.Task.TaskType.ACC_RANGE) == 0 && taskQueue.countOfType(TaskQueue.Task.TaskType.READ_ACC) == 0) {
            taskQueue.insertTask(TaskQueue.Task.newAccRange());
            taskQueue.executeNext();
        } else {
            DebugLog.logVerbose("readAccRange command still in task queue");
        }
    }

    public void requestEcgWindow(int[] window, boolean isStreaming) {
        boolean queueEcg = true;
        if (flashManager.getReadInfo() != null && window[0] <= flashManager.getReadInfo().rawRecStart) {                // windows starting at or before the oldest ECG record page are skipped
            queueEcg = false;
        }

        // Appended at the tail, so it runs after every task already queued; with no reader info
        // the window is always queued.
        if (queueEcg) {
            taskQueue.addTask(TaskQueue.Task.newReadEcg(window[0], window[1], isStreaming));
        }
    }

    public void requestAcc(int start, int end, boolean isStreaming) {
        // Without reader info, ACC requests are dropped.
        if (flashManager.getReadInfo() == null) {
            return;
        }
        // insertTask does not dispatch, so the new ACC read waits until the running head finishes
        // or the queue is resumed.
        if (taskQueue.peekTask().type != TaskQueue.Task.TaskType.READ_ACC) {
            taskQueue.removeType(TaskQueue.Task.TaskType.READ_ACC);
            taskQueue.insertTask(TaskQueue.Task.newReadAcc(start, end, isStreaming));
        } else {
            DebugLog.logVerbose("ReadAcc already in Task queue");
        }
    }

    private void sendWaveFlag(boolean start) {

        // When the device is not ready the flags are not sent at all. Turning on sends RPK flag 1.
        // Turning off enqueues wave flag 0 and then RPK flag 0, both through enqueuePriority.
        if (ready) {
            byte[] flag = new byte[]{0x01};
            if (!start) {
                flag = new byte[]{0x00};
                enqueuePriority(new CommandQueue.Command(CommandQueue.Command.CommandType.BLE_WAVE_FLAG_SET, new byte[]{0x00}));
            }
            enqueuePriority(new CommandQueue.Command(CommandQueue.Command.CommandType.BLE_RPK_FLAG_SET, flag));
        }
    }

    public void sendWaveSet(boolean start, int withWave) {
        if (ready) {
            // When starting, withWave 1 sends 0x01 and any higher value sends 0x02; zero or a
            // negative value sends nothing.
            if (start) {
                if (withWave == 1) {
                    sendCommand(new CommandQueue.Command(CommandQueue.Command.CommandType.BLE_WAVE_FLAG_SET, new byte[]{0x01}));
                } else if (withWave > 1) {
                    sendCommand(new CommandQueue.Command(CommandQueue.Command.CommandType.BLE_WAVE_FLAG_SET, new byte[]{0x02}));
                }

            } else {
                sendCommand(new CommandQueue.Command(CommandQueue.Command.CommandType.BLE_WAVE_FLAG_SET, new byte[]{0x00}));
            }
        }
    }

    public void requestTurnOnRr() {
        // Placed near the front without dispatching; queueTurnOnRr below appends it at the tail
        // and dispatches instead.
        if (taskQueue.countOfType(TaskQueue.Task.TaskType.TURNON_RR) == 0) {
            this.taskQueue.insertTask(TaskQueue.Task.newTurnOnRr());
        }
    }

    public void queueTurnOnRr() {

        if (taskQueue.countOfType(TaskQueue.Task.TaskType.TURNON_RR) == 0) {
            this.taskQueue.addTask(TaskQueue.Task.newTurnOnRr());
        }
    }

    public TaskQueue.Task getCurrentTask() {
        return this.taskQueue.peekTask();
    }

    public void clearTasks() {
        this.taskQueue.clear();
    }

    @Override
    public void startRrStream() {
        // Turn-on requests are skipped while an RR read is at the head.
        if (this.taskQueue.peekTask().type != TaskQueue.Task.TaskType.READ_RR) {
            this.flashManager.sendTurnOnRequests();
        }

    }

    private boolean tryRrRange() {
        // The reader's return value decides whether the range task stays busy or is dropped by the
        // task callback.
        if (this.ready) {
            return this.flashManager.readRrRange();
        }
        return false;
    }

    private boolean tryReadRr(boolean isStreaming) {
        // flashPending is set before the read starts and is cleared only by clearPendingRead,
        // completeCurrentCommand or stopTasks.
        if (this.ready && (!this.flashPending)) {
            this.flashPending = true;
            this.flashManager.readRR(isStreaming);
            return true;
        }
        return false;
    }

    private boolean tryReadRrBlock(int start, int end, boolean isStreaming) {
        if (this.ready && (!this.flashPending)) {
            this.flashPending = true;
            this.flashManager.readRrBetween(start, end, isStreaming);
            return true;
        }
        return false;
    }

    private boolean tryEcgRange() {
        if (this.ready) {
            return this.flashManager.readEcgRange();
        }
        return false;
    }

    private boolean tryReadEcg(int start, int end, boolean isStreaming) {
        if (this.ready)
            return this.flashManager.readEcgRecord(start, end, isStreaming);
        return false;
    }

    private boolean tryAccRange() {
        if (this.ready) {
            return this.flashManager.readAccRange();
        }
        return false;
    }

    private boolean tryReadAcc(int start, int end, boolean isStreaming) {
        if (this.ready) {
            // Reads partition 1, the same id handleTaskResult treats as the ACC partition.
            return this.flashManager.readRecord(1, start, end, isStreaming);
        }
        return false;
    }

    public void setRrPartitionStart(int page) {
        // Ignored when the device is not ready.
        if (this.ready) {
            this.flashManager.setRrPartitionStart(page);
        }
    }

    @Override
    public void startEcgStream() {
    }

    private enum State {
        STANDBY, BASICCMD, FLASHCMD, READFLASH
    }
}
