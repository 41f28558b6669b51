@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.describeTool; a finished call is wrapped in a Result.
class DescribeToolContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var worker: McpClient? = null
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        state = state or Int.MIN_VALUE
        val o = owner.describeTool(null, this)
        // The suspended marker is returned bare so the caller keeps waiting; every other value is
        // wrapped in Result.success first.
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
