/*
 * Relays BLE scan callbacks for one scan session, identified by key, into BluetoothApis. Single
 * results are wrapped in a one-element list so they take the same emitScanResults path as batches,
 * with keepAll passed through unchanged. A failed scan drops the key from discoveringKeys and
 * emits a bluetoothAdapterStateChange event that reports the adapter as available but not
 * discovering.
 */
package com.zenlavan.container.bridge.api;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class BluetoothScanCallback extends ScanCallback {
    public final String key;
    public final boolean keepAll;

    public BluetoothScanCallback(String key, boolean keepAll) {
        this.key = key;
        this.keepAll = keepAll;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onBatchScanResults(List<ScanResult> results) {
        // Throws NullPointerException on a null list before anything is emitted.
        results.getClass();
        BluetoothApis.emitScanResults(this.key, results, this.keepAll);
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int errorCode) {
        BluetoothApis.discoveringKeys.remove(this.key);
        BluetoothApis.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("available", true), new kotlin.Pair("discovering", false)}), "bluetoothAdapterStateChange");
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int callbackType, ScanResult result) {
        result.getClass();
        List results = CollectionsKt.listOf(result);
        boolean keepAll = this.keepAll;
        BluetoothApis.emitScanResults(this.key, results, keepAll);
    }
}
