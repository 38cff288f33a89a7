/*
 * Wraps a native analysis engine. It collects R times, accelerometer samples, feature rows and
 * stress and relax model inputs through the add methods, then runs analysisResult and exposes the
 * results as four strings. Every method forwards the handle obtained in the constructor, and int
 * and String results come straight from native code.
 */
package com.brareren.tcmlibrary;

public class TCM {
    /**
     * Native handle from jni_init_tcm, shared by every call; the Java code never checks or resets
     * it, even after release.
     */
    private long handle;

    static {
        System.loadLibrary("tcm_jni_0.1.0");
    }

    public TCM(){
        handle = jni_init_tcm();
    }

    public int setDebugMode(boolean enable){
        return jni_enable_debug_mode(handle, enable);
    }

    public int setDebugLog(boolean enable){
        return jni_enable_debug_log(handle, enable);
    }

    /**
     * Each call forwards one time value; nothing is buffered on the Java side, so the order of
     * calls is the order native code receives them.
     */
    public int addRtime(double time){
        return jni_add_rtime(handle, time);
    }

    public int addAcc(double x, double y, double z){
        return jni_add_acc(handle, x, y, z);
    }

    public int addFeature(double relax, double stress, double avgHR, double maxHR){
        return jni_add_feature(handle, relax, stress, avgHR, maxHR);
    }

    public int addStressModel(double lfhf, double rmssd, double sdnn, double avnn){
        return jni_add_stress_model(handle, lfhf, rmssd, sdnn, avnn);
    }

    public int addRelaxModel(double lfhf, double pns, double sns, double bpm){
        return jni_add_relax_model(handle, lfhf, pns, sns, bpm);
    }

    /**
     * Asks native code to analyse all inputs added so far; the feature, stress, relax and score
     * strings are then read through the getters below.
     */
    public int analysisResult(){
        return jni_analysis_result(handle);
    }

    public String getFeatureResult(){
        return jni_get_feature_result(handle);
    }

    public String getStressModelResult(){
        return jni_get_model_stress_result(handle);
    }

    public String getRelaxModelResult(){
        return jni_get_model_relax_result(handle);
    }

    public String getScoreResult(){
        return jni_get_score_result(handle);
    }

    public void release(){
        jni_release_tcm(handle);
    }

    native long jni_init_tcm();

    native int jni_enable_debug_mode(long handle, boolean enable);

    native int jni_enable_debug_log(long handle, boolean enable);

    native int jni_add_rtime(long handle, double time);

    native int jni_add_acc(long handle, double x, double y, double z);

    native int jni_add_feature(long handle, double relax, double stress, double avgHR, double maxHR);

    native int jni_add_stress_model(long handle, double lfhf, double rmssd, double sdnn, double avnn);

    native int jni_add_relax_model(long handle, double lfhf, double pns, double sns, double bpm);

    native int jni_analysis_result(long handle);

    native String jni_get_feature_result(long handle);

    native String jni_get_model_stress_result(long handle);

    native String jni_get_model_relax_result(long handle);

    native String jni_get_score_result(long handle);

    native void jni_release_tcm(long handle);
}
