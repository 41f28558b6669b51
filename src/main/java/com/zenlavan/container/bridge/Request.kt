package com.zenlavan.container.bridge

/**
 * A null packageName appears as the text "null" in key().
 */
internal data class Request(
    val failure: McpRequestKey,
    val packageName: String?,
    val abilityLabel: String?,
) {
    /** Dedupe key: `<requestId>:<packageName>`. */
    fun key(): String = "${failure.requestId}:$packageName"
}
