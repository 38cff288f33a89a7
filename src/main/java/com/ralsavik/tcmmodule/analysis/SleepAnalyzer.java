/*
 * Drives a CPC sleep scorer over one recorded RR session and turns its results into a text summary
 * saved to an external file and a SleepReportContent. Calls must run in order: process sets base
 * times, sleep start and end and bed times, then feeds every RR sample with its motion and
 * amplitude; finish runs the scorer's analysis and on success appends the summary; getReport then
 * reads the scorer's results. Posture is sampled once per elapsed minute of cumulative RR time and
 * shared by the summary and the report. The dataReady and reportSaved flags gate finish and
 * getReport.
 */
package com.ralsavik.tcmmodule.analysis;

import com.brareren.cpclibrary.CPC;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.at202.sample.OrientationDetector.Orientation;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.analysis.models.SleepReport;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.util.DateOffsets;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SleepAnalyzer {
    private CPC scorer;
    /**
     * dataReady is set by processRecord and cleared by finish; reportSaved is set only when the
     * scorer's analysis returns 0.
     */
    private boolean dataReady, stageReady, reportSaved;
    /**
     * One orientation per whole minute of cumulative RR time; its size also drives logMinute.
     */
    private List<Orientation> postures;
    private String fileName;

    /**
     * Unix seconds: sleepStart and sleepEnd are the values passed to the scorer, dataEnd is the
     * record start plus the total RR duration.
     */
    private double sleepStart, sleepEnd, dataEnd;
    private int skipMinutes;    // gobed.. sleep start..

    private long analysisTimeMs;

    /**
     * Cumulative millisecond times at which postures were taken, one per line.
     */
    private StringBuilder epochLog = new StringBuilder();

    public SleepAnalyzer(float tmzDiff, int gmtOffset, int daySavingMinutes) {
        scorer = new CPC(tmzDiff, gmtOffset, daySavingMinutes);
        scorer.setDebugMode(false);
        scorer.setDebugLog(false);

        dataReady = false;
        stageReady = false;
        reportSaved = false;
        skipMinutes = 0;
        postures = new ArrayList<>();
    }

    private int classifyEpoch(double minuteStamp) {
        // Sets the activity base time first and stops at its first non-zero result; otherwise
        // returns the RR base time result.
        int ret = scorer.setActBasetime(minuteStamp);
        if (ret != 0)
            return ret;

        ret = scorer.setRrBasetime(minuteStamp);

        return ret;
    }

    public String getSleepDate() {
        String dateStr = "";

        if (sleepStart != 0) {
            Date sleepStartDate = new Date((long) sleepStart * 1000);
            // Before 05:00 in the device's default time zone the night counts for the previous
            // day, e.g. sleep at 01:30 on the 10th gives the 9th, and 23:00 on the 9th also gives
            // the 9th.
            if (sleepStartDate.getHours() >= 5) {
                // Past 5:00 AM
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                dateStr = sdf.format(sleepStartDate);
            } else {
                // Before 5:00 AM
                Date altDate = DateOffsets.shiftDays(sleepStartDate, -1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                dateStr = sdf.format(altDate);
            }
        }

        return dateStr;
    }

    private int markSleepStart(double minuteStamp) {
        int ret = -1;
        // A zero stamp is never passed to the scorer, leaves sleepStart unchanged and returns -1.
        if (minuteStamp != 0) {
            ret = scorer.setSleepingTime(minuteStamp);
            sleepStart = minuteStamp;
        }

        DebugLog.log("sleepStartTime:" + sleepStart + ",ret:" + ret);
        return ret;
    }

    private int markSleepEnd(double minuteStamp) {
        int ret = -1;
        if (minuteStamp != 0) {
            ret = scorer.setSleepingOffTime(minuteStamp);
            sleepEnd = minuteStamp;
        }

        DebugLog.log("sleepEndTime:" + sleepEnd + ",ret:" + ret);
        return ret;
    }

    private void processRecord(RecordSession rtRecord) {
        if (rtRecord.getRrList().size() > 0) {
            RecordHeader rtrrHeader = rtRecord.getHeaderList().get(0);
            float totalXms = 0f;
            List<Float> mseconds = new ArrayList<>();
            for (RrSample data : rtRecord.getRrList()) {
                totalXms += data.rr;
                mseconds.add(totalXms);
                // ** Posture Data ** //
                if (logMinute((int) totalXms)) {
                    Orientation position = OrientationDetector.detectOrientation(data.x, data.y, data.z);
                    postures.add(position);
                }
            }
            feedScorer(mseconds, rtRecord.getRrList());

            // The header start is in seconds and the RR sum in milliseconds, hence the division.
            dataEnd = rtrrHeader.startTime + totalXms/1000;
            dataReady = true;
        }
    }

    private boolean logMinute(int currentTime) {
        // True when the running total reaches one more whole minute than postures taken, e.g. with
        // 2 postures it needs at least 180000 ms; since the caller adds a posture on each true,
        // one long RR crossing two minutes is caught up on the next sample.
        if (currentTime/60000 >= postures.size()+1) {
            // 1 minute past
            epochLog.append(currentTime + "\n");
            return true;
        }

        return false;
    }

    private void feedScorer(List<Float> mseconds, List<RrSample> rtRRData) {
        for (int i=0; i<rtRRData.size(); i++) {
            // Each sample's z value goes in as activity before its cumulative time and amplitude,
            // which are fed again for as long as the scorer returns 26.
            scorer.addAct(rtRRData.get(i).z);

            // Feed the same sample again while the scorer returns 26.
            while (scorer.addPtAndAmp(mseconds.get(i), rtRRData.get(i).amp) == 26) {
            }
        }
    }
    private void setFileName(long recordStartTime) {
        Date startTime = new Date(recordStartTime*1000);    //in milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd[HH-mm]");
        // Dest File Name like 2015_06_09[22-12]_SlpRpt.txt
        fileName = sdf.format(startTime) + "_SlpRpt.txt";
    }

    public void process(double startTime, double endTime, RecordSession rtRecord) {
        analysisTimeMs = System.currentTimeMillis();

        RecordHeader rtrrHeader = rtRecord.getHeaderList().get(0);
        classifyEpoch(rtrrHeader.startTime);

        // Sleep start is the record start when the requested start is earlier, otherwise the
        // requested start, with skipMinutes as the whole minutes between them; the cast applies to
        // the difference first, so 1830.5 s gives 1830 / 60 = 30.
        if (startTime < rtrrHeader.startTime) {
            markSleepStart(rtrrHeader.startTime);
        } else {
            skipMinutes = (int) (startTime - rtrrHeader.startTime) / 60;
            markSleepStart(startTime);
        }
        // Go-to-bed time is the record start, whatever start was requested.
        scorer.setGoBedTime(rtrrHeader.startTime);

        // An end at or before sleep start is not marked, so sleepEnd keeps its earlier value, zero
        // on a new analyzer.
        if (sleepStart < endTime) {
            markSleepEnd(endTime);
        }

        scorer.setOutBedTime(endTime);

        processRecord(rtRecord);

        // After feeding, an end later than the data is pulled back to the data's end.
        if (sleepEnd > dataEnd) {
            DebugLog.log("reset sleepEndTime:" + sleepEnd + ",dataEndTime:" + dataEnd);
            markSleepEnd(dataEnd);  // reset sleepEndTime;
        }

        setFileName(rtrrHeader.startTime);
    }

    public int finish() {
        if (dataReady) {
            // The data end is passed as both analysis arguments.
            int ret = scorer.startAnalysis(dataEnd, dataEnd);
            if (ret == 0) {
                reportSaved = true;
                saveReport(fileName, buildSummary());
            }

            analysisTimeMs = System.currentTimeMillis() - analysisTimeMs;

            // Clearing the flag makes a second finish return -1 without running another analysis.
            dataReady = false;
            return ret;
        } else
            return -1;
    }

    // in ms unit;
    public long getAnalysisTime() {
        return analysisTimeMs;
    }

    /**
     * Appends, so another analysis of a record starting in the same minute adds to the same file.
     */
    private void saveReport(String fileName, String data) {
        // Save Sleep Phase Report, only
        FileUtils.appendTextToExternalFile("/AT202/sleep", fileName, data);
    }

    public SleepReportContent getReport() {
        // Null unless finish succeeded; the scorer's results are read afresh on each call.
        if (reportSaved) {
            int timestamp = DateUtils.currentUnixTime();

            SleepReport report = new SleepReport(scorer.getDqty(), scorer.getWsqi(), scorer.getWrdi(),
                    (long) scorer.getGoBedTime(), scorer.getSleepLatency(),
                    scorer.getSleepEffect(), (int) scorer.getSleepTotalTime(), (int) scorer.getDeepSleepTime(), (int) scorer.getSleepRem(),
                    (int) scorer.getSleepShallow(), scorer.getDeepSleepSegment());

            String phase = scorer.getSleepingStage();

            // Sleep start and end seconds are cast to int; the last argument is passed as 0.
            SleepReportContent content = new SleepReportContent(timestamp, getSleepDate(), (int)sleepStart, (int)sleepEnd,
                    report, phase, 0);

            content.setPostures(buildPostureString());

            return content;
        } else
            return null;
    }

    private String buildSummary() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd HH:mm");
        String startTime = sdf.format(new Date((long)sleepStart*1000));
        String endTime = sdf.format(new Date((long)sleepEnd*1000));
        return "SLPDUR : " + startTime + " - " + endTime + "\nDQTY : " + String.valueOf(scorer.getDqty()) + "\n" +
                "WSQI : " + String.valueOf(scorer.getWsqi()) + "\n" +
                "RDI : " + String.valueOf(scorer.getWrdi()) + "\n" +
                "GBT : " + String.valueOf(scorer.getGoBedTime()) + "\n" +
                "SL : " + String.valueOf(scorer.getSleepLatency()) + "\n" +
                "SE : " + String.valueOf(scorer.getSleepEffect()) + "\n" +
                "TST : " + String.valueOf(scorer.getSleepTotalTime()) + "\n" +
                "DST : " + String.valueOf(scorer.getDeepSleepTime()) + "\n" +
                "DSP : " + String.valueOf(scorer.getDeepSleepPercent()) + "\n" +
                "DSS : " + String.valueOf(scorer.getDeepSleepSegment()) + "\n" +
                "REM : " + String.valueOf(scorer.getSleepRem()) + "\n" +
                "SST : " + String.valueOf(scorer.getSleepShallow()) + "\n" +
                "Stage : " + scorer.getSleepingStage() + "\n" +
                "Posture : " + buildPostureString() + "\n";
    }

    private String buildPostureString() {
        DebugLog.log("posture data Len:" + postures.size());

        StringBuilder sb = new StringBuilder();
        // Needs at least one posture, which exists only once the record's RR time has reached a
        // full minute; the output is the enum ordinals joined by commas.
        sb.append(postures.get(0).ordinal());
        for (int i=1; i<postures.size(); i++)
            sb.append("," + String.valueOf(postures.get(i).ordinal()));

        return sb.toString();
    }
}
