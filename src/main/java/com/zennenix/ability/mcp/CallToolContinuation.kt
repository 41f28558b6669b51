@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zennenix.ability.mcp

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of McpClient.callTool; resumes by re-entering the owner with this continuation.
class CallToolContinuation(
    val owner: McpClient,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var name: String? = null
    var json: com.google.gson.l? = null
    var input: Result<Any?> = Result.success(null)
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        input = result
        // High bit marks a resumed call for the owner's state machine.
        state = state or Int.MIN_VALUE
        // The owner's return value goes back as is, with no Result wrapping, so
        // COROUTINE_SUSPENDED and finished values share this path.
        return owner.callTool(null, null, this)
    }
}
