/*
 * Runs as a suspend block that queries videos for the bridge's current activity with the stored
 * type, returning MediaHelper's result unchanged.
 */
package com.zenlavan.container.bridge.api

import com.zenlavan.container.bridge.BridgeContext
import kotlinx.coroutines.CoroutineScope

/**
 * 先以 includePath=true 调用 [MediaHelper.queryVideos]，参数不被接受时退回 false。
 */
class ActivityPermissionCoroutine(
    val bridge: BridgeContext,
    val type: Int,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val activity = this.bridge.activity()
        val i = this.type
        return try {
            MediaHelper.queryVideos(activity, i, true)
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException triggers this second call; other exceptions, or any
            // thrown here, reach the caller.
            MediaHelper.queryVideos(activity, i, false)
        }
    }
}
