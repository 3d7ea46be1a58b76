package com.rennono.CockatielSoundsOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's network state through the connectivity service.
 */
public final class ConnectivityChecker {

    /** The application context, set by AudioCacheService.onCreate. */
    static volatile Context context;

    private ConnectivityChecker() {
    }

    /**
     * Whether the active network is connected. False until a context is set.
     */
    static boolean isConnected() {
        Context appContext = context;
        ConnectivityManager manager = appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
