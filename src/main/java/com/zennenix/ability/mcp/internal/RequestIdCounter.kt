/*
 * One shared AtomicInteger lets concurrent requests draw distinct ids.
 */
package com.zennenix.ability.mcp.internal

import java.util.concurrent.atomic.AtomicInteger

/**
 * The request-id counter the MCP client shares between its requests.
 */
class RequestIdCounter {
    @JvmField val ids = AtomicInteger()
}
