/*
 * Function1 that ignores its argument and calls NativeBridgeApi.cancelLocationListeners with the
 * listener list, the location list and the LocationManager it was built with. It is handed the
 * same lists as SingleLocationListener, so cancelling the coroutine and receiving the first fix
 * both lead to the same cleanup call.
 */
package com.zenlavan.container.bridge.api;

import android.location.LocationManager;

import java.util.ArrayList;

public final class LocationCleanupCallback implements kotlin.jvm.functions.Function1 {
    public final ArrayList listeners;
    public final ArrayList locations;
    public final LocationManager locationManager;

    public LocationCleanupCallback(ArrayList listeners, ArrayList locations, NativeBridgeApi nativeBridgeApi, LocationManager locationManager) {
        this.listeners = listeners;
        this.locations = locations;
        this.locationManager = locationManager;
    }

    @Override
    public final Object invoke(Object obj) {
        NativeBridgeApi.cancelLocationListeners(this.listeners, this.locations, this.locationManager);
        return kotlin.Unit.INSTANCE;
    }
}
