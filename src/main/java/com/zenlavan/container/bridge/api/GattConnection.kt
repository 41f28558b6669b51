package com.zenlavan.container.bridge.api

import android.bluetooth.BluetoothGatt
import com.zenlavan.container.TaskRunnable

/**
 * 某应用与某 BLE 设备之间的 GATT 连接状态。
 */
data class GattConnection(
    val applicationId: String,

    val deviceId: String,

    @JvmField var gatt: BluetoothGatt? = null,

    var connected: Boolean = false,

    var mtu: Int = 23,

    var pendingApi: String? = "createBLEConnection",

    // 等待 GATT 回调结果的挂起调用。
    var pending: kotlinx.coroutines.CompletableDeferred<org.json.JSONObject>?,

    var timeoutTask: TaskRunnable? = null,
)
