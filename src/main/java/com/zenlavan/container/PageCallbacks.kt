package com.zenlavan.container

import android.content.Context
import android.net.ConnectivityManager
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.bridge.NetworkCallback
import com.zenlavan.container.web.WebCallbacks

/**
 * Two roles. Network monitor: [connectivityManager] and its [callback], and [target] the listener
 * that [notifyNetworkStatus] hands the current network status to. Page callbacks: [context] the
 * activity, [target] the WebView, [manifest] the manifest and [callback] the bridge.
 */
class PageCallbacks : WebCallbacks {
    @JvmField var context: Any? = null
    @JvmField var target: Any? = null
    @JvmField var connectivityManager: Any? = null
    @JvmField var manifest: Any? = null
    @JvmField var callback: Any? = null

    constructor(activity: Context, onChange: Any) {
        context = activity
        target = onChange
        connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        callback = NetworkCallback(this)
    }

    constructor(activity: Any?, view: Any?, manifest: Any?, bridge: Any?) {
        context = activity
        target = view
        this.manifest = manifest
        callback = bridge
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyNetworkStatus() {
        (target as Function1<Any?, Any?>).invoke(BundleKitUtils.getNetworkStatus(context as Context))
    }
}
