/*
 * Runs three bridge jobs inside coroutines: relaying a named MCP tool call to the page, performing
 * an HTTP request, and granting web capture permissions. A tool call passes through the bridge's
 * client and permission helper. It then sends one result object to dispatchCallback, and any
 * failure goes to reportError with a code. The HTTP path opens one connection, reads status, text
 * and headers, and disconnects before parsing. The capture path settles a request only if it is
 * still the chrome client's pendingCapture.
 */
package com.zenlavan.container.bridge

import android.util.Log
import android.webkit.PermissionRequest
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.bridge.NativeBridge.Companion.toJsonCompatible
import com.zenlavan.container.web.ContainerChromeClient
import com.zennenix.ability.mcp.model.McpException
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class BridgeRequestCoroutine {

    suspend fun runClientCall(bridge: McpJsBridge, name: String, id: String, args: String) {
        // With no client, reports 401 using apiKeyError when set, else a fixed message.
        val client = bridge.client ?: return bridge.reportError(id, 401, bridge.apiKeyError ?: "MCP 客户端已关闭")
        // A null helper counts as refusal, since only an explicit true passes.
        if (bridge.permissionHelper?.authorize(name) != true) return bridge.reportError(id, 403, "用户拒绝授权")
        val r = try {
            client.callToolWithMeta(name, args, mapOf("convert_permission_auth" to true)).getOrThrow()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a tool
            // error.
            throw e
        } catch (e: Exception) {
            // Non-MCP exceptions report code 0, and a missing message falls back to the
            // exception's simple class name.
            return bridge.reportError(id, (e as? McpException)?.code ?: 0, e.message ?: e.javaClass.simpleName)
        }
        // Stops here if cancelled during the call, so no callback reaches the page afterwards.
        coroutineContext.ensureActive()
        val obj = JSONObject()
            .put("isError", r.isError)
            .put("content", r.content ?: JSONObject.NULL)
            .put("structuredContent", r.structuredContent.toJsonCompatible())
            .put("errorCode", r.errorCode)
            .put("errorMsg", r.errorMsg ?: JSONObject.NULL)
            .put("meta", r.meta.toJsonCompatible())
        // The callback's flag is true even when r.isError is set, so the page must read isError
        // and errorCode from the object.
        bridge.dispatchCallback(id, true, obj)
        // Error codes 10304 and 10501 are handed on with their message (or the content as fallback)
        val permissionError = if (r.isError && (r.errorCode == 10304 || r.errorCode == 10501)) {
            McpToolFailure(r.errorCode, r.errorMsg?.takeIf { !it.isBlank() } ?: r.content ?: "")
        } else {
            null
        }
        // This runs only after the page got the result, e.g. errorCode 10501 with blank errorMsg
        // and content "x" passes McpToolFailure(10501, "x").
        if (permissionError != null) bridge.runToolCall(client, name, permissionError)
    }

    suspend fun sendHttpRequest(
        target: String,
        dataType: String,
        responseType: String,
        action: String,
        type: Int,
        params: JSONObject,
        urls: String
    ): Any? {
        var data: Any? = ""
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.requestMethod = action
        // One value sets both timeouts, in milliseconds.
        connection.connectTimeout = type
        connection.readTimeout = type
        connection.doInput = true
        params.optJSONObject("header")?.let { header ->
            val keys = header.keys()
            while (keys.hasNext()) keys.next().let { key -> connection.setRequestProperty(key, header.optString(key)) }
        }
        // A Content-Type from the header object wins, e.g. dataType "json" otherwise gives
        // application/json.
        if ((action == "POST" || action == "PUT") && connection.getRequestProperty("Content-Type") == null) connection.setRequestProperty("Content-Type", if (dataType.contains("json")) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
        // urls is written as the UTF-8 request body only when non-blank.
        if (action != "GET" && action != "HEAD" && action != "DELETE" && urls.isNotBlank()) {
            connection.doOutput = true
            connection.outputStream.use { it.write(urls.toByteArray()) }
        }
        val status: Int
        val text: String
        val header = JSONObject()
        try {
            status = connection.responseCode
            // Status 400 or above reads errorStream, which may be null, leaving empty text.
            text = (if (status >= 400) connection.errorStream else connection.inputStream)?.let { stream -> BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader -> reader.readText() } }.orEmpty()
            data = text
            // The null key of the status line is skipped, and repeated values are joined with
            // commas.
            connection.headerFields?.forEach { (key, value) -> if (!key.isNullOrBlank()) header.put(key, value.joinToString(",")) }
        } finally {
            // Disconnects even when reading throws, and that exception then reaches the caller.
            connection.disconnect()
        }
        if (!responseType.equals("arraybuffer", true) && text.isNotEmpty() && (dataType.equals("json", true) || responseType.equals("json", true))) {
            data = try {
                // Only objects and arrays replace the text, so a bare number, a string or
                // malformed JSON keeps the raw text.
                when (val parsed = JSONTokener(text).nextValue()) {
                    is JSONObject, is JSONArray -> parsed
                    else -> text
                }
            } catch (_: Exception) {
                text
            }
        }
        return mapOf("statusCode" to status, "data" to data, "header" to header)
    }

    suspend fun grantCapturePermissions(values: List<String>, web: ContainerChromeClient, request: PermissionRequest) {
        val resources = ArrayList<String>(values.size)
        try {
            for (value in values) {
                // Entries that do not resolve to a permission are skipped
                val p = BundleKitUtils.mapWebPermission(value) ?: continue
                // Each value is authorized alone with the mapped pair's second element.
                if (web.authorize(listOf(value), p.second)) resources.add(value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures end the loop early, but values granted so far are still settled
            // below.
            Log.w("Capsule", "web capture permission failed", e)
        }
        // Identity check: if another request replaced pendingCapture meanwhile, this one is not
        // settled here.
        if (web.pendingCapture === request) {
            web.pendingCapture = null
            web.settle(request, resources)
        }
    }
}
