/*
 * Exercises the AbilityMcp JavaScript interface against a local ability host started for each
 * test, reading replies from window.__abilityMcpCallback scripts. answer() is the shared path. It
 * issues a call under a fresh id, optionally taps continue or later on the permission prompt,
 * waits for the callback, and splits its arguments into an ok flag and a payload. Tool calls
 * always pass that prompt first. Tool errors raise a recovery dialog whose buttons start other
 * activities. The host records every request, so tests can prove what reached it and what did not.
 */
package com.zenlavan.container.bridge

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.stepx.aiapp.p9f11f3d9dbd3.R
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import com.zennenix.ability.host.AbilityHost
import com.zennenix.ability.host.AbilityHostServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** window.AbilityMcp against the stand-in ability host, called as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class McpBridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: AbilityHostServer
    private lateinit var controller: ActivityController<WebContainerActivity>
    private val act get() = controller.get()
    private val mcp get() = TestCapsule.web(act).getJavascriptInterface("AbilityMcp") as McpJsBridge
    /**
     * Gives ids m1, m2 and so on, so each callback prefix matches only its own call.
     */
    private var calls = 0

    @Before
    fun start() {
        host = AbilityHost.start(app)
        controller = TestCapsule.start()
    }

    @After
    fun stop() = AbilityHost.stop()

    /** The visible dialog with [button], if any. */
    private fun dialogWith(button: Int) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<android.view.View>(button) != null }

    /** Calls [call] under a new id, answers the ability prompt with [consent] and returns (ok, payload). */
    private fun answer(consent: Boolean? = null, bridge: McpJsBridge = mcp, call: McpJsBridge.(String) -> Unit): Pair<Boolean, String> {
        val id = "m${++calls}"
        val prefix = "window.__abilityMcpCallback(" + JSONObject.quote(id) + ","
        // A bridge built inside a test has its own WebView, and answer() reads that WebView's
        // shadow instead of the activity's.
        val web = TestCapsule.web(act).takeIf { bridge === mcp } ?: org.robolectric.shadow.api.Shadow.extract(bridge.webView)
        bridge.call(id)
        // The call counts as answered once any recorded script starts with this id's callback
        // prefix.
        val answered = { web.scripts.any { it.startsWith(prefix) } }
        // Waits for whichever comes first, the answer or the prompt, then clicks continue or
        // later. The !! fails the test when the call answered without prompting.
        if (consent != null) {
            TestCapsule.settle(5000) { answered() || dialogWith(R.id.permission_continue) != null }
            dialogWith(R.id.permission_continue)!!.findViewById<android.view.View>(if (consent) R.id.permission_continue else R.id.permission_later).performClick()
        }
        TestCapsule.settle(5000, answered)
        val js = web.scripts.last { it.startsWith(prefix) }
        // The callback's arguments become a JSON array: index 0 is the id, index 1 is the ok flag
        // and index 2 is the payload string.
        val a = JSONArray("[" + js.removePrefix("window.__abilityMcpCallback(").removeSuffix(");") + "]")
        return a.getBoolean(1) to a.getString(2)
    }

    /**
     * Asserts success, using the payload as the assertion message.
     */
    private fun ok(consent: Boolean? = null, call: McpJsBridge.(String) -> Unit): String =
        answer(consent, call = call).also { assertTrue(it.second, it.first) }.second

    /**
     * Asserts failure and reads the numeric code from the JSON error payload.
     */
    private fun failCode(bridge: McpJsBridge = mcp, call: McpJsBridge.(String) -> Unit): Int =
        answer(bridge = bridge, call = call).also { assertFalse(it.second, it.first) }.let { JSONObject(it.second).getInt("code") }

    @Test
    fun queriesAnswerWithTheHostsResults() {
        // The host lists its four tools in this order.
        val tools = JSONArray(ok { listTools(it) })
        assertEquals(listOf("calc.evaluate", "text.stats", "time.format", "gallery.thumbnail"), (0 until tools.length()).map { tools.getJSONObject(it).getString("name") })
        // With a limit of 2, the search returns at most two hits, text.stats first, each with a
        // positive score.
        val found = JSONArray(ok { searchTools("text", 2, it) })
        assertEquals("text.stats", found.getJSONObject(0).getString("name"))
        assertTrue(found.length() <= 2 && (0 until found.length()).all { found.getJSONObject(it).getDouble("score") > 0 })
        val detail = JSONObject(ok { describeTool("calc.evaluate", it) })
        assertEquals(1, detail.getInt("abilityId"))
        assertTrue(detail.getString("inputSchemaJson").contains("expression"))
        // connect reports the port the host is listening on.
        assertEquals(host.port(), JSONObject(ok { connect(it) }).getInt("port"))
        // rawRpc forwards the method and params unchanged and returns the host's result.
        assertEquals("Calculator", JSONObject(ok { rawRpc("tools/describe", """{"name":"calc.evaluate"}""", it) }).getString("display_name"))
        // An unknown method such as x/y fails with the host's error code.
        assertEquals(-32601, failCode { rawRpc("x/y", "{}", it) })
    }

    @Test
    fun callToolAsksTheAbilityPromptFirst() {
        val args = """{"epochMillis":0,"zone":"UTC"}"""
        // Declining the prompt fails with 403, and tools/call never reaches the host.
        val refused = answer(false) { callTool("time.format", args, it) }
        assertEquals(false to 403, refused.first to JSONObject(refused.second).getInt("code"))
        assertFalse(host.requests().contains("tools/call"))
        val result = JSONObject(ok(true) { callTool("time.format", args, it) })
        assertFalse(result.getBoolean("isError"))
        assertEquals("1970-01-01T00:00:00Z", result.getJSONObject("structuredContent").getString("iso"))
        assertEquals("time.format", result.getJSONObject("meta").getString("tool"))
        // A raw tools/call also goes through the prompt. epochMillis 86400000 is exactly one day,
        // so the ISO time is one day after the epoch.
        val raw = JSONObject(ok(true) { rawRpc("tools/call", """{"name":"time.format","arguments":{"epochMillis":86400000}}""", it) })
        assertEquals("1970-01-02T00:00:00Z", raw.getJSONObject("structuredContent").getString("iso"))
    }

    @Test
    fun blankOrOverlongApiKeyAnswersMinusOne() {
        // A blank key and a 513-character key both fail with -1 for queries and tool calls alike;
        // the empty request log after the loop shows nothing was sent.
        for (key in listOf(" ", "k".repeat(513))) {
            val bridge = McpJsBridge(act, WebView(act), act.lifecycleScope, key, null)
            assertEquals(-1, failCode(bridge) { listTools(it) })
            assertEquals(-1, failCode(bridge) { callTool("calc.evaluate", "{}", it) })
        }
        assertTrue(host.requests().isEmpty())
    }

    @Test
    fun wrongNonceAnswersMinusOneAfterOneReloadAndRetry() {
        ok { listTools(it) }
        val before = host.requests().size
        // With the nonce rotated on the host only, the call fails with -1 after exactly two
        // requests, one reload and a retry.
        host.rotateNonce()
        assertEquals(-1, failCode { listTools(it) })
        assertEquals(before + 2, host.requests().size)
        // After AbilityHost.rotateNonce the call succeeds, still spending two requests.
        AbilityHost.rotateNonce()
        ok { listTools(it) }
        assertEquals(before + 4, host.requests().size)
    }

    @Test
    fun toolErrorsShowTheRecoveryPrompt() {
        val pkg = AbilityHostServer.GALLERY
        val main = ComponentName(pkg, "$pkg.Main")
        // Gives the gallery package a launcher activity so that opening it can resolve.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val args = """{"width":400,"height":200,"maxSide":100}"""
        // With the grant withdrawn, callTool still answers ok, but the result carries errorCode
        // 10304 and a recovery prompt with an open button follows.
        host.grant("gallery.thumbnail", false)
        assertEquals(10304, JSONObject(ok(true) { callTool("gallery.thumbnail", args, it) }).getInt("errorCode"))
        TestCapsule.settle(5000) { dialogWith(R.id.mcp_recovery_open) != null }
        dialogWith(R.id.mcp_recovery_open)!!.findViewById<android.view.View>(R.id.mcp_recovery_open).performClick()
        assertEquals(pkg, shadowOf(act).nextStartedActivity.`package`)

        // Pausing and resuming the activity, as leaving and returning to it would, before the next
        // case.
        controller.pause().resume()
        // An offline provider gives errorCode 10501, and the prompt's settings button opens the
        // app details screen for that package.
        host.setOffline(pkg, true)
        assertEquals(10501, JSONObject(ok(true) { callTool("gallery.thumbnail", args, it) }).getInt("errorCode"))
        TestCapsule.settle(5000) { dialogWith(R.id.mcp_recovery_settings) != null }
        dialogWith(R.id.mcp_recovery_settings)!!.findViewById<android.view.View>(R.id.mcp_recovery_settings).performClick()
        val settings = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:$pkg", settings.action to settings.dataString)

        // Back online and granted, the thumbnail comes back scaled: 400 by 200 with maxSide 100
        // gives width 100.
        host.setOffline(pkg, false)
        host.grant("gallery.thumbnail", true)
        assertEquals(100, JSONObject(ok(true) { callTool("gallery.thumbnail", args, it) }).getJSONObject("structuredContent").getInt("width"))
    }

    @Test
    fun rawToolCallFailureShowsTheRecoveryPromptOnce() {
        val params = """{"name":"gallery.thumbnail","arguments":{"width":400,"height":200,"maxSide":100}}"""
        // Counts every recovery prompt shown so far, to check that only one appears.
        val prompts = { ShadowDialog.getShownDialogs().count { it.findViewById<android.view.View>(R.id.mcp_recovery_settings) != null } }
        val denied = answer(false) { rawRpc("tools/call", params, it) }
        assertEquals(false to 403, denied.first to JSONObject(denied.second).getInt("code"))
        host.grant("gallery.thumbnail", false)
        // Unlike callTool, a refused raw tools/call fails outright, with 10304 as the code in its
        // error payload.
        val refused = answer(true) { rawRpc("tools/call", params, it) }
        assertEquals(false to 10304, refused.first to JSONObject(refused.second).getInt("code"))
        TestCapsule.settle(5000) { dialogWith(R.id.mcp_recovery_settings) != null }
        assertEquals(1, prompts())
        dialogWith(R.id.mcp_recovery_settings)!!.findViewById<android.view.View>(R.id.mcp_recovery_settings).performClick()
        assertEquals("package:${AbilityHostServer.GALLERY}", shadowOf(act).nextStartedActivity.dataString)

        controller.pause().resume()
        host.grant("gallery.thumbnail", true)
        // A successful raw call raises no new prompt; settle(500) gives a stray one time to appear
        // before the count.
        ok(true) { rawRpc("tools/call", params, it) }
        TestCapsule.settle(500)
        assertEquals(1, prompts())
    }
}
