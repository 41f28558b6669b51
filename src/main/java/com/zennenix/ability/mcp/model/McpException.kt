package com.zennenix.ability.mcp.model

import java.io.IOException

/**
 * A failure the MCP server or the session lookup reported, with its code.
 */
class McpException(val code: Int, message: String) : IOException(message)
