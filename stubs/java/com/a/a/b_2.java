// A plain stand-in for the Huawei wear SDK, which can't be had: the wear service's entry interface.
package com.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of the bound wear service: a(package, version) hands out the binder of the data
 * service (com.a.a.a_2).
 */
public interface b_2 extends IInterface {

    IBinder a(String packageName, int version) throws RemoteException;

    /** The service side (AIDL Stub): a wear service extends it; a(IBinder) is asInterface. */
    abstract class a_2 extends Binder implements b_2 {
        static final String DESCRIPTOR = "com.a.a.b_2";

        /**
         * Unlike an AIDL-generated Stub, this class overrides no onTransact, so a call from
         * another process never reaches a(packageName, version).
         */
        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The service object itself when the binder is one of these in this process. Another
         * binder speaks the real SDK's wire protocol, which this stand-in does not know: its proxy
         * fails every call with a RemoteException.
         */
        public static b_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof b_2) {
                return (b_2) local;
            }
            final IBinder remote = binder;
            return new b_2() {
                @Override
                public IBinder a(String packageName, int version) throws RemoteException {
                    throw new RemoteException("unknown wear service protocol");
                }

                @Override
                public IBinder asBinder() {
                    return remote;
                }
            };
        }
    }
}
