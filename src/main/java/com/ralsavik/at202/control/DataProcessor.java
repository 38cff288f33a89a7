/*
 * Reports what the inherited RecordParser collected after it parses a page list. The open block is
 * reported with its page span if it holds RR data, then the collected RR interval headers. onIdle
 * is called if hasData is still false, and onCode is always called last with a code chosen from
 * the record kinds found.
 */
package com.ralsavik.at202.control;

import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.RecordHeaderInfo;
import com.ralsavik.at202.flash.RecordParser;
import com.ralsavik.at202.flash.RecordSession;

import java.util.List;

public class DataProcessor extends RecordParser {

  private Listener dataListener;

  public DataProcessor(Listener listener) {
    super(listener);
    this.dataListener = listener;
  }

  @Override
  public void parseFile(PageList pl) {
    super.parseFile(pl);

    // The open block is reported only when it holds at least one RR entry; otherwise only the
    // completed-block results below reach the listener.
    if (currentBlock.getRrList().size() > 0) {
      hasData = true;
      dataListener.onRead(blockStartPage, lastPageIndex, currentBlock);
    }

    if (rrIntervals.size() > 0) {
      hasData = true;
      dataListener.onRecords(rrIntervals);
    }
    if (!hasData) {
      dataListener.onIdle();
    }

    dataListener.onCode(resultCode());
  }

  /**
   * Checks record kinds in priority order: any RR data gives 7, else ECG gives 10, else ACC gives
   * 0xb or 9, else 0xff. For example, with no RR or ECG and one ACC record whose start header
   * version is 0xb, the result is 0xb; with version 0xa it would be 9.
   */
  private int resultCode() {
    final int code;
    if (completedBlocks.size() > 0 || currentBlock.getRrList().size() > 0) {
      code = 7;
    } else if (ecgRecords.size() > 0) {
      code = 10;
    } else if (accRecords.size() > 0) {
      if (accRecords.get(0).getStartHeader().version == 0xb) {
        code = 0xb;
      } else {
        code = 9;
      }
    } else {
      code = 0xff;
    }
    return code;
  }

  public interface Listener extends ParseListener {


    void onIdle();

    void onCode(int code);

    void onRead(int start, int end, RecordSession currentBlock);

    void onRecords(List<RecordHeaderInfo> records);
  }
}
