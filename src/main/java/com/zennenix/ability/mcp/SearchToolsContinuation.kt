@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.searchTools; a finished call is wrapped in a Result.
class SearchToolsContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        state = state or Int.MIN_VALUE
        // Null and 0 are placeholder arguments; the resumed call goes by this continuation's state
        // and input, not by these values.
        val o = owner.searchTools(null, 0, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
