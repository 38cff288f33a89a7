/*
 * Reads recorded data from a device's flash over a command link. Public read methods queue Request
 * objects on a RequestQueue, which calls executeRequest to send the matching Command, and onPacket
 * routes each response back to the queue and into the current PageBuffer. Every read starts with a
 * header read: beginRead queues wakeup, flash-ready, page 0 and one packetSize read, and
 * storeResponse assembles those bytes into a FileHeader. readRR, readAcc and readEcgPages then
 * queue one page pair per record page, skipping bad blocks, and gaps in received offsets are
 * re-requested and tracked by the resend counters. When the queue drains with every pending page
 * delivered, the listener receives readBuffer; setHwVersion must first be given a positive
 * version.
 */
package com.ralsavik.at202.flash;

import java.util.ArrayList;
import java.util.List;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

/**
 * Listens to its own RequestQueue, which calls executeRequest to send each request and reports
 * completion, timeout and failure back here.
 */
public class FlashReader extends CommandQueue implements RequestQueue.RequestQueueListener {
    /**
     * Byte count of a header read; setHwVersion picks the smaller size for hardware versions below
     * 14.
     */
    private static final int PACKET_SIZE_BETA = 152;
    private static final int PACKET_SIZE_RELEASE = 164;

    /**
     * Zero or negative means unset, and beginRead then reports onHwVersionUnset instead of
     * reading.
     */
    protected int hwVersion;
    /**
     * Length of the header read and the byte count at which storeResponse assembles the header;
     * only setHwVersion sets it.
     */
    protected int packetSize;
    /**
     * True from beginRead until the header bytes are assembled; while true, finished pages stay
     * out of readBuffer and waitForHeader keeps blocking.
     */
    protected boolean headerRead;
    /**
     * Completed pages of the current read; onQueueEmpty hands it to the listener, and its page
     * count drives getProgress.
     */
    protected PageList readBuffer;

    /**
     * Page being filled; created when SET_PAGE completes and cleared once delivered or assembled;
     * storeResponse drops data while it is null.
     */
    protected PageBuffer currentPage;
    /**
     * Pages queued for the current read and the denominator of getProgress; zero means no page
     * read is outstanding.
     */
    protected int pendingCount;
    /**
     * resendRequestCount totals lost ranges reported by onRecordsReplayed, resendDoneCount counts
     * finished resend reads; when they match, the page is delivered and both reset.
     */
    protected int resendDoneCount;
    protected int resendRequestCount;

    /**
     * rangeStart and rangeEnd bound the span expected or last received; trackPageOffset compares
     * each new offset against them to find gaps.
     */
    private int rangeStart;                 // noted as the position of start return byte
    private int rangeEnd;
    private boolean paused = false;
    public boolean verifyEnabled = true;
    public boolean retryEnabled = true;
    public boolean logEnabled = true;

    /**
     * NONE means no read is running, which lets onQueueEmpty report onRequestsIdle.
     */
    protected ReadState state;
    /**
     * Starts empty; assemblePage replaces it and leaves it null when the header is invalid.
     */
    protected FileHeader readInfo;
    protected ReaderListener listener;
    protected RequestQueue requests;

    public enum ReadState {NONE, READHEADER, READECG, READACC, READRR,
        READRANGE_RR, READRANGE_ECG, READRANGE_ACC
    }
    /**
     * onProgress receives a fraction from 0 to 1, followed by -1 once it reaches 1.
     */
    public interface ReaderListener {
        void onRequestsIdle();
        void onIdle();
        void onReadDone();
        void onReadInfo(FileHeader readInfo);
        void onBufferReady(PageList readBuffer);
        void onProgress(float f);
        void onHeaderInvalid();
        void onHwVersionUnset(int hwVersion);
    }

    /**
     * reset runs after requests is created because it sizes and clears the queue; passing false
     * keeps onIdle from firing during construction.
     */
    public FlashReader(CommandSender commandSender, ReaderListener listener) {
        super(commandSender);
        this.listener = listener;
        this.readInfo = new FileHeader();
        this.requests = new RequestQueue(this);
        reset(false);
    }

    @Override
    public void onPacket(byte[] data) {
        // Only bytes whose top two bits are 10 are handled, e.g. 0x81 >>> 6 is 2 and passes, while
        // 0x41 >>> 6 is 1 and is ignored.
        int header = ((int)data[0] & 0xFF) >>> 6;   // use unsigned value
        if (header != 2) {
            return;
        }
        if (data[0] == Command.CommandType.READ_BUFFER.getValue()) {
            // Bytes 1-2 hold a big-endian offset, e.g. 0x01 0x20 gives 288; the remaining bytes
            // are payload.
            int offset = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
            int pktLen = data.length - 3;
            // An empty payload is ignored and does not advance the queue.
            if (pktLen > 0) {
                byte[] pageData = new byte[pktLen];
                System.arraycopy(data, 3, pageData, 0, pageData.length);
                // Storing first lets trackPageOffset record any gap with the queue before
                // onDataReceived reports the byte count.
                storeResponse(offset, pageData);
                requests.onDataReceived(pktLen);
            }
        }
        else if (data[0] == Command.CommandType.GET_FLASH_READY.getValue()) {
            // Any positive second byte counts as ready; because the byte is signed, values 0x80
            // and above read as not ready.
            boolean isReady = (data[1] > 0);
            this.requests.onFlagResponse(data[0], isReady);
        }
        else if (data[0] == Command.CommandType.GET_FLASH_RANGE.getValue()) {
            int pageIdx = data[1];
            requests.onByteResponse(data[0]);
            // onPageData is an empty hook here for subclasses.
            onPageData(pageIdx, data);
        }
        else if (data[0] == Command.CommandType.SET_PARTITION_START.getValue()) {
            // Every partition-start response is reported as a successful flag.
            requests.onFlagResponse(data[0], true);
        }
        else if (data[0] == Command.CommandType.GET_BAD_BLK_LENGTH.getValue()) {
            // The unsigned count queues the bad-block reads before this response completes the
            // current request.
            this.requestBadBlocks((int)data[1] & 0xFF);
            requests.onByteResponse(data[0]);
        }
        else if (data[0] == Command.CommandType.GET_BAD_BLK_ADDR.getValue()) {
            handleBadBlockResponse(data);
            requests.onByteResponse(data[0]);
        }
        else {
            // Any other type simply completes the current request.
            requests.onByteResponse(data[0]);

        }
    }

    /**
     * Each pair from byte 2 is a big-endian block index, e.g. 0x00 0x2A gives 42; non-zero indexes
     * are added to readInfo.
     */
    private void handleBadBlockResponse(byte[] data) {
        DebugLog.logVerbose(ByteUtils.toHex(data));
        if ((data[0] == Command.CommandType.GET_BAD_BLK_ADDR.getValue()) && (data.length >= 4)) {
            for (int i = 2; i < data.length -2; i += 2) {
                int index= ((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF);
                if (index == 0) {
                    if (i == 0) {
                        this.readInfo.addBadBlockIndex(index);
                    }
                }
                else {
                    this.readInfo.addBadBlockIndex(index);
                }
            }
        }
        DebugLog.logVerbose(this.readInfo.toString());
    }
    /**
     * Queues one GET_BAD_BLOCKS request per group of up to eight indexes, numbered from 0; e.g. a
     * count of 20 queues 0, 1 and 2. Nothing is queued when readInfo already holds that many.
     */
    private void requestBadBlocks(int badBlockCount) {
        DebugLog.logVerbose("readBadBlocks count:" + badBlockCount);
        if (badBlockCount == this.readInfo.getBadBlockIndexCount()) {
            return;
        }
        int idx = 0;
        while (badBlockCount > 8) {
            this.requests.enqueue(RequestQueue.Request.getBadBlocks(idx));
            badBlockCount -= 8;
            idx++;
        }
        this.requests.enqueue(RequestQueue.Request.getBadBlocks(idx));
    }

    @Override
    public void onRequestTimeout(RequestQueue.Request request) {
        DebugLog.logVerbose("requestTimeout:" + request.type.name() + " mRequestManager.size:" + requests.size());
        switch (request.type) {
            case READ_PAGE:
                retryReadPage(request);
                break;
            case READ_DATA:
                this.requests.resume();
                break;
            default:
                this.requests.resume();
                break;
        }
    }

    /**
     * Requests the rest of the page from rangeEnd, e.g. length 4224 with rangeEnd 1000 replays
     * 3224 bytes from offset 1000, then records it and resumes.
     */
    private void retryReadPage(RequestQueue.Request request) {
        if (request.type == RequestQueue.Request.RequestType.READ_PAGE ) {
            int startAddr = rangeEnd;
            int endCount = request.length - rangeEnd;
            RequestQueue.Request replayRequest = RequestQueue.Request.readData(startAddr, endCount);
            requests.recordReadData(replayRequest);
            requests.resume();
        }
    }

    @Override
    public void onRequestDone(RequestQueue.Request request) {
        DebugLog.logDefault("requestDone:" + request.type.name());
        switch (request.type) {
            case SET_PARTITION_START:
                // onReadDone is an empty hook here.
                onReadDone();
                break;
            case RESET_RECORD:
                // After a flash reset the header is read again.
                beginRead(ReadState.NONE);
                break;
            case SET_PAGE:
                // Data arriving before this point has no page and is dropped by storeResponse.
                currentPage = new PageBuffer(request.arg);
                break;
            case READ_PAGE:
                // During a header read assemblePage has consumed the bytes, so the page is not
                // added to readBuffer.
                if (!headerRead) {
                    deliverPage(currentPage);
                }
                currentPage = null;
                updateProgress();
                break;
            case READ_DATA:
                // Counts only when resends were asked for; onResendDone delivers the page once all
                // of them have finished.
                if (resendRequestCount > 0) {
                    onResendDone();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void executeRequest(RequestQueue.Request request) {
        switch (request.type) {
            case SET_PAGE:
                requestFlashToBuffer(request.arg);
                break;
            case READ_PAGE:
            // Page reads and resend reads both send READ_BUFFER with their start and length.
            case READ_DATA:
                requestReadBuffer(request.startIdx, request.length);
                break;
            case GET_PAGE_RANGE:
                // Only the low byte of arg is sent.
                byte[] data = {(byte) request.arg};
                sendCommand(new Command(Command.CommandType.GET_FLASH_RANGE, data));
                break;
            case SET_PARTITION_START:
                sendPartitionStart(request);
                break;
            case TURNOFF_ECG:
                sendCommand(new Command(Command.CommandType.BLE_WAVE_FLAG_SET, new byte[]{0x00}));
                break;
            case TURNOFF_RR:
                sendCommand(new Command(Command.CommandType.BLE_RPK_FLAG_SET, new byte[]{0x00}));
                break;
            case TURNON_ECG:
                sendCommand(new Command(Command.CommandType.BLE_WAVE_FLAG_SET, new byte[]{0x01}));
                break;
            case TURNON_RR:
                sendCommand(new Command(Command.CommandType.BLE_RPK_FLAG_SET, new byte[]{0x01}));
                break;
            case WAKEUP_DEVICE:
                sendCommand(new Command(Command.CommandType.FLASH_POWERON, null));
                break;
            case GET_FLASH_READY:
                sendCommand(new Command(Command.CommandType.GET_FLASH_READY, null));
                break;
            case RESET_RECORD:
                sendCommand(new Command(Command.CommandType.RESET_FLASH, null));
                break;
            case READ_RECORD_INFO:
                sendCommand(new Command(Command.CommandType.GET_RECORD_INFO,  new byte[] {0x00, 0x00} ));
                break;

            case GET_BAD_BLOCK_COUNT:
                sendCommand(new Command(Command.CommandType.GET_BAD_BLK_LENGTH, null));
                break;

            case GET_BAD_BLOCKS:
                byte[] idx = {(byte) request.arg};
                sendCommand(new Command(Command.CommandType.GET_BAD_BLK_ADDR,  idx));
                break;
            default:
                break;
        }
    }

    /***** Queue status *****/

    public void reset(boolean isChanged) {
        // The count is taken before clearing so onIdle fires only when requests were dropped and
        // isChanged is true.
        int requestCount = requests.size();
        requests.clear();
        readBuffer = null;
        readBuffer = new PageList();
        currentPage = null;
        pendingCount = 0;
        resetResendCounters();
        setState(ReadState.NONE);
        if ((requestCount > 0) && isChanged) {
            listener.onIdle();
        }
    }

    /**
     * E.g. version 13 gives 152 bytes and 14 or above gives 164; call it with a positive version
     * before any read.
     */
    public void setHwVersion(int hwVersion) {
        this.hwVersion = hwVersion;
        if (hwVersion < 14) {
            this.packetSize = PACKET_SIZE_BETA;
        } else {
            this.packetSize = PACKET_SIZE_RELEASE;
        }
    }

    @Override
    public void onRequestFailed(RequestQueue.Request request) {
        DebugLog.logVerbose("errorOnExecuteRequest:" + request.type.name());
        switch (request.type) {
            case READ_PAGE:
                // A failed page read restarts collection with a fresh PageBuffer built from
                // request.arg, dropping the partial data.
                currentPage = new PageBuffer(request.arg);
                requests.resume();
                break;
            case READ_DATA:
                this.requests.resume();
                break;
            default:
                requests.resume();
        }
    }

    @Override
    public void onQueueEmpty() {
        // The buffer is handed over only when pages were queued and all have arrived, e.g.
        // pendingCount 10 with 10 pages gives progress 1.
        if ((pendingCount != 0) && (getProgress() >= 1)) {
            pendingCount = 0;
            listener.onBufferReady(readBuffer);
            setState(ReadState.NONE);
        }
        // Idle is reported whenever no read runs, including right after the buffer was handed
        // over.
        if (state == ReadState.NONE) {
            listener.onRequestsIdle();
        }
    }


    @Override
    public void onRecordsReplayed(int lostRecordCount) {
        DebugLog.logVerbose("requestResendLostData");
        if (resendRequestCount > 0) {
            resendDoneCount++;      // consider the current request
        }
        // Lost ranges accumulate here; onResendDone compares resendDoneCount against this total.
        resendRequestCount += lostRecordCount;
        DebugLog.logVerbose("resendRequestCount:" + resendRequestCount);
        requests.resume();
    }

    protected void setState(ReadState state) {
        this.state = state;
    }

    private void setHeaderRead(boolean readHeader) {
        this.headerRead = readHeader;
    }

    /**
     * Sets the span a read is expected to cover: rangeEnd is the start, and rangeStart lies up to
     * 17 bytes before it, e.g. start 500 with count 100 gives 483..500, with count 10 gives
     * 490..500.
     */
    private void setRange(int returnStart, int returnCount) {
        if (returnCount >= 17) {
            this.rangeStart = returnStart - 17;
        }
        else {
            this.rangeStart = returnStart - returnCount;
        }
        this.rangeEnd = returnStart;
    }

    /**
     * Delivers the page only after every recorded resend has finished, e.g. 3 requested needs 3
     * calls; resetting the counters makes storeResponse file later data as normal chunks again.
     */
    protected void onResendDone() {
        resendDoneCount++;
        DebugLog.logVerbose("resendCompleteCount" + resendDoneCount + ",resendRequestCount" + resendRequestCount);
        if (resendDoneCount == resendRequestCount) {
            if (!headerRead ) {
                deliverPage(currentPage);
            }
            currentPage = null;
            resetResendCounters();
        }
    }

    private void resetResendCounters() {
        resendDoneCount = 0;
        resendRequestCount = 0;
    }
    /**
     * page must be non-null because its toString is logged; each addition raises getProgress.
     */
    protected void deliverPage(PageBuffer page) {
        DebugLog.logVerbose(page.toString());
        readBuffer.addPage(page);
    }

    protected void onReadDone() {
    }

    /**
     * Every read starts with these four requests in order: streaming off for ECG and RR, then wake
     * the flash and poll readiness.
     */
    protected void sendStartRequests() {
        sendTurnOffRequests();
        sendFlashRequests();
    }

    protected void sendFlashRequests() {
        requests.enqueue(RequestQueue.Request.wakeup());
        requests.enqueue(RequestQueue.Request.getFlashReady());
    }

    protected void sendTurnOffRequests() {
        requests.enqueue(RequestQueue.Request.turnOffEcg());
        requests.enqueue(RequestQueue.Request.turnOffRr());
    }

    protected void sendTurnOnRequests() {
        requests.enqueue(RequestQueue.Request.turnOnEcg());
        requests.enqueue(RequestQueue.Request.turnOnRr());
    }

    public void readHeader() {
        // The state returns to NONE as soon as the header requests are queued.
        beginRead(ReadState.NONE);
    }

    /**
     * Queues the start requests, selects page 0 and reads packetSize bytes from offset 0;
     * nextState is set only after everything is queued.
     */
    protected void beginRead(ReadState nextState) {
        if (hwVersion <= 0) {
            listener.onHwVersionUnset(hwVersion);
            return;
        }
        // A busy or non-empty queue leaves the read unstarted.
        if (isBusy() == true) {
            return;
        } else {
            setState(ReadState.READHEADER);
        }
        // Set before queuing so storeResponse treats the incoming bytes as the header.
        setHeaderRead(true);
        sendStartRequests();
        requests.enqueue(RequestQueue.Request.setPage(0));
        requests.enqueue(RequestQueue.Request.readData(0, packetSize));
        setState(nextState);

    }

    /**
     * Blocks the caller in one-second steps, up to 10, until the header is assembled; an interrupt
     * neither ends the wait nor counts as a step. headerRead is cleared only in storeResponse, so
     * packets must be handled on another thread.
     */
    protected void waitForHeader() {
        int retryCount = 0;
        while ((headerRead) && (retryCount < 10)) {
            try {
                Thread.sleep(1000);
                DebugLog.logVerbose("waitForHeader:" + retryCount);
                retryCount++;
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Returns true while a request runs or any are queued.
     */
    public boolean isBusy() {
        if (requests.size() > 0) {
            DebugLog.logVerbose("mRequestManager.getRequestCount()" + requests.size());
            DebugLog.logVerbose("isInProcess()" + requests.isBusy() + " Request:" + requests.getCurrentRequest().type.name());
        }
        return (requests.isBusy() || (requests.size() > 0));
    }

    /**
     * The response reaches requestBadBlocks through onPacket, which queues the index reads.
     */
    public void requestBadBlockCount() {
        requests.enqueue(RequestQueue.Request.getBadBlockCount());
    }

    /**
     * Each page takes two requests: SET_PAGE sends FLASH_TO_BUFFER and creates currentPage when
     * done, then READ_PAGE reads 4224 bytes.
     */
    protected void requestPage(int pageIdx) {
        requests.enqueue(RequestQueue.Request.setPage(pageIdx));
        requests.enqueue(RequestQueue.Request.readPage(4224));
    }

    /**
     * The page index goes big-endian into bytes 4-7, e.g. page 300 gives 00 00 01 2C; bytes 0-3
     * stay zero.
     */
    protected void requestFlashToBuffer(int startPageIdx) {
        byte[] bytes = new byte[8];
        bytes[4] = (byte) (startPageIdx >>>24);
        bytes[5] = (byte) (startPageIdx >>>16);
        bytes[6] = (byte) (startPageIdx >>>8);
        bytes[7] = (byte) (startPageIdx);
        sendCommand(new Command(Command.CommandType.FLASH_TO_BUFFER, bytes));
    }

    /**
     * Records the expected span via setRange, then sends start and length as big-endian 32-bit
     * fields, e.g. 164 and 4060 give 00 00 00 A4 00 00 0F DC.
     */
    protected void requestReadBuffer(int startIdx, int length) {
        setRange(startIdx, length);
        byte[] bytes = new byte[8];
        bytes[0] = (byte) (startIdx >>>24);
        bytes[1] = (byte) (startIdx >>>16);
        bytes[2] = (byte) (startIdx >>>8);
        bytes[3] = (byte) (startIdx);
        bytes[4] = (byte) (length >>>24);
        bytes[5] = (byte) (length >>>16);
        bytes[6] = (byte) (length >>>8);
        bytes[7] = (byte) (length);
        sendCommand(new Command(Command.CommandType.READ_BUFFER, bytes));
    }

    /**
     * One byte of startIdx followed by length as a big-endian 32-bit value.
     */
    private void sendPartitionStart(RequestQueue.Request request) {
        if (request.type == RequestQueue.Request.RequestType.SET_PARTITION_START) {
            byte[] bytes = new byte[5];
            bytes[0] = (byte) (request.startIdx);
            bytes[1] = (byte) (request.length >>>24);
            bytes[2] = (byte) (request.length >>>16);
            bytes[3] = (byte) (request.length >>>8);
            bytes[4] = (byte) (request.length);
            sendCommand(new Command(Command.CommandType.SET_PARTITION_START, bytes));
        }
    }

    protected void onPageData(int pageIdx, byte[] data) {
    }

    /**
     * Data is dropped when no page is open; otherwise gaps are recorded, and the chunk is stored
     * as normal or resend data depending on whether resends are outstanding.
     */
    protected void storeResponse(int offset, byte[] data) {
        if (currentPage != null) {
            trackPageOffset(offset, data.length);
            if (resendRequestCount == 0) {
                currentPage.addPage(offset, data);
            } else {
                currentPage.addResendPage(offset, data);
            }
           // Clearing headerRead first releases waitForHeader and stops this check firing again
           // for the same read.
           if (headerRead && currentPage.getReadLength() >= packetSize) {
                setHeaderRead(false);
                assemblePage();
            }
        }
    }
    /**
     * When a packet does not start where expected, the bytes from the last packet's end to this
     * offset are recorded for re-reading; e.g. last packet 0..164, next at 492 with 164 bytes: 492
     * is not 164+164, so 328 bytes from 164 are replayed.
     */
    protected void trackPageOffset(int offset, int dataLen) {
        if (offset != (this.rangeStart + dataLen)) {
            if( (this.rangeStart >=0)) {
                int rangeCount = offset - this.rangeEnd;
                if (rangeCount > 0) {
                    RequestQueue.Request request = RequestQueue.Request.readData(this.rangeEnd, rangeCount);
                    this.requests.recordReadData(request);
                }
            }
            else if (offset!=0){
                RequestQueue.Request request = RequestQueue.Request.readData(0, offset);
                this.requests.recordReadData(request);
            }
        }
        // The received span becomes the reference for the next packet.
        this.rangeStart = offset;
        this.rangeEnd = offset + dataLen;
    }

    /**
     * Joins the chunks in index order with resends merged, clears currentPage and parses the
     * header; the listener gets either the FileHeader or onHeaderInvalid.
     */
    protected void assemblePage() {
        List<byte[]> pages = new ArrayList<>();
        for (PageBuffer.PageChunk pg : currentPage.getPages()) {
            pages.add(pg.data);
        }
        currentPage = null;
        readInfo = parseReadInfo(ByteUtils.concat(pages));
        if (readInfo != null) {
            readInfo.markComplete();
            listener.onReadInfo(readInfo);
        } else {
            listener.onHeaderInvalid();
        }
    }

    public FileHeader getReadInfo() {
        return readInfo;
    }

    /**
     * Returns null below 8 bytes or when byte 0 is 0xFF. Length is little-endian in bytes 2-3,
     * e.g. 0x10 0x02 gives 528, and bad block indexes follow from byte 8 as little-endian pairs,
     * as many as fit. Only version 5 with 148 bytes, or 9 and above with 160, gets partition and
     * record positions.
     */
    protected FileHeader parseReadInfo(byte[] data) {
        if (data.length < 8 || data[0] == (byte) 0xFF) {
            return null;
        }
        FileHeader dto = new FileHeader();
        dto.version = data[0];
        dto.length = (int) (((int) data[2] & 0xFF) + ((((int) data[3] & 0xFF) << 8)));
        dto.recordMode = (int)data[5] & 0xFF;
        dto.badBlockCount = (int)data[6] & 0xFF;
        dto.partitionCount = (int)data[7] & 0xFF;

        for (int i = 0; i < dto.badBlockCount && (9 + i * 2) < data.length; i++) {
            int index = ((int) (data[8 + i * 2] & 0xFF)) + ((int) (data[9 + i * 2] & 0xFF) << 8);
            dto.addBadBlockIndex(index);
        }
        if (dto.version == 5 && data.length >= 148) {
            dto = parseAccInfo(dto, data);
        } else if (dto.version >= 9 && data.length >= 160) {
            dto = parseEcgInfo(dto, data);
        }
        DebugLog.logVerbose(dto.toString());
        return dto;
    }

    /**
     * Partition bounds come from bytes 104-119 read with false; record positions come from 124-131
     * and 140-147, bytes reversed and read with true. All acc fields become -1, so queueAccPages
     * finds start equal to end and reports onReadDone.
     */
    protected FileHeader parseAccInfo(FileHeader dto, byte[] data) {
        dto.partStart = ByteUtils.bytesToInt(new byte[]{data[104], data[105], data[106], data[107]}, false);
        dto.rawPartStart = ByteUtils.bytesToInt(new byte[]{data[108], data[109], data[110], data[111]}, false);
        dto.rrPartStart = ByteUtils.bytesToInt(new byte[]{data[112], data[113], data[114], data[115]}, false);
        dto.rrPartEnd = ByteUtils.bytesToInt(new byte[]{data[116], data[117], data[118], data[119]}, false);
        dto.rawPartEnd = dto.rrPartStart;

        dto.rawRecStart = ByteUtils.bytesToInt(new byte[]{data[127], data[126], data[125], data[124]}, true);
        dto.rawRecEnd = ByteUtils.bytesToInt(new byte[]{data[143], data[142], data[141], data[140]}, true);
        dto.rrRecStart = ByteUtils.bytesToInt(new byte[]{data[131], data[130], data[129], data[128]}, true);
        dto.rrRecEnd = ByteUtils.bytesToInt(new byte[]{data[147], data[146], data[145], data[144]}, true);

        dto.accPartStart = -1;
        dto.accPartEnd = -1;
        dto.accRecStart = -1;
        dto.accRecEnd = -1;
        return dto;
    }

    /**
     * Partition starts come from bytes 104-123, record starts from 128-139 and record ends from
     * 148-159, all read with false; the raw partition ends at the acc start and the acc partition
     * ends at the RR start.
     */
    protected FileHeader parseEcgInfo(FileHeader dto, byte[] data) {
        dto.partStart = ByteUtils.bytesToInt(new byte[]{data[104], data[105], data[106], data[107]}, false);
        dto.rawPartStart = ByteUtils.bytesToInt(new byte[]{data[108], data[109], data[110], data[111]}, false);
        dto.accPartStart = ByteUtils.bytesToInt(new byte[]{data[112], data[113], data[114], data[115]}, false);
        dto.rrPartStart = ByteUtils.bytesToInt(new byte[]{data[116], data[117], data[118], data[119]}, false);
        dto.rrPartEnd = ByteUtils.bytesToInt(new byte[]{data[120], data[121], data[122], data[123]}, false);
        dto.rawPartEnd = dto.accPartStart;
        dto.accPartEnd = dto.rrPartStart;

        dto.rawRecStart = ByteUtils.bytesToInt(new byte[]{data[128], data[129], data[130], data[131]}, false);
        dto.accRecStart = ByteUtils.bytesToInt(new byte[]{data[132], data[133], data[134], data[135]}, false);
        dto.rrRecStart = ByteUtils.bytesToInt(new byte[]{data[136], data[137], data[138], data[139]}, false);

        dto.rawRecEnd = ByteUtils.bytesToInt(new byte[]{data[148], data[149], data[150], data[151]}, false);
        dto.accRecEnd = ByteUtils.bytesToInt(new byte[]{data[152], data[153], data[154], data[155]}, false);
        dto.rrRecEnd = ByteUtils.bytesToInt(new byte[]{data[156], data[157], data[158], data[159]}, false);
        return dto;
    }

    /**
     * Reads the header, blocks until it arrives, then queues every RR page. If the header is still
     * pending after the wait, nothing more is queued. resetAfter appends a flash reset after the
     * pages.
     */
    public void readRR(boolean resetAfter) {
        if (isBusy() == true) {
            DebugLog.logVerbose("ReadFlash is Processing");
            return;
        }
        else {
            beginRead(ReadState.READRR);
        }
        waitForHeader();
        // headerRead still true means the wait ran out; a null readInfo means the header was
        // invalid.
        if (headerRead == true || readInfo == null) {
            return;
        }
        readBuffer.clear();
        pendingCount = 0;
        // The start requests are queued again ahead of the page reads.
        sendStartRequests();
        queueRrPages();
        if (resetAfter) {
            resetFlashRecord();
        }
    }

    /**
     * Queues pages from rrRecStart up to rrRecEnd, exclusive, skipping any whose block (page >>>
     * 6) is bad, e.g. start 10 and end 200 gives 10..199, with page 70 skipped when block 1 is
     * bad. A wrapped record reads start..rrPartEnd inclusive, then rrPartStart up to rrRecEnd;
     * equal bounds report onReadDone at once.
     */
    protected void queueRrPages() {
        setState(ReadState.READRR);
        if (readInfo.rrRecEnd > readInfo.rrRecStart) {
            for (int i = readInfo.rrRecStart; i <= (readInfo.rrRecEnd - 1); i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
        }
        else if (readInfo.rrRecStart > readInfo.rrRecEnd) {
            for (int i = readInfo.rrRecStart; i <= readInfo.rrPartEnd; i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
            for (int j = readInfo.rrPartStart; j <= readInfo.rrRecEnd - 1; j++) {
                if (!readInfo.badBlockIndexes.contains(j >>> 6)) {
                    requestPage(j);
                    pendingCount++;
                }
            }
        }
        else {
            listener.onReadDone();
            setState(ReadState.NONE);
        }
    }

    /**
     * Same scheme as queueRrPages, except that the wrapped first span stops before accPartEnd.
     */
    protected void queueAccPages() {
        setState(ReadState.READACC);
        if (readInfo.accRecEnd > readInfo.accRecStart) {
            for (int i = readInfo.accRecStart; i <= (readInfo.accRecEnd - 1); i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
        } else if (readInfo.accRecStart > readInfo.accRecEnd) {
            for (int i = readInfo.accRecStart; i < readInfo.accPartEnd; i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
            for (int i = readInfo.accPartStart; i <= (readInfo.accRecEnd - 1); i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
        }
        else {
            listener.onReadDone();
            setState(ReadState.NONE);
        }
    }


    /**
     * Follows readRR, but queues the RR pages and then the acc pages, so pendingCount covers both.
     */
    public void readAcc(boolean resetAfter) {
        if (isBusy() == true) {
            DebugLog.logVerbose("ReadFlash is Processing");
            return;
        }
        else {
            beginRead(ReadState.READRR);
        }
        waitForHeader();
        if (headerRead == true || readInfo == null) {
            return;
        }
        readBuffer.clear();
        pendingCount = 0;
        sendStartRequests();
        queueRrPages();
        queueAccPages();
        if (resetAfter) {
            resetFlashRecord();
        }
    }

    /**
     * Needs a completed header from an earlier read and an idle queue, and does not wait for one;
     * raw pages are queued like acc pages, with the wrapped first span stopping before rawPartEnd.
     */
    public void readEcgPages() {

        if (readInfo == null || readInfo.isComplete() == false) {
            return;
        }

        if (isBusy() == true) {
            return;
        } else {
            setState(ReadState.READECG);
        }

        readBuffer.clear();
        pendingCount = 0;

        // queue the requests
        sendStartRequests();
        if (readInfo.rawRecEnd > readInfo.rawRecStart) {
            for (int i = readInfo.rawRecStart; i <= (readInfo.rawRecEnd - 1); i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
        } else if (readInfo.rawRecStart > readInfo.rawRecEnd) {
            for (int i = readInfo.rawRecStart; i < readInfo.rawPartEnd; i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
            for (int i = readInfo.rawPartStart; i <= (readInfo.rawRecEnd - 1); i++) {
                if (!readInfo.badBlockIndexes.contains(i >>> 6)) {
                    requestPage(i);
                    pendingCount++;
                }
            }
        }
        else {
            listener.onReadDone();
            setState(ReadState.NONE);
        }
    }

    /**
     * When RESET_RECORD completes, onRequestDone starts a new header read.
     */
    public void resetFlashRecord() {
        requests.enqueue(RequestQueue.Request.wakeup());
        requests.enqueue(RequestQueue.Request.resetRecord());
    }

    /**
     * Fraction of queued pages delivered, e.g. 30 of 120 gives 0.25; with none queued it reports
     * 1.
     */
    protected float getProgress() {
        if (pendingCount == 0) {
            return 1;
        }
        return (float) readBuffer.getPageCount() / (float) pendingCount;
    }

    /**
     * At exactly 1 the listener gets a second call with -1.
     */
    public void updateProgress() {
        float progress = getProgress();
        this.listener.onProgress(progress);
        if (progress == 1)
            this.listener.onProgress(-1);
    }

    /**
     * Unexpected responses are ignored.
     */
    @Override
    public void onUnexpectedResponse() {
    }


}
