package com.zennenix.ability.mcp.internal

/**
 * The local MCP server's port and the nonce it must echo in X-Mcp-Nonce.
 */
internal data class McpServerConfig(val port: Int, val nonce: String?)
