// Stand-in for the on-device ability host (not part of the app): runs AbilityHostServer inside the app's process and
// publishes its session where ToolRepository reads it, the prefs file "ability_mcp" (int "port", string "nonce").
package com.zennenix.ability.host

import android.content.Context

object AbilityHost {
    @Volatile var server: AbilityHostServer? = null
        private set
    private var context: Context? = null

    /** (Re)starts the host on a free loopback port and commits its port and nonce. */
    @JvmStatic
    fun start(context: Context): AbilityHostServer {
        server?.stop()
        val s = AbilityHostServer().start(0, null)
        server = s
        this.context = context.applicationContext
        publish()
        return s
    }

    /** Gives the host a new nonce and rewrites the published session. */
    @JvmStatic
    fun rotateNonce(nonce: String? = null): String? {
        val s = server ?: return null
        val value = s.rotateNonce(nonce)
        publish()
        return value
    }

    /** Stops the host and removes the published session. */
    @JvmStatic
    fun stop() {
        server?.stop()
        server = null
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.remove("port")?.remove("nonce")?.commit()
    }

    private fun publish() {
        val s = server ?: return
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putInt("port", s.port())?.putString("nonce", s.nonce())?.commit()
    }

    private const val PREFS = "ability_mcp"
}
