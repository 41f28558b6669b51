/*
 * Turns Android GATT callbacks for one GattConnection into BluetoothApis calls. Connection-state
 * and MTU changes are broadcast as events. Each result is checked against the connection's
 * pendingApi name, and the waiting call is then resolved or rejected through resolvePending or
 * rejectPending. Callbacks that match no pending name only emit events or forward data. Both the
 * older and the value-carrying overloads of the read and changed callbacks go to the same
 * BluetoothApis helpers.
 */
package com.zenlavan.container.bridge.api

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import org.json.JSONObject

/**
 * 把系统的 GATT 回调转成桥接事件，并结束 [GattConnection.pendingApi] 对应的挂起调用。
 */
class GattCallback(
    val connection: GattConnection,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val applicationId = connection.applicationId
        val deviceId = connection.deviceId
        // Connected needs both GATT_SUCCESS and STATE_CONNECTED; any other pair counts as
        // not connected.
        val connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
        // Lost means STATE_DISCONNECTED; a failed status with any other new state is neither
        // connected nor lost.
        val lost = newState == BluetoothProfile.STATE_DISCONNECTED && !connected
        // Every state change cancels the timeout posted on BluetoothApis.handler and clears it.
        val taskRunnable = connection.timeoutTask
        if (taskRunnable != null) {
            BluetoothApis.handler.removeCallbacks(taskRunnable)
        }
        connection.timeoutTask = null
        connection.connected = connected
        BluetoothApis.emitEvent(mapOf("deviceId" to deviceId, "connected" to connected), "BLEConnectionStateChange")
        // While createBLEConnection is pending, any state change settles it: success resolves with
        // an empty object. Anything else rejects with 10003, drops the map entry and closes the
        // gatt. Example: status GATT_SUCCESS with STATE_CONNECTING gives connected=false, so it is
        // rejected here but is not lost.
        if (connection.pendingApi == "createBLEConnection") {
            if (connected) {
                BluetoothApis.resolvePending(connection, JSONObject())
            } else {
                BluetoothApis.rejectPending(10003, connection, "connection fail")
                BluetoothApis.connections.remove(BluetoothApis.connectionKey(applicationId, deviceId), connection)
                gatt.close()
            }
        } else if (lost) {
            BluetoothApis.rejectPending(10006, connection, "no connection")
        }
        // The two-argument remove deletes the entry only if the map still holds this exact
        // connection instance.
        if (lost) {
            BluetoothApis.connections.remove(BluetoothApis.connectionKey(applicationId, deviceId), connection)
            gatt.close()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Service results are used only while getBLEDeviceServices waits; otherwise they are
        // ignored.
        if (connection.pendingApi != "getBLEDeviceServices") {
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothApis.resolvePending(connection, BluetoothApis.servicesToJson(gatt.services))
        } else {
            BluetoothApis.rejectPending(10008, connection, "system error")
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The older overload reads the value off the characteristic and sends null as an empty
        // array.
        BluetoothApis.notifyValueChange(this.connection, characteristic, characteristic.value ?: ByteArray(0))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        BluetoothApis.notifyValueChange(this.connection, characteristic, value)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val value = characteristic.value
        // The status is passed through unchanged, so deliverRead receives failures as well as
        // successes.
        BluetoothApis.deliverRead(this.connection, characteristic, value ?: ByteArray(0), status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        BluetoothApis.deliverRead(this.connection, characteristic, value, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Forwards the status with the API name this completion belongs to.
        BluetoothApis.completeOperation(status, this.connection, "writeBLECharacteristicValue")
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Every descriptor write is reported against notifyBLECharacteristicValueChange.
        BluetoothApis.completeOperation(status, this.connection, "notifyBLECharacteristicValueChange")
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // On success the mtu is stored and broadcast whatever is pending. For example, 185 is
        // saved even when no setBLEMTU call is waiting.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.mtu = mtu
            val deviceId = connection.deviceId
            BluetoothApis.emitEvent(mapOf("deviceId" to deviceId, "mtu" to mtu), "BLEMTUChange")
        }
        if (connection.pendingApi != "setBLEMTU") {
            return
        }
        // Success and failure are reported only to a pending setBLEMTU; failure uses 10008.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothApis.resolvePending(connection, JSONObject().put("mtu", mtu))
        } else {
            BluetoothApis.rejectPending(10008, connection, "system error")
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        // RSSI results reach only a waiting getBLEDeviceRSSI and are otherwise dropped.
        if (connection.pendingApi != "getBLEDeviceRSSI") {
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothApis.resolvePending(connection, JSONObject().put("RSSI", rssi))
        } else {
            BluetoothApis.rejectPending(10008, connection, "system error")
        }
    }
}
