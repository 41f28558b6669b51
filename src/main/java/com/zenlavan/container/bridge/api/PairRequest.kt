package com.zenlavan.container.bridge.api

/**
 * Pending pairing for one applicationId; timeoutTask is optional and null by default.
 */
data class PairRequest(
    val applicationId: String,

    val deferred: kotlinx.coroutines.m,

    var timeoutTask: androidx.activity.k? = null,
)
