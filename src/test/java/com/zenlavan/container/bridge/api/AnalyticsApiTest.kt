/*
 * Checks when the activity starts analytics, and what reportEvent, setAnalyticsCommonProperties
 * and setAnalyticsUserId pass to the object held in log. The Analytics started and initialized
 * flags, and log's recorded events and headers, outlive a single test. fresh() therefore clears
 * them before and after every test. The fallback user id persists in the capsule_analytics
 * preferences, and the first test seeds and reads it there.
 */
package com.zenlavan.container.bridge.api

import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.analytics.Analytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Analytics start in the activity and the three analytics APIs, against the AppLog stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsApiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val log = com.bytedance.applog.a.a
    private val prefs get() = app.getSharedPreferences("capsule_analytics", 0)
    private var calls = 0

    @Before
    fun fresh() {
        Analytics.started = false
        Analytics.initialized = false
        log.events.clear()
        log.l.values.clear()
    }

    @After
    fun reset() = fresh()

    private fun call(act: WebContainerActivity, api: String, params: String): JSONObject =
        TestCapsule.invoke(act, api, params, "a${++calls}")!!

    /**
     * Asserts that the call succeeded, then returns accepted, which can be false even when ok is
     * true.
     */
    private fun accepted(act: WebContainerActivity, api: String, params: String): Boolean {
        val a = call(act, api, params)
        assertTrue(a.toString(), a.getBoolean("ok"))
        return a.getJSONObject("data").getBoolean("accepted")
    }

    @Test
    fun firstLoadStartsAnalyticsOncePerProcessWithAStoredId() {
        // Seeds an id of the wrong form. Startup replaces "0123" with a fifteen-digit id that does
        // not start with zero.
        prefs.edit().putString("fallback_user_unique_id", "0123").commit()
        TestCapsule.start()
        val id = prefs.getString("fallback_user_unique_id", null)!!
        assertTrue(id, Regex("[1-9][0-9]{14}").matches(id))
        assertTrue(Analytics.initialized)
        assertEquals(id, log.config.i)
        assertEquals(id, log.userUniqueId)
        assertEquals(ContainerRuntime.config.debug, log.config.h)
        assertEquals(app.packageName, log.l.values["package_name"])
        assertTrue(log.m.p && BundleKitUtils.oaidHelperFactory.b(app).started)
        val config = log.config
        // A second start keeps the very same config object, so initialisation did not run again.
        TestCapsule.start()
        assertSame(config, log.config)
        // Clearing started forces another start, which reuses the stored id instead of minting a
        // new one.
        Analytics.started = false
        TestCapsule.start()
        assertEquals(id, log.config.i)
        assertEquals(id, prefs.getString("fallback_user_unique_id", null))
    }

    @Test
    fun reportEventHandsTheEventOn() {
        val act = TestCapsule.start().get()
        assertTrue(accepted(act, "reportEvent", """{"eventName":"tap","pageName":"home","properties":{"n":1}}"""))
        // single() also proves the event was recorded exactly once.
        val (name, params) = log.events.single().let { it.first to it.second }
        assertEquals("tap", name)
        assertEquals(1, params.getInt("n"))
        // pageName travels as page_name alongside the properties.
        assertEquals("home", params.getString("page_name"))
        // An array property value fails the call.
        assertFalse(call(act, "reportEvent", """{"eventName":"tap","properties":{"a":[1]}}""").getBoolean("ok"))
        // With initialized cleared, the call still answers ok but with accepted false, and no
        // event is recorded.
        Analytics.initialized = false
        assertFalse(accepted(act, "reportEvent", """{"eventName":"tap"}"""))
        assertEquals(1, log.events.size)
    }

    @Test
    fun commonPropertiesSetAndRemoveHeaders() {
        val act = TestCapsule.start().get()
        assertTrue(accepted(act, "setAnalyticsCommonProperties", """{"properties":{"plan":"pro"}}"""))
        assertEquals("pro", log.l.values["plan"])
        // A null value removes that property and leaves other headers such as package_name in
        // place.
        assertTrue(accepted(act, "setAnalyticsCommonProperties", """{"properties":{"plan":null}}"""))
        assertFalse(log.l.values.containsKey("plan"))
        assertEquals(app.packageName, log.l.values["package_name"])
        // An object value is rejected.
        assertFalse(call(act, "setAnalyticsCommonProperties", """{"properties":{"plan":{}}}""").getBoolean("ok"))
    }

    @Test
    fun userIdIsSetOrFallsBack() {
        val act = TestCapsule.start().get()
        assertTrue(accepted(act, "setAnalyticsUserId", """{"user_unique_id":"u1"}"""))
        assertEquals("u1", log.userUniqueId)
        // An empty call falls back to Analytics.userUniqueId, replacing u1.
        assertTrue(accepted(act, "setAnalyticsUserId", "{}"))
        assertEquals(Analytics.userUniqueId, log.userUniqueId)
        assertNotEquals("u1", log.userUniqueId)
        // Sending both user_unique_id and userId fails the call.
        assertFalse(call(act, "setAnalyticsUserId", """{"user_unique_id":"a","userId":"b"}""").getBoolean("ok"))
    }
}
