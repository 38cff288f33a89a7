package com.ralsavik.tcmmodule.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A night's RR and accelerometer records turned into a sleep report through AT202 and CPC. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimeAnalyzerTest {
    private static final int START = 1_765_000_000;

    /** Eight hours of beats; the wearer moves before fallAsleep and after wakeUp (minutes). */
    static RecordSession night(int fallAsleep, int wakeUp) {
        RecordSession session = new RecordSession();
        List<RrSample> samples = new ArrayList<>();
        long ms = 0;
        int i = 0;
        while (ms < 8 * 3600_000L) {
            int minute = (int) (ms / 60_000);
            boolean moving = minute < fallAsleep || minute >= wakeUp;
            int rr = (moving ? 700 : 950) + (i % 7) * (moving ? 5 : 20);
            int wobble = moving ? (i % 2 == 0 ? 25 : -25) : 0;
            samples.add(new RrSample(rr, 2 + wobble, 5 - wobble, -60, 1000));
            if (i % 400 == 0) {
                session.addHeader(new RecordHeader(7, 0, START + (int) (ms / 1000), 0, 0));
            }
            ms += rr;
            i++;
        }
        session.addRrDataList(samples);
        return session;
    }

    private static SleepReportContent report(RecordSession night) {
        SleepTimeAnalyzer analyzer = new SleepTimeAnalyzer(0.001F, 1, 1);
        assertTrue(analyzer.analyzeRecord(night));
        assertTrue(analyzer.generateReports(false) > 0);
        return analyzer.getReports().get(0);
    }

    @Test
    public void theReportFollowsTheNight() {
        SleepReportContent early = report(night(40, 420));
        SleepReportContent late = report(night(100, 460));

        assertEquals(START + 40 * 60, early.sleepingTime, 15 * 60);
        assertEquals(START + 420 * 60, early.sleepOffTime, 15 * 60);
        assertEquals(START + 100 * 60, late.sleepingTime, 15 * 60);
        assertNotEquals(early.sleepReport.totalSlpTime, late.sleepReport.totalSlpTime);
        assertTrue(early.sleepStage.length() > 0);
    }
}
