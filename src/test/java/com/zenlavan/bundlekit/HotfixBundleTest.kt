/*
 * Tests the hotfix path under Robolectric. Each test writes a bundle built by SignedBundles to the
 * external files directory, starts the capsule through TestCapsule, then checks the
 * capsule-bundles slots, the Capsule log and what the page is served. After a start, neither the
 * external file nor the staging file incoming.bundle is left behind. An accepted bundle becomes
 * current and the old current moves to previous. Slots persist across starts within a test, so
 * each later step builds on the earlier ones.
 */
package com.zenlavan.bundlekit

import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Hotfix bundles dropped into the external files directory, as the app meets them on its next load. */
@RunWith(RobolectricTestRunner::class)
class HotfixBundleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bundles get() = File(app.filesDir, "capsule-bundles")
    /**
     * Writing this exact file before start() is how every case offers a bundle to the app.
     */
    private val external get() = File(app.getExternalFilesDir(null), "test-bundle-signed.zip")
    private val page = mapOf("index.html" to "<html>v2</html>".toByteArray())

    /**
     * The defaults give a bundle this app accepts; each override breaks one check. listed sets the
     * manifest's hash list apart from the files actually zipped.
     */
    private fun bundle(
        vc: Int,
        files: Map<String, ByteArray> = page,
        appId: String = "capsule.sample",
        pkg: String = app.packageName,
        key: PrivateKey = SignedBundles.testKey(),
        listed: Map<String, ByteArray> = files,
    ): ByteArray = SignedBundles.build(key, appId, pkg, vc, files, listed)

    /**
     * Reads versionCode from the manifest of a slot such as "current" or "previous".
     */
    private fun versionOf(slot: String) = JSONObject(File(bundles, "$slot/manifest.json").readText()).getInt("versionCode")

    /**
     * The newest Capsule log line that starts with "hotfix ", which carries the applied or
     * rejected outcome.
     */
    private fun lastLog() = ShadowLog.getLogsForTag("Capsule").last { it.msg.startsWith("hotfix ") }.msg

    /** What the page gets for its entry URL, or null for a 404. */
    private fun entry(activity: WebContainerActivity): String? {
        // The fetch goes through the app's request interception, so the hash check on served files
        // applies and a refused file shows up as null.
        val url = TestCapsule.web(activity).urls.last()
        assertTrue(url, url.endsWith("/aiapp/index.html"))
        val response = TestCapsule.get(activity, url)!!
        return if (response.statusCode == 200) String(response.data.readBytes()) else null
    }

    @Test
    fun externalBundleIsStagedVerifiedAndAppliedOnTheNextLoad() {
        // Version 2 is higher than what the app has. The manifest version is "1.0." plus the
        // version code, hence "1.0.2" in the log.
        external.writeBytes(bundle(2))
        TestCapsule.start()
        assertFalse(external.exists())
        assertFalse(File(bundles, "incoming.bundle").exists())
        assertEquals("hotfix applied 1.0.2 (2)", lastLog())
        assertEquals(2, versionOf("current"))

        // A second start with version 3 makes 3 current and demotes 2 to previous.
        external.writeBytes(bundle(3, mapOf("index.html" to "<html>v3</html>".toByteArray())))
        TestCapsule.start()
        assertEquals("hotfix applied 1.0.3 (3)", lastLog())
        assertEquals(3, versionOf("current"))
        assertEquals(2, versionOf("previous"))
    }

    @Test
    fun storedBundleServesOnlyItsListedFilesWithTheirHashesChecked() {
        // extra.js is zipped but left out of the manifest, so only index.html reaches
        // localFileHashes and extra.js must answer 404.
        external.writeBytes(bundle(2, page + ("extra.js" to "unlisted".toByteArray()), listed = page))
        var activity = TestCapsule.start().get()
        assertEquals(mapOf("index.html" to SignedBundles.sha256Hex(page["index.html"])), ContainerRuntime.config.localFileHashes)
        assertEquals("<html>v2</html>", entry(activity))
        val host = ContainerRuntime.config.virtualHost
        assertEquals(404, TestCapsule.get(activity, "https://$host/aiapp/extra.js")!!.statusCode)

        external.writeBytes(bundle(3, mapOf("index.html" to "<html>v3</html>".toByteArray())))
        activity = TestCapsule.start().get()
        assertEquals("<html>v3</html>", entry(activity))
        // A listed file changed on disk is refused when served, and the next load falls back to previous.
        File(bundles, "current/index.html").writeText("<html>changed</html>")
        assertEquals(null, entry(activity))
        activity = TestCapsule.start().get()
        assertEquals(File(bundles, "previous"), ContainerRuntime.config.localBundleDir)
        assertEquals("<html>v2</html>", entry(activity))
    }

    @Test
    fun badBundlesAreRejectedAndTheAppKeepsServingWhatItHad() {
        external.writeBytes(bundle(2))
        TestCapsule.start()
        assertEquals(2, versionOf("current"))
        // A fresh 2048-bit RSA key that is not the test bundle key, so its signature cannot
        // verify.
        val foreignKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        // Each case pairs bytes with the reason expected in the rejection log. Most cases change
        // one input of a version-3 bundle; the version case resubmits 2 while current is already
        // 2. Changing byte 40 alters the zip body, so its SHA-256 no longer equals zipDigest.
        val cases = listOf(
            bundle(3).also { it[40] = (it[40] + 1).toByte() } to "zip digest mismatch",
            bundle(3, key = foreignKey) to "bundle signature invalid",
            bundle(3, pkg = "com.other.app") to "packageName mismatch: com.other.app != ${app.packageName}",
            bundle(3, appId = "other.app") to "applicationId mismatch: other.app != capsule.sample",
            bundle(2) to "versionCode 2 is not higher than 2",
            bundle(3, listed = mapOf("index.html" to "other".toByteArray())) to "file hash mismatch: index.html",
        )
        // After every rejection the staging file is gone, current stays at version 2 and the page
        // is still served v2.
        for ((bytes, reason) in cases) {
            external.writeBytes(bytes)
            val activity = TestCapsule.start().get()
            assertEquals("hotfix rejected, keep previous: $reason", lastLog())
            assertFalse(File(bundles, "incoming.bundle").exists())
            assertEquals(2, versionOf("current"))
            assertEquals("<html>v2</html>", entry(activity))
        }
    }
}
