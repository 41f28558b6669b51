/*
 * Wraps a named client call as a suspend lambda: the three-argument constructor sets mode 0 to
 * describe a tool, and the four-argument one sets mode 1 to send a raw JSON request.
 */
package com.zennenix.ability.mcp

import kotlin.coroutines.Continuation

internal class SessionNamedCallContinuation(
    private val mode: Int,
    private val session: McpWebBridge,
    private val method: String,
    private val payload: String? = null
) : suspend () -> Any {
    constructor(session: McpWebBridge, name: String, completion: Continuation<*>?) : this(0, session, name)

    constructor(session: McpWebBridge, method: String, payload: String, completion: Continuation<*>?) : this(1, session, method, payload)

    override suspend fun invoke(): Any {
        return if (mode == 0) {
            session.gson.toJson(session.client.describeTool(method).getOrThrow())
        } else {
            // Mode 1 returns the requestJson result as is, without Gson serialization; only the
            // four-argument constructor supplies payload, and the !! throws if it is null.
            session.client.requestJson(method, payload!!).getOrThrow()
        }
    }
}
