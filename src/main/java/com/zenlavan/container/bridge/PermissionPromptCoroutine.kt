/*
 * Authorizes a named call through the permission helper, then hands the bridge a raw RPC request
 * built from url and action under the same id.
 */
package com.zenlavan.container.bridge

internal class PermissionPromptCoroutine(
    private val bridge: McpJsBridge,
    private val name: String,
    private val id: String,
    private val url: String,
    private val action: String
) {
    suspend fun run() {
        if (bridge.permissionHelper?.authorize(name) != true) return bridge.reportError(id, 403, "用户拒绝授权")
        bridge.runRequest(id, McpRawRpcAction(1, url, action, id))
    }
}
