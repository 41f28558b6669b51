package com.zenlavan.container.bridge;

public final class McpAction implements kotlin.jvm.functions.l {
    public final int kind;
    public final String serverName;

    public McpAction(String serverName, int kind) {
        this.kind = kind;
        this.serverName = serverName;
    }

    @Override
    public final Object g(Object bridge) {
        com.zennenix.ability.mcp.McpWebBridge mcp = (com.zennenix.ability.mcp.McpWebBridge) bridge;
        switch (kind) {
            case 0:
                mcp.connect(serverName);
                return kotlin.h.a;
            default:
                mcp.listTools(serverName);
                return kotlin.h.a;
        }
    }
}
