/*
 * Runs device requests one at a time through an Android Handler. enqueue appends a request, and
 * dispatchNext sends the head to listener.executeRequest while it stays in the deque, then arms a
 * timeout. Replies come in through onDataReceived, onByteResponse or onFlagResponse, which check
 * them against the current request and call completeCurrent. Only a success removes the head and
 * moves on; a failure or timeout clears busy but leaves the head queued for resume. READ_DATA
 * requests kept by recordReadData are put back at the front by completeWithLoss when a transfer
 * falls short by exactly the recorded lost length.
 */
package com.ralsavik.at202.flash;

import android.os.Handler;

import com.ralsavik.at202.util.DebugLog;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class RequestQueue {

    /**
     * Built with the no-argument constructor, so timeouts run on the Looper of the thread that
     * creates the queue.
     */
    private final Handler handler = new Handler();


    private RequestQueueListener listener;
    protected final Deque<Request> queue;
    /**
     * current is the dispatched head while busy; elapsedLen counts bytes received for it; lostLen
     * sums the lengths of recorded reads.
     */
    private Request current;
    private boolean busy;
    private int elapsedLen;
    private int lostLen;
    private List<Request> readDataList;

    public RequestQueue(RequestQueueListener listener) {
        this.listener = listener;
        queue = new LinkedList<>();
        readDataList = new ArrayList<>();
    }

    public boolean isBusy() {
        return busy;
    }

    public int size() {
        return queue.size();
    }

    public Request getCurrentRequest() {
        return current;
    }

    /**
     * Cancels any pending timeout and drops all queued and recorded requests without telling the
     * listener.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        queue.clear();
        readDataList.clear();
        resetState();
    }

    /**
     * Also zeroes lostLen, so recorded lost lengths are discarded on every completion, failure or
     * timeout.
     */
    private void resetState() {
        busy = false;
        current = null;
        elapsedLen = 0;
        lostLen = 0;
    }

    public void resume() {
        dispatchNext();
    }

    /**
     * If a request is in flight, the new one waits until a success completes the current one or
     * resume is called.
     */
    public void enqueue(Request request) {
        queue.add(request);
        dispatchNext();
    }

    /**
     * Does not dispatch; completeWithLoss uses it to put reads ahead of other work.
     */
    protected void enqueueFirst(Request request) {
        queue.addFirst(request);
    }

    /**
     * busy keeps a second request from going out before the current one ends.
     */
    private void dispatchNext() {
        if (busy) {
            return;
        }

        final Request next = queue.peekFirst();
        if (next == null) {
            DebugLog.logVerbose("All Request executed");
            return;
        }

        busy = true;
        current = next;

        listener.executeRequest(current);

        scheduleTimeout(next);
    }

    /**
     * Reads get 8 s and every other request 1 s. On expiry the state is reset but the request
     * stays at the head and is handed to onRequestTimeout, not dispatched again.
     */
    private void scheduleTimeout(final Request request) {
        int delay = 1000;

        // reading pages or data takes longer than a plain command
        if (request.type == Request.RequestType.READ_PAGE
                || request.type == Request.RequestType.READ_DATA) {
            delay = 8000;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetState();
                listener.onRequestTimeout(request);
            }
        }, delay);
    }

    /**
     * Cancels every pending handler callback, including the timeout, before the outcome is
     * handled.
     */
    private void completeCurrent(boolean success) {
        handler.removeCallbacksAndMessages(null);

        if (success) {
            resetState();
            // Only here does the completed head leave the queue; the polled request goes to
            // onRequestDone.
            listener.onRequestDone(queue.poll());

            if (queue.size() > 0) {
                dispatchNext();
            } else {
                listener.onQueueEmpty();
            }
        } else {
            // On failure the head stays queued and nothing is dispatched; the listener gets that
            // same request through peek.
            resetState();
            listener.onRequestFailed(queue.peek());
        }
    }

    /**
     * Only READ_DATA requests are kept, and each one's length adds to lostLen.
     */
    public void recordReadData(Request request) {
        if (request.type == Request.RequestType.READ_DATA) {
            readDataList.add(request);

            addLostLen(request.length);
        }
    }

    public void addLostLen(int len) {
        lostLen += len;
        DebugLog.logVerbose("lostLen:" + lostLen);
    }

    public void onDataReceived(int len) {
        if (current == null) {
            listener.onUnexpectedResponse();
            return;
        }

        elapsedLen += len;

        // Example: for a request of length 100 with lostLen 20, the transfer ends with loss once
        // 80 bytes have arrived. A chunk under 17 bytes on a request longer than 17 that matches
        // neither total counts as failure; any other chunk just keeps the queue waiting.
        if (current.length == elapsedLen) {
            completeCurrent(true);
        } else if (current.length == elapsedLen + lostLen) {
            DebugLog.logVerbose("currentRequest.iLength == rcvDataLen + lostDataLen");
            completeWithLoss();
        } else if (len < 17 && current.length > 17) {
            completeCurrent(false);
        }
    }

    /**
     * Drops the head and puts the recorded reads back at the front. Walking the list backwards
     * with addFirst keeps their order, so A, B go back as A, B ahead of the rest. Nothing is
     * dispatched here, so a later resume or enqueue sends them.
     */
    public void completeWithLoss() {
        handler.removeCallbacksAndMessages(null);
        queue.poll();
        resetState();

        if (readDataList.size() > 0) {
            for (int i = readDataList.size() - 1; i >= 0; i--) {
                enqueueFirst(readDataList.get(i));
                DebugLog.logVerbose("idx:" + readDataList.get(i).startIdx + ",len:" + readDataList.get(i).length);
            }
        }

        listener.onRecordsReplayed(readDataList.size());
        readDataList.clear();
    }

    /**
     * Each request type completes only on its matching command byte. Other bytes are ignored while
     * the timeout keeps running, and types without a case, such as READ_PAGE, never complete here.
     */
    public void onByteResponse(byte response) {
        if (current == null) {
            listener.onUnexpectedResponse();
            return;
        }

        switch (current.type) {
            case SET_PAGE:
                if (response == CommandQueue.Command.CommandType.FLASH_TO_BUFFER.getValue()) {
                    completeCurrent(true);
                }
                break;
            case GET_PAGE_RANGE:
                if (response == CommandQueue.Command.CommandType.GET_FLASH_RANGE.getValue()) {
                    completeCurrent(true);
                }
                break;
            case WAKEUP_DEVICE:
                if (response == CommandQueue.Command.CommandType.FLASH_POWERON.getValue()) {
                    completeCurrent(true);
                }
                break;
            case RESET_RECORD:
                if (response == CommandQueue.Command.CommandType.RESET_FLASH.getValue()) {
                    completeCurrent(true);
                }
                break;
            case TURNON_RR:
            case TURNOFF_RR:
                if (response == CommandQueue.Command.CommandType.BLE_RPK_FLAG_SET.getValue()) {
                    completeCurrent(true);
                }
                break;
            case TURNON_ECG:
            case TURNOFF_ECG:
                if (response == CommandQueue.Command.CommandType.BLE_WAVE_FLAG_SET.getValue()) {
                    completeCurrent(true);
                }
                break;
            case READ_RECORD_INFO:
                if (response == CommandQueue.Command.CommandType.GET_RECORD_INFO.getValue()) {
                    completeCurrent(true);
                }
                break;
            case GET_BAD_BLOCK_COUNT:
                if (response == CommandQueue.Command.CommandType.GET_BAD_BLK_LENGTH.getValue()) {
                    completeCurrent(true);
                }
                break;
            case GET_BAD_BLOCKS:
                if (response == CommandQueue.Command.CommandType.GET_BAD_BLK_ADDR.getValue()) {
                    completeCurrent(true);
                }
                break;
            default:
                break;
        }
    }

    public void onFlagResponse(byte response, boolean success) {
        if (current == null) {
            listener.onUnexpectedResponse();
            return;
        }

        switch (current.type) {
            case GET_FLASH_READY:
                if (response == CommandQueue.Command.CommandType.GET_FLASH_READY.getValue()) {
                    if (success) {
                        completeCurrent(success);
                    } else {
                        // A not-ready reply restarts the 1 s timeout for the same head instead of
                        // failing, so the wait goes on as long as such replies keep arriving.
                        handler.removeCallbacksAndMessages(null);
                        scheduleTimeout(queue.peekFirst());
                    }
                }
                break;
            case SET_PARTITION_START:
                if (response == CommandQueue.Command.CommandType.SET_PARTITION_START.getValue()) {
                    // The success flag is passed straight through, so false reports the request as
                    // failed.
                    completeCurrent(success);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Immutable request. arg carries a page or block index, startIdx and length give the range of
     * a read or partition, and unused fields stay 0; onDataReceived compares incoming byte counts
     * against length.
     */
    public static final class Request {
        public enum RequestType {
            TURNOFF_ECG,
            TURNOFF_RR,
            TURNON_ECG,
            TURNON_RR,
            WAKEUP_DEVICE,
            GET_FLASH_READY,
            SET_PAGE,
            READ_PAGE,
            READ_DATA,
            RESET_RECORD,
            GET_PAGE_RANGE,
            SET_PARTITION_START,
            READ_RECORD_INFO,
            GET_BAD_BLOCK_COUNT,
            GET_BAD_BLOCKS,
        }

        public final Request.RequestType type;
        public final int arg;
        public final int startIdx;
        public final int length;

        private Request(RequestType type, int arg) {
            this.type = type;
            this.arg = arg;
            startIdx = 0;
            length = 0;
        }

        private Request(RequestType type) {
            this.type = type;
            this.arg = 0;
            startIdx = 0;
            length = 0;
        }

        private Request(RequestType type, int startIdx, int length) {
            this.type = type;
            this.arg = 0;
            this.startIdx = startIdx;
            this.length = length;
        }

        public static Request wakeup() {
            return new Request(RequestType.WAKEUP_DEVICE);
        }

        public static Request getFlashReady() {
            return new Request(RequestType.GET_FLASH_READY);
        }

        public static Request turnOffEcg() {
            return new Request(RequestType.TURNOFF_ECG);
        }

        public static Request turnOffRr() {
            return new Request(RequestType.TURNOFF_RR);
        }

        public static Request turnOnEcg() {
            return new Request(RequestType.TURNON_ECG);
        }

        public static Request turnOnRr() {
            return new Request(RequestType.TURNON_RR);
        }

        public static Request setPage(int page) {
            return new Request(RequestType.SET_PAGE, page);
        }

        /**
         * A page read always starts at index 0.
         */
        public static Request readPage(int length) {
            return new Request(RequestType.READ_PAGE, 0, length);
        }

        public static Request readData(int startIdx, int length) {
            return new Request(RequestType.READ_DATA, startIdx, length);
        }

        public static Request resetRecord() {
            return new Request(RequestType.RESET_RECORD);
        }

        public static Request getPageRange(int page) {
            return new Request(RequestType.GET_PAGE_RANGE, page);
        }

        public static Request setPartitionStart(int startIdx, int length) {
            return new Request(RequestType.SET_PARTITION_START, startIdx, length);
        }

        public static Request getBadBlockCount() {
            return new Request(RequestType.GET_BAD_BLOCK_COUNT);
        }

        public static Request getBadBlocks(int index) {
            return new Request(RequestType.GET_BAD_BLOCKS, index);
        }
    }

    public interface RequestQueueListener {
        void executeRequest(Request request);
        void onRecordsReplayed(int count);
        void onRequestTimeout(Request request);
        void onRequestDone(Request request);
        void onQueueEmpty();
        void onRequestFailed(Request request);
        void onUnexpectedResponse();
    }
}
