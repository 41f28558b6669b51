package com.zenlavan.container.bridge

import android.util.Log
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.assetRequestCoroutine
import kotlin.coroutines.cancellation.CancellationException

/**
 * Grants a WebView capture request only when every resource maps to a scope and each scope is
 * granted. Any failure other than cancellation denies.
 */
suspend fun BridgeContext.requestPermissions(resources: List<String>, reason: String?): Boolean {
    if (resources.isEmpty()) return false
    return try {
        for (r in resources) {
            val (scope, scene) = BundleKitUtils.mapWebPermission(r) ?: return false
            if (!assetRequestCoroutine(this, scope, reason ?: scene)) return false
        }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("Capsule", "capture permission failed", e)
        false
    }
}
