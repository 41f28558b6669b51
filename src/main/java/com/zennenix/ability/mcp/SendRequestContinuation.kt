@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.sendRequest; a finished call is wrapped in a Result.
class SendRequestContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The resumed value or failure is saved before re-entry, since sendRequest is called again
        // without it as an argument.
        input = result
        state = state or Int.MIN_VALUE
        val o = owner.sendRequest(null, null, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
