// A plain stand-in for the Huawei wear SDK, which can't be had: the wear data service's interface.
package com.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The wear data service: a(callback) asks for the device status, a(start, end, callback) for the
 * heart-rate data or the sleep sample data of a span (times in ms), b(start, end, callback) for the
 * count of sleep samples. Answers come later through the callback.
 */
public interface a_2 extends IInterface {

    void a(com.a.a.a.b_2 callback) throws RemoteException;

    void a(long startTime, long endTime, com.a.a.a.b_2 callback) throws RemoteException;

    void a(long startTime, long endTime, com.a.a.a.a_2 callback) throws RemoteException;

    void b(long startTime, long endTime, com.a.a.a.a_2 callback) throws RemoteException;

    /** The service side (AIDL Stub): a wear data service extends it; a(IBinder) is asInterface. */
    abstract class a_3 extends Binder implements a_2 {
        static final String DESCRIPTOR = "com.a.a.a_2";

        /**
         * Unlike an AIDL-generated Stub, this class overrides no onTransact, so calls that come
         * through the binder from another process never reach the a and b methods.
         */
        public a_3() {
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
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            final IBinder remote = binder;
            return new a_2() {
                @Override
                public void a(com.a.a.a.b_2 callback) throws RemoteException {
                    throw new RemoteException("unknown wear service protocol");
                }

                @Override
                public void a(long startTime, long endTime, com.a.a.a.b_2 callback) throws RemoteException {
                    throw new RemoteException("unknown wear service protocol");
                }

                @Override
                public void a(long startTime, long endTime, com.a.a.a.a_2 callback) throws RemoteException {
                    throw new RemoteException("unknown wear service protocol");
                }

                @Override
                public void b(long startTime, long endTime, com.a.a.a.a_2 callback) throws RemoteException {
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
