/*
 * Plays the system's part for services of the app's own package in Robolectric tests, by shadowing
 * ContextImpl. Starts and binds share one static registry: running holds the single instance per
 * component, bound records which components already ran onBind, and waiting queues binds until
 * their service exists. Creating and starting are posted to the main looper, so they happen only
 * when the test idles it. bindWaiting then delivers every queued bind whose service now runs. The
 * registry is cleared the first time a call sees a different application.
 */
package com.ralsavik.tcm.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test helper: plays the system's part in running the app's own services, which Robolectric leaves
 * to the test. As on a device, a started service is created on the main thread after the call
 * (onCreate, then onStartCommand); the first bind to it calls onBind, and the connection gets that
 * binder; a bind with flags 0 waits until the service runs; a bind to a service no installed app
 * has fails. Use with @Config(shadows = ServiceHost.class).
 */
@Implements(className = "android.app.ContextImpl")
public class ServiceHost extends ShadowContextImpl {
    /**
     * Compared by identity, so a new test's application clears the whole registry.
     */
    private static Application app;
    /**
     * One instance per component, filled by service() and read by bindWaiting and lastUnbind.
     */
    private static final Map<ComponentName, Service> running = new HashMap<>();
    /**
     * Components whose onBind already ran; later clients get the binder registered then, without
     * another onBind.
     */
    private static final List<ComponentName> bound = new ArrayList<>();
    /** Binds waiting for their service: {host, intent, connection}. */
    private static final List<Object[]> waiting = new ArrayList<>();
    /**
     * Never reset, so start ids keep rising across tests; the pre-increment makes the first start
     * 1.
     */
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        if (isAppService(intent)) {
            // Posted rather than run inline, so onCreate and onStartCommand wait until the looper
            // is idled. A second start reuses the instance and only calls onStartCommand again.
            new Handler(Looper.getMainLooper()).post(() -> {
                service(intent).onStartCommand(intent, 0, ++startId);
                // A start can satisfy binds made earlier with flags 0, which were queued until the
                // service existed.
                bindWaiting();
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // A foreign or component-less intent binds only if the package manager resolves it;
        // otherwise && skips the superclass call and false is returned.
        if (!isAppService(intent)) {
            return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null
                    && super.bindService(intent, connection, flags);
        }
        waiting.add(new Object[] {this, intent, connection});
        if (running.containsKey(intent.getComponent())) {
            bindWaiting();
        } else if ((flags & Context.BIND_AUTO_CREATE) != 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                service(intent);
                bindWaiting();
            });
        }
        // True even while the bind is still queued.
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Identity match on the connection object; a bind not yet delivered is dropped so a later
        // start never connects it.
        waiting.removeIf(bind -> bind[2] == connection);
        super.unbindService(connection);
    }

    private static boolean isAppService(Intent intent) {
        if (app != RuntimeEnvironment.getApplication()) {
            // a new test: the services of the last one are gone
            app = RuntimeEnvironment.getApplication();
            running.clear();
            bound.clear();
            waiting.clear();
        }
        ComponentName c = intent.getComponent();
        return c != null && c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The service of the intent, created if it does not run. */
    private static Service service(Intent intent) {
        ComponentName c = intent.getComponent();
        Service service = running.get(c);
        if (service == null) {
            try {
                // A missing class becomes IllegalStateException; a class that is no Service fails
                // asSubclass with ClassCastException.
                Class<? extends Service> type = Class.forName(c.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Stored before onCreate, so work that onCreate triggers finds this instance instead
            // of building a second.
            running.put(c, service);
            service.onCreate();
        }
        return service;
    }

    private static void bindWaiting() {
        // Iterates a copy because delivered entries are removed from waiting inside the loop.
        for (Object[] bind : new ArrayList<>(waiting)) {
            Intent intent = (Intent) bind[1];
            Service service = running.get(intent.getComponent());
            if (service != null) {
                waiting.remove(bind);
                if (!bound.contains(intent.getComponent())) {
                    bound.add(intent.getComponent());
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent().setComponent(intent.getComponent()), intent.getComponent(),
                            service.onBind(intent));
                }
                ((ServiceHost) bind[0]).bindNow(intent, (ServiceConnection) bind[2]);
            }
        }
    }

    /** What the system does when the last client bound to a running service of the type lets go of it. */
    public static void lastUnbind(Class<? extends Service> type) {
        // Throws NullPointerException if that service does not run; onUnbind gets an intent
        // holding only the component.
        running.get(new ComponentName(app, type)).onUnbind(new Intent(app, type));
    }

    private void bindNow(Intent intent, ServiceConnection connection) {
        // Flags 0 because the service already runs; the superclass hands the binder registered in
        // bindWaiting to the connection.
        super.bindService(intent, connection, 0);
    }

}
