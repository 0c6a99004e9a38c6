/*
 * Static helpers that query ConnectivityManager through a context stored once by setContext; every
 * check fetches the active network afresh, so the result reflects the moment of the call.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks on the active network, through the application context that
 * AudioCacheService.onCreate sets.
 */
final class NetworkUtils {
    /**
     * Must be set through setContext before any check runs, or manager() fails with a
     * NullPointerException.
     */
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return whether the active network is connected.
     */
    static boolean isOnline() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * @return whether there is an active network that can be used (connected or connecting).
     */
    static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return (info != null) && info.isAvailable();
    }

    /**
     * @return whether queued files may be downloaded, which needs a connected network.
     */
    static boolean isDownloadAllowed() {
        // Downloading is gated on a connected network, not merely an available one.
        return isOnline();
    }
}
