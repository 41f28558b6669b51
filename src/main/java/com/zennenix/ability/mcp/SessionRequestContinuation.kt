package com.zennenix.ability.mcp

internal class SessionRequestContinuation(
    private val session: McpWebBridge,
    private val method: String,
    private val requestId: Int
) {
    /**
     * A failed search is rethrown by getOrThrow rather than returned.
     */
    suspend operator fun invoke(): Any {
        return session.gson.e(
            session.client.searchTools(method, requestId).getOrThrow()
        )
    }
}
