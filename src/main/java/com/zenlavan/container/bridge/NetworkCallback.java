package com.zenlavan.container.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.appcompat.view.e;

/** Forwards every connectivity change to the listener. */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final e listener;

    public NetworkCallback(e listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onAvailable(Network network) {
        // Availability, capability and loss events all make the same argument-free call, so the
        // listener must read the current state itself.
        this.listener.c();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        this.listener.c();
    }

    @Override
    public final void onLost(Network network) {
        this.listener.c();
    }
}
