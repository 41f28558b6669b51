/*
 * Checks manifest parsing defaults and cleanup, and the deep-link grammar, both through
 * ContainerUtils under Robolectric, which supplies the Android framework classes.
 */
package com.zenlavan.container

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestAndLinkTest {
    private val pkg = "com.stepx.aiapp.p9f11f3d9dbd3"
    private val entry = "https://appassets.container.example/aiapp/index.html"

    @Test
    fun manifestDefaultsAndRequiredApplicationId() {
        // A blank name falls back to the trimmed applicationId. Permissions are trimmed, with
        // blanks and duplicates dropped, so "camera" twice leaves one. Orientation is lower-cased.
        val m = ContainerUtils.parseManifest("""{"applicationId":" x.y ","name":" ","permissions":[" camera ","","camera"],"orientation":"LANDSCAPE"}""")
        assertEquals("x.y", m.applicationId)
        assertEquals("x.y", m.name)
        assertEquals("1.0.0", m.version)
        assertEquals(1, m.versionCode)
        assertEquals(1, m.privacyVersion)
        assertEquals("index.html", m.entry)
        assertEquals(setOf("camera"), m.permissions)
        assertEquals("landscape", m.orientation)
        assertNull(m.csp)
        // A padded blank applicationId throws instead of taking a default.
        assertThrows(IllegalStateException::class.java) { ContainerUtils.parseManifest("""{"applicationId":"  "}""") }
    }

    @Test
    fun deepLinkGrammar() {
        // The scheme matches the package case-insensitively; from is taken out of the query and
        // the rest (y=2) is appended to the entry URL.
        val link = ContainerUtils.parseAppLink("${pkg.uppercase()}://open/?y=2&from=push", pkg, entry)!!
        assertEquals("$entry?y=2" to "push", link.url to link.from)
        // Only the open host is accepted, and a scheme other than the package gives null.
        assertNull(ContainerUtils.parseAppLink("$pkg://share/a.html", pkg, entry))
        assertNull(ContainerUtils.parseAppLink("https://open/a.html", pkg, entry))
    }
}
