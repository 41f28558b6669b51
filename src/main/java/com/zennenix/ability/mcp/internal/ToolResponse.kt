/*
 * Converts a tools/call result into McpCallResult; members that are missing or of the wrong JSON
 * type fall back to defaults, and nested JSON becomes maps, lists and primitives through toPlain.
 */
package com.zennenix.ability.mcp.internal

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zennenix.ability.mcp.model.McpCallResult

/**
 * Turns the result of tools/call into an [McpCallResult] of plain values.
 */
internal object ToolResponse {

    fun parse(result: JsonObject): McpCallResult {
        // Only a primitive true counts as an error, so an absent, null or non-primitive isError
        // means success.
        val isError = result.get("isError")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        // For an array, the text of each object element is joined with newlines, e.g. two objects
        // with texts a and b give "a\nb"; an array with no texts gives null.
        val content = when (val c = result.get("content")) {
            is JsonArray -> c.mapNotNull { (it as? JsonObject)?.get("text")?.takeIf { t -> t.isJsonPrimitive }?.asString }
                .takeIf { it.isNotEmpty() }?.joinToString("\n")
            is JsonPrimitive -> c.asString
            else -> null
        }
        val errorCode = result.get("errorCode")?.takeIf { it.isJsonPrimitive }?.asNumber?.toInt() ?: 0
        val errorMsg = result.get("errorMsg")?.takeIf { it.isJsonPrimitive }?.asString
        // A _meta that is not an object gives null, and keys whose values are null are dropped.
        @Suppress("UNCHECKED_CAST")
        val meta = (toPlain(result.get("_meta")) as? Map<String, Any?>)
            ?.filterValues { it != null } as Map<String, Any>?
        return McpCallResult(
            success = !isError,
            content = content,
            structuredContent = toPlain(result.get("structuredContent")),
            errorCode = errorCode,
            errorMsg = errorMsg,
            meta = meta,
        )
    }

    private fun toPlain(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e is JsonObject -> LinkedHashMap<String, Any?>().apply { e.entrySet().forEach { put(it.key, toPlain(it.value)) } }
        e is JsonArray -> e.map { toPlain(it) }
        e is JsonPrimitive && e.isBoolean -> e.asBoolean
        // Integral numbers become Long and others Double: 3.0 strips to scale 0 and gives 3, 2.5
        // keeps scale 1 and gives 2.5, and 1E+2 has scale -2 and gives 100.
        e is JsonPrimitive && e.isNumber -> e.asBigDecimal.let { n ->
            if (n.signum() == 0 || n.stripTrailingZeros().scale() <= 0) n.toLong() else n.toDouble()
        }
        else -> e.asString
    }
}
