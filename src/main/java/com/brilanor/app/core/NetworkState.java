/*
 * Answers two questions about the active network, taken from ConnectivityManager's
 * NetworkCapabilities: whether it offers internet, and whether Android has also validated that
 * internet. Both methods return false for a null context, a missing service, no active network,
 * absent capabilities or any thrown Throwable, so callers always get a boolean and never an
 * exception.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkState {

    private NetworkState() {}

    /**
     * Returns true only when the active network has internet capability that Android has
     * validated. Any failure returns false.
     */
    public static boolean hasValidatedInternet(Context context) {
        if (context == null) return false;
        try {
            // getSystemService(Class) and getActiveNetwork need API level 23 or later.
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            if (manager == null) return false;
            Network network = manager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Both capabilities must be present. A network that is still being checked, or is held
            // behind a captive portal, has INTERNET without VALIDATED.
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true when the active network reports internet capability, validated or not.
     */
    public static boolean hasInternetCapability(Context context) {
        // Unlike hasValidatedInternet, this also returns true for a network that has not passed
        // validation.
        if (context == null) return false;
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            if (manager == null) return false;
            Network network = manager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
