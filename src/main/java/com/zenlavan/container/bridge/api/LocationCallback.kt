/*
 * Consumer that settles one CancellableContinuation from location results. The listeners and
 * requests lists are shared with NativeBridgeApi, so the first non-null fix can cancel every other
 * outstanding registration.
 */
package com.zenlavan.container.bridge.api

import android.location.Location
import android.location.LocationManager
import java.util.ArrayList
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 拿到位置后注销其余监听并恢复协程；位置为空时以失败结束。
 */
class LocationCallback(
    val continuation: CancellableContinuation<Location>,
    val listeners: ArrayList<Any>,
    val requests: ArrayList<Any>,
    val resultRef: kotlin.jvm.internal.Ref.IntRef,
    api: NativeBridgeApi,
    val locationManager: LocationManager,
) : Consumer<Location?> {

    override fun accept(location: Location?) {
        if (location != null) {
            // A location that arrives when the continuation is inactive is ignored, and the listeners are left
            // as they are.
            if (!continuation.isActive) {
                return
            }
            // The other registrations are cancelled before resuming, so none of them delivers
            // after the continuation completes.
            NativeBridgeApi.cancelLocationListeners(listeners, requests, this.locationManager)
            continuation.resume(location)
            return
        }
        // A null location goes to resumeLocationOnCancel with the shared resultRef counter and the
        // failure to report.
        NativeBridgeApi.resumeLocationOnCancel(continuation, this.resultRef, listeners, requests, this.locationManager, IllegalStateException("无法获取当前位置"))
    }
}
