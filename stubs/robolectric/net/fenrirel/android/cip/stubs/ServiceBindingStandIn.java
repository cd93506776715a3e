package net.fenrirel.android.cip.stubs;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Stand-in for the system's handling of the app's own services, which Robolectric leaves out: it
 * answers a bind with a null binder and creates no service. Here a bind to a service of the app's
 * manifest creates that service on the main thread (once, shared with {@link #start(Intent)}),
 * calls its onBind once per intent and hands that binder to onServiceConnected there; after the
 * last unbind a service that was not started is destroyed. A binder that a test sets for an
 * intent (ShadowApplication.setComponentNameAndServiceForBindService…) still goes first, and binds
 * to other packages are Robolectric's.
 */
@Implements(Instrumentation.class)
public class ServiceBindingStandIn extends ShadowInstrumentation {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ComponentName, Map<Intent.FilterComparison, IBinder>> binders = new HashMap<>();
    private final Set<ComponentName> started = new HashSet<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private int startId;

    /** The stand-in of the running test or start. */
    public static ServiceBindingStandIn get() {
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    /**
     * Starts the service of the intent's component as the system does on startService (the call
     * itself only records the intent under Robolectric): created once, then onStartCommand. Runs on
     * the main thread.
     */
    public Service start(Intent intent) {
        started.add(intent.getComponent());
        ServiceController<? extends Service> controller = running(intent.getComponent());
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return bindOwn(intent, connection, null) || super.bindService(intent, connection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return bindOwn(intent, connection, executor) || super.bindService(intent, flags, executor, connection);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        final ComponentName component;
        synchronized (connections) {
            component = connections.remove(connection);
        }
        if (component == null) {
            super.unbindService(connection);
            return;
        }
        main.post(() -> {
            synchronized (connections) {
                if (started.contains(component) || connections.containsValue(component)) {
                    return;
                }
            }
            ServiceController<? extends Service> controller = services.remove(component);
            Map<Intent.FilterComparison, IBinder> bound = binders.remove(component);
            if (controller != null) {
                if (bound != null) {
                    for (Intent.FilterComparison f : bound.keySet()) {
                        controller.get().onUnbind(f.getIntent());
                    }
                }
                controller.destroy();
            }
        });
    }

    private boolean bindOwn(Intent intent, ServiceConnection connection, Executor executor) {
        ServiceConnectionDataWrapper given = getServiceConnectionDataWrapper(intent);
        if (given.componentNameForBindService != null || given.binderForBindService != null) {
            return false;
        }
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return false;
        }
        ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        synchronized (connections) {
            connections.put(connection, component);
        }
        Intent bind = new Intent(intent);
        main.post(() -> {
            synchronized (connections) {
                if (!component.equals(connections.get(connection))) {
                    return; // unbound meanwhile
                }
            }
            Service service = running(component).get();
            Map<Intent.FilterComparison, IBinder> bound = binders.computeIfAbsent(component, c -> new HashMap<>());
            Intent.FilterComparison key = new Intent.FilterComparison(bind);
            if (!bound.containsKey(key)) {
                bound.put(key, service.onBind(bind));
            }
            IBinder binder = bound.get(key);
            if (executor != null) {
                executor.execute(() -> connection.onServiceConnected(component, binder));
            } else {
                connection.onServiceConnected(component, binder);
            }
        });
        return true;
    }

    /** The running service of the component, created on first use. */
    private ServiceController<? extends Service> running(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass(component.getClassName()), new Intent().setComponent(component));
            services.put(component, controller);
            controller.create();
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
