package com.zennenix.ability.mcp

internal class SessionNamedCallContinuation(
    private val mode: Int,
    private val session: McpWebBridge,
    private val method: String,
    private val payload: String? = null
) {
    suspend operator fun invoke(): Any {
        return if (mode == 0) {
            session.gson.e(session.client.describeTool(method).getOrThrow())
        } else {
            // Any non-zero mode needs a payload, because a null payload throws here; the result is
            // returned as-is.
            session.client.requestJson(method, payload!!).getOrThrow()
        }
    }
}
