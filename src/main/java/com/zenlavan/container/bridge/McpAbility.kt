package com.zenlavan.container.bridge

import com.zennenix.ability.mcp.McpClient
import kotlin.jvm.internal.Ref

/** The app behind an MCP tool and the tool's display name; either may be unknown. */
internal class ResolvedAbility(val packageName: String?, val label: String?)

/** Looks up the package and display name of the tool [name] (see BridgeTaskCoroutine.resolvePackage). */
internal suspend fun McpClient.resolveAbility(name: String): ResolvedAbility {
    val ref = Ref.ObjectRef<String?>()
    val pkg = BridgeTaskCoroutine().resolvePackage(this, name, ref)
    return ResolvedAbility(pkg, ref.element)
}
