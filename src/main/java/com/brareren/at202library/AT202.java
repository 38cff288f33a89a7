/*
 * Wraps a native sleep-detection engine. The static block loads the JNI library when the class is
 * first used, and the constructor obtains a native handle. Each public method passes that handle
 * and its arguments to one native function and returns the native result unchanged. Typical use is
 * to set the base time, add accelerometer samples, run detection, read the sleep and wake times,
 * then call release. The Java side does not enforce this order.
 */
package com.brareren.at202library;

public class AT202 {
    static {
        System.loadLibrary("at202_jni_0.1.0");
    }

    /**
     * Opaque native handle, set once by the constructor and passed as is to every native call;
     * release does not clear it.
     */
    private long handle;

    public AT202(){
        handle = jni_init_at202();
    }

    public int setDebugMode(boolean enable){
        return jni_enable_debug_mode(handle, enable);
    }

    public int setDebugLog(boolean enable){
        return jni_enable_debug_log(handle, enable);
    }

    public int setAccBasetime(double basetime){
        return jni_set_acc_basetime(handle, basetime);
    }

    public int addAccData(double time, double x, double y, double z) {
        return jni_add_acc_data(handle, time, x, y, z);
    }

    public int detectSleep(){
        return jni_sleep_detection(handle);
    }

    public double getSleepTime(){
        return jni_get_sleep_time(handle);
    }

    public double getWakeTime(){
        return jni_get_wake_time(handle);
    }

    public String getPairedWakeTime(){
        return jni_get_paired_wake_time(handle);
    }

    public String getBuildDate() {
        return jni_get_build_date(handle);
    }

    public String getVersionNumber(){
        return jni_get_version_number(handle);
    }

    public String getVersionName(){
        return jni_get_version_name(handle);
    }

    public void release(){
        jni_release_at202(handle);
    }

    native long jni_init_at202();

    native int jni_enable_debug_mode(long handle, boolean enable);

    native int jni_enable_debug_log(long handle, boolean enable);

    native int jni_set_acc_basetime(long handle, double basetime);

    native int jni_add_acc_data(long handle, double time, double x, double y, double z);

    native int jni_sleep_detection(long handle);

    native double jni_get_sleep_time(long handle);

    native double jni_get_wake_time(long handle);

    native String jni_get_paired_wake_time(long handle);

    native String jni_get_build_date(long handle);

    native String jni_get_version_number(long handle);

    native String jni_get_version_name(long handle);

    native void jni_release_at202(long handle);
}
