/*
 * Turns Bluetooth system broadcasts into bridge events and pairing outcomes for kind 0; every
 * other kind ignores what it receives. Adapter state changes are fanned out to each key in
 * BluetoothApis.activeApps. Bond state changes settle or fail the pending pairing that
 * BluetoothApis.pairRequests holds for the device address.
 */
package com.zenlavan.container.bridge.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Kind 0 handles Bluetooth bond-state and adapter-state broadcasts.
 */
public final class SystemBroadcastReceiver extends BroadcastReceiver {
    public final int kind;

    public SystemBroadcastReceiver(int kind) {
        this.kind = kind;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Other kinds fall through the switch and return without reading the intent.
        switch (this.kind) {
            case 0:
                String action = intent.getAction();
                if (action != null) {
                    // A null action, or any action other than the two Bluetooth ones, is ignored.
                    if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                            // From API 33 the typed getParcelableExtra overload is used; older
                            // releases use the untyped one and a cast.
                            BluetoothDevice device = Build.VERSION.SDK_INT >= 33 ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class) : (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device != null) {
                                int bondState = device.getBondState();
                                // Any state other than BOND_NONE and BOND_BONDED, such as
                                // BOND_BONDING, is ignored.
                                if (bondState != BluetoothDevice.BOND_NONE) {
                                    if (bondState != BluetoothDevice.BOND_BONDED) {
                                        return;
                                    }
                                    String address = device.getAddress();
                                    JSONObject result = new JSONObject();
                                    // a pending pairing for this address completes and its timeout is dropped
                                    PairRequest pending = BluetoothApis.pairRequests.remove(address);
                                    // With no pending request for this address, the bonded
                                    // broadcast has no effect.
                                    if (pending != null) {
                                        Runnable timeout = pending.timeoutTask;
                                        if (timeout != null) {
                                            BluetoothApis.handler.removeCallbacks(timeout);
                                        }
                                        // The pairing settles with an empty JSONObject, since
                                        // nothing is put into result.
                                        pending.deferred.complete(result);
                                    }
                                    return;
                                }
                                // A drop to BOND_NONE counts as a failed pairing only when the
                                // previous state was BOND_BONDING. The default of BOND_NONE keeps a
                                // plain unbond from being reported.
                                if (intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDING) {
                                    BluetoothApis.failPairing(device.getAddress(), 10003, "pairing failed");
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // Only STATE_ON counts as on. A missing extra reads as Integer.MIN_VALUE
                    // and therefore as off.
                    boolean adapterOn = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_ON;
                    // Every registered app key gets its own event, so each listener learns the new
                    // adapter state.
                    Iterator it = BluetoothApis.activeApps.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        // Example: with the adapter turned on and the key in discoveringKeys, the
                        // event is {available: true, discovering: true}. With the adapter off,
                        // every key gets {false, false}.
                        Boolean discovering = adapterOn && BluetoothApis.discoveringKeys.contains(key);
                        BluetoothApis.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("available", adapterOn ? Boolean.TRUE : Boolean.FALSE), new kotlin.Pair("discovering", discovering)}), "bluetoothAdapterStateChange");
                        // Removing the key only when the adapter goes off means a later STATE_ON
                        // event reports discovering false for that key unless it is added back.
                        if (!adapterOn) BluetoothApis.discoveringKeys.remove(key);
                    }
                    return;
                }
                return;
        }
    }
}
