@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.refresh; a finished call is wrapped in a Result.
class RefreshContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var worker: McpClient? = null
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        state = state or Int.MIN_VALUE
        // Re-entry passes only this continuation, whose high state bit marks the call as a resume
        // rather than a fresh start.
        val o = owner.refresh(this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
