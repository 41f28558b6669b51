/*
 * Wraps one tool call as a suspend lambda that calls the owner's client, rethrows any failure and
 * returns the result as JSON text.
 */
package com.zennenix.ability.mcp

import kotlin.coroutines.Continuation

class CallToolAction(private val owner: McpWebBridge, val name: String, val arguments: String) : suspend () -> String {
    constructor(owner: McpWebBridge, name: String, arguments: String, completion: Continuation<*>?) : this(owner, name, arguments)

    override suspend fun invoke(): String = owner.gson.toJson(owner.client.callTool(name, arguments).getOrThrow())
}
