package com.zennenix.ability.mcp

internal class SessionCallContinuation(
    private val mode: Int,
    private val session: McpWebBridge
) {
    /**
     * Mode 0 refreshes and any other mode lists tools; either failure is rethrown by getOrThrow.
     */
    suspend operator fun invoke(): Any {
        return session.gson.e(
            if (mode == 0) session.client.refresh().getOrThrow() else session.client.listTools().getOrThrow()
        )
    }
}
