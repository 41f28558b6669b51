/*
 * Lets one class back two kinds of bridge method. It stores a mode flag and an untyped handler
 * field whose meaning depends on mode, and both category and execute read the two together.
 */
package com.zenlavan.container.bridge.api

import android.content.Intent
import android.net.Uri
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.bridge.BridgeContext
import org.json.JSONObject

/**
 * 按名字注册的 [BridgeMethod]，有两种形态：
 * - [MODE_DEFAULT]：交给 [BluetoothApis.handle] 按 [name] 处理；除 on/off 开头的事件外 category 为 "bluetooth"；
 * - [MODE_APP_SETTINGS]：先打开本应用的系统设置页，再对同一 bridge 执行传入的 lambda。
 */
class NamedBridgeApi : BridgeMethod {

    val mode: Int

    override val name: String

    /** [MODE_DEFAULT] 下承载 category；[MODE_APP_SETTINGS] 下承载要执行的 lambda。 */
    val handler: Any?

    /** [MODE_DEFAULT]：按 [name] 分发。 */
    constructor(name: String) {
        this.mode = MODE_DEFAULT
        this.name = name
        // This is a plain prefix test: "onBLEConnectionStateChange" gets a null category,
        // "openBluetoothAdapter" gets "bluetooth", and a name such as "onlyX" also gets null.
        this.handler = if (name.startsWith("on") || name.startsWith("off")) null else "bluetooth"
    }

    /** [MODE_APP_SETTINGS]：打开应用设置页后执行 [handler]。 */
    constructor(name: String, handler: (BridgeContext) -> Any?) {
        this.mode = MODE_APP_SETTINGS
        this.name = name
        this.handler = handler
    }

    /**
     * Settings-mode methods always report a null category.
     */
    override val category: String?
        get() = if (this.mode == MODE_DEFAULT) this.handler as String? else null

    /**
     * The lambda cast rests on the fact that only the two-argument constructor sets
     * MODE_APP_SETTINGS, and it stores a lambda.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun execute(bridge: BridgeContext, params: JSONObject): Any? {
        when (this.mode) {
            MODE_DEFAULT -> return BluetoothApis.handle(bridge, this.name, params)
            else -> {
                val webContainerActivity: WebContainerActivity = bridge.host.activity
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.setData(Uri.fromParts("package", webContainerActivity.getPackageName(), null))
                // The lambda runs right after startActivity returns and does not wait for the user
                // to leave the settings page.
                webContainerActivity.startActivity(intent)
                return (this.handler as (BridgeContext) -> Any?).invoke(bridge)
            }
        }
    }

    companion object {
        const val MODE_DEFAULT = 0

        const val MODE_APP_SETTINGS = 1
    }
}
