/*
 * MCP bridge action for a single server: kind 0 connects to it, and any other kind lists its
 * tools.
 */
package com.zenlavan.container.bridge;

public final class McpAction implements kotlin.jvm.functions.Function1<com.zennenix.ability.mcp.McpWebBridge, kotlin.Unit> {
    public final int kind;
    public final String serverName;

    /**
     * Parameters come as server name first, then kind.
     */
    public McpAction(String serverName, int kind) {
        this.kind = kind;
        this.serverName = serverName;
    }

    @Override
    public final kotlin.Unit invoke(com.zennenix.ability.mcp.McpWebBridge bridge) {
        com.zennenix.ability.mcp.McpWebBridge mcp = (com.zennenix.ability.mcp.McpWebBridge) bridge;
        switch (kind) {
            case 0:
                mcp.connect(serverName);
                return kotlin.Unit.INSTANCE;
            default:
                mcp.listTools(serverName);
                return kotlin.Unit.INSTANCE;
        }
    }
}
