/*
 * Answers whether the device has a connected active network, using a Context kept in a static
 * field; every check returns false until setContext is called.
 */
package com.rennono.RatSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Static network checks; AudioCacheService hands it a Context in onCreate. */
final class ConnectivityUtils {
    private static volatile Context context;

    private ConnectivityUtils() {
    }

    static void setContext(Context ctx) {
        // Only the application context is stored, so a shorter-lived Context passed in is not held
        // by this static field.
        context = ctx.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    /** False until a Context has been handed in. */
    static boolean isAvailable() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app has no download settings, so downloading is allowed whenever the network is. */
    static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
