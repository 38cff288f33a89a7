/*
 * Wraps one TCM handle and tracks which inputs have been fed to it. Callers feed motion data and
 * stress/relax models, optionally time-frequency features, then call computeResult. The string
 * getters read the handle's results only after some computeResult call returned 0.
 */
package com.ralsavik.tcmmodule.analysis;

import com.brareren.tcmlibrary.TCM;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.at202.util.DebugLog;

import java.util.List;
import java.util.Queue;

/**
 * A session for TCM.
 * Use <code>release()</code> to end the session; it cannot be used after that.
 */
public class TcmSession {

    /**
     * One handle is kept for the whole life of the session. release() releases it but never
     * replaces it.
     */
    private TCM handle;

    /**
     * resultReady stays true after a 0 result until release; the other flags record the inputs fed
     * since the last analysis.
     */
    private boolean resultReady;
    private boolean hasMotionData;
    private boolean hasQueueData;
    private boolean hasStressData;

    /**
     * release() runs before the handle exists, so the first call only clears the flags.
     */
    public TcmSession() {
        release();
        handle = new TCM();
        handle.setDebugMode(false);
        handle.setDebugLog(false);
    }

    public void release() {
        hasMotionData = false;
        hasQueueData  = false;
        hasStressData = false;
        resultReady = false;
        if (handle != null) {
            handle.release();
        }
    }

    /**
     * motionRaw and rrQueue are paired by index, so rrQueue needs at least motionRaw.length
     * entries, and motionRaw must be non-empty for the final log. iAdd sums the return values of
     * addRtime only for that log.
     */
    public void feedMotion(double[] motionRaw, List<RrSample> rrQueue) {
        int iAdd = 0;
        for (int i = 0; i < motionRaw.length; i++) {
            iAdd += handle.addRtime(motionRaw[i]);
            handle.addAcc(rrQueue.get(i).x, rrQueue.get(i).y, rrQueue.get(i).z);
        }
        hasMotionData = true;
        DebugLog.logVerbose("iAdd:" + iAdd + ",Latest sum = " + motionRaw[motionRaw.length - 1]);
    }

    /**
     * An empty queue leaves hasQueueData unchanged.
     */
    public void feedQueue(Queue<double[]> timeFreqQueue) {
        if (timeFreqQueue.size() > 0) {
            for (double[] data : timeFreqQueue)
                handle.addFeature(data[0], data[1], data[2], data[3]);
            hasQueueData = true;
        }
    }

    /**
     * Once both arrays are non-empty, each needs at least four entries; if either is empty,
     * nothing is fed.
     */
    public void feedStressRelax(double[] stressDis, double[] relaxDis) {
        if (stressDis.length > 0 && relaxDis.length > 0) {
            DebugLog.logVerbose("stress:" + stressDis[0] + "," + stressDis[1] + "," + stressDis[2] + "," + stressDis[3]);
            DebugLog.logVerbose("relax:" + relaxDis[0] + "," + relaxDis[1] + "," + relaxDis[2] + "," + relaxDis[3]);
            handle.addStressModel(stressDis[0], stressDis[1], stressDis[2], stressDis[3]);
            handle.addRelaxModel(relaxDis[0], relaxDis[1], relaxDis[2], relaxDis[3]);
            hasStressData = true;
        }
    }

    /**
     * Returns -1 without calling the handle unless both motion and stress data were fed; queue
     * data is optional. After an analysis every input flag is cleared whatever the result, so the
     * next call needs fresh motion and stress data.
     */
    public int computeResult() {
        if (hasMotionData && hasStressData) {
            int ret = handle.analysisResult();
            if (ret == 0) {
                resultReady = true;
            }
            hasMotionData = false;
            hasStressData = false;
            hasQueueData  = false;
            return ret;
        }
        return -1;
    }

    /**
     * The result getters return an empty string until some computeResult call has returned 0.
     */
    public String getStressModelResult() {
        if (resultReady) {
            return handle.getStressModelResult();
        }
        return "";
    }

    public String getRelaxModelResult() {
        if (resultReady) {
            return handle.getRelaxModelResult();
        }
        return "";
    }

    public String getFeatureResult() {
        if (resultReady) {
            return handle.getFeatureResult();
        }
        return "";
    }

    public String getScoreResult() {
        if (resultReady) {
            return handle.getScoreResult();
        }
        return "";
    }
}
