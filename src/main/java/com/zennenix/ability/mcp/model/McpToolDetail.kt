/*
 * Carries a tool's full description, keeping its input schema, output schema and extra data as raw
 * JSON strings that may be null.
 */
package com.zennenix.ability.mcp.model

data class McpToolDetail(
    val name: String,
    val displayName: String,
    val description: String,
    val inputSchemaJson: String?,
    val outputSchemaJson: String?,
    val permissions: List<String>,
    val timeoutSec: Int,
    val packageName: String?,
    val functionName: String?,
    val callType: String?,
    val abilityId: Int,
    val extraJson: String?,
)
