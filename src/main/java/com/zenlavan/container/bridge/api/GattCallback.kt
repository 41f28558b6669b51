package com.zenlavan.container.bridge.api

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import org.json.JSONObject

/**
 * 把系统的 GATT 回调转成桥接事件，并结束 [GattConnection.pendingApi] 对应的挂起调用。
 */
class GattCallback(
    val connection: GattConnection,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val connection2 = this.connection
        val applicationId = connection2.applicationId
        val deviceId = connection2.deviceId
        // Connected needs both GATT_SUCCESS (0) and STATE_CONNECTED (2); any other pair counts as
        // not connected.
        val connected = status == 0 && newState == 2
        // Lost means STATE_DISCONNECTED (0); a non-zero status with any other new state is neither
        // connected nor lost.
        val lost = newState == 0 && !connected
        val taskRunnable = connection2.timeoutTask
        if (taskRunnable != null) {
            // Every state change cancels the timeout first, so it cannot fire after a real result.
            BluetoothApis.handler.removeCallbacks(taskRunnable)
        }
        connection2.timeoutTask = null
        connection2.connected = connected
        BluetoothApis.emitEvent(mapOf("deviceId" to deviceId, "connected" to connected), "BLEConnectionStateChange")
        if (connection2.pendingApi == "createBLEConnection") {
            if (connected) {
                BluetoothApis.resolvePending(connection2, JSONObject())
            } else {
                // A failed connect rejects with 10003, drops the entry and closes gatt; if the
                // link was also lost, the block below removes and closes again.
                BluetoothApis.rejectPending(10003, connection2, "connection fail")
                // Two-argument remove deletes the entry only while it still maps to this
                // connection, so a newer connection under the same key is kept.
                BluetoothApis.connections.remove(BluetoothApis.connectionKey(applicationId, deviceId), connection2)
                gatt.close()
            }
        } else if (lost) {
            // Losing the link while any other call is pending fails that call with 10006.
            BluetoothApis.rejectPending(10006, connection2, "no connection")
        }
        if (lost) {
            BluetoothApis.connections.remove(BluetoothApis.connectionKey(applicationId, deviceId), connection2)
            gatt.close()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val connection2 = this.connection
        // Discovery results only settle a pending getBLEDeviceServices; otherwise they are
        // dropped.
        if (connection2.pendingApi != "getBLEDeviceServices") {
            return
        }
        if (status == 0) {
            BluetoothApis.resolvePending(connection2, BluetoothApis.servicesToJson(gatt.services))
        } else {
            BluetoothApis.rejectPending(10008, connection2, "system error")
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // This older overload reads characteristic.value, and a null value is passed on as an
        // empty array; newer Android versions call the overload with value instead.
        val value = characteristic.value
        val bArr = value ?: ByteArray(0)
        BluetoothApis.notifyValueChange(this.connection, characteristic, bArr)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        BluetoothApis.notifyValueChange(this.connection, characteristic, value)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val value = characteristic.value
        BluetoothApis.deliverRead(this.connection, characteristic, value ?: ByteArray(0), status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        BluetoothApis.deliverRead(this.connection, characteristic, value, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Write results always settle writeBLECharacteristicValue, and every descriptor write
        // settles notifyBLECharacteristicValueChange.
        BluetoothApis.completeOperation(status, this.connection, "writeBLECharacteristicValue")
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        BluetoothApis.completeOperation(status, this.connection, "notifyBLECharacteristicValueChange")
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val connection2 = this.connection
        // A successful MTU change is stored and emitted even when no setBLEMTU call is waiting.
        if (status == 0) {
            connection2.mtu = mtu
            val deviceId = connection2.deviceId
            BluetoothApis.emitEvent(mapOf("deviceId" to deviceId, "mtu" to mtu), "BLEMTUChange")
        }
        if (connection2.pendingApi != "setBLEMTU") {
            return
        }
        if (status == 0) {
            BluetoothApis.resolvePending(connection2, JSONObject().put("mtu", mtu))
        } else {
            BluetoothApis.rejectPending(10008, connection2, "system error")
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        val connection2 = this.connection
        if (connection2.pendingApi != "getBLEDeviceRSSI") {
            return
        }
        if (status == 0) {
            BluetoothApis.resolvePending(connection2, JSONObject().put("RSSI", rssi))
        } else {
            BluetoothApis.rejectPending(10008, connection2, "system error")
        }
    }
}
