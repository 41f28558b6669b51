/*
 * Wraps one connection port; equality and copying come from the data class.
 */
package com.zennenix.ability.mcp.model

data class ConnectionInfo(
    val port: Int,
)
