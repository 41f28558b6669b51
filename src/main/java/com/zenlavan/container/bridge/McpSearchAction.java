/*
 * Runs a tool search through the MCP bridge passed in, with the query, result limit and server
 * fixed at construction.
 */
package com.zenlavan.container.bridge;

public final class McpSearchAction implements kotlin.jvm.functions.Function1<com.zennenix.ability.mcp.McpWebBridge, kotlin.Unit> {
    public final String query;
    public final int limit;
    public final String server;

    public McpSearchAction(String query, int limit, String server) {
        this.query = query;
        this.limit = limit;
        this.server = server;
    }

    @Override
    public final kotlin.Unit invoke(com.zennenix.ability.mcp.McpWebBridge bridge) {
        com.zennenix.ability.mcp.McpWebBridge mcp = (com.zennenix.ability.mcp.McpWebBridge) bridge;
        mcp.searchTools(query, limit, server);
        return kotlin.Unit.INSTANCE;
    }
}
