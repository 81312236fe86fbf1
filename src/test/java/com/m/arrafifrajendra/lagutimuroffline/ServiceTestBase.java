/*
 * Gives each test a freshly created AudioCacheService and a receiver that keeps every AudioCache
 * broadcast sent locally. Robolectric only records startService calls, so runStartedServices
 * drains that queue and drives each helper's onStartCommand itself. The await and received methods
 * idle the main looper first, so posted work and local broadcasts are delivered before a condition
 * is checked. Helper controllers are kept by class name and destroyed together with the service
 * after each test.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Creates an AudioCacheService, records the service's local broadcasts and plays Android's part
 * in starting the helper services that it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String PREFIX = "com.m.sampledev.lagutimuroffline.";
    /**
     * The counter is static and never reset, so names stay unique across all tests run in the same
     * process.
     */
    private static int fileNumber;
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name so that repeated starts of one helper reuse a single instance.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Shared by all helpers and only ever increased, so the first start gets 1 and each later
     * start gets the next number.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create runs only onCreate; onStartCommand runs later, when a test or runStartedServices
        // calls startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stopServices() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
    }

    /**
     * A name no other test uses, as the service keeps its maps in a static registry.
     */
    static String newFileName() {
        return "cache-" + (++fileNumber);
    }

    /**
     * Runs each service started so far with its intent, one instance per class as Android does.
     */
    void runStartedServices() throws Exception {
        // getNextStartedService removes each intent it returns. The loop keeps going while helpers
        // start further services, so those are run too.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> helper = helpers.get(name);
            if (helper == null) {
                helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                helpers.put(name, helper);
            }
            helper.withIntent(next).startCommand(0, ++startId);
            // Idling after each start delivers whatever that start posted before the next intent
            // is handled.
            ShadowLooper.idleMainLooper();
        }
    }

    void setConnectivity(boolean available) {
        // This is a global broadcast rather than a local one, with the no-connectivity extra set
        // to the inverse of available.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available));
        ShadowLooper.idleMainLooper();
    }

    Intent nextStarted(Class<?> serviceClass) {
        // Only peeks, so the intent stays queued; it also returns null when a different class is
        // at the head of the queue.
        Intent next = shadowOf(app).peekNextStartedService();
        return next != null && next.getComponent().getClassName().equals(serviceClass.getName()) ? next : null;
    }

    /**
     * Waits for background work to finish, delivering what it posts to the main thread.
     */
    void await(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 10 seconds, idling the main looper before each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * The last AudioCache broadcast of that action with an extra equal to about, or null.
     */
    Intent received(String action, String about) {
        // Idling first delivers any local broadcasts still pending to the recorder.
        ShadowLooper.idleMainLooper();
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                for (String extra : intent.getExtras().keySet()) {
                    // String.valueOf lets non-string extras match their text, e.g. a boolean true
                    // matches "true". Later matches overwrite earlier ones, so the last matching
                    // intent wins.
                    if (about.equals(String.valueOf(intent.getExtras().get(extra)))) {
                        found = intent;
                    }
                }
            }
        }
        return found;
    }
}
