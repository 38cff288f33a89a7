/*
 * Wraps the AT202 sleep analyser in a fixed sequence per batch: set a positive base time, feed
 * timestamped accelerometer samples pairwise, then run detectSleep once. analyzeRecord takes the
 * base time and samples from a RecordSession, while analyzeSegment takes them from its arguments.
 * Both work on the one AT202 instance, so its state builds up across calls until reset releases
 * it. m_hasData gates each detection run, and m_hdResult gates every getter so they read from the
 * analyser only after a successful detection.
 */
package com.ralsavik.tcmmodule.analysis;

import com.brareren.at202library.AT202;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.List;

/**
 * Getters return "" or 0 until detectSleep has succeeded once. After that m_hdResult stays true
 * until reset().
 */
public class SleepWakeDetector {
    /**
     * Created once in the constructor and never replaced; reset releases it, but later calls keep
     * using the same object.
     */
    private AT202 m_hdSleep;
    /**
     * Set by addData and cleared after every detection run, so each detection needs a fresh
     * addData first.
     */
    private boolean m_hasData;
    private boolean m_hdResult;
    /**
     * Holds the last positive base time; it stays 0 until addInterval receives a positive value.
     */
    private double m_lastTime;

    public SleepWakeDetector() {
        // This runs while m_hdSleep is still null, so the release branch is skipped on
        // construction.
        this.reset();
        this.m_hdSleep = new AT202();
        this.m_hdSleep.setDebugMode(false);
        this.m_hdSleep.setDebugLog(false);
    }

    /**
     * Clears the flags and releases the native instance but keeps the reference, so later calls
     * use the same AT202 object.
     */
    public void reset() {
        this.m_lastTime = 0.0D;
        this.m_hasData = false;
        this.m_hdResult = false;
        if(this.m_hdSleep != null) {
            this.m_hdSleep.release();
        }

    }

    /**
     * Only a positive time is passed on as the base time. Otherwise -1 is returned, and callers
     * stop before adding any samples.
     */
    private int addInterval(double unixtime) {
        int errCode = -1;
        if(unixtime > 0.0D) {
            this.m_lastTime = unixtime;
            // The analyser's own return code is passed through; both analyze methods treat
            // anything but 0 as failure and return -1.
            errCode = this.m_hdSleep.setAccBasetime(unixtime);
        }

        return errCode;
    }

    /**
     * Samples pair by index, so accArray needs at least timestamp.length entries. errCode is only
     * a sum used for the log line. An empty timestamp array fails at timestamp[timestamp.length -
     * 1].
     */
    public void addData(double[] timestamp, List<RrSample> accArray) {
        int errCode = 0;

        for(int errInfo = 0; errInfo < timestamp.length; ++errInfo) {
            // Each timestamp is paired with the list entry at the same index; list entries beyond
            // timestamp.length are ignored.
            errCode += this.m_hdSleep.addAccData(timestamp[errInfo], accArray.get(errInfo).x, accArray.get(errInfo).y, accArray.get(errInfo).z);
        }

        this.m_hasData = true;
        // The value logged as "Interval Sum" is just the last timestamp, e.g. 3600.0 when the
        // array ends with 3600.0.
        String message = "SleepTime Analysis Add Data Result:" + errCode + ", Interval Sum = " + timestamp[timestamp.length - 1];
        Logger.logDebug(message);
    }

    /**
     * The base time is the first header's startTime. It is used only when the RR list is
     * non-empty, and the header list must then be non-empty too. Returns -1 when no base time is
     * set; otherwise returns the detectSleep result.
     */
    public int analyzeRecord(RecordSession session, double[] timestamp) {
        int errCode = -1;
        // An empty RR list skips the base time and leaves errCode at -1, so the method returns -1
        // without adding data.
        if(session.getRrList().size() > 0) {
            errCode = this.addInterval(((RecordHeader)session.getHeaderList().get(0)).startTime);
        }

        if(errCode != 0) {
            return -1;
        } else {
            this.addData(timestamp, session.getRrList());
            if(this.m_lastTime > 0.0D && this.m_hasData) {
                // A 0 result unlocks all getters until reset; the code is returned either way.
                errCode = this.m_hdSleep.detectSleep();
                if(errCode == 0) {
                    this.m_hdResult = true;
                }

                Logger.logDebug(this.describe());
                // Once cleared, detection runs again only after addData has supplied new samples.
                this.m_hasData = false;
            }

            return errCode;
        }
    }

    public int analyzeSegment(int segementTime, List<RrSample> accArray, double[] timestamp) {
        int errCode = -1;
        // The int segment time is widened to double and used as the base time; 0 or less returns
        // -1 at once.
        errCode = this.addInterval((double)segementTime);
        if(errCode != 0) {
            return -1;
        } else {
            this.addData(timestamp, accArray);
            // Follows the same sequence as analyzeRecord, but gates on the segment time argument
            // instead of m_lastTime.
            if(segementTime > 0 && this.m_hasData) {
                errCode = this.m_hdSleep.detectSleep();
                if(errCode == 0) {
                    this.m_hdResult = true;
                }

                Logger.logDebug(this.describe());
                this.m_hasData = false;
            }

            return errCode;
        }
    }

    public String getBuildDate() {
        String buildDate = "";
        if(this.m_hdResult) {
            buildDate = this.m_hdSleep.getBuildDate();
        }

        return buildDate;
    }

    public String getVersionName() {
        String verName = "";
        if(this.m_hdResult) {
            verName = this.m_hdSleep.getVersionName();
        }

        return verName;
    }

    public String getVersionNo() {
        String verNo = "";
        if(this.m_hdResult) {
            verNo = this.m_hdSleep.getVersionNumber();
        }

        return verNo;
    }

    public double getSleepTime() {
        double sleepTime = 0.0D;
        if(this.m_hdResult) {
            sleepTime = this.m_hdSleep.getSleepTime();
        }

        return sleepTime;
    }

    public double getWakeTime() {
        double wakeTime = 0.0D;
        if(this.m_hdResult) {
            wakeTime = this.m_hdSleep.getWakeTime();
        }

        return wakeTime;
    }

    public String getPairedWakeTime() {
        String pairedWakeTime = "";
        if(this.m_hdResult) {
            pairedWakeTime = this.m_hdSleep.getPairedWakeTime();
        }

        return pairedWakeTime;
    }

    public String describe() {
        // Every getter checks m_hdResult, so before a successful detection this lists empty
        // strings and 0.0 values.
        return "Build Date : " + this.getBuildDate() + "\n" + "Ver Name : " + this.getVersionName() + "\n" + "Ver No. : " + this.getVersionNo() + "\n" + "SleepTime : " + this.getSleepTime() + "\n" + "WakeTime : " + this.getWakeTime() + "\n" + "PairedWakeTime : " + this.getPairedWakeTime();
    }
}
