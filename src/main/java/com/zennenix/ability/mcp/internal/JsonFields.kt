package com.zennenix.ability.mcp.internal

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * JSON field helpers of the MCP client.
 */
object JsonFields {

    /** The member [key] of [o], or null when it is absent or JSON null. */
    @JvmStatic
    fun opt(o: JsonObject, key: String): JsonElement? = o.get(key)?.takeIf { !it.isJsonNull }

    /** The member [key] of [o] as a string, or "" when it is absent. */
    @JvmStatic
    fun string(o: JsonObject, key: String): String = opt(o, key)?.asString ?: ""

    /** The strings of the "permissions" array of [o]; empty when it is absent. */
    @JvmStatic
    fun permissions(o: JsonObject): List<String> = opt(o, "permissions")?.asJsonArray?.map { it.asString } ?: emptyList()
}
