/*
 * Wraps one client call as a suspend lambda: mode 0 calls refresh, any other mode calls listTools,
 * and the unwrapped result is returned as Gson JSON.
 */
package com.zennenix.ability.mcp

import kotlin.coroutines.Continuation

internal class SessionCallContinuation(
    private val mode: Int,
    private val session: McpWebBridge
) : suspend () -> Any {
    constructor(session: McpWebBridge, completion: Continuation<*>?, mode: Int) : this(mode, session)

    override suspend fun invoke(): Any {
        return session.gson.toJson(
            if (mode == 0) session.client.refresh().getOrThrow() else session.client.listTools().getOrThrow()
        )
    }
}
