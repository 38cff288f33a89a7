/*
 * Turns one recorded session of RR samples with motion readings into sleep segments, and then into
 * one CPC report per segment. A caller first runs analyzeRecord or analyzeRecordOptional. These
 * build cumulative RR sums and a per-minute posture list, then let SleepWakeDetector pick the
 * sleep time, the wake time and the paired wake intervals. generateReports then splits the sleep
 * period at long wake intervals and builds a fresh CPC engine for each segment. It feeds that
 * engine the RR and activity samples inside the segment's time range and collects a
 * SleepReportContent from each valid run. All steps share the lists, arrays and times kept in
 * fields, so the analyze call must come before generateReports on the same instance.
 */
package com.ralsavik.tcmmodule.analysis;

import com.brareren.cpclibrary.CPC;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.analysis.models.SleepReport;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 睡眠時段判讀與 CPC 睡眠報告產生
 */
public class SleepTimeAnalyzer {

  // 睡眠時段分析結果，單位Unix time，0代表無資料
  protected int sdkSleepStart, sdkSleepEnd;
  // CPCの計算オブジェクト
  protected CPC cpcEngine;
  protected boolean pendingFlag, runFlag;
  // CPC 分析是否成功
  protected boolean cpcResultValid;
  /// Epoch time
  protected double sleepStartTime, sleepEndTime;
  // analysis elapsed time - 本次分析的時間
  protected long elapsedMillis;
  // 分析中的 AT202 資料
  protected RecordSession rrRecord;
  // sleep time latency in minutes
  protected int sleepLatencyMinutes;
  /// 在床姿態資料
  protected List<OrientationDetector.Orientation> postures;
  // RR 累計加總陣列，單位秒
  protected double[] rrSumSeconds;
  // 由睡眠最後 20 分鐘 RR 估算的心率，-1 代表無資料
  protected int startOffset;
  //レポートファイル名
  protected String reportFileName;
  // CPC SDK 設定值
  protected float sdkScale;
  /**
   * Passed unchanged, together with sdkScale, to every CPC engine that initCpc creates.
   */
  protected int cpcSampleRate, cpcWindow;

  // RR 累計加總毫秒數
  protected List<Integer> rrSumList;
  //姿勢リスト
  protected List<OrientationDetector.Orientation> postureList;
  // 每分鐘姿態對應的 rrSumList 索引值
  protected List<Integer> wakeIndexList;
  // 睡眠時段
  protected List<SleepSegment> sleepSegments;
  // 假定清醒期
  protected List<SleepSegment> wakeSegments;
  // 睡眠摘要資料
  protected List<SleepReportContent> reports;

  /**
   * An interval in seconds whose duration is fixed at construction as end minus start. It is used
   * both for sleep periods and for assumed wake periods.
   */
  protected class SleepSegment {
    public final int start, end, duration;

    public SleepSegment(int start, int end) {
      this.start = start;
      this.end = end;
      this.duration = (end - start);
    }
  }

  /**
   * The settings must be stored before initCpc, because initCpc reads them to build the engine.
   */
  public SleepTimeAnalyzer(float sdkScale, int cpcSampleRate, int cpcWindow) {
    this.sdkScale = sdkScale;
    this.cpcSampleRate = cpcSampleRate;
    this.cpcWindow = cpcWindow;
    initCpc();

    rrSumList = new ArrayList<>();
    postureList = new ArrayList<>();
    wakeIndexList = new ArrayList<>();
    sleepSegments = new ArrayList<>();
    wakeSegments = new ArrayList<>();
    reports = new ArrayList<>();
  }

  /**
   * Creates a new engine and clears the valid-result flag and the sleep latency. generateReports
   * calls this once per segment, so no engine state or result from an earlier segment reaches the
   * next one.
   */
  protected void initCpc() {
    cpcEngine = new CPC(sdkScale, cpcSampleRate, cpcWindow);
    cpcEngine.setDebugMode(false);
    cpcEngine.setDebugLog(false);
    pendingFlag = runFlag = false;
    cpcResultValid = false;
    sleepLatencyMinutes = 0;
  }

  protected void releaseCpc() {
    if (cpcEngine != null) {
      cpcEngine.release();
    }
  }

  /**
   * @param baseTime 數據在Epoch time之基準時間，單位（秒）。
   */
  protected int setBaseTime(double baseTime) {
    // Sets the same base time for the activity stream and the RR stream. It returns the first
    // non-zero status, or 0 when both calls succeed.
    int val = cpcEngine.setActBasetime(baseTime);
    if (val != 0) {
      return val;
    }
    val = cpcEngine.setRrBasetime(baseTime);
    if (val != 0) {
      return val;
    }
    return val;
  }

  public String getAnalysisDate() {
    String val = "";

    // sleepEndTime stays 0.0 until setSleepEndTime accepts a non-zero time, so an empty string
    // means no end time was set. The date is formatted in the default time zone.
    if (sleepEndTime != 0.0) {
      val = new SimpleDateFormat("yyyy-MM-dd").format(new Date((long) sleepEndTime * 1000));
    }
    return val;
  }

  protected int setSleepStartTime(double time) {
    int val = -1;

    // A zero time is treated as absent: the engine is not called, the field keeps its old value
    // and -1 is returned.
    if (time != 0.0) {
      val = cpcEngine.setSleepingTime(time);
      sleepStartTime = time;
    }
    DebugLog.logVerbose("sleepStartTime:" + sleepStartTime + ",ret:" + val);
    return val;
  }

  protected int setSleepEndTime(double time) {
    int val = -1;

    if (time != 0.0) {
      val = cpcEngine.setSleepingOffTime(time);
      sleepEndTime = time;
    }
    DebugLog.logVerbose("sleepEndTime:" + sleepEndTime + ",ret:" + val);
    return val;
  }

  /**
   * 建立由 RR 累計加總毫秒數(ms)的陣列，並純化出可作為姿態資料使用的 rrIntervalSumorientationArr索引值。
   *
   * @param session AT202資料
   */
  protected void buildRrSums(RecordSession session) {
    // The lists are replaced rather than cleared, so a subList view taken earlier, such as
    // postures, stays backed by the old list.
    rrSumList = new ArrayList<>();
    postureList = new ArrayList<>();
    wakeIndexList = new ArrayList<>();
    int rrSum = 0;

    for (RrSample rr : session.getRrList()) {
      // A running total in milliseconds, so entry i is the time from the record start to the end
      // of sample i.
      rrSum += rr.rr;
      rrSumList.add(rrSum);

      // 按 RRsum 長短將伴隨 RR 出現的姿態判斷結果補齊至 postureList
      if (extendPostures(rrSum)) {
        postureList.add(OrientationDetector.detectOrientation(rr.x, rr.y, rr.z));
        // 記錄該姿態對應的 rrSumList 索引
        wakeIndexList.add(rrSumList.size() - 1);
      }
    }
  }

  /**
   * 使用SDK內部的SleepTime決定祝SDK的開始/結束時間，不另外指定。
   */
  protected boolean analyzeSdkSleep(RecordSession session) {
    // The session is kept so that runCpc and recalcSleepTime can later cut sample sub-ranges out
    // of it.
    rrRecord = session;
    // An empty session returns false and leaves the arrays from any earlier call in place.
    if (session.getRrList().size() > 0) {
      buildRrSums(session);
      Integer[] rrAccum = rrSumList.toArray(new Integer[0]);
      rrSumSeconds = new double[rrAccum.length];

      // The seconds copy is what SleepWakeDetector and findSleepWakeIndices work on. rrSumList
      // keeps the millisecond values.
      for (int i = 0; i < rrAccum.length; i++) {
        // 從 ms 換算成 sec
        rrSumSeconds[i] = rrAccum[i] / 1000.0;
      }
      DebugLog.logVerbose(
          "rrIntervalSumDoubleArr[0]:" + rrSumSeconds[0] + ",rrIntervalSumDoubleArr[last]:"
              + rrSumSeconds[rrSumSeconds.length - 1]);

      SleepWakeDetector analyzer = new SleepWakeDetector();
      int iob = analyzer.analyzeRecord(session, rrSumSeconds);

      // A status of 0 from the detector counts as success. It returns true even when the detected
      // times are not both positive, and then adds no segment.
      if (iob == 0) {
        sdkSleepStart = (int) analyzer.getSleepTime();
        sdkSleepEnd = (int) analyzer.getWakeTime();
        DebugLog.logVerbose("Original mSdkSleepStartTime:" + sdkSleepStart + ",mSdkSleepEndTime:" + sdkSleepEnd);
        if (sdkSleepStart > 0 && sdkSleepEnd > 0) {
          // Appends to sleepSegments. This method does not clear the list.
          sleepSegments.add(new SleepSegment(sdkSleepStart, sdkSleepEnd));
          // 取得 SDK 回傳的假定清醒時段
          List<SleepSegment> wakeList = parseSegments(analyzer.getPairedWakeTime());
          wakeSegments = wakeList;
        }
        analyzer.reset();
        return true;
      } else {
        DebugLog.logVerbose("SDK Sleep-Time analysis error");
        sdkSleepStart = sdkSleepEnd = 0;
        analyzer.reset();
        return false;
      }
    }
    return false;
  }

  /**
   * 直接確定使用者在床的時段作為分析資料使用，免去不必要的SleepStage判斷。
   *
   * @param session
   * @param revokeSdk 為 true 時不使用 Sleep SDK，直接以整段資料作為睡眠時段
   */
  protected boolean analyzeSleepDirect(RecordSession session, boolean revokeSdk) {
    rrRecord = session;
    if (session.getRrList().size() > 0) {
      buildRrSums(session);
      Integer[] rrAccum = rrSumList.toArray(new Integer[0]);
      rrSumSeconds = new double[rrAccum.length];

      for (int i = 0; i < rrAccum.length; i++) {
        // 從 ms 換算成 sec
        rrSumSeconds[i] = rrAccum[i] / 1000.0;
      }
      DebugLog.logVerbose(
          "rrIntervalSumDoubleArr[0]:" + rrSumSeconds[0] + ",rrIntervalSumDoubleArr[last]:"
              + rrSumSeconds[rrSumSeconds.length - 1]);

      // For example, a header start of 1000 and a last cumulative time of 28,800.7 s give the
      // segment 1000–29800, because the cast truncates. The wake list is emptied, so
      // generateReports will not split this segment.
      if (revokeSdk) {
        sleepSegments.add(new SleepSegment(session.getFirstHeader().startTime,
            (int) (session.getFirstHeader().startTime + rrSumSeconds[rrSumSeconds.length - 1])));
        wakeSegments = new ArrayList<SleepSegment>();
        return true;
      }

      SleepWakeDetector analyzer = new SleepWakeDetector();
      int iob = analyzer.analyzeRecord(session, rrSumSeconds);

      if (iob != 0) {
        DebugLog.logVerbose("SDK Sleep-Time analysis error");
        sdkSleepStart = sdkSleepEnd = 0;
        analyzer.reset();
        return false;
      }
      sdkSleepStart = (int) analyzer.getSleepTime();
      sdkSleepEnd = (int) analyzer.getWakeTime();
      DebugLog.logVerbose("mSdkSleepStartTime:" + sdkSleepStart + ",mSdkSleepEndTime:" + sdkSleepEnd);
      // Unlike analyzeSdkSleep, this path returns true only when both detected times are positive.
      if (sdkSleepStart > 0 && sdkSleepEnd > 0) {
        sleepSegments.add(new SleepSegment(sdkSleepStart, sdkSleepEnd));

        // 取得 SDK 回傳的假定清醒時段
        List<SleepSegment> wakeList = parseSegments(analyzer.getPairedWakeTime());
        wakeSegments = wakeList;
        analyzer.reset();
        return true;
      }
    }
    return false;
  }

  /**
   * 將 SDK 回傳的 "start,end,start,end..." 字串解析為清醒時段列表。
   */
  protected List<SleepSegment> parseSegments(String pairedwake) {
    List<SleepSegment> segmentList = new ArrayList();

    // An empty string yields an empty list. For example, "100,200,300,400" yields the intervals
    // 100–200 and 300–400.
    if (pairedwake.length() > 0) {
      String[] starts = pairedwake.split(",");

      if (starts.length >= 2) {
        for (int stpos = 0; stpos < starts.length; stpos += 2) {
          try {
            SleepSegment segment = new SleepSegment(Integer.parseInt(starts[stpos]), Integer.parseInt(starts[stpos + 1]));
            segmentList.add(segment);
          } catch (NumberFormatException ex) {

          }
        }
      }
    }
    return segmentList;
  }

  /**
   * sleepStart and sleepEnd are offsets in seconds from the record start. The search returns the
   * first index whose cumulative time exceeds sleepStart (0 if none), then the first index from
   * there whose time exceeds sleepEnd (the last index if none). For example, {0.8, 1.6, 2.4, 3.2}
   * with 1.0 and 2.5 gives {1, 3}. Callers use the pair as an inclusive-start, exclusive-end
   * subList range.
   */
  protected int[] findSleepWakeIndices(double[] rrSumArr, double sleepStart, double sleepEnd) {
    // 找出法定在床時段對應的 rrIntervalSumArray 之起始點，以便分析
    int sleepIndex = 0, wakeIndex = rrSumArr.length - 1;

    for (int i = 0; i < rrSumArr.length; i++) {
      if (rrSumArr[i] > sleepStart) {
        sleepIndex = i;
        DebugLog.logVerbose("i=" + i + " rrSumArr[i]" + rrSumArr[i] + " sleepStart:" + sleepStart);
        break;
      }
    }

    for (int i = sleepIndex; i < rrSumArr.length; i++) {
      if (rrSumArr[i] > sleepEnd) {
        wakeIndex = i;
        DebugLog.logVerbose("i=" + i + " rrSumArr[i]" + rrSumArr[i] + " sleepEnd:" + sleepEnd);
        break;
      }
    }

    DebugLog.logVerbose("sleepIndex:" + sleepIndex + ",wakeIndex:" + wakeIndex);
    return new int[] {sleepIndex, wakeIndex};
  }

  /**
   * 執行該段描述資料之CPC分析。
   * @param generateReport 是否另存文字報告檔
   * @return 產生的報告數量
   */
  public int generateReports(boolean generateReport) {

    int ret = 0, rptcount = 0;

    // The timer restarts here, so getElapsedMillis afterwards reports only report generation.
    elapsedMillis = System.currentTimeMillis();

    // 以假定清醒時段配合睡眠時段來決定最永恆的計算時間範圍。
    mergeWakeIntoSegments();
    DebugLog.logVerbose("mSleepList.size():" + sleepSegments.size());

    // Loop 逐段做CPC計算(從清醒時段做區隔)
    for (SleepSegment segment : sleepSegments) {
      // 每段重新建立 CPC 實體
      initCpc();
      // With a single segment, the given bounds go straight to the CPC run. With several,
      // recalcSleepTime first re-detects sleep and wake times inside each segment.
      if (sleepSegments.size() <= 1) {
        ret = runCpc(segment.start, segment.end);
      } else {
        ret = recalcSleepTime(segment.start, segment.end);
      }
      // Only a zero result produces a text log and report content. Other codes are skipped: 1 for
      // too few samples, -1 for no RR data, -2 or -3 for detection failures, or an engine status.
      if (ret == 0) {

        if (generateReport) {
          setReportFileName(segment.start);
          // postures was set by the runCpc call that just succeeded for this segment.
          saveSleepLog(reportFileName, buildReportText(postures));
        }

        SleepReportContent content = buildReportContent(postures);

        if (content != null) {
          reports.add(content);
        }
      } else if (ret == -255) {
        DebugLog.logVerbose("CPC SDK Add data error");
      }
      // Each engine is released before the next iteration's initCpc replaces it.
      releaseCpc();
    }

    // reports is not cleared here, so the count includes reports left from earlier calls on this
    // instance.
    rptcount = reports.size();
    elapsedMillis = System.currentTimeMillis() - elapsedMillis;
    return rptcount;
  }

  /**
   *  依『假定清醒時段』將所有可能睡眠時段分隔開來，many segments.
   */
  private void mergeWakeIntoSegments() {
    // The list is copied because filterMidWakes removes entries as it goes, and wakeSegments must
    // stay intact for markWakeMinutes.
    List<SleepSegment> wakeList = new ArrayList<>(wakeSegments);
    wakeList = filterMidWakes(wakeList);
    DebugLog.logVerbose("wakeList.size():" + wakeList.size());
    // If no wake interval survives filtering, the sleep segments are left as they are.
    if (wakeList.size() > 0) {
      // Only the first sleep segment's bounds are used, and the result replaces the whole list.
      // For example, sleep 0–30000 with wakes 10000–14000 and 20000–25000 gives 0–10000,
      // 14000–20000 and 25000–30000.
      SleepSegment first = sleepSegments.get(0);
      List<SleepSegment> segments = new ArrayList<>();
      // Add first segment
      SleepSegment next = wakeList.remove(0);
      segments.add(new SleepSegment(first.start, next.start));
      while (wakeList.size() > 0) {
        SleepSegment tmp = wakeList.remove(0);
        segments.add(new SleepSegment(next.end, tmp.start));
        next = tmp;
      }

      segments.add(new SleepSegment(next.end, first.end));
      sleepSegments = segments;
    }
  }

  /**
   * 合併相近的假清醒時段，回傳用來分割睡眠時段的清醒時段列表。
   */
  private List<SleepSegment> filterMidWakes(List<SleepSegment> wakeList) {
    List<SleepSegment> midWakeList = new ArrayList<>();
    DebugLog.logVerbose("mMidWakeList.size():" + wakeList.size());
    if (wakeList.size() > 0) {
      float perc;
      int startIdx;
      // Limits in seconds: a wake longer than the first is kept on its own. A span longer than the
      // second needs a wake share above 0.5, and a shorter span needs a share above 0.6.
      int limitDayTimeWake = 9000, limitNightTimeWake = 12600;

      while (wakeList.size() > 0) {
        SleepSegment segment = wakeList.remove(0);
        int hour = DateUtils.getHourOfDay(segment.end);

        // Once a wake ending between hours 6 and 20 is met, the limits drop to 3600 and 7200 for
        // it and for every later entry in this call.
        if (hour >= 6 && hour <= 20) {
          // 調整假清醒時段長度判讀。
          limitDayTimeWake = 3600;
          limitNightTimeWake = 7200;
        }
        DebugLog.logVerbose("wake Duration:" + segment.duration);

        // A shorter wake is kept only if it is merged with a later one below. If no later wake
        // qualifies, it is dropped.
        if (segment.duration > limitDayTimeWake) {
          midWakeList.add(segment);
        } else {
          if (wakeList.size() > 0) {
            startIdx = 0;
            while (startIdx < wakeList.size()) {
              SleepSegment seg2 = wakeList.get(startIdx);
              // Example with daytime limits: 1000–2000 and 4500–6000 span 5000 s, which is above
              // 3600 and at most 7200. The share (1000+1500)/5000 = 0.5 is not above 0.6, so the
              // scan moves on.
              if ((seg2.end - segment.start) > limitDayTimeWake) {
                if ((seg2.end - segment.start) > limitNightTimeWake) {
                  perc = wakePercentage(segment, seg2);
                  if (perc > 0.5F) {
                    midWakeList.add(new SleepSegment(segment.start, seg2.end));
                    // After a merge, seg2 and every entry before it are dropped, including wakes
                    // lying between the two merged intervals.
                    if (++startIdx < wakeList.size()) {
                      wakeList = wakeList.subList(startIdx, wakeList.size());
                    } else {
                      wakeList.clear();
                    }
                  }
                  // In the long-span branch, scanning stops at the first candidate whether or not
                  // it was merged.
                  break;
                } else {
                  perc = wakePercentage(segment, seg2);
                  // 小於60%則代表清醒期否則併入比較分析。
                  if (perc > 0.6F) {
                    midWakeList.add(new SleepSegment(segment.start, seg2.end));
                    if (++startIdx < wakeList.size()) {
                      wakeList = wakeList.subList(startIdx, wakeList.size());
                    } else {
                      wakeList.clear();
                    }
                    break;
                  }
                }
              }
              startIdx++;
            }
          }
        }
      }
    }
    return midWakeList;
  }

  /**
   * 假定清醒時段佔比數
   */
  private float wakePercentage(SleepSegment interval1, SleepSegment interval2) {
    // Sums only the two durations over the span from the first start to the second end. Wakes
    // lying between them are not counted.
    float fPct = (float) (interval1.duration + interval2.duration) / (float) (interval2.end - interval1.start);
    DebugLog.logVerbose("wakePercentage:" + fPct);
    return fPct;
  }

  /**
   * 重新計算入床.出床時間
   *
   * @param slpStartTime Absolute slpStartTime in seconds.
   * @param slpEndTime   Absolute slpEndTime in seconds.
   * @return cpcResult Success value
   */
  protected int recalcSleepTime(double slpStartTime, double slpEndTime) {
    DebugLog.logVerbose("call runCpc_RecalculateSleepTime");
    cpcResultValid = false;
    if (rrSumSeconds != null) {
      RecordHeader header = rrRecord.getFirstHeader();
      DebugLog.logVerbose(
          "slpStartTime:" + slpStartTime + ",slpEndTime:" + slpEndTime + ",differ:" + (slpEndTime - slpStartTime));
      // 找出法定在床時段對應的 firstRRIntv 之起始點，以便分析
      int fromIndex, endIndex;

      // 找出法定在床時段對應的 mrrList 值
      int[] range = findSleepWakeIndices(rrSumSeconds, slpStartTime - header.startTime, slpEndTime - header.startTime);
      fromIndex = range[0];
      endIndex = range[1];

      List<Integer> recheckRecs = rrSumList.subList(fromIndex, endIndex);
      List<RrSample> sampleSegment = rrRecord.getRrList().subList(fromIndex, endIndex);
      List<Double> sampleRRsumAccum = new ArrayList<>();

      for (Integer intval : recheckRecs) {
        // Cumulative times are rebased so the segment's first sample is at 0 ms.
        sampleRRsumAccum.add((double) (intval - recheckRecs.get(0)));
      }
      DebugLog.logVerbose("slpStartTime:" + slpStartTime);
      double[] rrIntvArr = new double[sampleRRsumAccum.size()];
      for (int i = 0; i < sampleRRsumAccum.size(); i++) {
        // 從 ms 換算成 sec
        rrIntvArr[i] = sampleRRsumAccum.get(i) / 1000.0;
      }
      SleepWakeDetector analyzer = new SleepWakeDetector();
      int iob = analyzer.analyzeSegment((int) slpStartTime, sampleSegment, rrIntvArr);

      if (iob == 0) {
        int sleepTime = (int) analyzer.getSleepTime();
        int wakeTime = (int) analyzer.getWakeTime();

        if (sleepTime > 0 && wakeTime > 0) {
          // sdkSleepStart and sdkSleepEnd only move later, so over several segments they end up as
          // the latest start and the latest end seen.
          if (sleepTime > sdkSleepStart) {
            sdkSleepStart = sleepTime;
          }
          if (wakeTime > sdkSleepEnd) {
            sdkSleepEnd = wakeTime;
          }
          DebugLog.logVerbose("Partial data SleepTime, mSdkSleepStartTime:" + sdkSleepStart + ",mSdkSleepEndTime:" + sdkSleepEnd);
          // CPC runs on the times detected inside the segment, not on the segment's bounds.
          return runCpc(sleepTime, wakeTime);
        } else {
          return -2;
        }
      } else {
        DebugLog.logVerbose("SDK Sleep-Time analysis error");
        AnalyticsTracker.trackTcmMessage("SLEEPTIME_SDK_ERROR", "ERROR:" + iob);
        return -3;
      }

    }
    return -1;
  }

  /**
   * 執行CPC的程式，同時記錄 cpcResultValid: Success or fail.
   *
   * @param startTime 分析開始時間，Epoch second
   * @param endTime   分析結束時間，Epoch second
   * @return cpcResult Success value, 如果為 1 -> 資料集不足無法執行 cpc
   */
  protected int runCpc(double startTime, double endTime) {
    DebugLog.logVerbose("call runCpc");
    cpcResultValid = false;
    if (rrSumSeconds != null) {
      RecordHeader header = rrRecord.getFirstHeader();
      DebugLog.logVerbose(
          "slpStartTime:" + startTime + ",slpEndTime:" + endTime + ",differ:" + (endTime - startTime));
      // 找出法定在床時段對應的 firstRRIntv 之起始點，以便分析
      int startIndex, endIndex;

      // 找出法定在床時段對應的 mrrList 值
      int[] range = findSleepWakeIndices(rrSumSeconds, startTime - header.startTime, endTime - header.startTime);
      startIndex = range[0];
      endIndex = range[1];

      // These are views into rrSumList and the session list, so both must stay unchanged while the
      // engine is fed.
      List<Integer> recheckRecs = rrSumList.subList(startIndex, endIndex);
      List<RrSample> newsessions = rrRecord.getRrList().subList(startIndex, endIndex);
      List<Double> newDoubles = new ArrayList<>();

      for (Integer intval : recheckRecs) {
        newDoubles.add((double) (intval - recheckRecs.get(0)));
      }
      // More than 6000 samples are required. Otherwise 1 is returned and the engine is left
      // untouched.
      if (newsessions.size() > 6000) {
        // 過濾數據不足情況。
        double sleepShift = toSeconds(recheckRecs.get(0)); // sec
        double firstRecTime = toSeconds(recheckRecs.get(recheckRecs.size() - 1)); // sec
        double sleepStartEpoch = (double) (header.startTime + sleepShift);
        double sleepEndEpoch = (double) (header.startTime + firstRecTime);

        // Both the base time and the sleep start are set to the first sample's epoch time.
        initCpcTimes(sleepStartEpoch, sleepStartEpoch, sleepEndEpoch);

        // 以分鐘為單位
        sleepLatencyMinutes = (int) (sleepShift / 60) + 1;
        DebugLog.logVerbose("sleepStartShift:" + sleepShift + ",sleepTimeLatency:" + sleepLatencyMinutes);

        startOffset = estimateRhythmCount(rrSumSeconds, endIndex);

        // The range length in whole minutes, for example 25,230 s gives 420.
        postures = getPostureRange((int) (sleepEndEpoch - sleepStartEpoch) / 60);
        if (feedCpcData(newDoubles, newsessions)) {
          int result;
          // Analysis runs to the later of the range end and the sleepEndTime field. initCpcTimes
          // has usually just set that field to the same range end.
          if (sleepEndEpoch < sleepEndTime) {
            result = cpcEngine.startAnalysis(sleepEndTime, sleepEndTime);
          } else {
            result = cpcEngine.startAnalysis(sleepEndEpoch, sleepEndEpoch);
          }
          if (result == 0) {
            cpcResultValid = true;
          } else {
            DebugLog.logVerbose("Cpc SDK Result:" + result);
            AnalyticsTracker.trackTcmMessage("CPC_SDK_ERROR", "ERROR:" + result);
          }
          return result;
        } else {
          AnalyticsTracker.trackTcmMessage("CPC_SDK_ERROR", "Add data error");
        }
        // Reached only when feeding failed, and generateReports logs this code.
        return -255;
      } else {
        DebugLog.logVerbose("CPC Data Not Enough, Data Counts:" + newsessions.size());
        return 1;
      }
    }
    return -1;
  }

  /**
   * estimate bpm from rr samples. Last 20 min records of rr sum array.
   *
   * @param sleepRRsSum      array of RR sum accumulation in seconds
   * @param fromRRsSumIndex  index of the last record
   * @return estimate bpm read from RR samples + 5, -1 if not enough samples
   */
  protected int estimateRhythmCount(double[] sleepRRsSum, int fromRRsSumIndex) {
    // 取 sleep time 最後 20 分鐘資料（1200秒）
    double dLastEndTime = sleepRRsSum[fromRRsSumIndex];

    // Walks backward from the given index. Each step takes the gap between two neighbouring
    // cumulative times, and the walk never goes below index 1.
    List list = new ArrayList();
    // 取得 SDK計算後的 sleep duration 時段中，最後 20 分鐘資料（1200秒）的 rr 均值
    while (--fromRRsSumIndex > 0) {
      // 實際 RR 值
      double dRrSec = sleepRRsSum[fromRRsSumIndex + 1] - sleepRRsSum[fromRRsSumIndex];
      // 取 RR 落在 0.5 ~ 2.0 秒之間（BPM 落在 30 ~ 120 之間）
      if (dRrSec < 2.0 && dRrSec > 0.5) {
        // Only intervals strictly between 0.5 and 2.0 s are kept.
        list.add(dRrSec);
      }
      // 條件: 20 分鐘（1200.0 sec）
      if ((dLastEndTime - sleepRRsSum[fromRRsSumIndex + 1]) >= 1200.0) {
        // Stops once the samples covered reach 1200 s back from the end time.
        break;
      }
    }

    DebugLog.logVerbose("last 20 min in sleep, legal rrCount:" + list.size());
    int bpmOffset = averageRrToBpm(list);
    if (bpmOffset > 0) {
      // For example, an average of 0.8 s gives 60000 / 800 = 75, and this returns 80. Fewer than
      // 40 accepted intervals give -1.
      return bpmOffset + 5;
    }
    return -1;
  }

  /**
   * average rr to BPM.
   *
   * @param rrList RR values in seconds
   * @return BPM, -1 if fewer than 40 values
   */
  protected int averageRrToBpm(List<Double> rrList) {
    if (rrList.size() >= 40) {
      // 平均 RR value (sec) for last 20 minutes timespan
      double dRrAvg = 0.0;
      for (double val : rrList) {
        dRrAvg += val;
      }
      dRrAvg = dRrAvg / (double) rrList.size();
      DebugLog.logVerbose("rrAvg:" + dRrAvg);

      // 從秒換算成毫秒，double to integer
      int rrIntMs = (int) (dRrAvg * 1000.0);
      // Integer division truncates, for example 60000 / 857 = 70.
      return 60000 / rrIntMs;
    }
    return -1;
  }

  /**
   * 從 msec RR sample 的長短來幫助 data PostureList 進行姿態資料長度延伸機制。
   *
   * @return 是否需要加入新的一分鐘姿態資料
   */
  protected boolean extendPostures(int rrSum) {
    boolean bNext = false;
    // 非同一分鐘內資料
    int newMax = rrSum / 60000;

    // True only when the total has just reached the minute after the last stored one. Further
    // samples within the same minute return false.
    if (newMax == (postureList.size() + 1)) { // 未超過
      bNext = true;
    } else if (newMax > (postureList.size() + 1)) { // 超過太多，補 UNKOWN
      // Pads every skipped minute so that postureList index k stays tied to minute k + 1.
      int extend = newMax - (postureList.size() + 1);

      // fill UNKOWN for the missing posture values
      for (int i = 0; i < extend; i++) {
        postureList.add(OrientationDetector.Orientation.UNKOWN);
        wakeIndexList.add(0);
      }
      bNext = true;
    }
    return bNext;
  }

  /**
   * 填入CPC資料集
   *
   * @param slpRrList   RR value in second
   * @param slpActv RR samples
   * @return 是否全部加入成功
   */
  protected boolean feedCpcData(List<Double> slpRrList, List<RrSample> slpActv) {

    boolean bAdded = true;

    // 依筆數資料集對應出可對應的 rr and act
    for (int i = 0; i < slpActv.size(); i++) {
      // Both lists come from the same sub-range, so index i pairs an activity reading with its
      // rebased RR time. The z reading is fed as activity.
      cpcEngine.addAct(slpActv.get(i).z);
      try {
        // 將 rr 值配合 Amp 值填入資料集，注意單位是 Sec
        int pt_return = cpcEngine.addPtAndAmp(slpRrList.get(i).doubleValue(), slpActv.get(i).amp);
        // The same value is sent again for as long as the engine answers 26. No other status is
        // checked.
        while (pt_return == 26) {
          pt_return = cpcEngine.addPtAndAmp(slpRrList.get(i).doubleValue(), slpActv.get(i).amp);
        }

      } catch (Exception e) {
        // The first exception stops feeding, and false tells runCpc to return -255.
        bAdded = false;
        break;
      }
    }
    return bAdded;
  }

  protected void setReportFileName(long fileTime) {
    // Seconds are converted to milliseconds. The name uses the segment start's year, month, day,
    // hour and minute in the default time zone, with the brackets as literal characters. Segments
    // starting in the same minute share one file.
    Date date = new Date(fileTime * 1000);
    reportFileName = new SimpleDateFormat("yyyy_MM_dd[HH-mm]").format(date) + "_SlpRpt.txt";
  }

  /**
   * 執行該段描述資料之睡眠時段判讀
   * @param dataParams  AT202資料
   * @return 是否判讀成功
   */
  public boolean analyzeRecord(RecordSession dataParams) {
    // The timer starts here and covers only sleep detection, until generateReports restarts it.
    elapsedMillis = System.currentTimeMillis();
    return analyzeSdkSleep(dataParams);
  }

  /**
   * 執行該段描述資料作睡眠時段判讀。
   * @param dataParams
   * @param justSdkSleepTime 為 true 時不使用 Sleep SDK，直接以整段資料作為睡眠時段
   * @return 是否判讀成功
   */
  public boolean analyzeRecordOptional(RecordSession dataParams, boolean justSdkSleepTime) {
    elapsedMillis = System.currentTimeMillis();
    return analyzeSleepDirect(dataParams, justSdkSleepTime);
  }

  protected void initCpcTimes(double baseTime, double startSleepTime, double endSleepTime) {
    DebugLog.logVerbose("baseTime:" + baseTime + ",startSleepTime:" + startSleepTime + ",endSleepTime:" + endSleepTime);
    // A failed base-time call is only logged, and setup continues.
    int val = setBaseTime(baseTime);
    if (val != 0) {
      DebugLog.logVerbose("setBaseTime Error:" + val);
    }
    // The sleep start is never set earlier than the base time.
    if (startSleepTime < baseTime) {
      setSleepStartTime(baseTime);
    } else {
      setSleepStartTime(startSleepTime);
    }
    cpcEngine.setGoBedTime(baseTime);
    // The sleep end is set only when it comes after the accepted sleep start, but the out-of-bed
    // time is always passed to the engine.
    if (sleepStartTime < endSleepTime) {
      setSleepEndTime(endSleepTime);
    }
    cpcEngine.setOutBedTime(endSleepTime);
  }

  /**
   * Get last analysis elapsed time
   */
  public long getElapsedMillis() {
    return elapsedMillis;
  }

  /**
   * save to log path.
   *
   * @param fileName
   * @param reportText
   */
  protected void saveSleepLog(String fileName, String reportText) {
    // Appends text, so a repeated file name adds to the existing log instead of replacing it.
    FileUtils.appendTextToExternalFile("/AT202/sleep", fileName, reportText);
  }

  public int getSdkSleepStart() {
    return sdkSleepStart;
  }

  public int getSdkSleepEnd() {
    return sdkSleepEnd;
  }

  public List<SleepReportContent> getReports() {
    return reports;
  }

  public SleepReportContent buildReportContent(List<OrientationDetector.Orientation> orientationstatus) {
    SleepReportContent sleepReportContent = null;

    // Returns null unless the last runCpc on this engine ended with a zero status.
    if (cpcResultValid) {
      int svrtime = DateUtils.currentUnixTime();

      SleepReport report = new SleepReport(cpcEngine.getDqty(), cpcEngine.getWsqi(), cpcEngine.getWrdi(), (long)cpcEngine.getGoBedTime(),
          cpcEngine.getSleepLatency(), cpcEngine.getSleepEffect(), (int)cpcEngine.getSleepTotalTime(),
          (int)cpcEngine.getDeepSleepTime(), (int)cpcEngine.getSleepShallow(), (int)cpcEngine.getSleepRem(),
          cpcEngine.getDeepSleepSegment());
      // The engine returns the stage list as comma-separated integers, one per minute as
      // markWakeMinutes indexes them.
      int[] sleepstatus = StringUtils.splitToInts(cpcEngine.getSleepingStage(), ",");
      DebugLog.logVerbose("Sleep stage len:" + sleepstatus.length + ", mMidWakeList.size:"+wakeSegments.size());
      if (wakeSegments.size() > 0) {
        sleepstatus = markWakeMinutes(sleepstatus);
      }
      String encStatus = SleepStageCodec.encode(sleepstatus);
      sleepReportContent = new SleepReportContent(svrtime, getAnalysisDate(), (int) sleepStartTime, (int) sleepEndTime,
          report, encStatus, startOffset);
      sleepReportContent.setPostures(PostureCodec.encodePostureList(orientationstatus));
    }
    return sleepReportContent;
  }

  /**
   * Only wakes lying fully inside the sleep period are marked, and the array is changed in place.
   * For example, a sleep start of 1000 and a wake from 1600 to 1900 give minute 10 and 5 minutes,
   * so indices 10 to 14 become 1. A wake starting in minute 0 is skipped.
   */
  private int[] markWakeMinutes(int[] sleepstatus) {
    for (SleepSegment segment: wakeSegments) {

      if (segment.start > sleepStartTime && segment.end <= sleepEndTime) {
        int start = (int) ((segment.start - (int)sleepStartTime) / 60);
        int duration = (int) (segment.duration / 60);
        DebugLog.logDefault("set wake:" + start + ",duration:"+duration);
        if (start > 0 && duration > 0) {
          for (int i = 0; i < duration; i++) {
            int idx = start + i;
            if (idx >= sleepstatus.length) {
              break;
            }
            sleepstatus[idx] = 1; // set to wake status
          }
        }
      }
    }
    return sleepstatus;
  }

  protected String buildReportText(List<OrientationDetector.Orientation> orientations) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd HH:mm");
    String operTime = formatter.format(new Date((long) sleepStartTime * 1000L));
    String visitTime = formatter.format(new Date((long) sleepEndTime * 1000L));

    //builds postures string
    StringBuilder posts = new StringBuilder();
    // Expects at least one orientation, since an empty list makes get(0) throw. Postures are
    // written as comma-separated enum ordinals.
    posts.append(orientations.get(0).ordinal());
    for (int i = 1; i < orientations.size(); i++) {
      posts.append("," + String.valueOf(orientations.get(i).ordinal()));
    }
    // generates report
    String stage = cpcEngine.getSleepingStage();
    String report = "SLPDUR : " + operTime + " - " + visitTime + "\n" +// sleep time duration
        "DQTY : " + cpcEngine.getDqty() + "\n" +
        "WSQI : " + cpcEngine.getWsqi() + "\n" +
        "RDI : " + cpcEngine.getWrdi() + "\n" +
        "GBT : " + cpcEngine.getGoBedTime() + "\n" +
        "SL : " + cpcEngine.getSleepLatency() + "\n" +
        "SE : " + cpcEngine.getSleepEffect() + "\n" +
        "TST : " + cpcEngine.getSleepTotalTime() + "\n" +
        "DST : " + cpcEngine.getDeepSleepTime() + "\n" +
        "DSP : " + cpcEngine.getDeepSleepPercent() + "\n" +
        "DSS : " + cpcEngine.getDeepSleepSegment() + "\n" +
        "REM : " + cpcEngine.getSleepRem() + "\n" +
        "SST : " + cpcEngine.getSleepShallow() + "\n" +
        "Stage : " + stage + "\n" +
        "Posture : " + posts.toString() + "\n";
    return report;
  }

  protected List<OrientationDetector.Orientation> getPostureRange(int dataLenInMinute) {
    DebugLog.logVerbose("sleepTimeLatency:" + sleepLatencyMinutes + ",dataLenInMinute:" + dataLenInMinute);
    DebugLog.logVerbose("mPostureList.size:" + postureList.size());
    int fromIdx = 0, toIdx;
    // Minutes before sleep onset are skipped. For example, latency 3, length 420 and a 400-entry
    // list give indices 3 to 400.
    if (sleepLatencyMinutes > 0) {
      fromIdx = sleepLatencyMinutes;
      toIdx = fromIdx + dataLenInMinute;
    } else {
      toIdx = fromIdx + dataLenInMinute;
    }
    if (toIdx > postureList.size()) { // 最後一次有可能數據會比較短。
      toIdx = postureList.size();
    }
    // Returns a view backed by postureList, which buildRrSums later replaces rather than clears.
    return postureList.subList(fromIdx, toIdx);
  }

  private double toSeconds(int milliSecs) {
    return (double) milliSecs / 1000.0;
  }
}
