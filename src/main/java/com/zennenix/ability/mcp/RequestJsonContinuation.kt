@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.requestJson; a finished call is wrapped in a Result.
class RequestJsonContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        state = state or Int.MIN_VALUE
        val o = owner.requestJson(null, null, this)
        // Only COROUTINE_SUSPENDED passes through bare; any other return, including null, counts
        // as a finished call and is wrapped.
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
