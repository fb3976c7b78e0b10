/*
 * The constructor registers for the system's default-network callbacks at once, and each change is
 * pushed to every listener added so far as a connected flag. isConnectedToTheInternet also works
 * on its own as a direct check of the active network.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.caltavia.ttplugins.core.TTPServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the device's connectivity and tells its listeners when the default network comes or
 * goes.
 */
public class TTPConnectivityManager {

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final ConnectivityManager mConnectivityManager;
    /**
     * Copy-on-write, so a listener can be added while a callback is iterating.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    public TTPConnectivityManager(Activity activity, TTPServiceManager.ServiceMap serviceMap) {
        mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // A new default network counts as connected without checking its capabilities.
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                // On loss the active network is read again, since another one may already carry
                // traffic; with none, listeners get false.
                notifyListeners(isConnectedToTheInternet());
            }
        });
    }

    private void notifyListeners(boolean connected) {
        for (Listener listener : mListeners) {
            listener.onConnectivityChanged(connected);
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isConnectedToTheInternet() {
        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
