/*
 * Sends JSON-RPC requests to a tool server whose session config is loaded from a ToolRepository
 * using the API key. Each public method builds a params JsonObject, sends it through the private
 * request, and turns the reply or any exception into a Result via runCatching. request loads the
 * session lazily and caches it in a volatile field. On an McpException with code -1 or 0, or on an
 * IOException, it drops the cache, reloads the session and retries once with the same id counter.
 * refresh reloads the session eagerly and reports its port.
 */
package com.zennenix.ability.mcp

import android.content.Context
import com.google.gson.JsonParser
import com.zennenix.ability.mcp.internal.JsonFields
import com.zennenix.ability.mcp.internal.RequestIdCounter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zennenix.ability.mcp.internal.JsonRpcClient
import com.zennenix.ability.mcp.internal.McpServerConfig
import com.zennenix.ability.mcp.internal.ToolRepository
import com.zennenix.ability.mcp.internal.ToolResponse
import com.zennenix.ability.mcp.model.ConnectionInfo
import com.zennenix.ability.mcp.model.McpException
import com.zennenix.ability.mcp.model.McpTool
import com.zennenix.ability.mcp.model.McpToolDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class McpClient(context: Context, private val apiKey: String) {

    /**
     * Whitespace-only keys count as blank, so the constructor fails before any session can be
     * loaded.
     */
    init {
        if (apiKey.isBlank()) throw IllegalArgumentException(
            "apiKey 不能为空，应为云端签发的 API key"
        )
    }

    private val repository = ToolRepository(context.applicationContext)
    /**
     * Null means not loaded yet or dropped before a retry, and the next request reloads it;
     * volatile so a write made on an IO thread is seen by other threads.
     */
    @Volatile private var session: McpServerConfig? = null
    /**
     * One request-id counter shared by every request, including the retry.
     */
    private val requestIds = RequestIdCounter()
    /**
     * Pretty printing is used only to render the schema and extra JSON strings in describeTool.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * serializeNulls keeps null values in the meta map as explicit JSON nulls instead of dropping
     * them.
     */
    private val gsonWithNulls: Gson = GsonBuilder().serializeNulls().create()

    private suspend fun request(method: String, params: JsonObject): JsonElement {
        val s = session ?: withContext(Dispatchers.IO) { repository.loadSession(apiKey) }.also { session = it }
        return try {
            withContext(Dispatchers.IO) {
                JsonRpcClient(s, requestIds, method, params, apiKey).execute()
            }
        } catch (e: Throwable) {
            // The retry is not wrapped again, so there are at most two attempts; an McpException
            // with any other code is rethrown unchanged.
            when {
                // 错误码 -1/0 或网络异常：重新获取会话后重试一次
                (e is McpException && (e.code == -1 || e.code == 0)) || (e !is McpException && e is IOException) -> {
                    // Clearing first means that if loadSession throws, the next call starts from
                    // an unloaded session rather than the one that failed.
                    session = null
                    val fresh = withContext(Dispatchers.IO) { repository.loadSession(apiKey) }
                    session = fresh
                    withContext(Dispatchers.IO) {
                        JsonRpcClient(fresh, requestIds, method, params, apiKey).execute()
                    }
                }
                else -> throw e
            }
        }
    }

    suspend fun callTool(name: String, arguments: String) =
        callToolWithMeta(name, arguments, meta = null)

    suspend fun callToolWithMeta(name: String, arguments: String, meta: Map<*, *>?) = runCatching {
        val params = JsonObject().apply {
            addProperty("name", name)
            // Blank arguments become {}, while text such as "[1]" parses but makes asJsonObject
            // throw, so the Result fails.
            add("arguments", if (arguments.isBlank()) JsonObject() else JsonParser.parseString(arguments).asJsonObject)
            if (meta != null) {
                add("_meta", gsonWithNulls.toJsonTree(meta))
            }
        }
        // The result must be a JSON object for ToolResponse.parse.
        ToolResponse.parse(request("tools/call", params).asJsonObject)
    }

    /**
     * Loads unconditionally and replaces the cache, but only after loading succeeds, so a failure
     * leaves the old session in place.
     */
    suspend fun refresh(): Result<ConnectionInfo> = runCatching {
        val s = withContext(Dispatchers.IO) { repository.loadSession(apiKey) }
        session = s
        ConnectionInfo(s.port)
    }

    suspend fun describeTool(name: String): Result<McpToolDetail> = runCatching {
        val params = JsonObject().apply {
            addProperty("name", name)
        }
        // Missing optional fields default to 0 for timeout, -1 for ability_id and null for the
        // rest.
        val o = request("tools/describe", params).asJsonObject
        McpToolDetail(
            name = JsonFields.string(o, "name"),
            displayName = JsonFields.string(o, "display_name"),
            description = JsonFields.string(o, "description"),
            inputSchemaJson = JsonFields.opt(o, "input_schema")?.let { gson.toJson(it) },
            outputSchemaJson = JsonFields.opt(o, "output_schema")?.let { gson.toJson(it) },
            permissions = JsonFields.permissions(o),
            timeoutSec = JsonFields.opt(o, "timeout")?.asNumber?.toInt() ?: 0,
            packageName = JsonFields.opt(o, "package_name")?.asString,
            functionName = JsonFields.opt(o, "function_name")?.asString,
            callType = JsonFields.opt(o, "call_type")?.asString,
            abilityId = JsonFields.opt(o, "ability_id")?.asNumber?.toInt() ?: -1,
            extraJson = JsonFields.opt(o, "extra")?.let { gson.toJson(it) },
        )
    }

    suspend fun listTools(): Result<List<McpTool>> = runCatching {
        // A missing tools key gives an empty list, while a non-array value makes the cast throw
        // and the Result fail.
        val tools = request("tools/list", JsonObject()).asJsonObject.get("tools") as JsonArray? ?: JsonArray()
        tools.map { it.asJsonObject }.map { o ->
            McpTool(
                name = JsonFields.string(o, "name"),
                description = JsonFields.string(o, "description"),
                timeoutSec = JsonFields.opt(o, "timeout")?.asNumber?.toInt() ?: 0,
                packageName = JsonFields.opt(o, "packageName")?.asString,
                permissions = JsonFields.permissions(o),
            )
        }
    }

    /**
     * 透传 JSON-RPC 请求：返回 result 原始 JSON 串。
     */
    suspend fun requestJson(method: String, params: String): Result<String> = runCatching {
        // Blank params are sent as {}, and the result comes back as compact JSON text.
        val body = if (params.isBlank()) JsonObject() else JsonParser.parseString(params).asJsonObject
        request(method, body).toString()
    }

    suspend fun searchTools(query: String, topK: Int): Result<List<McpTool>> = runCatching {
        val params = JsonObject().apply {
            addProperty("query", query)
            add("top_k", JsonPrimitive(topK))
        }
        // Unlike tools/list, this expects a top-level array, and each entry's score stays null
        // when it is absent.
        request("tools/search", params).asJsonArray.map { element ->
            val o = element.asJsonObject
            McpTool(
                name = JsonFields.string(o, "name"),
                description = JsonFields.string(o, "description"),
                score = JsonFields.opt(o, "score")?.asNumber?.toFloat(),
            )
        }
    }
}
