package com.zenlavan.container.bridge.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bytedance.bdtracker.u2;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Kind 0 handles Bluetooth bond-state and adapter-state broadcasts. Any other kind handles the
 * three connectivity and Wi-Fi actions.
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
                            BluetoothDevice device = Build.VERSION.SDK_INT >= 33 ? (BluetoothDevice) androidx.activity.r.i(intent) : (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (device != null) {
                                int bondState = device.getBondState();
                                // 10 is BOND_NONE and 12 is BOND_BONDED. Any other state, such as
                                // 11 BOND_BONDING, is ignored.
                                if (bondState != 10) {
                                    if (bondState != 12) {
                                        return;
                                    }
                                    BluetoothApi instance = BluetoothApi.instance;
                                    String address = device.getAddress();
                                    address.getClass();
                                    JSONObject result = new JSONObject();
                                    // a pending pairing for this address completes and its timeout is dropped
                                    PendingPairing pending = (PendingPairing) BluetoothApi.pendingPairings.remove(address);
                                    // Without a pending entry nothing was waiting on this address,
                                    // so the broadcast is dropped.
                                    if (pending != null) {
                                        androidx.activity.k timeout = pending.timeout;
                                        if (timeout != null) {
                                            BluetoothApi.handler.removeCallbacks(timeout);
                                        }
                                        // The success result is an empty JSONObject.
                                        pending.callback.L(result);
                                    }
                                    return;
                                }
                                // A drop to BOND_NONE counts as a failed pairing only when the
                                // previous state was 11 BOND_BONDING. The default of 10 keeps a
                                // plain unbond from being reported.
                                if (intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", 10) == 11) {
                                    BluetoothApi instance2 = BluetoothApi.instance;
                                    String address2 = device.getAddress();
                                    address2.getClass();
                                    BluetoothApi.failPairing(address2, 10003, "pairing failed");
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
                    Iterator it = BluetoothApi.activeKeys.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        BluetoothApi instance3 = BluetoothApi.instance;
                        // discovering is true only when the adapter is on and key is still in
                        // discoveringKeys. One event is emitted per active key.
                        Boolean discovering = adapterOn && BluetoothApi.discoveringKeys.contains(key);
                        BluetoothApi.emitEvent(kotlin.collections.v.B(new kotlin.b[]{new kotlin.b("available", adapterOn ? Boolean.TRUE : Boolean.FALSE), new kotlin.b("discovering", discovering)}), "bluetoothAdapterStateChange");
                    }
                    return;
                }
                return;
            default:
                // Any of these three actions recomputes u2.b from context. Every other action is
                // ignored.
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) || "android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction()) || "android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                    u2.b = u2.a(context);
                    return;
                }
                return;
        }
    }
}
