package com.zenlavan.container.bridge

import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeCoreTest {
    private lateinit var activity: WebContainerActivity

    @Before
    fun start() {
        activity = TestCapsule.start().get()
    }

    @Test
    fun probe() {
        for ((api, p) in listOf("getSafeArea" to "{}", "" to "{}", "x" to "{", "nope" to "{}", "removeStorage" to "{}",
                "getBLEDeviceServices" to "{\"deviceId\":\"AA:BB:CC:DD:EE:FF\"}", "privacy.getStatus" to "{}", "log" to "{\"level\":\"info\",\"args\":[\"hi\"]}")) {
            println("$api -> " + TestCapsule.invoke(activity, api, p, "id-$api", 2000))
        }
        TestCapsule.notify(activity, "log", "{\"level\":\"info\",\"args\":[\"hello\"]}")
        Thread.sleep(300)
        ShadowLog.getLogs().filter { it.tag.startsWith("Capsule") }.forEach { println("LOG ${it.tag}: ${it.msg}") }
    }
}
