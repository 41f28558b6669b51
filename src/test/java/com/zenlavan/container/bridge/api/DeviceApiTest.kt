package com.zenlavan.container.bridge.api

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Vibrator
import android.provider.ContactsContract
import android.provider.Settings
import android.widget.ListView
import androidx.core.view.WindowInsetsControllerCompat
import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** CapsuleBridge storage, dialog, info, permission, location, sensor and device APIs, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: WebContainerActivity
    private var calls = 0

    @Before
    fun start() {
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_NETWORK_STATE,
        )
        activity = TestCapsule.start().get()
    }

    private fun call(api: String, params: String = "{}", millis: Long = 5000, id: String = "d${++calls}") =
        TestCapsule.invoke(activity, api, params, id, millis)

    private fun ok(api: String, params: String = "{}"): JSONObject {
        val a = call(api, params)!!
        assertTrue(a.toString(), a.getBoolean("ok"))
        return a.optJSONObject("data") ?: JSONObject()
    }

    private fun fail(api: String, params: String = "{}"): String {
        val a = call(api, params)!!
        assertFalse(a.toString(), a.getBoolean("ok"))
        return a.getString("errMsg")
    }

    private fun later(id: String) = TestCapsule.settle(3000) { TestCapsule.answer(activity, id) != null }.let { TestCapsule.answer(activity, id)!! }

    @Test
    fun storageKeepsValuesWithinTheQuota() {
        ok("setStorage", """{"key":"a","data":{"x":1}}""")
        ok("setStorage", """{"key":"b","data":3}""")
        ok("setStorage", """{"args":["c","t"]}""")
        assertEquals(3L, ok("getStorage", """{"key":"b"}""").getLong("data"))
        assertEquals("t", ok("getStorage", """{"args":"c"}""").getString("data"))
        val info = ok("getStorageInfo")
        assertEquals(setOf("a", "b", "c"), (0 until info.getJSONArray("keys").length()).map { info.getJSONArray("keys").getString(it) }.toSet())
        assertEquals("""{"x":1}""".length + 1 + 3, info.getInt("currentSize"))
        assertEquals(5 * 1024 * 1024, info.getInt("limitSize"))
        assertEquals("setStorage:fail key required", fail("setStorage", """{"data":1}"""))
        val big = "y".repeat(5 * 1024 * 1024)
        assertEquals("setStorage:fail storage quota exceeded", fail("setStorage", JSONObject().put("key", "d").put("data", big).toString()))
        ok("removeStorage", """{"key":"a"}""")
        assertTrue(ok("getStorage", """{"key":"a"}""").isNull("data"))
        ok("clearStorage")
        assertEquals(0, ok("getStorageInfo").getJSONArray("keys").length())
    }

    @Test
    fun dialogsAnswerWhatIsTapped() {
        assertEquals("showToast:fail title required", fail("showToast"))
        ok("showToast", """{"title":"hi","duration":2000}""")
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)

        call("showModal", """{"title":"t","content":"c","confirmText":"OK"}""", 200, "m1")
        assertTrue(TestCapsule.tap("OK"))
        assertEquals(true, later("m1").getJSONObject("data").getBoolean("confirm"))

        assertEquals("showActionSheet:fail itemList required", fail("showActionSheet"))
        call("showActionSheet", """{"itemList":["a","b"]}""", 200, "s1")
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(android.R.id.list) ?: (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals(1, later("s1").getJSONObject("data").getInt("tapIndex"))
        call("showActionSheet", """{"itemList":["a"]}""", 200, "s2")
        ShadowDialog.getLatestDialog().cancel()
        assertEquals("showActionSheet:fail cancel", later("s2").getString("errMsg"))
        call("showActionSheet", """{"itemList":["a"]}""", 200, "s3")
        assertTrue(TestCapsule.tap("取消"))
        assertEquals("showActionSheet:fail cancel", later("s3").getString("errMsg"))

        ok("showLoading", """{"title":"wait"}""")
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        ok("hideLoading")
        assertFalse(loading.isShowing)
    }

    @Test
    fun infoGettersAndClipboard() {
        ok("setClipboardData", """{"data":"copied"}""")
        assertEquals("copied", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("copied", ok("getClipboardData").getString("data"))

        val system = ok("getSystemInfo")
        assertEquals("capsule.sample", system.getString("applicationId"))
        assertTrue(listOf("top", "density", "brand", "sdkInt", "pixelRatio", "screenWidth", "language", "theme").all { system.has(it) })
        assertEquals(35, ok("getDeviceInfo").getInt("sdkInt"))
        assertTrue(ok("getSafeArea").has("height"))
        assertTrue(ok("getBuild").has("model"))
        val base = ok("getAppBaseInfo")
        assertEquals(listOf("1.1.0", "1.0.0", "capsule.sample"), listOf(base.getString("SDKVersion"), base.getString("version"), base.getJSONObject("host").getString("applicationId")))
        assertTrue(ok("getBattery").has("charging"))
        assertTrue(ok("getDisk").has("totalMB"))
        assertTrue(ok("getMemory").has("lowMemory"))
        assertTrue(ok("getScreenBrightness").has("value"))
        val manifest = ok("getManifest")
        assertEquals(listOf("capsule.sample", 1), listOf(manifest.getString("applicationId"), manifest.getInt("privacyVersion")))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
        val net = ok("getNetworkType")
        assertEquals(listOf(true, "wifi"), listOf(net.getBoolean("isConnected"), net.getString("networkType")))
        assertEquals(true, ok("canIUse", """{"api":"getStorage"}""").getBoolean("data"))
        assertEquals(true, ok("canIUse", """{"schema":"permission.getAbilityGrants"}""").getBoolean("data"))
        assertEquals(false, ok("canIUse", """{"args":"noSuchApi"}""").getBoolean("data"))
        ok("onThemeChange")
    }

    @Test
    fun permissionScopesAndAbilityGrants() {
        assertEquals("authorize:fail invalid scope", fail("authorize", """{"scope":"scope.nope"}"""))
        assertEquals("authorize:fail scope required", fail("authorize"))
        ok("authorize", """{"scope":"scope.camera"}""")
        assertEquals("getPermissionStatus:fail scope required", fail("getPermissionStatus"))
        val status = ok("getPermissionStatus", """{"scope":"scope.camera"}""")
        assertEquals(listOf("camera", true), listOf(status.getString("scope"), status.getBoolean("granted")))
        val setting = ok("getSetting").getJSONObject("authSetting")
        assertEquals(6, setting.length())
        assertEquals("GRANTED", setting.getString("scope.camera"))
        val opened = ok("openSetting")
        assertEquals(6, opened.getJSONObject("authSetting").length())
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.packageName), listOf(it.action, it.dataString))
        }
        assertTrue(ok("openPermissionSettings").getBoolean("ok"))

        app.getSharedPreferences("capsule_ability_grant", Context.MODE_PRIVATE).edit()
            .putString("grant_capsule.sample|camera.take", "ALWAYS_ALLOW").putString("grant_capsule.sample|files.read", "ALWAYS_ALLOW")
            .putString("grant_other.app|x", "ALWAYS_ALLOW").commit()
        val grants = ok("permission.getAbilityGrants").getJSONObject("grants")
        assertEquals(setOf("camera.take", "files.read"), grants.keys().asSequence().toSet())
        assertEquals(2, ok("permission.clearAbilityGrants").getInt("cleared"))
        assertEquals(0, ok("permission.getAbilityGrants").getJSONObject("grants").length())
        assertTrue(app.getSharedPreferences("capsule_ability_grant", Context.MODE_PRIVATE).contains("grant_other.app|x"))
    }

    @Test
    fun locationAndSensorReadings() {
        val lm = app.getSystemService(LocationManager::class.java)
        for (p in listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) shadowOf(lm).setProviderEnabled(p, false)
        assertEquals("getLocation:fail 系统定位未开启", fail("getLocation"))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2; longitude = 121.5; accuracy = 5f; time = System.currentTimeMillis()
        })
        val loc = ok("getLocation")
        assertEquals(listOf(31.2, 121.5, 5.0), listOf(loc.getDouble("latitude"), loc.getDouble("longitude"), loc.getDouble("accuracy")))

        assertEquals("getSensor:fail sensor unavailable: gyroscope", fail("getSensor", """{"type":"gyroscope"}"""))
        val sm = app.getSystemService(SensorManager::class.java)
        val sensor = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(sensor)
        call("getSensor", """{"type":"accelerometer"}""", 200, "g1")
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(1f, 2f, 3f, 4f)).build())
        val read = later("g1").getJSONObject("data")
        assertEquals("accelerometer", read.getString("type"))
        assertEquals(3, read.getJSONArray("values").length())
        assertEquals(2.0, read.getJSONArray("values").getDouble(1), 0.0)
    }
}
