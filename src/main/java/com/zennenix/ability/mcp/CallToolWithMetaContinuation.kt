@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import com.zennenix.ability.mcp.internal.ToolResponse
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.callToolWithMeta; a finished call is wrapped in a Result.
class CallToolWithMetaContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var session: ToolResponse? = null
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        state = state or Int.MIN_VALUE
        // Null arguments are placeholders here; unlike callTool's continuation, a finished value
        // is wrapped, so it reaches the caller as Result.success.
        val o = owner.callToolWithMeta(null, null, null, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
