/*
 * Holds one call's outcome; isError is computed from success, so the two never disagree.
 */
package com.zennenix.ability.mcp.model

data class McpCallResult(
    val success: Boolean,
    val content: String?,
    val structuredContent: Any?,
    val errorCode: Int,
    val errorMsg: String?,
    val meta: Map<String, Any>? = null,
) {
    val isError: Boolean get() = !success
}
