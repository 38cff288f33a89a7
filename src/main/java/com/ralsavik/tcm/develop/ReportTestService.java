/*
 * A developer-only bound service that turns RR text lines into record sessions, collects them in
 * an analysis buffer, and runs sleep analysis on background threads that store the resulting
 * reports through the content database helpers. Callers bind to reach the service through
 * LocalBinder, pass lines to addRrData, then call analyzeSleepBuffer or analyzeCpcBuffer;
 * resetBuffer drops what has been collected. Both analysis paths keep only sessions with at least
 * 6000 RR entries and run SleepTimeAnalyzer on each. They store reports whose sleepOffTime is more
 * than three hours old and keep the last newer one as a real-time report. Status messages go to
 * cpcHandler, and when kit mode is 2 or higher, binding also binds BandService so runSleepAnalysis
 * can pass finished report ranges to its querySleepTime.
 */
package com.ralsavik.tcm.develop;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcm.services.BandService;
import com.ralsavik.tcmmodule.analysis.SleepTimeAnalyzer;
import com.ralsavik.tcmmodule.analysis.models.RtAnalysisBuffer;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.saver.SleepRrWriter;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *開發者用的報告即時運算服務
 */
public class ReportTestService extends Service {
    //Service 對象，binder 是對象的引用
    private LocalBinder binder = new LocalBinder();
    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy; it stays null when kit
     * mode is below 2 or before the connection arrives, so every use checks it first.
     */
    private BandService.LocalBinder serviceConnectionBinder;
    /**
     * Logs relax-index states: -1 is an error with the code in arg2 and 0 is processing. Code 1 is
     * accepted silently, and any other code goes to the default Handler handling.
     */
    private Handler relaxHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    DebugLog.logVerbose("RelaxIndex analysis error:" + msg.arg2);
                    break;
                case 0:
                    DebugLog.logVerbose("AvgHrRelaxAnalysis is Processing");
                    break;
                case 1:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    /**
     * Created with the no-argument constructor, so messages from the worker threads are handled on
     * the thread that created the service. The codes are 0 for start, 1 for progress (arg1 is the
     * sessions left; arg2 is 1 for a stored report or 0 for the real-time one), 200 for done, -2
     * for rejected data and -1 for an error coded in arg2. Code -3, posted by processCpc, has no
     * case and goes to the default handling.
     */
    private Handler cpcHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    DebugLog.logVerbose("CPC analysis complete");
                    break;
                case -2:
                    DebugLog.logVerbose("RR Data Error, maybe not in sleep data");
                    break;
                case -1:
                    DebugLog.logVerbose("CPC analysis error:" + msg.arg2);
                    break;
                case 0:
                    DebugLog.logVerbose("CPC is Processing");
                    break;
                case 1:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * ServiceConnection 用來綁定 服務和界面 的連接狀態
     * 用來接收binder返回的服務對象
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Updating ServiceConnectionBinder
            serviceConnectionBinder = (BandService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Updating ServiceConnectionBinder
            serviceConnectionBinder = null;
        }

    };

    /**
     * Collects parsed sessions across addRrData calls; both analyze methods read its sleep record
     * list, and resetBuffer replaces it with a new empty buffer.
     */
    private RtAnalysisBuffer analysisBuffer = new RtAnalysisBuffer();

    @Override
    public IBinder onBind(Intent intent) {
        // BandService is bound only when a client binds this service, and only if the kit-mode
        // check in bindBandService passes.
        bindBandService();
        return binder;
    }



    @Override
    public void onDestroy() {
        DebugLog.logVerbose("ReportTestService onDestroy");

        // unbindService throws IllegalArgumentException when the connection was never bound, for
        // example when kit mode was below 2, so that case is caught instead of crashing onDestroy.
        try {
            unbindService(serviceConnection);
            serviceConnectionBinder = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    /**
     *處理RrData逐行資料
     * @param lines RrData文字行
     */
    public void addRrData(List<String> lines) {

        //原始資料行轉成物件
        List<RecordSession> recordSessionList = parseRrLines(lines);
        // A null result means the input was too short or malformed, and the buffer is left
        // unchanged.
        if (recordSessionList != null) {
            analysisBuffer.addRrRecList(ReportTestService.this,recordSessionList);
        }

    }

    public void analyzeSleepBuffer() {
        // Does nothing while the buffer holds no sleep records; otherwise it starts the background
        // sleep analysis, which also writes RR files and merges reports.
        if (analysisBuffer.getSlpRrRecList().size() > 0) {
            analyzeSleep(analysisBuffer.getSlpRrRecList());
        }
    }

    /**
     * Same guard as analyzeSleepBuffer, but it runs the back-tracking path, which inserts reports
     * directly and records the newest report timestamp.
     */
    public void analyzeCpcBuffer() {
        if (analysisBuffer.getSlpRrRecList().size() > 0) {
            analyzeCpc(analysisBuffer.getSlpRrRecList());
        }
    }

    public void resetBuffer() {
        analysisBuffer = new RtAnalysisBuffer();
    }

    /**
     * Returns a one-session list, or null when there are fewer than 8 lines, the UP_File header
     * line does not split into 5 fields, or a sample field is not an integer. The first line
     * selects the format: UP_File input has a comma header at index 6 and samples from index 7,
     * while Version input has version, mode and datetime on its first three lines and samples from
     * index 3. Any other first line adds no header, and parsing starts at index 0.
     */
    private List<RecordSession> parseRrLines(List<String> lines) {
        int startLinePos = 0;
        List<RecordSession> recordSessionList = new ArrayList<RecordSession>();
        RecordSession recordSession = new RecordSession();
        RecordHeader rrHeader;


        if (lines.size() < 8) {
            DebugLog.logVerbose("Data too short");
            return null;
        }
        if (lines.get(0).contains("UP_File")) {
            // The header needs five comma fields; the first value is the text after "Ver:" and the
            // others are the text after ":", so "Ver:2,x:1,x:100,x:250,x:8" gives 2, 1, 100, 250
            // and 8.
            String[] rrHeaderStr = lines.get(6).split(",");
            if (rrHeaderStr.length != 5) {
                DebugLog.logVerbose("Data Header Error");
                return null;
            }
            int ver1;
            int mode1;
            int time1;
            long freq1;
            int flags1;
            ver1 = Integer.valueOf(rrHeaderStr[0].split("Ver:")[1]);
            mode1 = Integer.valueOf(rrHeaderStr[1].split(":")[1]);
            time1 = Integer.valueOf(rrHeaderStr[2].split(":")[1]);
            freq1 = Integer.valueOf(rrHeaderStr[3].split(":")[1]);
            flags1 = Integer.valueOf(rrHeaderStr[4].split(":")[1]);
            rrHeader = new RecordHeader(ver1, mode1, time1, freq1, flags1);
            recordSession.addHeader(rrHeader);
            startLinePos = 7;

        } else if (lines.get(0).contains("Version")) {
            int ver1;
            int mode1;
            int timeStamp = 0;
            long freq = 0;
            ver1 = Integer.valueOf(lines.get(0).split(":")[1]);
            mode1 = Integer.valueOf(lines.get(1).split(":")[1]);
            timeStamp = DateUtils.parseToUnixTime(lines.get(2).split("Datetime:")[1], "yyyy/MM/dd HH:mm:ss");
            DebugLog.logVerbose("Ver:" + ver1 + ",mode:" + mode1 + ",time:" + timeStamp);
            //預設的標頭旗標
            rrHeader = new RecordHeader(ver1, mode1, timeStamp, freq, 4224);
            recordSession.addHeader(rrHeader);
            startLinePos = 3;
        }
        List<RrSample> rrSamples = new ArrayList<RrSample>();
        for (int i = startLinePos; i < lines.size(); i++) {
            String[] line = lines.get(i).split(",");
            // The final line ends with ')', which is stripped from its fifth field before parsing.
            if (i == lines.size() - 1) {
                line[4] = line[4].replace(")", "");
            }
            // Each sample line needs five comma-separated integers; a single bad field discards
            // the whole input by returning null.
            int[] packgesStr = new int[5];
            try {
                packgesStr[0] = Integer.valueOf(line[0]);
                packgesStr[1] = Integer.valueOf(line[1]);
                packgesStr[2] = Integer.valueOf(line[2]);
                packgesStr[3] = Integer.valueOf(line[3]);
                packgesStr[4] = Integer.valueOf(line[4]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }

            // Columns are passed in the order 0, 2, 3, 4, 1, so the second column goes in as the
            // last constructor argument.
            rrSamples.add(new RrSample(packgesStr[0], packgesStr[2], packgesStr[3], packgesStr[4], packgesStr[1]));
        }
        recordSession.addRrDataList(rrSamples);
        recordSessionList.add(recordSession);

        return recordSessionList;
    }

    private void analyzeSleep(List<SleepRecord> slpRrRecList) {

        if (slpRrRecList.size() > 0) {
            runSleepAnalysis(slpRrRecList);
        }

    }

    private void analyzeCpc(List<SleepRecord> slpRrRecList) {
        if (slpRrRecList.size() > 0) {
            runCpcAnalysis(slpRrRecList);
        }

    }

    /**
     * Keeps only records with at least 6000 RR entries and skips shorter ones; the input list is
     * not changed.
     */
    private List<SleepRecord> filterLongRecords(List<SleepRecord> records) {
        List<SleepRecord> filteredRecords = new ArrayList<>();
        for (SleepRecord record : records) {
            if (record.getRrList().size() >= 6000)
                filteredRecords.add(record);
        }
        return filteredRecords;
    }

    /**
     * Runs on a new thread and analyzes each long record without back-tracking. When reports come
     * back, the raw record is written under key "0" and again under each report's sleepingTime.
     * Reports that ended more than 10800 seconds (three hours) ago go through saveReport and to
     * BandService; of the rest, the last one seen is kept for real-time storage.
     */
    public void runSleepAnalysis(final List<SleepRecord> records) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cpcHandler.obtainMessage(0, -1, -1, null).sendToTarget();

                List<SleepRecord> filteredRecords = filterLongRecords(records);
                SleepReportContent sleepReport = null;
                boolean cpcStr = false;
                int i = 0;
                for (SleepRecord record : filteredRecords) {
                    i++;

                    List<SleepReportContent> reports = processCpc(record, false);
                    if (reports != null) {
                        cpcStr = SleepRrWriter.writeSleepRr(ReportTestService.this, "0", record);
                        DebugLog.logVerbose("save record:" + cpcStr);

                        int nowTimeStamp = DateUtils.currentUnixTime();
                        for (SleepReportContent report : reports) {
                            if (report != null) {
                                //依 sleepingTime 儲存對應的紀錄
                                cpcStr = SleepRrWriter.writeSleepRr(ReportTestService.this, String.valueOf(report.sleepingTime), record);
                                //sleepOffTime 距今超過三小時
                                if ((nowTimeStamp - report.sleepOffTime) > 10800) {
                                    saveReport(report);
                                    if (serviceConnectionBinder != null) {
                                        serviceConnectionBinder.querySleepTime(new int[]{report.sleepingTime, report.sleepOffTime});

                                    }
                                    // arg1 counts the sessions left after this one; with 3
                                    // filtered sessions, a report from the first gives 2.
                                    cpcHandler.obtainMessage(1, filteredRecords.size() - i, 1, null).sendToTarget();
                                } else {
                                    sleepReport = report;
                                }
                            }
                        }
                    }
                }
                //離現在太近的報告以即時格式儲存
                if (sleepReport != null) {
                    // Sleep reports are cleared in both branches; when a recent report exists, it
                    // is the one inserted afterwards, in real-time format.
                    ContentDbHelper.clearAllSlpReports(getApplication());
                    long ret = ContentDbHelper.insertSleepReport(getApplication(), sleepReport.toRtFormat());
                    int result = ret < 0 ? -1 : ret == 0 ? 0 : 1;
                    // i equals the filtered count after the loop, so arg1 is 0 here, and arg2 0
                    // marks the real-time insert.
                    cpcHandler.obtainMessage(1, filteredRecords.size() - i, 0, null).sendToTarget();
                } else {
                    ContentDbHelper.clearAllSlpReports(getApplication());
                }

                //notify all tasks has been done
                cpcHandler.obtainMessage(200, 0, 0, null).sendToTarget();

            }
        }).start();
    }

    /**
     * Back-tracking variant, run on a new thread. Reports older than three hours are inserted
     * directly, with no merging or RR files, and the largest timeStamp among successful inserts is
     * saved through AccountHelper after the real-time report is handled. The loop variable is a
     * RecordSession, so each SleepRecord is handled as a session.
     */
    public void runCpcAnalysis(final List<SleepRecord> records) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cpcHandler.obtainMessage(0, -1, -1, null).sendToTarget();

                List<SleepRecord> filteredRecords = filterLongRecords(records);
                SleepReportContent sleepReport = null;
                int i = 0;
                int updateTimestamp = 0;
                for (RecordSession record : filteredRecords) {
                    i++;
                    List<SleepReportContent> reports = processCpc(record, true);
                    if (reports != null) {
                        int nowTimeStamp = DateUtils.currentUnixTime();
                        for (SleepReportContent report : reports) {
                            if (report != null) {
                                //sleepOffTime 距今超過三小時
                                if ((nowTimeStamp - report.sleepOffTime) > 10800) {
                                    //儲存報告，記錄最新的timestamp
                                    long returnVal = ContentDbHelper.insertSleepReport(getApplication(), report);
                                    // Only inserts that return a positive id count; if reports
                                    // with timeStamp 100 and 250 both insert, updateTimestamp ends
                                    // at 250.
                                    if (returnVal > 0 && report.timeStamp > updateTimestamp)
                                        updateTimestamp = report.timeStamp;
                                    cpcHandler.obtainMessage(1, filteredRecords.size() - i, 1, null).sendToTarget();
                                } else {
                                    sleepReport = report;
                                }

                            }
                        }
                    }
                }
                //離現在太近的報告以即時格式儲存
                if (sleepReport != null) {
                    ContentDbHelper.clearAllSlpReports(getApplication());
                    long ret = ContentDbHelper.insertSleepReport(getApplication(), sleepReport.toRtFormat());
                    int result = ret < 0 ? -1 : ret == 0 ? 0 : 1;
                    cpcHandler.obtainMessage(1, filteredRecords.size() - i, 0, null).sendToTarget();
                } else {
                    ContentDbHelper.clearAllSlpReports(getApplication());
                }
                //儲存最新一筆報告的timestamp
                if (updateTimestamp > 0) {
                    // Skipped when no insert succeeded, because updateTimestamp starts at 0, so
                    // the stored value is left as it was.
                    AccountHelper.updateSleepReportTimestamp(getApplication(), updateTimestamp);
                }


                //notify all tasks has been done
                cpcHandler.obtainMessage(200, 0, 0, null).sendToTarget();

            }
        }).start();
    }

    /**
     * First deletes the stored reports in the range given by sleepingTime and 1800 and logs how
     * many went, then tries a merge. A result of -1 means no stored report exists, so the new one
     * is inserted and success means a positive id; otherwise it returns true only when a merge
     * replaced the stored row.
     */
    private boolean saveReport(SleepReportContent eventReport) {
        DebugLog.logVerbose("delete same startTime report count:" + ContentDbHelper.deleteSlpReportsInRange(getApplication(), eventReport.sleepingTime, 1800));

        int report_id = mergeWithExisting(eventReport);
        if (report_id < 0)
            return ContentDbHelper.insertSleepReport(getApplication(), eventReport) > 0;
        return (report_id > 0);
    }

    /**
     * Returns -1 when no report is stored at this sleepingTime. It returns 0 when the new
     * sleepOffTime is at most 600 seconds later (stored 1000 and new 1500 gives 0), or when the
     * combined report changes sleepingTime or fails to insert. It returns 1 after the combined
     * report replaces the stored one. The old id is read before the insert, and the old row is
     * deleted only after the insert succeeds, so a failed insert leaves the stored report in
     * place.
     */
    private int mergeWithExisting(SleepReportContent newReport) {
        SleepReportContent latestReport = ProviderQueries.getSleepReportContent(getApplication(), newReport.sleepingTime);
        if (latestReport != null) {
            if ((newReport.sleepOffTime - latestReport.sleepOffTime) > 600) {
                int id = 0;
                Application c = getApplication();
                SleepReportContent combinedReport = new SleepReportContent(latestReport, newReport);
                DebugLog.logVerbose(combinedReport.toString());
                if (combinedReport.sleepingTime == latestReport.sleepingTime) {
                    long oldId = ProviderQueries.getFirstRecordId(c, latestReport.sleepingTime);
                    long newId = ContentDbHelper.insertSleepReport(c, combinedReport);
                    if (newId > 0) {
                        ContentDbHelper.deleteSlpReportById(c, oldId);
                        id = 1;
                    }
                }
                return id;
            }
            return 0;
        } else {

            return -1;
        }

    }

    /**
     * Uses a new SleepTimeAnalyzer for each session, with the fixed arguments 0.001, 1 and 1. A
     * load failure posts -2, and a non-positive generateReports code posts -3 with the code in
     * arg2; both return null, so callers skip the session.
     */
    private List<SleepReportContent> processCpc(RecordSession recordSession, boolean isBackTrack) {
        SleepTimeAnalyzer staRt = new SleepTimeAnalyzer(0.001F, 1, 1);
        if (staRt.analyzeRecordOptional(recordSession, isBackTrack)) {
            int errorcode = staRt.generateReports(true);
            if (errorcode > 0) {
                DebugLog.logVerbose("CPC processTime:" + (int) staRt.getElapsedMillis());
                return staRt.getReports();
            } else {
                cpcHandler.obtainMessage(-3, 0, errorcode, null).sendToTarget();
                DebugLog.logVerbose("CPC analysis error:" + errorcode);
                return null;
            }
        } else {
            cpcHandler.obtainMessage(-2, 0, -1, null).sendToTarget();
            DebugLog.logVerbose("CPC analysis setData error");
            return null;
        }

    }

    /**
     * Bind the BandService if the kit mode is 2 or higher.
     */
    private void bindBandService() {
        // Below kit mode 2, BandService is skipped entirely and serviceConnectionBinder stays
        // null.
        if (SharePreference.getKitMode(getApplicationContext()) >= 2) {
            Intent serviceIntent = new Intent(this, BandService.class);
            // The service is started as well as bound, and bindService uses flags 0, which does
            // not create it, so BandService runs apart from this binding.
            startService(serviceIntent);

            DebugLog.logVerbose("Binding to the BandService...");
            bindService(serviceIntent, serviceConnection, 0);
        }
    }

    /**
     * 用來被Activity取得本Service對象的輔助類別。
     */
    public class LocalBinder extends Binder {
        /**
         * Returns a plain Service, so callers need a cast to ReportTestService to reach addRrData
         * and the analysis methods.
         */
        public Service getService() {
            return ReportTestService.this;
        }
    }
}
