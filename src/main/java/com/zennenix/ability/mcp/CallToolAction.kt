package com.zennenix.ability.mcp

class CallToolAction(private val owner: McpWebBridge, val name: String, val arguments: String) {
    /**
     * getOrThrow rethrows a failed call; success is serialized with the owner's Gson.
     */
    suspend operator fun invoke(): String = owner.gson.toJson(owner.client.callTool(name, arguments).getOrThrow())
}
