/*
 * One-shot SensorEventListener that resumes a coroutine with a single reading shaped as a map with
 * "type" set to sensorType and "values" set to a list of Doubles. It unregisters itself on the
 * first event, so later events do not reach it. CleanupOnCancelCallback uses the same listener
 * object to unregister when the coroutine is cancelled first.
 */
package com.zenlavan.container.bridge.api;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlinx.coroutines.CancellableContinuation;

public final class SensorOneShotListener implements SensorEventListener {
    public final SensorManager sensorManager;
    public final CancellableContinuation continuation;
    public final String sensorType;

    public SensorOneShotListener(SensorManager sensorManager, CancellableContinuation continuation, String sensorType) {
        this.sensorManager = sensorManager;
        this.continuation = continuation;
        this.sensorType = sensorType;
    }

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent sensorEvent) {
        // Unregistered before the isActive check, so the listener stops even when the coroutine
        // was already cancelled.
        this.sensorManager.unregisterListener(this);
        CancellableContinuation continuation = this.continuation;
        if (continuation.isActive()) {
            kotlin.Pair typePair = new kotlin.Pair("type", this.sensorType);
            float[] rawValues = sensorEvent.values;
            // Keep at most the first three values
            List values;
            // A rotation event with 5 values keeps the first three; an accelerometer event with 3
            // values keeps all three through the last branch.
            if (3 < rawValues.length) {
                ArrayList firstValues = new ArrayList(3);
                int count = 0;
                for (float value : rawValues) {
                    firstValues.add(Float.valueOf(value));
                    if (++count == 3) {
                        break;
                    }
                }
                values = firstValues;
            } else if (rawValues.length == 0) {
                values = kotlin.collections.CollectionsKt.emptyList();
            } else if (rawValues.length == 1) {
                values = kotlin.collections.CollectionsKt.listOf(rawValues[0]);
            } else {
                ArrayList allValues = new ArrayList(rawValues.length);
                for (float value : rawValues) {
                    allValues.add(Float.valueOf(value));
                }
                values = allValues;
            }
            // Each float is widened to Double, so 0.5f becomes 0.5 in the result.
            ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(values, 10));
            Iterator it = values.iterator();
            while (it.hasNext()) {
                arrayList.add(Double.valueOf(((Number) it.next()).floatValue()));
            }
            // The map holds exactly two entries, "type" and "values", in that order.
            continuation.resumeWith(kotlin.collections.MapsKt.mapOf(typePair, new kotlin.Pair("values", arrayList)));
        }
    }
}
