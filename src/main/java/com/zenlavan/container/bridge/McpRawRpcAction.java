/*
 * Sends a raw RPC through the MCP bridge passed in, using the stored method, params and server.
 */
package com.zenlavan.container.bridge;

public final class McpRawRpcAction implements kotlin.jvm.functions.Function1<com.zennenix.ability.mcp.McpWebBridge, kotlin.Unit> {
    public final int kind;
    public final String method;
    public final String params;
    public final String server;

    public McpRawRpcAction(int kind, String method, String params, String server) {
        this.kind = kind;
        this.method = method;
        this.params = params;
        this.server = server;
    }

    @Override
    public final kotlin.Unit invoke(com.zennenix.ability.mcp.McpWebBridge bridge) {
        com.zennenix.ability.mcp.McpWebBridge mcp = (com.zennenix.ability.mcp.McpWebBridge) bridge;
        // Both branches make the same rawRpc call, so kind does not change what is sent.
        switch (kind) {
            case 0:
                mcp.rawRpc(method, params, server);
                return kotlin.Unit.INSTANCE;
            default:
                mcp.rawRpc(method, params, server);
                return kotlin.Unit.INSTANCE;
        }
    }
}
