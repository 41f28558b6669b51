package com.zenlavan.container.web

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zenlavan.bundlekit.BundleKitUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ContainerChromeClient(
    private val debug: Boolean,
    private val allowedOrigins: Set<String>,
    private val declaredScopes: Set<String>,
    private val scope: CoroutineScope,
    val authorize: suspend (scopes: List<String>, reason: String?) -> Boolean,
) : WebChromeClient() {

    /**
     * The capture [PermissionRequest] waiting on [authorize]. Cleared by
     * [onPermissionRequestCanceled] when the page cancels it.
     */
    var pendingCapture: PermissionRequest? = null

    /**
     * An empty list denies the request. An IllegalStateException from grant or deny is logged
     * rather than rethrown, so settling a request that was already settled does not crash the
     * caller.
     */
    fun settle(request: PermissionRequest, granted: List<String>) {
        try {
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        } catch (cause: IllegalStateException) {
            Log.w("Capsule", "web capture permission already settled", cause)
        }
    }

    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        if (debug) Log.d("Capsule", "js[${msg.messageLevel()}] ${msg.sourceId()}:${msg.lineNumber()} ${msg.message()}")
        // Returning true marks the message as handled. Output appears only when debug is on.
        return true
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // The alert is confirmed without showing anything, and returning true suppresses the
        // default dialog.
        result.confirm()
        return true
    }

    // Only an allowed origin gets anything, and only the requested resources whose scope the
    // manifest declares. That in-scope set goes through [authorize] before the request is settled;
    // a request from another origin or with no in-scope resource is denied outright.
    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin?.toString()
        val resources = request.resources?.toList() ?: emptyList()
        val granted = origin
            ?.let { BundleKitUtils.extractOrigin(it) }
            ?.takeIf { extracted -> allowedOrigins.any { BundleKitUtils.extractOrigin(it) == extracted } }
            ?.let {
                // A resource that mapWebPermission cannot read yields a null scope, which is never in
                // declaredScopes, so it is dropped. toSet().toList() removes duplicates and keeps
                // first-seen order.
                resources
                    .filter { BundleKitUtils.mapWebPermission(it)?.first in declaredScopes }
                    .toSet()
                    .toList()
            }
            ?: emptyList()
        if (granted.isEmpty()) {
            settle(request, emptyList())
            return
        }
        // This is recorded before authorize suspends, so a cancel that arrives during the prompt
        // can clear it.
        pendingCapture = request
        scope.launch {
            // authorize gets the deduplicated in-scope list with no reason. If it returns false,
            // the whole request is denied.
            settle(request, if (authorize(granted, null)) granted else emptyList())
        }
    }

    /** Drops the pending capture request when it is the one being canceled. */
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        if (pendingCapture === request) pendingCapture = null
    }
}
