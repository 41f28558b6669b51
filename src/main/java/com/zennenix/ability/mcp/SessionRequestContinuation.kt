/*
 * Wraps a tool search as a suspend lambda: it passes method and requestId to searchTools, unwraps
 * the Result, throwing on failure, and returns it as Gson JSON.
 */
package com.zennenix.ability.mcp

import kotlin.coroutines.Continuation

internal class SessionRequestContinuation(
    private val session: McpWebBridge,
    private val method: String,
    private val requestId: Int
) : suspend () -> Any {
    constructor(session: McpWebBridge, method: String, requestId: Int, completion: Continuation<*>?) : this(session, method, requestId)

    override suspend fun invoke(): Any {
        return session.gson.toJson(
            session.client.searchTools(method, requestId).getOrThrow()
        )
    }
}
