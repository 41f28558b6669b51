@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.listTools; a finished call is wrapped in a Result.
class ListToolsContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        // OR keeps the lower state bits intact, so the step recorded before suspending survives
        // the resume alongside the high bit.
        state = state or Int.MIN_VALUE
        val o = owner.listTools(this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
