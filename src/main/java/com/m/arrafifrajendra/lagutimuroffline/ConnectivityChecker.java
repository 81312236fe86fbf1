/*
 * Keeps a process-wide flag for whether the device has a network, updated from system broadcasts
 * and readable at any time without waiting.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Registered in the manifest for the system's connectivity reports; isAvailable answers from the
 * last one, and is true until a report says there is no connectivity.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile, so a read on any thread sees the last value onReceive wrote on the main thread.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is true only when there is no connectivity at all; when it is absent, the
        // network counts as available.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
