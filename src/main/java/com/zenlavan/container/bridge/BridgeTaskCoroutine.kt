/*
 * Runs the suspending work behind bridge calls. runRequest looks up a method by name in the host's
 * privacy store. A method whose isEnabled() is false runs inline: it is checked, executed, audited
 * and answered with an ok reply. Any other method is launched on the host's default scope through
 * runApi. Exceptions on the inline path go to handleFailure, which turns them into a failure
 * reply. The sensor and dialog helpers wrap callback APIs in suspendCancellableCoroutine and undo
 * their registration when the coroutine is cancelled.
 */
package com.zenlavan.container.bridge

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import com.zenlavan.container.bridge.api.BridgeMethod
import com.zenlavan.container.bridge.api.DialogCancelListener
import com.zenlavan.container.bridge.api.ErrorCodeException
import com.zenlavan.container.bridge.api.SensorOneShotListener
import com.zenlavan.container.runtime.AiAppManifest
import com.zenlavan.container.security.AbilitySecurityManager
import com.zenlavan.container.security.DialogResultClickListener
import com.zenlavan.container.security.PermissionResultHandler
import com.zennenix.ability.mcp.McpClient
import com.stepx.aiapp.p9f11f3d9dbd3.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import com.zenlavan.container.ContainerUtils

/**
 * Coroutine bodies used by [NativeBridge]: API dispatch, MCP package lookup,
 * one-shot sensor reads, security refresh and the permission dialog.
 */
internal class BridgeTaskCoroutine {

    /**
     * Exceptions are logged and swallowed, so a detached call that fails sends no reply to the
     * caller; throwables that are not Exceptions still propagate.
     */
    suspend fun runApi(api: BridgeMethod, host: NativeBridge, request: BridgeRequest) {
        try {
            api.execute(host.host, request.params)
        } catch (e: Exception) {
            Log.w("Capsule", "api ${request.api} failed", e)
        }
    }

    suspend fun runRequest(host: NativeBridge, request: BridgeRequest) {
        val api = request.api
        val id = request.id
        try {
            // An unknown name gets a failure reply with null code and index and writes no audit
            // entry.
            val method = host.privacyStore.findMethod(api)
            if (method == null) {
                host.respondFail(id, api, "unknown api", null, null)
                return
            }

            if (!method.isEnabled()) {
                // Falls back to the api name for both the check and the audit, so method "x" with
                // a null category is audited under "x".
                val category = method.category ?: api
                // Any exception from the check skips execute and reaches handleFailure through the
                // outer catch.
                NativeBridge.checkBridgeCall(host, api, category, id)
                val result = method.execute(host.host, request.params)
                NativeBridge.logAudit(host, api, category, "ok")
                NativeBridge.respondOk(host, id, api, result)
                return
            }

            // Such methods run detached in the bridge scope; their result is not reported back.
            host.defaultScope.launch {
                runApi(method, host, request)
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown before the launch returns; failures inside the
            // launched coroutine stay in runApi.
            handleFailure(host, request, e)
        }
    }

    private fun handleFailure(host: NativeBridge, request: BridgeRequest, e: Exception) {
        // PermissionDeniedException skips the error log but is still audited and answered below.
        if (e !is PermissionDeniedException) {
            Log.e("Capsule", "api ${request.api} failed", e)
        }
        val error = e.message
        // The audit category here is always the api name, even when the method has its own
        // category.
        NativeBridge.logAudit(host, request.api, request.api, error ?: "error")
        val codeException = e as? ErrorCodeException
        // An ErrorCodeException with code 7 and message "denied" yields msg "denied", code "7" and
        // index 7; other exceptions fall back to their message, then their class name, with null
        // code and index.
        val msg = codeException?.message ?: e.message ?: e.javaClass.simpleName
        val code = codeException?.code?.toString()
        val index = codeException?.code
        host.respondFail(request.id, request.api, msg, code, index)
    }

    /**
     * displayName takes describeTool's name, or null if that lookup fails, even when the package
     * comes from the list. A blank tool name returns null and leaves displayName unchanged.
     */
    suspend fun resolvePackage(client: McpClient, toolName: String, displayName: Ref.ObjectRef<String?>): String? {
        if (toolName.isBlank()) return null
        val describe = client.describeTool(toolName).getOrNull()
        displayName.element = describe?.displayName
        val pkg = ContainerUtils.nullIfBlank(describe?.packageName)
        if (pkg != null) return pkg
        // Fall back to the tool list when the description has no package.
        return ContainerUtils.nullIfBlank(
            client.listTools().getOrNull()?.find { it.name == toolName }?.packageName
        )
    }

    suspend fun watchSensor(sensorManager: SensorManager, sensor: Sensor, sensorType: String): Any {
        // Completes with whatever SensorOneShotListener resumes the continuation with;
        // cancellation unregisters the listener.
        return suspendCancellableCoroutine { cont ->
            val listener = SensorOneShotListener(sensorManager, cont, sensorType)
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            cont.invokeOnCancellation { sensorManager.unregisterListener(listener) }
        }
    }

    suspend fun refreshSecurity(context: Context, manifest: AiAppManifest) {
        try {
            // The refresh runs on the IO dispatcher. Any Throwable is logged by type only and
            // never rethrown.
            val count = withContext(Dispatchers.IO) {
                AbilitySecurityManager.refresh(context, manifest)
            }
            Log.i("Capsule", "ability security refreshed count=$count")
        } catch (throwable: Throwable) {
            Log.w("Capsule", "ability security refresh failed type=${throwable.javaClass.simpleName}")
        }
    }

    suspend fun showPermissionDialog(activity: Activity, title: String, message: String): Any {
        // The later button resumes through the handler with 0 and the continue button with 1. Back
        // or an outside touch cancels the dialog, and DialogCancelListener resumes with 4.
        return suspendCancellableCoroutine { cont ->
            val dialog = Dialog(activity, R.style.Theme_Capsule_PermissionDialog)
            dialog.setContentView(R.layout.dialog_permission)
            dialog.setCanceledOnTouchOutside(true)

            dialog.findViewById<TextView>(R.id.permission_title).text = title
            dialog.findViewById<TextView>(R.id.permission_message).text = message

            val handler = PermissionResultHandler(cont, dialog, 1)
            dialog.findViewById<android.view.View>(R.id.permission_later).setOnClickListener(
                DialogResultClickListener(handler, 0)
            )
            dialog.findViewById<android.view.View>(R.id.permission_continue).setOnClickListener(
                DialogResultClickListener(handler, 1)
            )
            dialog.setOnCancelListener(
                DialogCancelListener(cont, 4)
            )

            dialog.show()
            // Runs after show so the window exists; on a 1080 px wide screen the width is 864 px.
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.8f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)

            cont.invokeOnCancellation { dialog.dismiss() }
        }
    }

}
