/*
 * Names and describes a tool; the other fields default to null, an empty list or zero.
 */
package com.zennenix.ability.mcp.model

data class McpTool(
    val name: String,
    val description: String,
    val score: Float? = null,
    val permissions: List<String> = emptyList(),
    val timeoutSec: Int = 0,
    val packageName: String? = null,
)
