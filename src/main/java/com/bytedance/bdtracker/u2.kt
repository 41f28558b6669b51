package com.bytedance.bdtracker

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * JSON field helpers of the MCP client.
 */
object u2 {

    /** The member [key] of [o], or null when it is absent or JSON null. */
    @JvmStatic
    fun p(o: JsonObject, key: String): JsonElement? = o.get(key)?.takeIf { !it.isJsonNull }

    /** The member [key] of [o] as a string, or "" when it is absent. */
    @JvmStatic
    fun w(o: JsonObject, key: String): String = p(o, key)?.asString ?: ""

    /** The strings of the "permissions" array of [o]; empty when it is absent. */
    @JvmStatic
    fun x(o: JsonObject): List<String> = p(o, "permissions")?.asJsonArray?.map { it.asString } ?: emptyList()
}
