/*
 * Runs JavaScript-to-native bridge requests on coroutines and sends results and events back to the
 * page by evaluating script on the main thread. Both scopes share one SupervisorJob, so cancelling
 * job cancels every launched request, while one failing child does not cancel its siblings.
 * Outgoing values go through toJsonCompatible, are wrapped by respondOk, respondFail or emitEvent,
 * and end in evaluateScript. That script calls window.capsule.__nativeCallback only if
 * window.capsule exists. checkBridgeCall blocks non-exempt calls until the stored privacy
 * agreement is current.
 */
package com.zenlavan.container.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenlavan.container.TaskRunnable
import com.zenlavan.container.security.PrivacyNotAgreedException
import com.zenlavan.container.bridge.api.ApiRegistry
import com.zenlavan.container.bridge.api.BridgeMethod
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * NativeBridge 负责：
 * - 管理后台线程
 * - 处理 JS → Native 请求
 * - 处理 Native → JS 回调和事件
 */
class NativeBridge(@JvmField val host: BridgeContext) {

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val job: CompletableJob = SupervisorJob()

    /**
     * Despite its name, ioScope dispatches on Dispatchers.Main.immediate, so a request launched
     * from the main thread starts there without waiting for a dispatch.
     */
    @JvmField
    val ioScope: CoroutineScope = CoroutineScope(job + Dispatchers.Main.immediate + ErrorHandler(CoroutineExceptionHandler))

    @JvmField
    val defaultScope: CoroutineScope = CoroutineScope(job + Dispatchers.Default + ErrorHandler(CoroutineExceptionHandler))

    @JvmField
    val privacyStore: ApiRegistry = ApiRegistry.instance()

    companion object {
        // Listed APIs are never blocked by the privacy check in checkBridgeCall.
        @JvmField
        val exemptApis = setOf("privacy.getStatus", "privacy.revoke")

        @JvmStatic
        fun logAudit(bridge: NativeBridge, api: String, capability: String, result: String) {
            val manifest = bridge.host.manifest
            android.util.Log.i(
                "Capsule",
                "audit applicationId=${manifest.applicationId}" +
                    " version=${manifest.version}" +
                    " versionCode=${manifest.versionCode}" +
                    " api=$api capability=$capability result=$result"
            )
        }

        @JvmStatic
        fun checkBridgeCall(bridge: NativeBridge, api: String, capability: String, callbackId: String?) {
            val host = bridge.host
            val capsuleRuntime = host.activity()
            val manifest = bridge.host.manifest

            // The check runs only when callbackId is non-null and api is not exempt. The agreed
            // version is stored per applicationId and reads 0 when missing. For example,
            // privacyVersion 2 with a stored 1 throws PrivacyNotAgreedException, and a
            // privacyVersion of 0 never throws.
            if (callbackId != null && api !in exemptApis) {
                val prefs = capsuleRuntime.applicationContext.getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                val agreed = prefs.getInt("agreed_${manifest.applicationId}", 0)
                if (agreed < manifest.privacyVersion) throw PrivacyNotAgreedException()
            }

            android.util.Log.i(
                "Capsule",
                "bridge call applicationId=${manifest.applicationId} version=${manifest.version}" +
                    " versionCode=${manifest.versionCode} api=$api capability=$capability"
            )
        }

        @JvmStatic
        fun respondOk(bridge: NativeBridge, callbackId: String, api: String, data: Any?) {
            val payload = data.toJsonCompatible()
            // A JSONObject payload is used as the callback data itself, and a null payload becomes
            // an empty object. Anything else is nested, so a list [1,2] becomes {"data":[1,2]}.
            val jo: JSONObject = when (payload) {
                is JSONObject -> payload
                JSONObject.NULL -> JSONObject()
                else -> JSONObject().put("data", payload)
            }
            // Keeps any errMsg the payload already carries; otherwise it sets one, for example
            // "device.info:ok" for api "device.info".
            if (!jo.has("errMsg")) jo.put("errMsg", "$api:ok")
            bridge.sendCallback(callbackId, true, jo, jo.optString("errMsg"), null, null)
        }

        @JvmStatic
        fun Any?.toJsonCompatible(): Any {
            if (this == null) return JSONObject.NULL
            if (this is JSONObject || this is JSONArray || this is Number || this is Boolean || this is String)
                return this
            if (this is Map<*, *>) {
                val obj = JSONObject()
                for ((k, v) in this) {
                    if (k == null) continue
                    obj.put(k.toString(), v.toJsonCompatible())
                }
                return obj
            }
            if (this is Iterable<*>) {
                val arr = JSONArray()
                for (item in this) arr.put(item.toJsonCompatible())
                return arr
            }
            // This check is reached only after the Map and Iterable checks have failed.
            if (this is SafeAreaInsets) return JSONObject(this.toMap())
            return JSONObject.wrap(this) ?: this.toString()
        }

        @JvmStatic
        fun SafeAreaInsets.toMap(): Map<String, Any?> = mapOf(
            "top" to top,
            "bottom" to bottom,
            "left" to left,
            "right" to right,
            "width" to width,
            "height" to height,
            "density" to density
        )
    }

    /**
     * Each request gets its own BridgeTaskCoroutine instance.
     */
    fun launchRequest(r: BridgeRequest) = ioScope.launch { BridgeTaskCoroutine().runRequest(this@NativeBridge, r) }

    fun launchNotify(m: BridgeMethod, r: BridgeRequest) = defaultScope.launch { BridgeTaskCoroutine().runApi(m, this@NativeBridge, r) }

    fun injectSafeAreaVars(insets: SafeAreaInsets) {
        evaluateScript(
            """
            (function(){
              document.documentElement.style.setProperty('--sat','${insets.top}px');
              document.documentElement.style.setProperty('--sab','${insets.bottom}px');
              document.documentElement.style.setProperty('--sal','${insets.left}px');
              document.documentElement.style.setProperty('--sar','${insets.right}px');
            })();
        """.trimIndent()
        )
    }

    fun evaluateScript(script: String) {
        val runnable = TaskRunnable(this, script, 3)
        // Runs inline when already on the main thread and is posted otherwise, so the script
        // always executes on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run()
        else mainHandler.post(runnable)
    }

    fun emitEvent(data: Any?, channel: String) {
        val payload = JSONObject().apply {
            put("channel", channel)
            put("data", data.toJsonCompatible())
        }
        // The payload's JSON text is inserted directly as a JavaScript object literal argument.
        evaluateScript("window.capsule&&window.capsule.__nativeCallback($payload)")
    }

    fun sendCallback(
        id: String,
        ok: Boolean,
        data: JSONObject?,
        errMsg: String?,
        errorCode: String?,
        errorCodeInt: Int?
    ) {
        // A blank id means no callback is delivered.
        if (id.isBlank()) return
        val response = JSONObject().apply {
            put("id", id)
            put("ok", ok)
            if (data != null) put("data", data.toJsonCompatible())
            if (errMsg != null) put("errMsg", errMsg)
            // Blank error codes are omitted, and the integer code is written under both
            // errorCodeInt and errCode.
            if (!errorCode.isNullOrBlank()) put("errorCode", errorCode)
            if (errorCodeInt != null) {
                put("errorCodeInt", errorCodeInt)
                put("errCode", errorCodeInt)
            }
        }
        evaluateScript("window.capsule&&window.capsule.__nativeCallback($response)")
    }

    fun respondFail(
        callbackId: String,
        api: String,
        errMsg: String,
        errorCode: String?,
        errorCodeInt: Int?
    ) {
        // Prefixes the message unless it is already prefixed. For example, api "file.read" with
        // "not found" gives "file.read:fail not found".
        val normalized = if (errMsg.startsWith("$api:fail")) errMsg else "$api:fail $errMsg"
        sendCallback(callbackId, false, null, normalized, errorCode, errorCodeInt)
    }
}
