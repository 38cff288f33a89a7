/*
 * Creates an AccountAuthenticator in onCreate and gives its binder to the system's account
 * framework on bind; the system calls onCreate before onBind, so the field is set by then.
 */
package com.ralsavik.tcmmodule.managers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseAuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    public BaseAuthenticatorService() {
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
