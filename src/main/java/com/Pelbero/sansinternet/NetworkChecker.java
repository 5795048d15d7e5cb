package com.Pelbero.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the audio cache. Callers pass no Context, so the application is looked up.
 */
public class NetworkChecker {
    /**
     * True while a network connection is up.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Whether the cached files on disk may be checked; only while connected.
     */
    public static boolean canUseCachedFiles() {
        return isAvailable();
    }

    /**
     * Whether queued downloads may be restarted without asking: only on an unmetered connection.
     */
    public static boolean canDownload() {
        // A metered network, such as mobile data, is connected but still answers false here.
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        // Looked up on every call rather than kept, since callers hand in no Context.
        return (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The running application, which the platform has no public static getter for.
     */
    static Context appContext() {
        try {
            // A hidden platform method reached by reflection; any lookup failure surfaces as
            // IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
