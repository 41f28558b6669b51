/*
 * One bridge call: execute runs it on JSON parameters; name and category identify it; isEnabled
 * defaults false.
 */
package com.zenlavan.container.bridge.api

import com.zenlavan.container.bridge.BridgeContext
import org.json.JSONObject

interface BridgeMethod {
    suspend fun execute(context: BridgeContext, params: JSONObject): Any?

    val category: String?

    val name: String

    /**
     * Returns false unless overridden. MapNavigationMethod does not override it.
     */
    fun isEnabled(): Boolean = false
}
