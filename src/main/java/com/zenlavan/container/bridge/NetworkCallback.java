/*
 * Registered with ConnectivityManager: network gain, capability change and loss all call the
 * listener's notifyNetworkStatus. None of the Network or NetworkCapabilities values reach the
 * listener.
 */
package com.zenlavan.container.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zenlavan.container.PageCallbacks;
/** Forwards every connectivity change to the listener. */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final PageCallbacks listener;

    public NetworkCallback(PageCallbacks listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onAvailable(Network network) {
        this.listener.notifyNetworkStatus();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        this.listener.notifyNetworkStatus();
    }

    @Override
    public final void onLost(Network network) {
        this.listener.notifyNetworkStatus();
    }
}
