package androidx.appcompat.view

import android.content.Context
import android.net.ConnectivityManager
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.bridge.NetworkCallback
import com.zenlavan.container.web.WebCallbacks

/**
 * Two roles. Network monitor: c is the ConnectivityManager, d its callback and b the listener
 * that c() hands the current network status to. Page callbacks: a the activity, b the WebView,
 * c_2 the manifest and d the bridge.
 */
class e : WebCallbacks {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var c_2: Any? = null
    @JvmField var d: Any? = null

    constructor(activity: Context, onChange: Any) {
        a = activity
        b = onChange
        c = activity.getSystemService(ConnectivityManager::class.java)
        d = NetworkCallback(this)
    }

    constructor(activity: Any?, view: Any?, manifest: Any?, bridge: Any?) {
        a = activity
        b = view
        c_2 = manifest
        d = bridge
    }

    @Suppress("UNCHECKED_CAST")
    fun c() {
        (b as Function1<Any?, Any?>).invoke(BundleKitUtils.getNetworkStatus(a as Context))
    }
}
