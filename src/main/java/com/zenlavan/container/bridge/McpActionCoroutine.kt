/*
 * Runs one page-requested MCP action as a coroutine body, turns its result or failure into a
 * payload string and an ok flag, and delivers both to the page as one JavaScript call.
 */
package com.zenlavan.container.bridge

import android.os.Looper
import com.zenlavan.container.TaskRunnable
import com.zennenix.ability.mcp.McpWebBridge
import com.zennenix.ability.mcp.model.McpException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Runs one McpWebBridge action and answers the page through
 * `window.__abilityMcpCallback(callId, ok, payloadJson)`.
 */
class McpActionCoroutine(
    private val action: suspend () -> Any,
    private val bridge: McpWebBridge,
    private val callbackId: String,
) : suspend (CoroutineScope) -> Unit {

    constructor(action: suspend () -> Any, bridge: McpWebBridge, callbackId: String, completion: Continuation<*>?) :
        this(action, bridge, callbackId)

    override suspend fun invoke(scope: CoroutineScope) {
        var ok: Boolean
        val payload = try {
            action().toString().also { ok = true }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ok = false
            JSONObject()
                .put("code", (e as? McpException)?.code ?: 0)
                .put("message", e.message ?: e.javaClass.simpleName)
                .toString()
        }
        val js = "window.__abilityMcpCallback(" + JSONObject.quote(callbackId) + "," + ok + "," +
            JSONObject.quote(payload) + ");"
        val task = TaskRunnable(bridge, js, 8)
        // The script runs at once when this is already the main thread; otherwise it is posted to
        // the WebView, which runs it on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else bridge.webView.post(task)
    }
}
