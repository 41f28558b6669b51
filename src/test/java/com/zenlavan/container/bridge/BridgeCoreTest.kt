/*
 * Drives CapsuleBridge through TestCapsule.invoke the way the page does, and checks the answer
 * objects and the log lines under the Capsule tag. Every test gets a newly started activity in
 * which consent is already granted. The consent test removes the agreement to see the gate refuse
 * a call before the api runs.
 */
package com.zenlavan.container.bridge

import android.content.Context
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** CapsuleBridge dispatch: answers, failures, the consent gate and the bridge scopes. */
@RunWith(RobolectricTestRunner::class)
class BridgeCoreTest {
    private lateinit var activity: WebContainerActivity

    @Before
    fun start() {
        activity = TestCapsule.start().get()
    }

    /**
     * Matches " api=NAME " with a space on each side, so one api's name does not match a longer
     * name that contains it.
     */
    private fun capsuleLogs(api: String) =
        ShadowLog.getLogsForTag("Capsule").map { it.msg }.filter { it.contains(" api=$api ") }

    @Test
    fun invokeAnswersThroughNativeCallbackAfterConsentCheckAndAudit() {
        val answer = TestCapsule.invoke(activity, "getSafeArea", "{}", "r1")!!
        assertEquals("r1", answer.getString("id"))
        assertTrue(answer.getBoolean("ok"))
        assertEquals("getSafeArea:ok", answer.getString("errMsg"))
        assertTrue(answer.getJSONObject("data").has("top"))
        val logs = capsuleLogs("getSafeArea")
        // A successful call logs exactly two lines: the call line before dispatch, and the audit
        // line after it, which ends with the result.
        assertEquals(2, logs.size)
        assertTrue(logs[0].startsWith("bridge call "))
        assertTrue(logs[1].startsWith("audit ") && logs[1].endsWith("result=ok"))
    }

    @Test
    fun blankUnparsableAndUnknownCallsAnswerFail() {
        // A whitespace-only name counts as missing and is reported under invoke rather than under
        // the name.
        val blank = TestCapsule.invoke(activity, "  ", "{}", "b1")!!
        assertFalse(blank.getBoolean("ok"))
        assertEquals("invoke:fail missing apiName", blank.getString("errMsg"))
        // Params that do not parse ("{") fail before the api runs, with the api name as the
        // prefix.
        assertEquals("getSafeArea:fail invalid params", TestCapsule.invoke(activity, "getSafeArea", "{", "b2")!!.getString("errMsg"))
        val unknown = TestCapsule.invoke(activity, "nope", "{}", "b3")!!
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("nope:fail unknown api", unknown.getString("errMsg"))
    }

    @Test
    fun callBeforeConsentIsRefusedWithoutRunningTheApi() {
        // Removing the agreement key withdraws consent for capsule.sample. commit() writes
        // synchronously, so the next call already sees the change.
        activity.getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE).edit().remove("agreed_capsule.sample").commit()
        val refused = TestCapsule.invoke(activity, "setStorage", """{"key":"k","data":"v"}""", "c1")!!
        assertFalse(refused.getBoolean("ok"))
        assertEquals("setStorage:fail privacy not agreed", refused.getString("errMsg"))
        // The refused api must not have run: there is no stored key, no bridge call line and no ok
        // audit.
        assertFalse(activity.getSharedPreferences("aiapp_store_capsule.sample", Context.MODE_PRIVATE).contains("k"))
        assertTrue(capsuleLogs("setStorage").none { it.startsWith("bridge call ") || it.endsWith("result=ok") })

        // privacy.getStatus still answers without consent and reports agreed as false.
        val status = TestCapsule.invoke(activity, "privacy.getStatus", "{}", "c2")!!
        assertTrue(status.getBoolean("ok"))
        assertFalse(status.getJSONObject("data").getBoolean("agreed"))
    }

    @Test
    fun failingApiOrCrashedLaunchDoesNotStopLaterCalls() {
        val failed = TestCapsule.invoke(activity, "removeStorage", "{}", "f1")!!
        assertFalse(failed.getBoolean("ok"))
        assertEquals("removeStorage:fail key required", failed.getString("errMsg"))
        // An api-level failure carries no errorCode field.
        assertFalse(failed.has("errorCode"))

        val bridge = activity.bridgeDispatcher!!
        // An exception thrown in the bridge's default scope is logged as "bridge crash" along with
        // its throwable, and the following invoke still succeeds.
        runBlocking { bridge.defaultScope.launch { throw IllegalStateException("boom") }.join() }
        assertTrue(ShadowLog.getLogsForTag("Capsule").any { it.msg == "bridge crash" && it.throwable?.message == "boom" })

        assertTrue(TestCapsule.invoke(activity, "getSafeArea", "{}", "f2")!!.getBoolean("ok"))
    }
}
