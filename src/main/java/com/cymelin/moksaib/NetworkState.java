/*
 * Answers connectivity questions statically from ConnectivityManager's active network, using a
 * Context stored once by init().
 */
package com.cymelin.moksaib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, read from ConnectivityManager through the application context handed
 * over by AudioCacheService.onCreate. Until then both questions answer true.
 */
public final class NetworkState {
    /**
     * volatile, so a context set on one thread is seen by callers on other threads.
     */
    private static volatile Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller itself.
        NetworkState.context = context.getApplicationContext();
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        if (context == null) return true;

        NetworkInfo info = activeNetwork();

        return info != null && info.isConnected();
    }

    /** The active network is Wi-Fi. */
    public static boolean isWifi() {
        if (context == null) return true;

        NetworkInfo info = activeNetwork();

        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no active network, and both checks turn
        // that into false.
        return manager.getActiveNetworkInfo();
    }
}
