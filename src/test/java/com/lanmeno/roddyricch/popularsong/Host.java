package com.lanmeno.roddyricch.popularsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: external storage mounted, the real
 * AudioCacheService bound, every service the app starts run, and the loopers idled until nothing
 * is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * One instance per class name, so repeated starts of a service reach the same object, as they
     * would in a running process.
     */
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // A new process: Robolectric keeps these statics from one test to the next
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache is created before the binding is registered, so bindService hands out this
        // instance's binder.
        cache = service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(bindIntent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<S>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return (S) service;
    }

    /**
     * Runs each service started, and idles the main looper, until nothing happened for a while.
     */
    Host run() {
        // Returns after 30 quiet rounds in a row, each sleeping 20 ms (about 600 ms with nothing
        // to do), or after 20 s in all. Reaching the time limit does not fail anything.
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; (quiet < 30) && (System.currentTimeMillis() < end); ) {
            boolean busy = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                // Robolectric records bindService's intent as a started one: binding starts nothing
                if (!intent.filterEquals(bindIntent)) {
                    // Pre-increment, so the first start id is 1 and each later start gets a new
                    // one.
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
                // Draining the bind intent still counts as activity.
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Any activity resets the quiet count. Sleeping only on idle rounds gives background
            // threads time to post work.
            quiet = busy ? 0 : quiet + 1;
            if (!busy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return this;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) { filter.addAction(action); }
        // Broadcasts carrying the default category still match; those with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
        return received;
    }
}
