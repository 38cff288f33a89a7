/*
 * Reads recorded RR, ECG and ACC pages from device flash in two phases. A public entry point
 * checks that the reader is idle, sets a ReadState and enqueues a page-range request for one
 * partition (0 is ECG, 1 is ACC, 2 is RR). onPageData then receives that partition's start and end
 * page indexes and, in the matching read state, queues one page request per page outside a bad
 * block. Pages handed to deliverPage are counted for getProgress and reach the listener either one
 * by one or, with deliverPages set, only the last one at onReadDone. In the READRANGE states the
 * reported range goes to onRawData.
 */
package com.ralsavik.at202.control;

import android.os.Handler;
import android.util.Log;

import com.ralsavik.at202.flash.CommandQueue.CommandSender;
import com.ralsavik.at202.flash.FileHeader;
import com.ralsavik.at202.flash.FlashReader;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.at202.flash.RequestQueue.Request;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

public class FlashRecordReader extends FlashReader {

  /**
   * onRawData receives the partition id and its reported range during range-only reads; onDone
   * receives 400 or 401 when calcEcgReadRange rejects a request.
   */
  public interface RecordListener extends ReaderListener {
    public void onPage(PageBuffer page);
    public void onRawData(int readType, int start, int end);
    public void onDone(int code);
  }

  /**
   * Holds the latest delivered page only while deliverPages is set; it is cleared once it is
   * passed to onPage.
   */
  private PageBuffer page;
  /**
   * When true, pages are held back until onReadDone, and each queued page also moves the device
   * partition start past itself through setPartitionStart.
   */
  private boolean deliverPages;
  private int readType = 2;

  /**
   * RR bounds used by readRrFromFlash: either the range the device reports or the caller's
   * rrRangeStart/rrRangeEnd when those are non-zero.
   */
  private int rrRecStart = 0,rrRecEnd = 0;
  private int ecgRecStart = 0,ecgRecEnd = 0;
  /**
   * ecgStart is the requested first page and ecgEnd the requested page count (recLen), both
   * consumed by calcEcgReadRange.
   */
  private int ecgStart=0,ecgEnd=0;
  private int accRecStart = 0,accRecEnd = 0;
  private int accStart=0,accEnd=0;
  /**
   * Counts pages that have reached deliverPage; reset() zeroes it so progress starts again for
   * each read.
   */
  private int pagesRead = 0;

  private Handler handler;

  /**
   * Caller-chosen RR bounds from readRrBetween; 0 means "use the device's range", and they stay in
   * effect until reset().
   */
  private int rrRangeStart = 0, rrRangeEnd = 0;

  protected RecordListener callback;

  public FlashRecordReader(CommandSender cmdSender, RecordListener callback) {
    super(cmdSender, callback);
    this.callback = callback;
    handler = new Handler();
  }

  @Override
  public void reset(boolean clearQueue) {
    super.reset(clearQueue);
    pagesRead = 0;
    rrRangeStart = 0;
    rrRangeEnd = 0;
  }

  @Override
  protected void deliverPage(PageBuffer page) {
    if (page != null) {
      this.page = page;
      DebugLog.logWithTag("readPageDone", this.page.toString());
      this.pagesRead++;
      if (!deliverPages) {
        callback.onPage(this.page);
        this.page = null;
      }
    } else {
      DebugLog.logVerbose("Page == null");
    }
  }

  @Override
  protected void onReadDone() {
    if (deliverPages && page != null) {
      DebugLog.logDefault(page.getHeader().toString());
      callback.onPage(page);
      page = null;
    }
  }

  @Override
  protected float getProgress() {
    if (pendingCount == 0) {
      return 1;
    }
    return ((float) pagesRead / (float) pendingCount);
  }

  @Override
  protected void onPageData(int flashStat, byte[] rawData) {
    int range_start = ByteUtils.bytesToInt(new byte[]{rawData[2],rawData[3],rawData[4],rawData[5]}, true);
    int range_end = ByteUtils.bytesToInt(new byte[]{rawData[6],rawData[7],rawData[8],rawData[9]}, true);
    // partition 2: RR, 0: ECG, 1: ACC
    if(rawData[1] == 2){

      if(rrRangeStart == 0) // 沒設定過，直接取 range_start 為開始
        rrRecStart = range_start;
      else
        rrRecStart = rrRangeStart;
      if(rrRangeEnd == 0)
        rrRecEnd = range_end;
      else
        rrRecEnd = rrRangeEnd;
      DebugLog.logVerbose("RR read RecStart:" + range_start + ",RecEnd:" + range_end + "\n"+
                          "mRrRecStart:" + rrRecStart + ",mRrRecEnd:" + rrRecEnd);
      if(state == ReadState.READRR){
          if(rrRecStart != rrRecEnd){
            if(pendingCount == 0){ // 還沒執行完不能在重覆丟資料
              // A caller-chosen start is written to the device's RR partition start before the
              // pages are queued.
              if(rrRangeStart != 0)
                setPartitionStart(2,rrRangeStart);
              readRrFromFlash(deliverPages);
            }
          }else{
            pendingCount = 0;
          }

          if(pendingCount == 0 && requests.size() == 0){
            callback.onRequestsIdle();
          }
      }

    } else if(rawData[1] == 0) {
      ecgRecStart = range_start;
      ecgRecEnd = range_end;

      DebugLog.logVerbose("Ecg RecStart:" + ecgRecStart + ",RecEnd:" + ecgRecEnd);

      if (state == ReadState.READECG) {
          if (ecgRecStart != ecgRecEnd) {
            if (pendingCount == 0) {
              int[] range = calcEcgReadRange(ecgStart,ecgEnd);
              // Example: ecgStart 100 with a count of 50 gives 100..150. If the recorded end is
              // 130, that is 30 pages from 100, so the read stops at 130.
              if(range[1] > ecgRecEnd && rangeLength(range[0],ecgRecEnd) <= 64){
                range[1] = ecgRecEnd; // 直接補到最後
              }
              readEcgFromFlash(range[0], range[1],deliverPages);
            }
          } else {
            pendingCount = 0;
          }

          if (pendingCount == 0 && requests.size() == 0) {
            callback.onRequestsIdle();
          }
      }

    } else if(rawData[1] == 1){
      accRecStart = range_start;
      accRecEnd = range_end;
      DebugLog.logVerbose("Acc RecStart:" + accRecStart + ",RecEnd:" + accRecEnd);
      if(state == ReadState.READACC) {
          if (accRecStart != accRecEnd) {
            // ACC always reads the full reported range, with no start or length limits.
            if (pendingCount == 0)
              readRecFromFlash(1,accRecStart,accRecEnd,deliverPages);
          } else {
            pendingCount = 0;
          }

          if (pendingCount == 0 && requests.size() == 0) {
            callback.onRequestsIdle();
          }
      }
    }
    // Range-only reads forward whatever partition answered, with rawData[1] passed as the read
    // type.
    if (state == ReadState.READRANGE_RR ||
        state == ReadState.READRANGE_ACC ||
        state == ReadState.READRANGE_ECG) {
      callback.onRawData(rawData[1], range_start, range_end);
    }

  }

  @Override
  public FileHeader getReadInfo() {
    return readInfo;
  }

  /**
   * The stored range is zeroed before the request so that stale bounds are not reused; the answer
   * arrives in onPageData.
   */
  private void resetAndSend(int partition_id){
    clearRange(partition_id);
    requests.enqueue(Request.getPageRange(partition_id));
  }

  private void clearRange(int partition_id){
      switch (partition_id){
        case 0:
          ecgRecStart = 0;
          ecgRecEnd = 0;
          break;
        case 1:
          accRecStart = 0;
          accRecEnd = 0;
          break;
        case 2:
          rrRecStart = 0;
          rrRecEnd = 0;
          break;
      }
  }

  private void setPartitionStart(int partition_id,int range_start){
    requests.enqueue(Request.setPartitionStart(partition_id, range_start));
  }

  /**
   * read RR Range
   */
  public boolean readRrRange() {
      // Returns false while busy. Otherwise it enters READRANGE_RR, so the answer only reaches
      // onRawData and no pages are read.
      if (!isBusy()) {
        setState(ReadState.READRANGE_RR);
        resetAndSend(2);
        return true;
      }
      return false;
  }

  /**
   * read ECG Range
   */
  public boolean readEcgRange(){
    if (!isBusy()) {
      setState(ReadState.READRANGE_ECG);
      resetAndSend(0);
      return true;
    }
    return false;
  }

  /**
   * read ACC Range
   */
  public boolean readAccRange(){
    if (!isBusy()) {
      setState(ReadState.READRANGE_ACC);
      resetAndSend(1);
      return true;

    }
    return false;
  }

  @Override
  public void sendTurnOnRequests(){
    requests.enqueue(Request.turnOnRr());
  }

  @Override
  protected void sendStartRequests(){
    sendTurnOffRequests();
    sendFlashRequests();
  }

  // HEART RATE RECORD
  public void readRrBetween(int start, int end, boolean deliverPages){
    rrRangeStart = start;
    rrRangeEnd = end;
    readRR(deliverPages);
  }

  @Override
  public void readRR(boolean deliverPages){
    DebugLog.logVerbose("readRrRecord, isInProcess():" + isBusy());
    boolean isProcess = isBusy();
    if(!isProcess) { // 確定是空的，才讓註冊
      this.deliverPages = deliverPages;
      readHeaderIfIncomplete(ReadState.READRR);
      setState(ReadState.READRR);
      requestBadBlockCount();
      resetAndSend(2);
    }else{
      DebugLog.logVerbose("ReadFlash is Processing");
    }
  }

  private boolean readHeaderIfIncomplete(ReadState priority){
    // If the header info is incomplete, the state is handed to beginRead and false is returned.
    // Otherwise the listener gets readInfo and true is returned.
    if(readInfo == null || !readInfo.isComplete()){
      beginRead(priority);
      return false;
    }else{
      callback.onReadInfo(readInfo);
      return true;
    }
  }

  public void setRrPartitionStart(int page) {
      setPartitionStart(2,page);
  }

  /**
   * Queues every page from rrRecStart up to rrRecEnd. When start > end the partition has wrapped:
   * for example, with part 200..260, start 250 and end 205, it reads pages 250..259 and then
   * 200..204, 15 pages in all. Pages in bad blocks are skipped and not counted.
   */
  protected void readRrFromFlash(boolean deliverPages){
    DebugLog.logVerbose("readRrFromFlash");
    readBuffer.clear();
    pendingCount = 0;
    sendStartRequests();
    if(rrRecEnd > rrRecStart) {
      for(int s = rrRecStart; s < rrRecEnd; s++){
        // Pages are grouped 64 per block, so page 130 falls in block 2.
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(2, nextRrPage(s));
          }
        }
      }
    }else if(rrRecStart > rrRecEnd){ //RingBuffer
      for(int s = rrRecStart; s < readInfo.rrPartEnd; s++){
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(2, nextRrPage(s));
          }
        }
      }
      for(int s = readInfo.rrPartStart; s < rrRecEnd; s++){
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(2, nextRrPage(s));
          }
        }
      }
    }

    DebugLog.logVerbose("estimateReadPageSize:"+pendingCount);

    // When nothing was queued, the read finishes at once with state NONE; with deliverPages the
    // device start still moves past rrRecEnd.
    if(pendingCount == 0){
      if(deliverPages) {
        setPartitionStart(2, nextRrPage(rrRecEnd));
      }
      callback.onReadDone();
      setState(ReadState.NONE);
    }else {
      setState(ReadState.READRR);
    }
  }

  /**
   * Example with rrPartEnd 260: page 259 gives 260, and 260 wraps to rrPartStart.
   */
  public int nextRrPage(int pageIndex) {
    int ind = pageIndex + 1;
    if (ind > readInfo.rrPartEnd) {
      ind = readInfo.rrPartStart;
    }
    return ind;
  }

  // ECG read Record
  public boolean readEcgRecord(int recStart,int recLen,boolean keepRequest) {

    DebugLog.logVerbose("readEcgRecord, isInProcess():" + isBusy());
    if (!isBusy()) { // 確認所有東西都空
      deliverPages = keepRequest;
      ecgStart = recStart;
      ecgEnd = recLen;

      readHeaderIfIncomplete(ReadState.READECG);
      setState(ReadState.READECG);

      requestBadBlockCount();
      resetAndSend(0);
      return true;
    } else {
      DebugLog.logVerbose("ReadFlash is Processing");
      return false;
    }
  }

  /**
   * The end is start + count, wrapped into the raw partition: with part 1000..5000, start 4990 and
   * count 20, 5010 becomes 1010. A recorded start later than the requested one is used when it
   * lies within count pages; otherwise the result is 401 with range 0..0. Spans over 64 pages give
   * 400 and 0..0, so no pages are queued.
   */
  private int[] calcEcgReadRange(int startIndex, int pageNumbers) {
    int readStart = startIndex;
    int readEnd = startIndex + pageNumbers;

    if(readEnd > readInfo.rawPartEnd){
      readEnd = readEnd - readInfo.rawPartEnd + readInfo.rawPartStart;
    }

    DebugLog.logVerbose("readStart:"+readStart+",readEnd:"+readEnd);

    if (ecgRecStart > readStart) {
      if (ecgRecStart - readStart < pageNumbers) {
        readStart = ecgRecStart;
      } else {
        callback.onDone(401); // 起點不在範圍
        readStart = 0;
        readEnd = 0;
      }
    }

    if(rangeLength(readStart,readEnd) > 64) {
      callback.onDone(400); // 範圍超過 64 頁
      readStart = 0;
      readEnd = 0;
    }

    return new int[]{readStart, readEnd};
  }

  /**
   * Same wrap and bad-block handling as the RR read, over rawPartStart..rawPartEnd. When nothing
   * is queued and readEnd is 0, as for a rejected range, the device start is left as it was.
   */
  protected void readEcgFromFlash(int readStart, int readEnd, boolean deliverPages) {
    DebugLog.logVerbose("readEcgFromFlash:"+readStart+" to "+readEnd);
    readBuffer.clear();
    pendingCount = 0;
    sendStartRequests();

    if(readEnd > readStart) {
      for (int p = readStart; p < readEnd; p++) {
        if(!readInfo.badBlockIndexes.contains(p >>> 6))
        {
          requestPage(p);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(0, nextEcgPage(p));
          }
        }else{
          Log.i("BadBlock", p + " in Bad Block:" + (p>>>6));
        }
      }
    }else if(readStart > readEnd){ //RingBuffer
      for(int s = readStart; s < readInfo.rawPartEnd;s++){
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(0, nextEcgPage(s));
          }
        }
      }

      for(int s = readInfo.rawPartStart; s < readEnd; s++){
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(0, nextEcgPage(s));
          }
        }
      }
    }

    DebugLog.logVerbose("estimateReadPageSize:"+pendingCount);
    if(pendingCount == 0){
      if(deliverPages && readEnd != 0){
        setPartitionStart(0,nextEcgPage(readEnd));
      }
      callback.onReadDone();
      setState(ReadState.NONE);
    }
  }

  /**
   * Example with raw part 1000..5000: from 4990 to 1010 gives (5000-4990+1) + (1010-1000-1) = 11 +
   * 9 = 20.
   */
  private int rangeLength(int start,int end) {
    if (end > start) {
      return end - start;
    }else if (end < start) {
      return (readInfo.rawPartEnd - start + 1) + (end - readInfo.rawPartStart - 1);
    }else {
      return 0;
    }
  }

  private int nextEcgPage(int pageIndex) {
      int ind = pageIndex + 1;
      if(ind > readInfo.rawPartEnd) {
        ind = readInfo.rawPartStart;
      }
      return ind;
  }

  //=============
  //ReadRecord
  //=============
  public boolean readRecord(int paUserIndex, int recStart, int recLen, boolean deliverPages){
    DebugLog.logVerbose("readRecord:"+paUserIndex+", isInProcess():" + isBusy());
    if (!isBusy()) {
      this.readType = paUserIndex;
      this.deliverPages = deliverPages;
      ReadState priority = ReadState.NONE;
      if(paUserIndex == 1){
        accStart = recStart;
        accEnd = recLen;
        priority = ReadState.READACC;
      }else if(paUserIndex == 0){
        ecgStart = recStart;
        ecgEnd = recLen;
        priority = ReadState.READECG;
      }
      // The state is set here only when header info is already complete. Otherwise
      // readHeaderIfIncomplete has already entered it.
      if(readHeaderIfIncomplete(priority)) {
        setState(priority);
      }
      resetAndSend(paUserIndex);
      return true;
    } else {
      DebugLog.logVerbose("ReadFlash is Processing");
      return false;
    }
  }

  /**
   * Partition bounds default to the raw (ECG) partition and switch to the ACC bounds only for
   * paUserIndex 1. The state is set before any requests are queued. Returns the number of pages
   * queued.
   */
  protected int readRecFromFlash(int paUserIndex,int readStart, int readEnd, boolean deliverPages) {
    DebugLog.logVerbose("readRecFromFlash:"+readStart+" to "+readEnd);
    readBuffer.clear();
    pendingCount = 0;
    ReadState priority = ReadState.READECG;
    int startRange = readInfo.rawPartStart;
    int endRange =readInfo.rawPartEnd;

    if (paUserIndex == 0) {
      priority = ReadState.READECG;
      startRange = readInfo.rawPartStart;
      endRange =readInfo.rawPartEnd;
    }else if(paUserIndex == 1){
      priority = ReadState.READACC;
      startRange = readInfo.accPartStart;
      endRange =readInfo.accPartEnd;
    }

    setState(priority);
    sendStartRequests();
    if(readEnd > readStart) {
      for (int p = readStart; p < readEnd; p++) {
        if (!readInfo.badBlockIndexes.contains(p >>> 6)) {
          requestPage(p);
          pendingCount++;
          if (deliverPages) {
            setPartitionStart(paUserIndex, nextPageIndexFor(paUserIndex,p));
          }
        } else {
          DebugLog.logWithTag("BadBlock", p + " in Bad Block:" + (p >>> 6));
        }
      }
    }else if(readStart > readEnd){ //RingBuffer
      for(int s = readStart; s < endRange;s++){
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(paUserIndex, nextPageIndexFor(paUserIndex,s));
          }
        }
      }
      for(int s = startRange; s < readEnd; s++){
        if(!readInfo.badBlockIndexes.contains(s >>> 6)) {
          requestPage(s);
          pendingCount++;
          if(deliverPages) {
            setPartitionStart(paUserIndex, nextPageIndexFor(paUserIndex,s));
          }
        }
      }
    }
    DebugLog.logVerbose("estimateReadPageSize:"+pendingCount);
    if(pendingCount == 0){
      if(deliverPages && readEnd != 0){
        setPartitionStart(paUserIndex, nextPageIndexFor(paUserIndex, readEnd));
      }
      callback.onReadDone();
      setState(ReadState.NONE);
    }
    return pendingCount;
  }

  /**
   * Wraps per partition: past the partition end it goes to the partition start, and below the
   * partition start it jumps to that partition's recorded end from readInfo. Ids other than 0, 1
   * and 2 simply get pageIndex + 1.
   */
  private int nextPageIndexFor(int paUserIndex,int pageIndex) {
    int ind = pageIndex + 1;

    if(paUserIndex == 0) {
      if(ind > readInfo.rawPartEnd) {
        ind = readInfo.rawPartStart;
      }else if(ind < readInfo.rawPartStart) {
        ind = readInfo.rawRecEnd;
      }
    } else 	if(paUserIndex == 1) {
      if(ind > readInfo.accPartEnd) {
        ind = readInfo.accPartStart;
      } else if(ind < readInfo.accPartStart){
        ind = readInfo.accRecEnd;
      }
    } else 	if(paUserIndex == 2) {
      if(ind > readInfo.rrPartEnd) {
        ind = readInfo.rrPartStart;
      } else if(ind < readInfo.rrPartStart) {
        ind = readInfo.rrRecEnd;
      }
    }

    return ind;
  }
}
