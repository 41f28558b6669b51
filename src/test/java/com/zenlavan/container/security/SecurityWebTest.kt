/*
 * Checks the container's boundaries under Robolectric. It covers what the virtual host serves
 * (typed pages, hash-checked file roots, byte ranges, picked content URIs), where main-frame
 * navigation may go, how scope and web permission requests reach the system prompt, and how
 * ability prompts follow data-level records. The tests work on a live activity through
 * TestCapsule's start, get, invoke, settle, tap and web helpers. ContainerRuntime's application
 * and config, and the two static URL caches, are global, so reset() restores them after every test
 * to keep one test's settings or tokens from reaching the next. System permission answers are
 * delivered as Android returns them: an activity result carrying arrays of names and results.
 */
package com.zenlavan.container.security

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import com.zenlavan.container.PermissionHelper
import androidx.lifecycle.lifecycleScope
import com.stepx.aiapp.app.R
import com.zenlavan.container.ContainerConfig
import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.TestCapsule.get
import com.zenlavan.container.TestCapsule.invoke
import com.zenlavan.container.TestCapsule.settle
import com.zenlavan.container.TestCapsule.start
import com.zenlavan.container.TestCapsule.tap
import com.zenlavan.container.TestCapsule.web
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.web.ContainerChromeClient
import com.zenlavan.container.web.contentUriCache
import com.zenlavan.container.web.localFileCache
import com.zenlavan.stub.records.AbilityRecordsServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SecurityWebTest {
    /**
     * The virtual host URL the tests request; the same origin is passed as the trusted origin when
     * a ContainerChromeClient is built by hand.
     */
    private val origin = "https://appassets.container.example"

    @After
    fun reset() {
        // Runs after each test, including a failed one, so the custom records config and any
        // cached tokens never carry over.
        ContainerRuntime.application = null
        ContainerRuntime.config = ContainerConfig()
        localFileCache.clear()
        contentUriCache.clear()
    }

    /**
     * Reads the whole response body and closes its stream.
     */
    private fun body(r: android.webkit.WebResourceResponse) = r.data.use { it.readBytes() }

    @Test
    fun aiappServesTypedFilesAndRefusesPrivatePaths() {
        val act = start().get()
        // The capsule's entry page comes back typed text/html, with nosniff and a non-empty
        // Content-Security-Policy.
        val page = get(act, "$origin/aiapp/index.html")!!
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertEquals("nosniff", page.responseHeaders["X-Content-Type-Options"])
        assertTrue(page.responseHeaders["Content-Security-Policy"]!!.isNotBlank())
        // Each of these, including a path that climbs out with .., gets 404.
        for (p in listOf("manifest.json", "../manifest.json", "META-INF/x", ".hidden")) {
            assertEquals(p, 404, get(act, "$origin/aiapp/$p")!!.statusCode)
        }
        // A file root serves only listed files whose hash matches; no CSP on a script.
        val root = File(act.filesDir, "root").apply { mkdirs() }
        val js = File(root, "a.mjs").apply { writeText("x=1") }
        // Lowercase hex SHA-256 of the file's bytes. The allow-list maps a file name to this hash.
        val sha = MessageDigest.getInstance("SHA-256").digest(js.readBytes()).joinToString("") { "%02x".format(it) }
        // The handler is built by hand over the root, with the allow-list and a CSP string. The
        // .mjs file is served as text/javascript, with no-cache and without the CSP header.
        val ok = PermissionAssetHandler(act, "ai-app", root, mapOf("a.mjs" to sha), "csp").handle("a.mjs")!!
        assertEquals("text/javascript" to "no-cache", ok.mimeType to ok.responseHeaders["Cache-Control"])
        assertNull(ok.responseHeaders["Content-Security-Policy"])
        // Same file, but the listed hash "00" does not match its contents, so it is refused with
        // 404.
        assertEquals(404, PermissionAssetHandler(act, "ai-app", root, mapOf("a.mjs" to "00"), "csp").handle("a.mjs")!!.statusCode)
    }

    /**
     * Test provider: every URI opens filesDir/v.mp4 read-only with type video/mp4, and every other
     * operation does nothing.
     */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, "v.mp4"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "video/mp4"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun mediaServesWholeFilesAndExactRanges() {
        val act = start().get()
        File(act.filesDir, "media").mkdirs()
        // Ten bytes with values 0 to 9, so each served byte shows its own offset.
        File(act.filesDir, "media/a.mp4").writeBytes(ByteArray(10) { it.toByte() })
        val whole = get(act, "$origin/media/a.mp4")!!
        assertEquals(200 to "10", whole.statusCode to whole.responseHeaders["Content-Length"])
        assertEquals(10, body(whole).size)
        // The range 2-5 is inclusive: four bytes 2, 3, 4, 5, status 206, and Content-Range "bytes
        // 2-5/10".
        val part = get(act, "$origin/media/a.mp4", mapOf("Range" to "bytes=2-5"))!!
        assertEquals(206 to "bytes 2-5/10", part.statusCode to part.responseHeaders["Content-Range"])
        assertEquals(listOf<Byte>(2, 3, 4, 5), body(part).toList())
        // A start at 20, past the 10-byte length, gets 416.
        assertEquals(416, get(act, "$origin/media/a.mp4", mapOf("Range" to "bytes=20-"))!!.statusCode)
        // A picked content URI is served by range too, bounded to its length.
        File(act.filesDir, "v.mp4").writeBytes(ByteArray(10) { (it + 10).toByte() })
        // Registers the provider under the authority files.test, so the cached content URI
        // resolves to it.
        Robolectric.buildContentProvider(Files::class.java).create("files.test")
        // The token name maps to the content URI, so /media/tok_v.mp4 is read through the
        // provider.
        contentUriCache["tok_v.mp4"] = "content://files.test/v"
        val picked = get(act, "$origin/media/tok_v.mp4", mapOf("Range" to "bytes=1-2"))!!
        // The file holds the values 10 to 19, so the inclusive range 1-2 returns 11 and 12.
        assertEquals(listOf<Byte>(11, 12), body(picked).toList())
    }

    @Test
    fun navigationOffTheCapsuleHostOpensOutside() {
        val act = start().get()
        // A main-frame GET to a foreign host, made with a user gesture.
        val req = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://example.org/x")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true keeps the WebView from loading the URL; the activity hands it to an
        // ACTION_VIEW intent instead.
        assertTrue(web(act).webViewClient.shouldOverrideUrlLoading(act.webView!!, req))
        val next = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", next.action to next.dataString)
    }

    /** Answers the system's permission prompt as Android delivers it, granting [granted] of what it asked. */
    private fun answerSystemPrompt(act: WebContainerActivity, vararg granted: String) {
        // Reads what the last prompt asked for before granting, so the results array lines up with
        // the names.
        val asked = shadowOf(act).lastRequestedPermission.requestedPermissions
        shadowOf(act.application).grantPermissions(*granted)
        shadowOf(act).receiveResult(
            shadowOf(act).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (asked[it] in granted) 0 else -1 }),
        )
        // Lets the waiting request see the result and answer the page.
        settle()
    }

    @Test
    fun scopeRequestAsksTheSystemAndDeniedScopeRefusesTheApi() {
        val act = start().get()
        // location is granted when any one of its permissions is held (coarse only here).
        invoke(act, "requestPermission", """{"scope":"location","scene":"getLocation"}""", "loc", 300)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(act).lastRequestedPermission.requestedPermissions.toList(),
        )
        answerSystemPrompt(act, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(invoke(act, "getPermissionStatus", """{"scope":"location"}""")!!.toString().contains("\"granted\":true"))
        // scanCode needs the camera, so it asks for CAMERA alone. The empty answer on the next
        // line denies it, and scanCode answers "cancel".
        invoke(act, "scanCode", "{}", "scan", 300)
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        answerSystemPrompt(act)
        val refused = com.zenlavan.container.TestCapsule.answer(act, "scan")!!
        assertFalse(refused.optBoolean("ok"))
        assertEquals("scanCode:fail cancel", refused.optString("errMsg"))
        assertTrue(ShadowLog.getLogsForTag("Capsule").any { it.msg.contains("scope=camera scene=scanCode action=denied") })
        // Asked before: the rationale comes first, and Cancel refuses without a system prompt.
        invoke(act, "scanCode", "{}", "scan2", 300)
        // tap returns true only if a dialog button with that label was found and pressed.
        assertTrue(tap("Cancel"))
        assertEquals("scanCode:fail cancel", com.zenlavan.container.TestCapsule.answer(act, "scan2")!!.optString("errMsg"))
        assertTrue(ShadowLog.getLogsForTag("Capsule").any { it.msg.contains("scope=camera scene=scanCode action=denied_later") })
    }

    @Test
    fun twoRequestsInARowEachGetTheirOwnAnswer() {
        val act = start().get()
        // With a wait of 0, both calls return at once and leave two prompts outstanding.
        invoke(act, "requestPermission", """{"scope":"camera"}""", "cam", 0)
        invoke(act, "requestPermission", """{"scope":"record"}""", "mic", 0)
        // Each round grants everything the latest prompt asked for; two rounds answer both
        // prompts.
        repeat(2) { answerSystemPrompt(act, *shadowOf(act).lastRequestedPermission.requestedPermissions) }
        for (id in listOf("cam", "mic")) {
            assertTrue(id, com.zenlavan.container.TestCapsule.answer(act, id)!!.getJSONObject("data").getBoolean("granted"))
        }
        // Once the camera is held, authorize with scope.camera succeeds.
        assertTrue(invoke(act, "authorize", """{"scope":"scope.camera"}""")!!.getBoolean("ok"))
    }

    /**
     * A web page's camera request from a chosen origin. granted stays null until the client
     * answers, and becomes empty on deny.
     */
    private class Capture(private val from: String) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    @Test
    fun webCameraIsGrantedOnlyForADeclaredScopeAndTheCapsuleOrigin() {
        val act = start().get()
        // The app holds CAMERA, so only the container's own origin and scope rules decide each
        // request.
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        val chrome = web(act).webChromeClient as ContainerChromeClient
        val own = Capture("$origin/").also { chrome.onPermissionRequest(it) }
        val foreign = Capture("https://example.org/").also { chrome.onPermissionRequest(it) }
        val undeclared = Capture("$origin/").also {
            // A second client for the same origin that declares only the record scope, so the
            // camera scope is not declared.
            ContainerChromeClient(false, setOf(origin), setOf("record"), act.lifecycleScope, chrome.authorize).onPermissionRequest(it)
        }
        settle()
        // Only the declared scope on the capsule origin is granted; the foreign origin and the
        // undeclared scope are both denied.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), own.granted)
        assertEquals(emptyList<String>(), foreign.granted)
        assertEquals(emptyList<String>(), undeclared.granted)
    }

    /**
     * authorize suspends while a dialog waits, so after settle the result is still null if a
     * prompt is open.
     */
    private fun ask(act: WebContainerActivity, helper: PermissionHelper, ability: String): Boolean? {
        var result: Boolean? = null
        act.lifecycleScope.launch { result = helper.authorize(ability) }
        settle()
        return result
    }

    @Test
    fun abilityPromptFollowsItsRecord() {
        val act = start().get()
        // The helper is built with apiKey "prompt-key", over the current app.
        val helper = PermissionHelper(act, act.currentApp!!.copy(apiKey = "prompt-key"))
        val shown = { ShadowDialog.getShownDialogs().size }
        val before = shown()
        // A D1 ability passes with no dialog, and the dialog count is unchanged.
        assertEquals(true, ask(act, helper, "calc.evaluate")) // seed D1
        assertEquals(before, shown())
        // D3 opens a dialog, so ask returns null while it waits for a choice.
        assertNull(ask(act, helper, "text.stats")) // seed D3: three choices
        // This choice is stored as ALWAYS_ALLOW, as the grants listing below shows.
        assertTrue(tap("始终允许"))
        // The leading space is ignored, so this matches the stored grant; it is answered with no
        // new dialog, and the count stays before + 1.
        assertEquals(true, ask(act, helper, " text.stats")) // remembered, no prompt
        assertEquals(before + 1, shown())
        val grants = invoke(act, "permission.getAbilityGrants")!!.toString()
        assertTrue(grants, grants.contains("\"text.stats\":\"ALWAYS_ALLOW\""))
        // Clearing the grants makes the same ability prompt again.
        invoke(act, "permission.clearAbilityGrants")
        assertNull(ask(act, helper, "text.stats")) // asked again
        assertTrue(tap("仅本次"))
        var denied: Boolean? = null
        act.lifecycleScope.launch { denied = helper.authorize("gallery.thumbnail") } // red line: two choices
        settle()
        // This dialog has no always-allow view; cancelling it resolves authorize to false.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.ability_always) == null)
        ShadowDialog.getLatestDialog().cancel()
        settle()
        assertEquals(false, denied)
    }

    @Test
    fun recordsRefreshReadsEveryPageAndTheNextPromptUsesThem() {
        val app = RuntimeEnvironment.getApplication()
        // There are 149 D3 records before text.stats at D1, 150 in all, so text.stats is only
        // reached on a later page.
        val records = (1..149).map { """{"abilityName":"tool.$it","dataLevel":"D3"}""" } +
            """{"abilityName":"text.stats","dataLevel":"D1","appName":"文本"}"""
        val file = File(app.cacheDir, "records.json")
        // Records are keyed first by applicationId, then by apiKey.
        file.writeText("""{"capsule.sample":{"sample-ability-key":[${records.joinToString(",")}]}}""")
        val server = AbilityRecordsServer(file)
        val port = server.start()
        try {
            // The config is set before start(), so the activity's refresh uses the local records
            // URL.
            ContainerRuntime.application = app
            ContainerRuntime.config = ContainerConfig(abilitySecurityUrl = "http://127.0.0.1:$port/records")
            // A static set, emptied before start so that state from an earlier test does not carry
            // into this refresh.
            AbilitySecurityManager.loadingKeys.clear()
            val act = start().get()
            // Waits up to 5000 ms for the refresh log line.
            settle(5000) { ShadowLog.getLogsForTag("Capsule").any { it.msg.contains("ability security refreshed") } }
            // count=150 shows that every page was read, not just the first.
            assertTrue(ShadowLog.getLogsForTag("Capsule").any { it.msg == "ability security refreshed count=150" })
            // text.stats is D3 in the seed; the fetched D1 on the second page lets it pass unasked.
            val before = ShadowDialog.getShownDialogs().size
            assertEquals(true, ask(act, PermissionHelper(act, act.currentApp!!), "text.stats"))
            assertEquals(before, ShadowDialog.getShownDialogs().size)
            // An unknown applicationId/apiKey pair is refused (code 404) and changes nothing.
            val failed = runCatching { AbilitySecurityManager.refresh(app, act.currentApp!!.copy(apiKey = "other")) }
            assertTrue(failed.exceptionOrNull()!!.message!!.contains("code=404"))
        } finally {
            // Stopped in finally, so a failed assert still frees the port.
            server.stop()
        }
    }
}
