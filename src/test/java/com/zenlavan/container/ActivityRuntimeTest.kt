/*
 * Robolectric tests of WebContainerActivity driven through TestCapsule. They cover loading the
 * capsule entry, the error panel and retry, lifecycle and system events sent to the page, deep
 * links, back navigation, SDK asset serving, and the self-update download and install.
 * SignedPackageManager replaces the package manager's signing-certificate check, so update
 * archives can be matched to this app. ContainerRuntime is reset after each test because tests
 * change it and it outlives them.
 */
package com.zenlavan.container

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.robolectric.RuntimeEnvironment
import com.stepx.aiapp.app.R
import com.sun.net.httpserver.HttpHandler
import com.zenlavan.container.TestCapsule.events
import com.zenlavan.container.TestCapsule.settle
import com.zenlavan.container.TestCapsule.start
import com.zenlavan.container.TestCapsule.web
import com.zenlavan.container.perf.BundlePerfStats
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import com.zenlavan.container.web.SdkPathHandler

/** Robolectric has no hasSigningCertificate: the installed app here is signed with [CERT] only. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedPackageManager : ShadowApplicationPackageManager() {
    /**
     * True only for this app's own package with exactly the CERT bytes; any other package or
     * certificate gives false.
     */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        packageName == RuntimeEnvironment.getApplication().packageName && certificate.contentEquals(CERT)

    companion object {
        val CERT = byteArrayOf(1, 2, 3)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedPackageManager::class])
class ActivityRuntimeTest {
    /**
     * The virtual host and /aiapp/ path the activity loads for the capsule's index.html.
     */
    private val entry = "https://appassets.container.example/aiapp/index.html"

    /**
     * Tests assign application and config, so they are restored to defaults after each test to
     * keep later tests unaffected.
     */
    @After
    fun reset() {
        ContainerRuntime.application = null
        ContainerRuntime.config = ContainerConfig()
    }

    /**
     * Calls the client's onPageFinished directly, so the activity runs its page-loaded handling
     * without a real page load.
     */
    private fun pageFinished(act: WebContainerActivity) {
        web(act).webViewClient.onPageFinished(act.webView!!, entry)
    }

    @Test
    fun startLoadsTheCapsuleEntry() {
        val act = start().get()
        assertEquals(entry, web(act).urls.last())
        assertTrue(BundlePerfStats.instanceCounter > 0)
    }

    @Test
    fun missingManifestShowsErrorAndRetryReloads() {
        ContainerRuntime.application = RuntimeEnvironment.getApplication()
        // An assetRoot with no manifest.json makes the start fail and shows the panel naming the
        // missing path.
        ContainerRuntime.config = ContainerConfig(assetRoot = "nope")
        val act = start().get()
        assertEquals(View.VISIBLE, act.errorPanel.visibility)
        assertTrue(act.errorMessage.text.contains("assets/nope/manifest.json"))

        // The default config must be restored before the retry tap, or the reload would fail the
        // same way.
        ContainerRuntime.config = ContainerConfig()
        act.findViewById<View>(R.id.error_retry).performClick()
        settle()
        assertEquals(View.GONE, act.errorPanel.visibility)
        assertEquals(entry, web(act).urls.last())
        pageFinished(act)
        // After a retry, the home_loaded log line carries retry=true.
        assertTrue(ShadowLog.getLogsForTag("Capsule").any { it.msg.startsWith("home_loaded") && "retry=true" in it.msg })
    }

    @Test
    fun lifecycleAndSystemChangesReachThePage() {
        val ctl = start()
        val act = ctl.get()
        pageFinished(act)
        // Pausing sends appHide once; resuming adds exactly one appShow to any already sent at
        // start.
        ctl.pause()
        assertEquals(1, events(act, "appHide").size)
        val shown = events(act, "appShow").size
        ctl.resume()
        assertEquals(shown + 1, events(act, "appShow").size)

        // The current configuration is copied with only the night bit switched, so the change
        // arrives as a themeChange to dark.
        val night = Configuration(act.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        ctl.configurationChange(night)
        assertEquals("dark", events(act, "themeChange").single().getJSONObject("data").getString("theme"))

        act.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals(1, events(act, "memoryWarning").size)

        // A 63-pixel top status-bar inset dispatched to the root view produces one safeAreaChange.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(act.findViewById(R.id.container_root), insets)
        assertEquals(1, events(act, "safeAreaChange").size)

        val cm = act.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback is told the active network was lost; nothing is sent
        // when no network is active.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork ?: return@forEach) }
        settle()
        assertTrue(events(act, "networkStatusChange").isNotEmpty())
    }

    @Test
    fun deepLinkLoadsItsPageAtLaunchAndOnNewIntent() {
        // The from parameter is dropped and the rest kept: open/pages/a.html?x=1&from=push loads
        // /aiapp/pages/a.html?x=1.
        val link = "com.stepx.aiapp.p9f11f3d9dbd3://open/pages/a.html?x=1&from=push"
        val ctl = start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val act = ctl.get()
        assertEquals("https://appassets.container.example/aiapp/pages/a.html?x=1", web(act).urls.last())

        // On a new intent the fragment survives while from is removed: b.html?from=x#top becomes
        // b.html#top.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.stepx.aiapp.p9f11f3d9dbd3://open/b.html?from=x#top")))
        assertEquals("https://appassets.container.example/aiapp/b.html#top", web(act).urls.last())
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val act = start().get()
        // With two history entries the first back goes back in the WebView; the second back
        // finishes the activity.
        web(act).pushEntryToHistory(entry)
        web(act).pushEntryToHistory("https://appassets.container.example/aiapp/b.html")
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web(act).goBackInvocations)
        assertTrue(!act.isFinishing)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun sdkFilesAreServedAndPathEscapesRefused() {
        val act = start().get()
        val sdk = TestCapsule.get(act, "https://appassets.container.example/sdk/capsule.js")!!
        assertEquals(200 to "text/javascript", sdk.statusCode to sdk.mimeType)
        assertEquals("nosniff", sdk.responseHeaders["X-Content-Type-Options"])
        // The handler is called directly with a parent-escaping path and must answer 404 without
        // reading assets.
        assertEquals(404, SdkPathHandler(26, act).handle("../ai-app/manifest.json")!!.statusCode)
    }

    /** Serves [body] to any request. */
    private fun serving(body: ByteArray) = HttpHandler { ex ->
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /**
     * Launch extras that make the activity download base/a.apk as version code 2.
     */
    private fun updateIntent(base: String) = Intent(Intent.ACTION_MAIN)
        .putExtra("com.zenlavan.container.extra.UPDATE_DOWNLOAD_URL", "$base/a.apk")
        .putExtra("com.zenlavan.container.extra.UPDATE_VERSION_CODE", 2L)

    /**
     * A parsed archive for packageName signed with CERT, which SignedPackageManager accepts only
     * for this app's package.
     */
    private fun archive(packageName: String) = PackageInfo().apply {
        this.packageName = packageName
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(SignedPackageManager.CERT))) }
    }

    /**
     * Text of the message view of the dialog at dialogIndex among those shown.
     */
    private fun message(dialogIndex: Int) =
        ShadowDialog.getShownDialogs()[dialogIndex].findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun selfUpdateDownloadsWithProgressAndInstalls() {
        val app = RuntimeEnvironment.getApplication()
        val target = File(File(app.cacheDir, "updates"), "update.apk")
        // The archive info is registered at the download target's path, so the downloaded file
        // parses as this app; installs are allowed.
        shadowOf(app.packageManager).setPackageArchiveInfo(target.path, archive(app.packageName))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // 20000 bytes are served over a local HTTPS server; the progress dialog must reach 100 and
        // the file must hold all 20000 bytes.
        TestCapsule.withHttpsServer(serving(ByteArray(20000) { it.toByte() })) { base ->
            val act = start(updateIntent(base)).get()
            settle(5000) { act.updateJob?.isActive == false }
            assertEquals(act.getString(R.string.self_update_downloading, 100), message(0))
            assertEquals(20000L, target.length())
            val install = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The install intent carries a content URI under the app's file provider authority,
            // not a file path.
            assertEquals("content://${app.packageName}.aiapp.files/updates/update.apk", install.data.toString())
        }
    }

    @Test
    fun selfUpdateOfAnotherPackageShowsTheFailureDialog() {
        val app = RuntimeEnvironment.getApplication()
        val target = File(File(app.cacheDir, "updates"), "update.apk")
        // For another package's archive, the download is deleted and the failure appears in the
        // second dialog, after the progress dialog at index 0.
        shadowOf(app.packageManager).setPackageArchiveInfo(target.path, archive("com.example.other"))
        TestCapsule.withHttpsServer(serving(ByteArray(10))) { base ->
            val act = start(updateIntent(base)).get()
            settle(5000) { act.updateJob?.isActive == false }
            assertTrue(!target.exists())
            assertEquals(act.getString(R.string.self_update_failed), message(1))
        }
    }
}
