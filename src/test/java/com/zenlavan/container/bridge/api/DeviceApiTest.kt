/*
 * Exercises the page-facing bridge APIs end to end under Robolectric: each test sends a JSON
 * request through TestCapsule.invoke to a running WebContainerActivity. It then checks the
 * answer's ok flag, its data object or its errMsg, along with the side effects left in shadowed
 * system services. The start method grants permissions and launches the activity before every
 * test, and call, ok, fail and later wrap each request so it gets a fresh id from the shared
 * counter. APIs that wait on a dialog, sensor, location fix or activity result are invoked with a
 * 200 ms timeout and an explicit id. The test then drives that input and polls for the delayed
 * answer with later.
 */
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
    /**
     * A getter rather than a stored value, so every access goes back to RuntimeEnvironment for the
     * current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned in start, which runs before every test, so each test drives its own activity
     * instance.
     */
    private lateinit var activity: WebContainerActivity
    /**
     * Feeds the default ids "d1", "d2" and so on, so answers from different requests in one test
     * never share an id.
     */
    private var calls = 0

    @Before
    fun start() {
        // The grants are in place before the activity starts, so APIs touching the camera,
        // location, contacts, media or network state run with these permissions already held.
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_NETWORK_STATE,
        )
        activity = TestCapsule.start().get()
    }

    /**
     * The id is built by pre-incrementing calls, so the first default id is "d1"; millis bounds
     * how long invoke waits, and the result may be null, which is why callers apply !!.
     */
    private fun call(api: String, params: String = "{}", millis: Long = 5000, id: String = "d${++calls}") =
        TestCapsule.invoke(activity, api, params, id, millis)

    /**
     * The whole answer is the assertion message, so a failure shows the errMsg; a missing data
     * object becomes an empty JSONObject, so callers can use has or isNull without null checks.
     */
    private fun ok(api: String, params: String = "{}"): JSONObject {
        val a = call(api, params)!!
        assertTrue(a.toString(), a.getBoolean("ok"))
        return a.optJSONObject("data") ?: JSONObject()
    }

    /**
     * Returns errMsg, which the tests compare in the form "api:fail reason".
     */
    private fun fail(api: String, params: String = "{}"): String {
        val a = call(api, params)!!
        assertFalse(a.toString(), a.getBoolean("ok"))
        return a.getString("errMsg")
    }

    /**
     * Polls up to 3000 ms for an answer under this id, then reads it again; the !! throws if it
     * never arrived.
     */
    private fun later(id: String) = TestCapsule.settle(3000) { TestCapsule.answer(activity, id) != null }.let { TestCapsule.answer(activity, id)!! }

    @Test
    fun storageKeepsValuesWithinTheQuota() {
        ok("setStorage", """{"key":"a","data":{"x":1}}""")
        ok("setStorage", """{"key":"b","data":3}""")
        // The args form is positional: args[0] is the key and args[1] is the data.
        ok("setStorage", """{"args":["c","t"]}""")
        // Values come back with their JSON type, and a bare string under args is taken as the key.
        assertEquals(3L, ok("getStorage", """{"key":"b"}""").getLong("data"))
        assertEquals("t", ok("getStorage", """{"args":"c"}""").getString("data"))
        val info = ok("getStorageInfo")
        assertEquals(setOf("a", "b", "c"), (0 until info.getJSONArray("keys").length()).map { info.getJSONArray("keys").getString(it) }.toSet())
        // The expected total is 7 + 1 + 3 = 11, which matches the JSON text of the three stored
        // values, with "t" counted together with its quotes.
        assertEquals("""{"x":1}""".length + 1 + 3, info.getInt("currentSize"))
        // The limit is 5 MiB, that is 5,242,880.
        assertEquals(5 * 1024 * 1024, info.getInt("limitSize"))
        assertEquals("setStorage:fail key required", fail("setStorage", """{"data":1}"""))
        // This value alone is as long as the whole limit, so together with what is already stored
        // it must exceed the quota and be refused.
        val big = "y".repeat(5 * 1024 * 1024)
        assertEquals("setStorage:fail storage quota exceeded", fail("setStorage", JSONObject().put("key", "d").put("data", big).toString()))
        ok("removeStorage", """{"key":"a"}""")
        // Reading a removed key still succeeds, with a null data field rather than a failure.
        assertTrue(ok("getStorage", """{"key":"a"}""").isNull("data"))
        ok("clearStorage")
        assertEquals(0, ok("getStorageInfo").getJSONArray("keys").length())
    }

    @Test
    fun dialogsAnswerWhatIsTapped() {
        assertEquals("showToast:fail title required", fail("showToast"))
        ok("showToast", """{"title":"hi","duration":2000}""")
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        // A requested duration of 2000 ms maps to LENGTH_LONG.
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)

        // The modal waits for the user, so the call gives up after 200 ms and its answer arrives
        // under m1 only after the tap below.
        call("showModal", """{"title":"t","content":"c","confirmText":"OK"}""", 200, "m1")
        // tap presses the button labelled with the given text and reports whether it found one.
        assertTrue(TestCapsule.tap("OK"))
        assertEquals(true, later("m1").getJSONObject("data").getBoolean("confirm"))

        assertEquals("showActionSheet:fail itemList required", fail("showActionSheet"))
        call("showActionSheet", """{"itemList":["a","b"]}""", 200, "s1")
        // The sheet is an AppCompat AlertDialog list; clicking position 1 yields a zero-based
        // tapIndex of 1.
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals(1, later("s1").getJSONObject("data").getInt("tapIndex"))
        call("showActionSheet", """{"itemList":["a"]}""", 200, "s2")
        // Cancelling the dialog itself ends the request with the cancel error.
        ShadowDialog.getLatestDialog().cancel()
        assertEquals("showActionSheet:fail cancel", later("s2").getString("errMsg"))
        call("showActionSheet", """{"itemList":["a"]}""", 200, "s3")
        // Tapping the sheet's own button with this label gives the same cancel error as cancelling
        // the dialog.
        assertTrue(TestCapsule.tap("取消"))
        assertEquals("showActionSheet:fail cancel", later("s3").getString("errMsg"))

        // showLoading answers at once while its dialog stays up; hideLoading must dismiss that
        // same dialog, which is checked on the captured reference.
        ok("showLoading", """{"title":"wait"}""")
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        ok("hideLoading")
        assertFalse(loading.isShowing)
    }

    @Test
    fun infoGettersAndClipboard() {
        ok("setClipboardData", """{"data":"copied"}""")
        // The text is checked in the system clipboard and again through getClipboardData, so both
        // directions are covered.
        assertEquals("copied", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("copied", ok("getClipboardData").getString("data"))

        val system = ok("getSystemInfo")
        // applicationId is the capsule's id, not the host package name.
        assertEquals("capsule.sample", system.getString("applicationId"))
        // Only key presence is checked, since the values depend on the emulated device.
        assertTrue(listOf("top", "density", "brand", "sdkInt", "pixelRatio", "screenWidth", "language", "theme").all { system.has(it) })
        // sdkInt reports the emulated platform level, which is 35 under this test's configuration.
        assertEquals(35, ok("getDeviceInfo").getInt("sdkInt"))
        assertTrue(ok("getSafeArea").has("height"))
        val base = ok("getAppBaseInfo")
        // SDKVersion, the capsule version and the host's applicationId are checked together in one
        // list.
        assertEquals(listOf("1.1.0", "1.0.0", "capsule.sample"), listOf(base.getString("SDKVersion"), base.getString("version"), base.getJSONObject("host").getString("applicationId")))
        assertTrue(ok("getBattery").has("charging"))
        assertTrue(ok("getDisk").has("totalMB"))
        assertTrue(ok("getMemory").has("lowMemory"))
        assertTrue(ok("getScreenBrightness").has("value"))
        val manifest = ok("getManifest")
        assertEquals(listOf("capsule.sample", 1), listOf(manifest.getString("applicationId"), manifest.getInt("privacyVersion")))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The shadowed active network is given Wi-Fi transport with internet capability, so
        // getNetworkType should report a connected "wifi" network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
        val net = ok("getNetworkType")
        assertEquals(listOf(true, "wifi"), listOf(net.getBoolean("isConnected"), net.getString("networkType")))
        // canIUse takes the API name under api or args and answers ok in both cases, with true for
        // a known API and false for an unknown one.
        assertEquals(true, ok("canIUse", """{"api":"getStorage"}""").getBoolean("data"))
        assertEquals(false, ok("canIUse", """{"args":"noSuchApi"}""").getBoolean("data"))
        ok("onThemeChange")
    }

    @Test
    fun permissionScopesAndAbilityGrants() {
        // An unknown scope and a missing scope fail with different messages.
        assertEquals("authorize:fail invalid scope", fail("authorize", """{"scope":"scope.nope"}"""))
        assertEquals("authorize:fail scope required", fail("authorize"))
        ok("authorize", """{"scope":"scope.camera"}""")
        assertEquals("getPermissionStatus:fail scope required", fail("getPermissionStatus"))
        val status = ok("getPermissionStatus", """{"scope":"scope.camera"}""")
        // The returned scope drops the "scope." prefix.
        assertEquals(listOf("camera", true), listOf(status.getString("scope"), status.getBoolean("granted")))
        val setting = ok("getSetting").getJSONObject("authSetting")
        // getSetting always lists six scopes, and granted ones read "GRANTED".
        assertEquals(6, setting.length())
        assertEquals("GRANTED", setting.getString("scope.camera"))
        // openSetting returns the same six-entry authSetting and also starts the app-details
        // settings screen for this package.
        val opened = ok("openSetting")
        assertEquals(6, opened.getJSONObject("authSetting").length())
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.packageName), listOf(it.action, it.dataString))
        }

        // Grants live under keys of the form "grant_<appId>|<ability>"; the third entry belongs to
        // a different app id.
        app.getSharedPreferences("capsule_ability_grant", Context.MODE_PRIVATE).edit()
            .putString("grant_capsule.sample|camera.take", "ALWAYS_ALLOW").putString("grant_capsule.sample|files.read", "ALWAYS_ALLOW")
            .putString("grant_other.app|x", "ALWAYS_ALLOW").commit()
        val grants = ok("permission.getAbilityGrants").getJSONObject("grants")
        // Only this capsule's entries come back, keyed by the part after the bar.
        assertEquals(setOf("camera.take", "files.read"), grants.keys().asSequence().toSet())
        // cleared counts the two removed entries, and the other app's entry stays, as the last
        // assertion shows.
        assertEquals(2, ok("permission.clearAbilityGrants").getInt("cleared"))
        assertEquals(0, ok("permission.getAbilityGrants").getJSONObject("grants").length())
        assertTrue(app.getSharedPreferences("capsule_ability_grant", Context.MODE_PRIVATE).contains("grant_other.app|x"))
    }

    @Test
    fun locationAndSensorReadings() {
        val lm = app.getSystemService(LocationManager::class.java)
        // With every provider off, getLocation fails at once instead of waiting.
        for (p in listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) shadowOf(lm).setProviderEnabled(p, false)
        assertEquals("getLocation:fail 系统定位未开启", fail("getLocation"))
        // With GPS on and a fresh last-known fix, the answer comes straight from the cached
        // location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2; longitude = 121.5; accuracy = 5f; time = System.currentTimeMillis()
        })
        val loc = ok("getLocation")
        assertEquals(listOf(31.2, 121.5, 5.0), listOf(loc.getDouble("latitude"), loc.getDouble("longitude"), loc.getDouble("accuracy")))
        // Clearing the cached fix forces a wait for a live update, which simulateLocation then
        // delivers to the pending request.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        call("getLocation", "{}", 200, "l1")
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5 })
        assertEquals(1.5, later("l1").getJSONObject("data").getDouble("latitude"), 0.0)

        // No gyroscope has been registered, so the request fails immediately, naming the sensor
        // type.
        assertEquals("getSensor:fail sensor unavailable: gyroscope", fail("getSensor", """{"type":"gyroscope"}"""))
        val sm = app.getSystemService(SensorManager::class.java)
        val sensor = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(sensor)
        // The accelerometer request stays pending until the first sensor event arrives.
        call("getSensor", """{"type":"accelerometer"}""", 200, "g1")
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(1f, 2f, 3f, 4f)).build())
        val read = later("g1").getJSONObject("data")
        assertEquals("accelerometer", read.getString("type"))
        // Four floats are sent but only three values are returned, and index 1 reads 2.0.
        assertEquals(3, read.getJSONArray("values").length())
        assertEquals(2.0, read.getJSONArray("values").getDouble(1), 0.0)
    }

    @Test
    fun pickersCopyWhatIsPickedOrFailWithCancel() {
        // The provider is registered under the contacts authority, so chooseContact's queries
        // reach it.
        org.robolectric.Robolectric.setupContentProvider(PickedProvider::class.java, "com.android.contacts")
        val resolver = shadowOf(app.contentResolver)
        val img1 = Uri.parse("content://t.pick/i/1.png")
        val img2 = Uri.parse("content://t.pick/i/2.png")
        // The streams are 3 and 4 bytes long, so the sizes in the answers are byte counts of what
        // was copied.
        resolver.registerInputStream(img1, "one".byteInputStream())
        resolver.registerInputStream(img2, "two!".byteInputStream())
        // Delivers RESULT_OK with the given data to the last activity started for a result, then
        // settles pending work so the answer can be sent.
        fun result(data: Intent) {
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
            TestCapsule.settle()
        }

        call("chooseImage", """{"count":2,"sourceType":["album"]}""", 200, "i1")
        // Two picks travel as ClipData: the first item comes from newRawUri and the second is
        // added after it.
        result(Intent().apply { clipData = android.content.ClipData.newRawUri("", img1).apply { addItem(android.content.ClipData.Item(img2)) } })
        val images = later("i1").getJSONObject("data")
        assertEquals(2, images.getJSONArray("tempFilePaths").length())
        // The second image's 4 bytes come from "two!".
        assertEquals(4, images.getJSONArray("tempFiles").getJSONObject(1).getInt("size"))
        assertEquals("chooseImage:fail invalid sourceType", fail("chooseImage", """{"sourceType":["x"]}"""))
        // Without a sourceType a chooser dialog appears first, and cancelling it ends the request
        // with the cancel error.
        call("chooseImage", "{}", 200, "i2")
        ShadowDialog.getLatestDialog().cancel()
        assertEquals("chooseImage:fail cancel", later("i2").getString("errMsg"))

        val video = Uri.parse("content://t.pick/v/a.mp4")
        resolver.registerInputStream(video, "video".byteInputStream())
        call("chooseVideo", "{}", 200, "v1")
        result(Intent().setData(video))
        val v = later("v1").getJSONObject("data")
        // The 5 bytes come from "video", and the copy is served under the virtual host's /media
        // path with a video_ prefix.
        assertEquals(5, v.getInt("size"))
        assertTrue(v.getString("tempFilePath"), v.getString("tempFilePath").startsWith("https://${ContainerRuntime.config.virtualHost}/media/video_"))

        // A count of 101 is rejected before any picker opens.
        assertEquals("chooseMessageFile:fail invalid count", fail("chooseMessageFile", """{"count":101}"""))
        val doc = Uri.parse("content://t.pick/f/n.txt")
        resolver.registerInputStream(doc, "text".byteInputStream())
        call("chooseMessageFile", """{"type":"file"}""", 200, "f1")
        result(Intent().setData(doc))
        val f = later("f1").getJSONObject("data").getJSONArray("tempFiles").getJSONObject(0)
        // The name is n.txt, the size is the 4 bytes of "text", and the requested type is echoed
        // back.
        assertEquals(listOf("n.txt", 4, "file"), listOf(f.getString("name"), f.getInt("size"), f.getString("type")))

        call("chooseContact", "{}", 200, "c1")
        result(Intent().setData(Uri.parse("content://com.android.contacts/contacts/5")))
        val contact = later("c1").getJSONObject("data")
        // The first number becomes phoneNumber, and all numbers are joined with a comma into
        // phoneNumberList.
        assertEquals(listOf("Ann", "111", "111,222"), listOf("displayName", "phoneNumber", "phoneNumberList").map { contact.getString(it) })
        call("chooseContact", "{}", 200, "c2")
        // A cancelled result with no data ends the request with the cancel error.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        TestCapsule.settle()
        assertEquals("chooseContact:fail cancel", later("c2").getString("errMsg"))

        // The error names firstName, yet a name field alone is accepted below.
        assertEquals("addPhoneContact:fail firstName is required", fail("addPhoneContact"))
        // The contact is not written directly; instead an ACTION_INSERT intent carries the name
        // and phone as extras.
        ok("addPhoneContact", """{"name":"Bo","mobilePhoneNumber":"9"}""")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_INSERT, "Bo", "9"), listOf(it.action, it.getStringExtra(ContactsContract.Intents.Insert.NAME), it.getStringExtra(ContactsContract.Intents.Insert.PHONE)))
        }
    }

    /** The contacts provider chooseContact reads: contact 5 is Ann with two numbers. */
    class PickedProvider : android.content.ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a one-column cursor and ignores the projection and selection: a uri ending in 5
         * yields the name row, selection args of exactly ["5"] yield the two phone rows, and
         * anything else yields no rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            android.database.MatrixCursor(arrayOf("v")).apply {
                if (uri.lastPathSegment == "5") addRow(arrayOf("Ann")) else if (a?.toList() == listOf("5")) { addRow(arrayOf("111")); addRow(arrayOf("222")) }
            }
        /**
         * The remaining operations are stubs that answer null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun imageInfo() {
        val media = File(activity.filesDir, "media").apply { mkdirs() }
        val png = File(media, "p.png")
        // Writes a 3 by 2 PNG that getImageInfo must measure.
        png.outputStream().use { android.graphics.Bitmap.createBitmap(3, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val host = ContainerRuntime.config.virtualHost
        // The virtual-host URL resolves to the media folder under filesDir.
        val info = ok("getImageInfo", """{"src":"https://$host/media/p.png"}""")
        // The path echoes the src it was given, and orientation reads "up".
        assertEquals(listOf(3, 2, "png", "up", "https://$host/media/p.png"), listOf("width", "height", "type", "orientation", "path").map { info.get(it) })
        File(media, "bad.png").writeText("x")
        // A bare /media path is accepted as well, but the file holds text, so decoding fails.
        assertEquals("getImageInfo:fail invalid image", fail("getImageInfo", """{"src":"/media/bad.png"}"""))
    }

    @Test
    @org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
    fun httpsDownload() {
        val media = File(activity.filesDir, "media")
        val host = ContainerRuntime.config.virtualHost

        // Plain http is refused before any connection is made.
        assertEquals("downloadFile:fail only https is allowed", fail("downloadFile", """{"url":"http://127.0.0.1/a"}"""))
        // The handler echoes the X-T header as the body and returns 404 for /gone; a length of -1
        // tells HttpServer there is no body.
        val echo = com.sun.net.httpserver.HttpHandler { ex ->
            val body = ex.requestHeaders.getFirst("X-T").orEmpty().toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/gone") 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        TestCapsule.withHttpsServer(echo) { base ->
            val got = ok("downloadFile", """{"url":"$base/f/a.txt","header":{"X-T":"body"}}""")
            assertEquals(200, got.getInt("statusCode"))
            val url = got.getString("tempFilePath")
            // With no filePath, the default name is download_ plus a 36-character UUID, keeping
            // the extension from the URL.
            assertTrue(url, url.matches(Regex("https://${Regex.escape(host)}/media/download_[-0-9a-f]{36}\\.txt")))
            assertEquals("body", String(TestCapsule.get(activity, url)!!.data.readBytes()))
            // A filePath under /media stores the file there and is reported back as a virtual-host
            // URL.
            val named = ok("downloadFile", """{"url":"$base/b","filePath":"/media/keep.bin","header":{"X-T":"k"}}""")
            assertEquals("https://$host/media/keep.bin", named.getString("filePath"))
            assertEquals("k", File(media, "keep.bin").readText())
            // A 404 still answers ok, with the status code in the result.
            assertEquals(404, ok("downloadFile", """{"url":"$base/gone"}""").getInt("statusCode"))
            // A target path outside the media area fails with "path not allowed".
            assertEquals("downloadFile:fail path not allowed", fail("downloadFile", """{"url":"$base/b","filePath":"/etc/x"}"""))
        }
    }

    @Test
    fun deviceControlsAndIntents() {
        // No camera with a flash is registered yet, so setTorch fails.
        assertEquals("setTorch:fail no flashlight", fail("setTorch"))
        val cameras = app.getSystemService(CameraManager::class.java)
        val chars = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", chars)
        // Camera "0" reports a flash, so the torch is switched on for it.
        assertTrue(ok("setTorch", """{"on":true}""").getBoolean("on"))
        assertTrue(shadowOf(cameras).getTorchMode("0"))

        val audio = app.getSystemService(AudioManager::class.java)
        shadowOf(audio).setStreamMaxVolume(15)
        ok("setVolume", """{"value":0.5}""")
        // Volume 0.5 of a maximum of 15 is 7.5, which truncates to 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        ok("vibrateLong")
        // vibrateLong runs for 400 ms, and vibrateShort with type light runs for 15 ms.
        assertEquals(400, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        ok("vibrateShort", """{"type":"light"}""")
        assertEquals(15, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        ok("setStatusBarVisible", """{"visible":false}""")
        // Hiding the status bar leaves the bars set to reappear transiently on swipe.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).systemBarsBehavior)
        ok("adjustPosition", """{"bottom":10}""")
        // The bottom value of 10 is scaled by display density and truncated to whole pixels.
        assertEquals((10 * activity.resources.displayMetrics.density).toInt(), activity.webView!!.paddingBottom)

        assertEquals("shareText:fail text required", fail("shareText"))
        ok("shareText", """{"text":"hello","title":"T"}""")
        // The SEND intent arrives wrapped in a chooser, so it is read back from EXTRA_INTENT.
        shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.let {
            assertEquals(listOf(Intent.ACTION_SEND, "hello", "T"), listOf(it.action, it.getStringExtra(Intent.EXTRA_TEXT), it.getStringExtra(Intent.EXTRA_SUBJECT)))
        }
        ok("openLocation", """{"latitude":31.2,"longitude":121.5,"name":"Park"}""")
        // The comma in the q parameter is encoded as %2C, and the name follows in parentheses.
        assertEquals("geo:31.2,121.5?q=31.2%2C121.5(Park)", shadowOf(app).nextStartedActivity.dataString)
        ok("openMap", """{"query":"cafe"}""")
        // openMap centres on 0,0 and passes the search text as q.
        assertEquals("geo:0,0?q=cafe", shadowOf(app).nextStartedActivity.dataString)
        ok("exitApp")
        // exitApp finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logGoesToLogcatAndTheDebugFile() {
        // Clears LogFileWriter.logDirectory; with it null, the debug file is expected at
        // filesDir/logs/capsule.log, as checked below.
        com.zenlavan.container.log.LogFileWriter.logDirectory = null
        // The message count is recorded first to prove that notify sends no reply.
        val before = TestCapsule.messages(activity).size
        TestCapsule.notify(activity, "log", """{"message":"hello","level":"warn","tag":"T","extra":{"n":1}}""")
        TestCapsule.notify(activity, "log", """{"message":"plain"}""")
        assertEquals(before, TestCapsule.messages(activity).size) // notify sends no answer
        // The tag is Capsule/<applicationId>/<tag>, and extra is appended to the message after " |
        // ".
        assertEquals("""hello | {"n":1}""", ShadowLog.getLogsForTag("Capsule/capsule.sample/T").single().msg)
        assertEquals(android.util.Log.WARN, ShadowLog.getLogsForTag("Capsule/capsule.sample/T").single().type)
        val file = File(activity.filesDir, "logs/capsule.log")
        // The file is written in the background, so the test waits up to 3000 ms for the second
        // message to appear.
        TestCapsule.settle(3000) { file.exists() && file.readText().contains("plain") }
        val lines = file.readLines()
        assertTrue(lines.toString(), lines[0].endsWith(""" W T: hello | {"n":1}""") && lines[1].endsWith(" I H5: plain"))
    }
}
