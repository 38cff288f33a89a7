/*
 * Runs one analysis pass over a time window given in Unix seconds and appends the resulting report
 * content to the inherited reports list. addSleepData brackets the pass with initCpc and
 * releaseCpc and stores the pass duration in elapsedMillis. buildReport supplies a fallback report
 * that carries only encoded postures.
 */
package com.ralsavik.tcmmodule.analysis;

import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.analysis.models.SleepReport;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SleepReportBuilder extends SleepTimeAnalyzer {
    public SleepReportBuilder(float t_base, int separateMinHr, int separateMaxHr) {
        super(t_base, separateMinHr, separateMaxHr);
    }

    public int addSleepData(boolean gen_log, int fromTime, int toTime) {
        this.elapsedMillis = System.currentTimeMillis();
        this.initCpc();
        // Return 0 builds full content from the postures left by the pass, and 1 falls back to the
        // placeholder report. -255 is only logged.
        int ret = this.runCpc(fromTime, toTime);
        if(ret == 0) {
            if(gen_log) {
                this.setReportFileName((long)fromTime);
                this.saveSleepLog(this.reportFileName, this.buildReportText(this.postures));
            }

            SleepReportContent report = this.buildReportContent(this.postures);
            if(report != null) {
                this.reports.add(report);
            }
        }

        int segment_secs;
        // The fallback needs more than 60 seconds of data; for a 3600 second window it asks for 60
        // minutes of postures.
        if(ret == 1 && (segment_secs = toTime - fromTime) > 60) {
            this.postures = this.getPostureRange(segment_secs / 60);
            SleepReportContent report = this.buildReport(fromTime, toTime, this.postures);
            if(report != null) {
                this.reports.add(report);
            }
        } else if(ret == -255) {
            DebugLog.logVerbose("CPC SDK Add data error");
        }

        // Reached on every return code, so each initCpc is paired with a release.
        this.releaseCpc();
        this.elapsedMillis = System.currentTimeMillis() - this.elapsedMillis;
        return ret;
    }

    public SleepReportContent buildReport(int fromTime, int toTime, List<OrientationDetector.Orientation> postures) {
        int generated_time = DateUtils.currentUnixTime();
        SleepReport sr = new SleepReport(0.0F, 0.0F, 0.0F, 0L, 0.0F, 0.0F, 0, 0, 0, 0, 0.0F);
        // The date of the window end comes from its seconds times 1000 and is formatted in the JVM
        // default time zone.
        String report_date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date((long)toTime * 1000L));
        SleepReportContent content = new SleepReportContent(generated_time, report_date, fromTime, toTime, sr, "", 0);
        content.setPostures(PostureCodec.encodePostureList(postures));
        return content;
    }
}
