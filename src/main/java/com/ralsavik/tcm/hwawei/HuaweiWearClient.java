/*
 * Binds to an external Android service and forwards data requests to it. Both constructors start
 * the bind at once. When the service connects, connection's onServiceConnected turns the returned
 * binder into remoteService, reports the outcome to the optional StatusListener and, when
 * hrDataType is set, calls queryDeviceStatus. Each request method calls remoteService with the
 * stored hrDataType or sampleType and returns a status code: 0 when the call returned, -1 when not
 * connected, -2 on SecurityException and -3 on RemoteException. onServiceDisconnected clears
 * remoteService, so later requests return -1 until a new bind connects.
 */
package com.ralsavik.tcm.hwawei;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralsavik.tcmmodule.util.Logger;

public class HuaweiWearClient {

    private final Context context;
    private final com.a.a.a.b_2 hrDataType;
    private final com.a.a.a.a_2 sampleType;
    private com.a.a.a_2 remoteService = null;
    private StatusListener statusListener;

    public interface StatusListener {
        void onStatusChanged(boolean bindSuccess);
    }

    public HuaweiWearClient(Context context, com.a.a.a.b_2 hrDataType, com.a.a.a.a_2 sampleType) {
        this.context = context;
        this.hrDataType = hrDataType;
        this.sampleType = sampleType;
        // connection is a field initializer, so it is already set when the constructor binds. The
        // logged value only says whether bindService accepted the request, not whether the service
        // has connected.
        Logger.logDebug("Bind To Huawei AIDL:" + bindWearService());
    }

    public HuaweiWearClient(Context context, com.a.a.a.b_2 hrDataType, com.a.a.a.a_2 sampleType, StatusListener listener) {
        this.context = context;
        this.hrDataType = hrDataType;
        this.sampleType = sampleType;
        // The listener is stored before binding so that it is in place when onServiceConnected
        // arrives.
        this.statusListener = listener;
        Logger.logDebug("Bind To Huawei AIDL:" + bindWearService());
    }


    public boolean bindWearService() {

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.bone",
                "com.huawei.hwcommonservice.HWWearCommonService"));
        intent.putExtras(new Bundle());
        // Starts the service as well as binding to it; BIND_AUTO_CREATE creates it if it is not
        // running.
        context.startService(intent);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindWearService() {
        try {
            // Android throws IllegalArgumentException when unbinding a connection that is not
            // bound; any exception here is dropped.
            context.unbindService(connection);
        } catch (Exception e) {
            //ignore exception
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.logDebug("onServiceConnected");

            com.a.a.b_2 service = com.a.a.b_2.a_2.a(binder);

            try {
                // A RemoteException here is only printed, and the listener is not told in that
                // case.
                remoteService = com.a.a.a_2.a_3.a(service.a("com.ralsavik.tcm", 1));
                if (remoteService != null) {
                    if(statusListener != null){
                        statusListener.onStatusChanged(true);
                    }
                    // Without hrDataType the status query is skipped.
                    if (hrDataType != null)
                        queryDeviceStatus();
                } else {
                    Logger.logDebug("Fail to get Huawei Service");
                    if(statusListener != null){
                        statusListener.onStatusChanged(false);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.logDebug("onServiceDisconnected");
            // Requests return -1 until onServiceConnected sets this again.
            remoteService = null;
        }
    };

    public int queryDeviceStatus() {
        Logger.logDebug("getWearableDeviceStatus");
        if (remoteService != null) {
            try {
                remoteService.a(hrDataType);
                Logger.logDebug("getWearableDeviceStatus" + " success");
                // 0 only means the remote call returned without throwing; no data comes back
                // through this method.
                return 0;
            } catch (SecurityException e) {
                e.printStackTrace();
                Logger.logDebug("SecurityException");
                return -2;
            } catch (RemoteException e) {
                e.printStackTrace();
                Logger.logDebug("RemoteException");
                return -3;
            }
        } else {
            Logger.logDebug("mService == null");
        }
        // Only the not-connected path rebinds; after an exception the method has already returned.
        bindWearService();
        return -1;
    }

    public int requestHrData(long startTime, long endTime) {

        Logger.logDebug("Call HuaweiWearAIDL getHrData");
        if (remoteService != null) {
            try {
                remoteService.a(startTime, endTime, hrDataType);
                Logger.logDebug("getHrData startTime:" + startTime + ",endTime:" + endTime);

                return 0;
            } catch (SecurityException e) {
                e.printStackTrace();
                return -2;
            } catch (RemoteException e) {
                e.printStackTrace();
                return -3;
            }
        }

        return -1;
    }

    public int requestSampleData(long startTime, long endTime) {

        if (remoteService != null) {
            try {
                remoteService.a(startTime, endTime, sampleType);
                return 0;
            } catch (SecurityException e) {
                e.printStackTrace();
                return -2;
            } catch (RemoteException e) {
                e.printStackTrace();
                return -3;
            }
        }

        return -1;
    }

    public int requestSampleCount(long startTime, long endTime) {

        if (remoteService != null) {
            try {
                remoteService.b(startTime, endTime, sampleType);
                return 0;
            } catch (DeadObjectException e) {
                e.printStackTrace();
                return -3;
            } catch (SecurityException e) {
                e.printStackTrace();
                return -2;
            } catch (RemoteException e) {
                e.printStackTrace();
                return -3;
            }
        }

        return -1;
    }
}
