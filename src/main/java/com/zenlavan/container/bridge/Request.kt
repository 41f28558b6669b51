/*
 * Holds a tool failure with its resolved package and label, keyed for deduplication.
 */
package com.zenlavan.container.bridge

internal data class Request(
    val failure: McpToolFailure,
    val packageName: String?,
    val abilityLabel: String?,
) {
    /** Dedupe key: `<code>:<packageName>`. */
    fun key(): String = "${failure.code}:$packageName"
}
