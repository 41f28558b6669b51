package com.zenlavan.container.bridge.api;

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
        switch (this.kind) {
            case 0:
                context.getClass();
                intent.getClass();
                String action = intent.getAction();
                if (action != null) {
                    // The hash codes only narrow the choice, and equals still decides the match.
                    // Changing an action string therefore means changing its hash code too.
                    int hashCode = action.hashCode();
                    if (hashCode != -1530327060) {
                        if (hashCode == 2116862345 && action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                            // Below API 33 the device extra is read with the untyped
                            // getParcelableExtra. API 33 and up take the other branch.
                            BluetoothDevice device = Build.VERSION.SDK_INT >= 33 ? intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE", BluetoothDevice.class) : (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (device != null) {
                                int bondState = device.getBondState();
                                // 10 is BOND_NONE and 12 is BOND_BONDED. Any other state, such as
                                // 11 BOND_BONDING, is ignored.
                                if (bondState != 10) {
                                    if (bondState != 12) {
                                        return;
                                    }
                                    BluetoothApis instance = BluetoothApis.INSTANCE;
                                    String address = device.getAddress();
                                    address.getClass();
                                    JSONObject result = new JSONObject();
                                    // a pending pairing for this address completes and its timeout is dropped
                                    PairRequest pending = BluetoothApis.pairRequests.remove(address);
                                    // Without a pending entry nothing was waiting on this address,
                                    // so the broadcast is dropped.
                                    if (pending != null) {
                                        Runnable timeout = pending.timeoutTask;
                                        if (timeout != null) {
                                            BluetoothApis.handler.removeCallbacks(timeout);
                                        }
                                        // The success result is an empty JSONObject.
                                        pending.deferred.complete(result);
                                    }
                                    return;
                                }
                                // A drop to BOND_NONE counts as a failed pairing only when the
                                // previous state was 11 BOND_BONDING. The default of 10 keeps a
                                // plain unbond from being reported.
                                if (intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", 10) == 11) {
                                    BluetoothApis instance2 = BluetoothApis.INSTANCE;
                                    String address2 = device.getAddress();
                                    address2.getClass();
                                    BluetoothApis.failPairing(address2, 10003, "pairing failed");
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                        return;
                    }
                    // Only STATE_ON (12) counts as on. A missing extra reads as Integer.MIN_VALUE
                    // and therefore as off.
                    boolean adapterOn = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE) == 12;
                    Iterator it = BluetoothApis.activeApps.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        BluetoothApis instance3 = BluetoothApis.INSTANCE;
                        // discovering is true only when the adapter is on and key is still in
                        // discoveringKeys. One event is emitted per active key.
                        Boolean discovering = adapterOn && BluetoothApis.discoveringKeys.contains(key);
                        BluetoothApis.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("available", adapterOn ? Boolean.TRUE : Boolean.FALSE), new kotlin.Pair("discovering", discovering)}), "bluetoothAdapterStateChange");
                        if (!adapterOn) BluetoothApis.discoveringKeys.remove(key);
                    }
                    return;
                }
                return;
        }
    }
}
