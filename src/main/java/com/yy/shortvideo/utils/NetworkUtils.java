/*
 * Answers connectivity questions from the network that the ConnectivityManager reports as active.
 * Both public checks go through getActiveNetwork, and both read false when there is no manager or
 * no active network.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is the default, and the callers turn
        // that into false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
