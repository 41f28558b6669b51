/*
 * Reads the port and nonce the ability host stored in private prefs and returns them as an
 * McpServerConfig, or throws McpException with code 0 when either is missing.
 */
package com.zennenix.ability.mcp.internal

import android.content.Context
import com.zennenix.ability.mcp.model.McpException

/**
 * Reads the session the ability host publishes in the prefs file "ability_mcp".
 */
internal class ToolRepository(private val context: Context) {

    fun loadSession(apiKey: String): McpServerConfig {
        val prefs = context.getSharedPreferences("ability_mcp", Context.MODE_PRIVATE)
        val port = prefs.getInt("port", 0)
        val nonce = prefs.getString("nonce", null)
        // The port is tested with contains because getInt's default 0 cannot tell a missing port
        // from a stored 0.
        if (!prefs.contains("port") || nonce == null) {
            throw McpException(0, "能力服务未启动")
        }
        return McpServerConfig(port, nonce)
    }
}
