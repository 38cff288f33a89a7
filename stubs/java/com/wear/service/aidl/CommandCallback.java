// A plain stand-in for the Huawei wear SDK, which can't be had: the command result callback.
package com.wear.service.aidl;

import android.os.Binder;
import android.os.RemoteException;

/** Gets a command's result code (0 = ok) and its JSON answer. */
public interface CommandCallback extends com.a.a.a.b_2 {

    void onResult(int resCode, String result) throws RemoteException;

    abstract class Stub extends Binder implements CommandCallback {
    }
}
