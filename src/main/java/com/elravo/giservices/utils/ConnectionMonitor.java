/*
 * Registers one network callback for the whole life of the object and tells GIServices about every
 * internet-capable network that becomes available. The connection type is not cached: it is read
 * from the active network on each call.
 */
package com.elravo.giservices.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.elravo.giservices.GIServices;

/**
 * Reports the connection type, and tells GIServices each time a network with internet access
 * becomes available.
 */
public class ConnectionMonitor {
    private ConnectivityManager manager;

    public ConnectionMonitor(Context context, final GIServices services) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // onAvailable can fire right after registration for a network that is already up, and
        // again for each matching network. OnInternetAvailable may therefore run several times,
        // and off the main thread.
        manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                GILogger.d("Internet available");
                services.OnInternetAvailable();
            }
        });
    }

    /**
     * The active network's ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE...), or -1 without a
     * connected network.
     */
    public int getConnectionState() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            // -1 keeps "no connection" apart from TYPE_MOBILE, whose value is 0.
            return -1;
        }
        return info.getType();
    }
}
