/*
 * Wraps a native sleep-analysis engine behind a handle obtained in the constructor from a time
 * limit and two segment lengths. Setters supply base times and bed and sleep times, and
 * addPtAndAmp and addAct add samples. startAnalysis runs over a block range, the getters read its
 * figures, and release frees the engine. Every method forwards the handle to one native function,
 * except getDeepSleepPercent, which computes its result in Java from two native values.
 */
package com.brareren.cpclibrary;

public class CPC {
    static {
        System.loadLibrary("cpc_jni_1.1.1");
    }

    /**
     * Starts at 0 and is replaced by whatever the constructor's native init returns; every method
     * sends this value to native code.
     */
    private long handle = 0;

    /**
     * astrictTime is a float here but the native init declares a double, so Java widens it on the
     * call.
     */
    public CPC(float astrictTime, int segmentLength, int segmentLengthAcl){
        handle = jni_init_cpc(astrictTime, segmentLength, segmentLengthAcl);
    }

    public int setDebugMode(boolean enable){
        return jni_enable_debug_mode(handle, enable);
    }

    public int setDebugLog(boolean enable){
        return jni_enable_debug_log(handle, enable);
    }

    public int setActBasetime(double basetime){
        return jni_set_act_basetime(handle, basetime);
    }

    public int setRrBasetime(double basetime){
        return jni_set_rr_basetime(handle, basetime);
    }

    public int setGoBedTime(double time){
        return jni_set_go_bed_time(handle, time);
    }

    public int setSleepingTime(double time){
        return jni_set_sleeping_time(handle, time);
    }

    public int setOutBedTime(double time){
        return jni_set_out_bed_time(handle, time);
    }

    public int setSleepingOffTime(double time){
        return jni_set_sleeping_off_time(handle, time);
    }

    /**
     * The float amp is widened to the double the native function declares; pt is passed unchanged.
     */
    public int addPtAndAmp(double pt, float amp){
        return jni_add_pt_and_amp(handle, pt, amp);
    }

    public int addAct(int act){
        return jni_add_act(handle, act);
    }

    /**
     * Both block indexes go to native code as doubles without any check on their order or range.
     */
    public int startAnalysis(double startBlockIndex, double endBlockIndex){
        return jni_start_analysis(handle, startBlockIndex, endBlockIndex);
    }

    public float getWsqi(){
        return jni_get_WSQI(handle);
    }

    public float getSleepTotalTime(){
        return jni_get_sleep_total_time(handle);
    }

    public float getDeepSleepTime(){
        return jni_get_deep_sleep_time(handle);
    }

    public float getDeepSleepPercent(){
        // Reads total sleep once, then expresses deep sleep as a percentage of it: with a total of
        // 400 and deep sleep of 100 the result is 100 * 100 / 400 = 25. A total of exactly 0
        // returns 0 rather than dividing, which in float arithmetic would give infinity or NaN.
        float tst = jni_get_sleep_total_time(handle);
        return tst != 0 ? jni_get_deep_sleep_time(handle) * 100 / tst : 0;
    }

    public float getDeepSleepSegment() {
        return jni_get_deep_sleep_segment(handle);
    }

    public float getSleepRem(){
        return jni_get_sleep_REM(handle);
    }

    public float getSleepShallow(){
        return jni_get_sleep_shallow(handle);
    }

    public float getSleepLatency(){
        return jni_get_sleep_latency(handle);
    }

    public float getSleepEffect(){
        return jni_get_sleep_effect(handle);
    }

    public float getWrdi(){
        return jni_get_WRDI(handle);
    }

    public float getDqty(){
        return jni_get_DQTY(handle);
    }

    public double getGoBedTime(){
        return jni_get_go_bed_time(handle);
    }

    public String getSleepingStage(){
        return jni_get_sleeping_stage(handle);
    }

    /**
     * Hands the handle to native release; the field keeps its value afterwards.
     */
    public void release(){
        jni_release_cpc(handle);
    }

    native long jni_init_cpc(double astrictTime, int segmentLength, int segmentLengthAcl);

    native int jni_enable_debug_mode(long handle, boolean enable);

    native int jni_enable_debug_log(long handle, boolean enable);

    native int jni_set_act_basetime(long handle, double basetime);

    native int jni_set_rr_basetime(long handle, double basetime);

    native int jni_set_go_bed_time(long handle, double time);

    native int jni_set_sleeping_time(long handle, double time);

    native int jni_set_out_bed_time(long handle, double time);

    native int jni_set_sleeping_off_time(long handle, double time);

    native int jni_add_pt_and_amp(long handle, double absLocation, double amplitude);

    native int jni_add_act(long handle, int count);

    native int jni_start_analysis(long handle, double startBlockIndex, double endBlockIndex);

    native float jni_get_WSQI(long handle);

    native float jni_get_sleep_total_time(long handle);

    native float jni_get_deep_sleep_time(long handle);

    native float jni_get_deep_sleep_segment(long handle);

    native float jni_get_sleep_REM(long handle);

    native float jni_get_sleep_shallow(long handle);

    native float jni_get_sleep_latency(long handle);

    native float jni_get_sleep_effect(long handle);

    native float jni_get_WRDI(long handle);

    native float jni_get_DQTY(long handle);

    native double jni_get_go_bed_time(long handle);

    native String jni_get_sleeping_stage(long handle);

    native void jni_release_cpc(long handle);
}
