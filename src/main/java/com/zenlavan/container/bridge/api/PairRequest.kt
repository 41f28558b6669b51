/*
 * Holds an application id, its deferred JSON result and an optional timeout Runnable.
 */
package com.zenlavan.container.bridge.api

data class PairRequest(
    val applicationId: String,

    @JvmField val deferred: kotlinx.coroutines.CompletableDeferred<org.json.JSONObject>,

    @JvmField var timeoutTask: Runnable? = null,
)
