/*
 * LocationListener that finishes a one-shot location request. It shares the listener list, the
 * location list and the LocationManager with LocationCleanupCallback, so both end by calling
 * NativeBridgeApi.cancelLocationListeners on the same objects.
 */
package com.zenlavan.container.bridge.api;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Delivers only the first location that arrives while continuation.isActive(); later fixes
 * return early.
 */
public final class SingleLocationListener implements LocationListener {
    public final CancellableContinuation continuation;
    public final ArrayList listeners;
    public final ArrayList locations;
    public final LocationManager locationManager;

    public SingleLocationListener(CancellableContinuation continuation, ArrayList listeners, ArrayList locations, NativeBridgeApi nativeBridgeApi, LocationManager locationManager) {
        this.continuation = continuation;
        this.listeners = listeners;
        this.locations = locations;
        this.locationManager = locationManager;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        CancellableContinuation continuation = this.continuation;
        // After cancellation or a first delivery the continuation is no longer active, so later
        // fixes skip the cleanup as well.
        if (!(continuation.isActive())) {
            return;
        }
        // Cleanup runs before resuming, so it is done by the time the resumed coroutine continues.
        NativeBridgeApi.cancelLocationListeners(this.listeners, this.locations, this.locationManager);
        continuation.resumeWith(location);
    }
}
