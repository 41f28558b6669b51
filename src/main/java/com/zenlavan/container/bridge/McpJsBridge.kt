package com.zenlavan.container.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zenlavan.container.PermissionHelper
import androidx.lifecycle.LifecycleCoroutineScope
import com.zenlavan.container.WebContainerActivity
import com.zennenix.ability.mcp.McpClient
import com.zennenix.ability.mcp.McpWebBridge
import com.zennenix.ability.mcp.internal.ToolResponse
import com.zennenix.ability.mcp.model.McpException
import com.google.gson.JsonParser
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * JavaScript bridge for MCP calls.
 *
 * Each method only launches a coroutine on [scope]. Results are sent back to
 * the page by calling
 *   `window.__abilityMcpCallback(callId, ok, payloadJson)`
 * via `evaluateJavascript`.
 */
internal class McpJsBridge(
    activity: WebContainerActivity,
    val webView: WebView,
    scope: LifecycleCoroutineScope,
    apiKey: String,
    var permissionHelper: PermissionHelper?,
) {
    var activity: WebContainerActivity? = activity

    /** 挂在 Activity 生命周期 Job 下的子作用域，在主线程上运行。 */
    val scope: CoroutineScope =
        CoroutineScope(
            scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main.immediate,
        )

    /**
     * Null means the key is usable. A blank key or one over 512 characters makes client and
     * session null, and every call then reports this message with code -1.
     */
    val apiKeyError: String? =
        when {
            apiKey.isBlank() -> "请在应用 manifest.json 中配置非空的 apiKey"
            apiKey.length > 512 -> "应用 manifest.json 中的 apiKey 长度不能超过 512 个字符"
            else -> null
        }

    var client: McpClient? =
        if (apiKeyError == null) {
            McpClient(activity.applicationContext, apiKey)
        } else {
            null
        }

    private var session: McpWebBridge? =
        client?.let {
            McpWebBridge(
                it,
                webView,
                this.scope,
            )
        }

    val recoveryPrompter = McpRecoveryPrompter(activity)

    /** Dispatch `callTool` to [scope]; result via `window.__abilityMcpCallback`. */
    @JavascriptInterface
    fun callTool(
        name: String,
        args: String,
        callId: String,
    ) {
        // WebView calls these methods on its own bridge thread. Launching on the Main.immediate
        // scope moves the work to the main thread, so client, session and inFlightKeys are only
        // touched there.
        scope.launch {
            val mcpClient = client
            val bridge = session
            if (mcpClient == null || bridge == null) {
                reportError(callId, -1, apiKeyError.orEmpty())
                return@launch
            }
            BridgeRequestCoroutine().runClientCall(this@McpJsBridge, name, callId, args)
        }
    }

    /** 一元 RPC 统一壳：payload 由 mcp-web session 异步持有 */
    @JavascriptInterface
    fun rawRpc(
        method: String,
        paramsJson: String,
        callId: String,
    ) {
        // Only "tools/call" asks for the ability consent first and can lead to a recovery prompt.
        // Other methods go straight to the session.
        if (method != "tools/call") {
            runRequest(callId) { it.rawRpc(method, paramsJson, callId) }
            return
        }
        // Empty when paramsJson is not valid JSON or has no "name". The dedupe key then ends in
        // ":".
        val toolName =
            try {
                JSONObject(paramsJson).optString("name")
            } catch (_: Throwable) {
                null
            }.orEmpty()
        scope.launch {
            val mcpClient = client
            val bridge = session
            if (mcpClient == null || bridge == null) {
                reportError(callId, -1, apiKeyError.orEmpty())
                return@launch
            }
            val failure = bridge.callRawTool(toolName, method, paramsJson, callId) ?: return@launch
            runToolCall(mcpClient, toolName, failure)
        }
    }

    /**
     * The raw tools/call of [toolName]: asks the ability consent, sends the call and answers the page as rawRpc does.
     * Returns the tool's failure when the host refused it (10304) or marks it offline (10501), else null.
     */
    private suspend fun McpWebBridge.callRawTool(toolName: String, method: String, paramsJson: String, callId: String): McpToolFailure? {
        if (permissionHelper?.authorize(toolName) != true) {
            reportError(callId, 403, "用户拒绝授权")
            return null
        }
        val result = client.requestJson(method, paramsJson)
        McpActionCoroutine({ result.getOrThrow() }, this, callId).invoke(scope)
        // A refused or offline tool comes back as a JSON-RPC error, or as an isError result when the call asks for
        // convert_permission_auth.
        val failure = when (val e = result.exceptionOrNull()) {
            null -> ToolResponse.parse(JsonParser.parseString(result.getOrThrow()).asJsonObject).takeIf { it.isError }
                ?.let { McpToolFailure(it.errorCode, it.errorMsg?.takeIf { m -> !m.isBlank() } ?: it.content ?: "") }
            is McpException -> McpToolFailure(e.code, e.message.orEmpty())
            else -> null
        }
        return failure?.takeIf { it.code == 10304 || it.code == 10501 }
    }

    @JavascriptInterface
    fun listTools(callId: String) {
        runRequest(callId) { it.listTools(callId) }
    }

    @JavascriptInterface
    fun describeTool(
        name: String,
        callId: String,
    ) {
        runRequest(callId) { it.describeTool(name, callId) }
    }

    @JavascriptInterface
    fun searchTools(
        query: String,
        limit: Int,
        callId: String,
    ) {
        runRequest(callId) { it.searchTools(query, limit, callId) }
    }

    @JavascriptInterface
    fun connect(callId: String) {
        runRequest(callId) { it.connect(callId) }
    }

    /**
     * Runs [block] with the web session on [scope]; reports the apiKey error
     * when there is no session.
     */
    fun runRequest(
        callId: String,
        block: (McpWebBridge) -> Unit,
    ) {
        scope.launch {
            val bridge = session
            if (bridge == null) {
                reportError(callId, -1, apiKeyError.orEmpty())
                return@launch
            }
            block(bridge)
        }
    }

    fun reportError(
        callId: String,
        code: Int,
        message: String,
    ) {
        val payload =
            JSONObject()
                .put("code", code)
                .put("message", message)
        dispatchCallback(callId, false, payload)
    }

    fun dispatchCallback(
        callId: String,
        ok: Boolean,
        data: JSONObject,
    ) {
        val payload = data.toString()
        // JSONObject.quote turns callId and the serialized payload into JS string literals. The
        // page receives payloadJson as a string and has to parse it.
        val js =
            "window.__abilityMcpCallback(" +
                JSONObject.quote(callId) + "," +
                ok + "," +
                JSONObject.quote(
                    payload,
                ) + ");"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Resolves the ability behind [name] (at most 5 s) and shows the recovery
     * prompt for [requestKey]; one prompt per key at a time.
     */
    suspend fun runToolCall(
        mcpClient: McpClient,
        name: String,
        requestKey: McpToolFailure,
    ) {
        val dedupeKey = "${requestKey.code}:$name"
        // The key is "<code>:<name>". A second failure with the same key while the first
        // prompt is pending is dropped.
        if (!inFlightKeys.add(dedupeKey)) {
            return
        }

        try {
            var abilityLabel: String? = null
            val packageName =
                withTimeoutOrNull(5000L) {
                    val ability = mcpClient.resolveAbility(name)
                    abilityLabel = ability?.label
                    ability?.packageName
                }
            // If the scope was cancelled while resolving, no prompt is shown.
            coroutineContext.ensureActive()
            recoveryPrompter.prompt(requestKey, packageName, abilityLabel)
        } finally {
            // Runs on cancellation and on exceptions too, so a key never stays blocked.
            inFlightKeys.remove(dedupeKey)
        }
    }

    private val inFlightKeys = LinkedHashSet<String>()
}
