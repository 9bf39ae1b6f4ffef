package com.Fenvovex.djlagugalau.kamudankenangan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online. isOnline takes no argument, so the application context
 * is handed over once, by AudioCacheService.onCreate.
 */
public final class NetworkUtils
{
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context;
    }

    // online when there is an active network and it is connected
    static boolean isOnline() {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
