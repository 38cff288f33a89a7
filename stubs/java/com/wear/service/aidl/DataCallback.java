// A plain stand-in for the Huawei wear SDK, which can't be had: the sample data callback.
package com.wear.service.aidl;

import android.os.Binder;
import android.os.RemoteException;

/** Gets sample data in chunks: result code, chunk count, this chunk's index (from 0), chunk text. */
public interface DataCallback extends com.a.a.a.a_2 {

    void onData(int resCode, int maxCount, int cIndex, String data) throws RemoteException;

    abstract class Stub extends Binder implements DataCallback {
    }
}
