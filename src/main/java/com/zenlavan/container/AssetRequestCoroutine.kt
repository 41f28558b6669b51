package com.zenlavan.container

import com.zenlavan.container.bridge.BridgeContext

/**
 * Returns only the granted flag of the security request.
 */
suspend fun assetRequestCoroutine(bridge: BridgeContext, assetName: String, assetPath: String): Boolean {
    return bridge.permissionManager.requestPermission(assetName, assetPath).granted
}
