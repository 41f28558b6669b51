/*
 * Function1 that runs cleanup chosen by kind and ignores its argument. Kind 0 clears pendingVideo
 * on a MediaPicker and deletes the File held in second. Any other kind unregisters a
 * SensorOneShotListener from a SensorManager.
 */
package com.zenlavan.container.bridge;

import android.hardware.SensorManager;

import com.zenlavan.container.bridge.api.SensorOneShotListener;

import java.io.File;

public final class CleanupOnCancelCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public CleanupOnCancelCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            // first and second must be a MediaPicker and a File here; a different pair throws
            // ClassCastException.
            case 0:
                ((MediaPicker) first).pendingVideo = null;
                ((File) second).delete();
                return kotlin.Unit.INSTANCE;
            // first must be a SensorManager and second a SensorOneShotListener.
            default:
                ((SensorManager) first).unregisterListener((SensorOneShotListener) second);
                return kotlin.Unit.INSTANCE;
        }
    }
}
