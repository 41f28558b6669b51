/*
 * Translates scope strings to permission categories and reports the current permission state of
 * every listed scope through the bridge's permission manager.
 */
package com.zenlavan.container.bridge.api

import com.zenlavan.container.bridge.BridgeContext

typealias ScopeMap = ScopeMapping

/** scope 字符串与权限类别的映射。 */
object ScopeMapping {

    val scopeMappings: List<Pair<String, String>> = listOf(
        "scope.camera" to "camera",
        "scope.record" to "record",
        "scope.userLocation" to "location",
        "scope.addPhoneContact" to "contact",
        "scope.bluetooth" to "bluetooth",
        "scope.writePhotosAlbum" to "album",
    )

    /**
     * 去掉首尾空白后把 scope 映射到权限类别；不在表中的原样返回。
     */
    fun normalizeScope(s: String): String {
        val s1 = s.trim()
        // Linear search over the table. For example, " scope.camera " becomes "camera", while
        // "scope.foo" is returned as "scope.foo".
        return scopeMappings.firstOrNull { it.first == s1 }?.second ?: s1
    }

    @JvmStatic
    fun buildScopeMap(bridge: BridgeContext): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>(16).apply {
        // The loop follows scopeMappings order, so the LinkedHashMap keeps that order. Keys are
        // full scope strings.
        for ((scope, category) in scopeMappings) {
            // 相册按 saveImage 查询。
            put(scope, bridge.permissionManager.checkPermission(category, if (category == "album") "saveImage" else null).state)
        }
    }
}
