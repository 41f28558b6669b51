/*
 * Drives the container's bridge APIs under Robolectric through TestCapsule.invoke, the way a page
 * calls them. Each test checks both the JSON answer and the Android side effect: recorder
 * settings, started intents, MediaStore rows, system services and served URLs. start() launches a
 * fresh WebContainerActivity before every test, and answer, ok and fail wrap invoke with a running
 * call id, returning either the reply's data object or its errMsg. Asynchronous APIs such as
 * recordVideo and scanCode are called with a short wait, so invoke returns null. The test then
 * delivers the activity result, calls settle, and reads the late answer under the same id. Files
 * that a recorder produces are fetched back with TestCapsule.get on the virtual host, which proves
 * they are served.
 */
package com.zenlavan.container.bridge.api

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import com.sun.net.httpserver.HttpHandler
import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** CapsuleBridge media, recording, scan, HTTP request and device APIs, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class MediaApiTest {
    /**
     * A getter, so the application is looked up on every use rather than captured once; host is
     * read the same way and builds the expected https URLs.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val host get() = ContainerRuntime.config.virtualHost
    private lateinit var controller: ActivityController<WebContainerActivity>
    private lateinit var activity: WebContainerActivity

    @Before
    fun start() {
        // MediaHelper.helper is static and can outlive a test, so it is cleared first. After this,
        // helper!! only ever sees a recorder this test created, and the destroy check in the
        // recording test starts from null.
        MediaHelper.helper = null
        // Granted before the activity starts, so the recording, camera and media-read APIs find
        // these permissions already held.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
        )
        // The controller is kept, not just the activity, so a test can drive the lifecycle itself
        // with pause, stop and destroy.
        controller = TestCapsule.start()
        activity = controller.get()
    }

    /**
     * Counter behind the default call ids c1, c2 and so on, so no reply can be mistaken for an
     * earlier call's reply.
     */
    private var calls = 0

    /** Calls [api] under a new id; with a short [millis] the answer may come later, under that id. */
    private fun answer(api: String, params: String, millis: Long = 5000, id: String = "c${++calls}") =
        TestCapsule.invoke(activity, api, params, id, millis)

    /**
     * answer(...)!! fails the test if no reply arrives within the default 5000 ms. The assert
     * message is the whole reply, so a failure shows the errMsg.
     */
    private fun ok(api: String, params: String = "{}"): JSONObject {
        val a = answer(api, params)!!
        assertTrue(a.toString(), a.getBoolean("ok"))
        return a.getJSONObject("data")
    }

    /**
     * Returns the full errMsg, which every test compares whole in the form "<api>:fail <reason>".
     */
    private fun fail(api: String, params: String = "{}"): String {
        val a = answer(api, params)!!
        assertFalse(a.toString(), a.getBoolean("ok"))
        return a.getString("errMsg")
    }

    @Test
    fun recordAudioThenStopGivesAServedFile() {
        // Each bad parameter is refused on its own with its own reason. Because stopRecordAudio
        // still reports not recording afterwards, none of these calls started a recorder.
        mapOf(
            """{"format":"mp3"}""" to "invalid format", """{"duration":500}""" to "invalid duration",
            """{"numberOfChannels":3}""" to "invalid numberOfChannels", """{"sampleRate":1000}""" to "invalid sampleRate",
            """{"format":"amr","numberOfChannels":2}""" to "amr only supports 8000Hz mono",
            """{"encodeBitRate":1}""" to "invalid encodeBitRate",
        ).forEach { (params, msg) -> assertEquals("recordAudio:fail $msg", fail("recordAudio", params)) }
        assertEquals("stopRecordAudio:fail not recording", fail("stopRecordAudio"))
        // Unset values are filled in: maxDuration 30 (seconds) comes back as duration 30000 ms,
        // format aac, 44100 Hz and 128000 bps. Only numberOfChannels 2 is taken as given.
        val settings = ok("recordAudio", """{"maxDuration":30,"numberOfChannels":2}""")
        assertEquals(listOf(30000, "aac", 44100, 2, 128000), listOf("duration", "format", "sampleRate", "numberOfChannels", "encodeBitRate").map { settings.get(it) })
        // The shadow of the helper's real MediaRecorder, so the settings are checked where they
        // took effect and not only in the reply.
        val recorder = shadowOf(MediaHelper.helper!!.mediaRecorder)
        assertEquals(listOf(44100, 2, 128000, 30000), listOf(recorder.audioSamplingRate, recorder.audioChannels, recorder.audioEncodingBitRate, recorder.maxDuration))
        assertTrue(recorder.outputPath, recorder.outputPath.matches(Regex(".*/media/record_\\d+\\.m4a")))
        // A second start while a take is running is refused, and the first take keeps going.
        assertEquals("recordAudio:fail already recording", fail("recordAudio"))

        // Robolectric's recorder writes nothing, so the test fills the output file itself. The 100
        // bytes here become the size that stopRecordAudio reports.
        File(recorder.outputPath).writeBytes(ByteArray(100) { 7 })
        val done = ok("stopRecordAudio")
        assertEquals(100, done.getLong("size"))
        assertEquals(0.0, done.getDouble("duration"), 0.0)
        // The served URL keeps the on-disk name record_<digits>.m4a under /media/ on the virtual
        // host. Fetching it returns status 200 and the same 100 bytes.
        val url = done.getString("tempFilePath")
        assertTrue(url, url.matches(Regex("https://${Regex.escape(host)}/media/record_\\d+\\.m4a")))
        val served = TestCapsule.get(activity, url)!!
        assertEquals(200, served.statusCode)
        assertArrayEquals(ByteArray(100) { 7 }, served.data.readBytes())

        // This take's output file is never written, so stopping it fails with "record too short"
        // instead of returning an empty file.
        ok("recordAudio")
        assertEquals("stopRecordAudio:fail record too short", fail("stopRecordAudio"))
    }

    @Test
    fun recordingAtMaxDurationSendsRecordAudioStop() {
        // Here the duration is given in milliseconds: 1000 is accepted, while 500 was refused
        // above.
        ok("recordAudio", """{"duration":1000}""")
        val mediaRecorder = MediaHelper.helper!!.mediaRecorder
        val recorder = shadowOf(mediaRecorder)
        File(recorder.outputPath).writeBytes(ByteArray(10))
        // 800 is MediaRecorder's max-duration-reached info code. Firing the listener by hand
        // stands for the recorder hitting its limit, and settle lets the queued stop run and send
        // recordAudioStop.
        recorder.infoListener.onInfo(mediaRecorder, 800, 0)
        TestCapsule.settle()
        val event = TestCapsule.events(activity, "recordAudioStop").single().getJSONObject("data")
        assertEquals(10, event.getLong("size"))
        // After the automatic stop, one stopRecordAudio call still returns the same tempFilePath;
        // the next one fails as not recording.
        assertEquals(event.getString("tempFilePath"), ok("stopRecordAudio").getString("tempFilePath"))
        assertEquals("stopRecordAudio:fail not recording", fail("stopRecordAudio"))

        // Closing the page while a stop is still queued: the take is dropped, no second event.
        val web = TestCapsule.web(activity)
        // A second take with a new MediaRecorder instance, stopped the same way, to test what
        // happens when the page closes first.
        ok("recordAudio")
        val second = MediaHelper.helper!!.mediaRecorder
        val file = File(shadowOf(second).outputPath).apply { writeBytes(ByteArray(10)) }
        shadowOf(second).infoListener.onInfo(second, 800, 0)
        // The activity is destroyed before settle, so the stop that onInfo queued runs only after
        // the page is gone.
        controller.pause().stop().destroy()
        TestCapsule.settle()
        // The pending take's file is deleted, the helper is released, and the scripts still hold
        // exactly one recordAudioStop event: the first take's.
        assertFalse(file.exists())
        assertEquals(null, MediaHelper.helper)
        assertEquals(1, web.scripts.count { it.contains("\"channel\":\"recordAudioStop\"") })
    }

    @Test
    fun recordVideoReturnsTheCaptureOrCancel() {
        // Both bad values are refused before any camera intent is launched.
        assertEquals("recordVideo:fail invalid maxDuration", fail("recordVideo", """{"maxDuration":0}"""))
        assertEquals("recordVideo:fail invalid camera", fail("recordVideo", """{"camera":"side"}"""))
        // With a 200 ms wait the answer is not ready, because it waits on the camera result; it
        // arrives later under the id v1.
        assertEquals(null, answer("recordVideo", """{"maxDuration":5,"camera":"front"}""", 200, "v1"))
        // getIntExtra defaults here differ from the expected values (0 for the limit, 1 for
        // quality), so an extra that was never set fails the assert instead of passing by default.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.action)
        assertEquals(5, started.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        assertEquals(0, started.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1))
        // The EXTRA_OUTPUT Uri names the capture file. The test writes 50 bytes under
        // filesDir/media with that last path segment, as the camera app would.
        val output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(activity.filesDir, "media/" + output.lastPathSegment).writeBytes(ByteArray(50))
        // While a capture is pending, a second recordVideo is refused with "already recording".
        assertEquals("recordVideo:fail already recording", fail("recordVideo"))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent())
        // Waits up to 5000 ms, until the RESULT_OK has turned into an answer for v1.
        TestCapsule.settle(5000) { TestCapsule.answer(activity, "v1") != null }
        val video = TestCapsule.answer(activity, "v1")!!.getJSONObject("data")
        assertEquals(50, video.getLong("size"))
        // The served URL reuses the output Uri's last segment under /media/ on the virtual host.
        assertEquals("https://$host/media/${output.lastPathSegment}", video.getString("tempFilePath"))

        // A cancelled capture answers its own id, v2, with "cancel" and not with data.
        answer("recordVideo", "{}", 200, "v2")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        TestCapsule.settle()
        assertEquals("recordVideo:fail cancel", TestCapsule.answer(activity, "v2")!!.getString("errMsg"))
    }

    @Test
    fun scanCodeReturnsTheScanOrCancel() {
        // scanCode launches PortraitCaptureActivity for a result and answers s1 only once that
        // result comes back.
        answer("scanCode", "{}", 200, "s1")
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.zenlavan.container.web.PortraitCaptureActivity", started.component!!.className)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "/p")
            .putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT_BYTES", byteArrayOf(1, 2)))
        TestCapsule.settle()
        val scan = TestCapsule.answer(activity, "s1")!!.getJSONObject("data")
        // rawData is the Base64 of the bytes {1, 2}, which is "AQI=". path repeats the scanned
        // text "/p".
        assertEquals(listOf("/p", "QR_CODE", "AQI=", "/p"), listOf("result", "scanType", "rawData", "path").map { scan.getString(it) })

        answer("scanCode", "{}", 200, "s2")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        TestCapsule.settle()
        assertEquals("scanCode:fail cancel", TestCapsule.answer(activity, "s2")!!.getString("errMsg"))
    }

    @Test
    fun mediaStoreApis() {
        // With neither filePath nor dataUrl given, the call is refused up front.
        assertEquals("saveImageToPhotosAlbum:fail filePath required", fail("saveImageToPhotosAlbum"))
        // A 4×4 bitmap is encoded as PNG and passed as a base64 data URL.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ok("saveImageToPhotosAlbum", JSONObject().put("dataUrl", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString())
        val resolver = app.contentResolver
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The stored row is named aiapp_<digits>.jpg, and its first bytes FF D8 are the JPEG
            // start marker. So the PNG input is re-encoded as JPEG on save.
            assertTrue(it.getString(1), it.getString(1).matches(Regex("aiapp_\\d+\\.jpg")))
            val head = resolver.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getString(0)))!!.use { s -> s.readNBytes(2) }
            assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), head)
        }

        // A limit of 0 is refused before MediaStore is queried.
        assertEquals("getVideoList:fail invalid limit", fail("getVideoList", """{"limit":0}"""))
        // The row is inserted straight through the resolver, so getVideoList must find it by
        // querying MediaStore.
        val inserted = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "a.mp4"); put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/")
            put(MediaStore.Video.Media.DURATION, 1500); put(MediaStore.Video.Media.SIZE, 9)
        })
        // Robolectric's fake provider keeps images and videos in one table: pick the inserted row.
        val videos = ok("getVideoList").getJSONArray("videos")
        val video = (0 until videos.length()).map { videos.getJSONObject(it) }.single { it.getString("contentUri") == inserted.toString() }
        // DURATION 1500 ms is reported as 1.5 seconds, and SIZE 9 as is.
        assertEquals(listOf("a.mp4", inserted.toString(), 1.5, 9),
            listOf("name", "contentUri", "duration", "size").map { video.get(it) })
        // The reported path must equal the DATA column the provider filled in for the row.
        val data = resolver.query(inserted!!, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        assertEquals(data, video.getString("path"))

        assertEquals("resolveMediaUrl:fail path required", fail("resolveMediaUrl"))
        assertEquals("resolveMediaUrl:fail path not found", fail("resolveMediaUrl", """{"path":"/nope.jpg"}"""))
        // A real file under the public Pictures directory, so resolveMediaUrl can find it by path.
        val picture = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "b.jpg")
        picture.parentFile!!.mkdirs()
        picture.writeBytes(byteArrayOf(3, 4))
        // With a paths array, the answer holds one URL per entry in the same order. A missing file
        // gives null at its place instead of failing the whole call.
        val urls = ok("resolveMediaUrl", JSONObject().put("paths", org.json.JSONArray(listOf(picture.path, "/nope.jpg"))).toString()).getJSONArray("urls")
        assertTrue(urls.isNull(1))
        // The URL hides the file name behind tok_ plus 16 hex digits, keeps the .jpg extension,
        // and serves the file's bytes.
        assertTrue(urls.getString(0), urls.getString(0).matches(Regex("https://${Regex.escape(host)}/media/tok_[0-9a-f]{16}\\.jpg")))
        assertArrayEquals(byteArrayOf(3, 4), TestCapsule.get(activity, urls.getString(0))!!.data.readBytes())
    }

    /** Conscrypt off: with it first among the providers, the JDK's own TLS (client and server here) fails to start. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun requestCallsHttpsAndRefusesHttp() {
        // The url is checked before any network use, and a plain http URL is refused outright.
        assertEquals("request:fail url is required", fail("request"))
        assertEquals("request:fail only https is allowed", fail("request", """{"url":"http://127.0.0.1/"}"""))
        val seen = mutableListOf<String>()
        // The handler records method, the X-T header and the body, in that order. /p answers with
        // JSON and any other path with plain text, always status 201 with an X-R header.
        val server = HttpHandler { ex ->
            seen += listOf(ex.requestMethod, ex.requestHeaders.getFirst("X-T"), String(ex.requestBody.readBytes()))
            val body = (if (ex.requestURI.path == "/p") """{"a":1}""" else "plain words 42").toByteArray()
            ex.responseHeaders.add("X-R", "v")
            ex.sendResponseHeaders(201, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        TestCapsule.withHttpsServer(server) { base ->
            val res = ok("request", """{"url":"$base/p","method":"post","header":{"X-T":"1"},"data":{"q":2}}""")
            assertEquals(listOf("POST", "1", """{"q":2}"""), seen)
            assertEquals(201, res.getInt("statusCode"))
            assertEquals(1, res.getJSONObject("data").getInt("a"))
            val header = res.getJSONObject("header")
            // Header names may come back in a different case, so the key is looked up ignoring
            // case.
            assertEquals("v", header.getString(header.keys().asSequence().first { it.equals("X-R", true) }))
            // Only an object or an array is parsed; any other body comes back as its text.
            assertEquals("plain words 42", ok("request", """{"url":"$base/t"}""").getString("data"))
        }
    }

    @Test
    fun deviceApis() {
        // Location and Wi-Fi are switched on in the system services that getSystemSetting reads.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        val setting = ok("getSystemSetting")
        assertEquals(listOf(true, true, "portrait"), listOf("locationEnabled", "wifiEnabled", "deviceOrientation").map { setting.get(it) })

        val audio = app.getSystemService(AudioManager::class.java)
        // Max 15 and volume 7 give 7 / 15 ≈ 0.467, so getVolume reports a fraction of the maximum.
        shadowOf(audio).setStreamMaxVolume(15)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        assertEquals(7 / 15.0, ok("getVolume").getDouble("value"), 0.001)

        // The "heavy" type gives a 32 ms vibration on the system Vibrator.
        ok("haptic", """{"type":"heavy"}""")
        assertEquals(32, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        val imm = app.getSystemService(InputMethodManager::class.java)
        // The keyboard is shown first, so hideKeyboard has something to hide.
        imm.showSoftInput(activity.webView, 0)
        ok("hideKeyboard")
        assertFalse(shadowOf(imm).isSoftInputVisible)

        // With no parameters, the screen is kept on.
        ok("setKeepScreenOn")
        assertTrue(activity.webView!!.keepScreenOn)
        // When both keys are present, keepScreenOn decides and "on" is not used.
        ok("setKeepScreenOn", """{"keepScreenOn":false,"on":true}""")
        assertFalse(activity.webView!!.keepScreenOn)

        // A value of 2 is clamped to the window's maximum brightness, 1.
        ok("setScreenBrightness", """{"value":2}""")
        assertEquals(1f, activity.window.attributes.screenBrightness)
        // " Landscape " is trimmed and lowercased before matching, and it maps to sensor
        // landscape.
        assertEquals("landscape", ok("setScreenOrientation", """{"orientation":" Landscape "}""").getString("orientation"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals("setScreenOrientation:fail invalid orientation", fail("setScreenOrientation", """{"orientation":"up"}"""))
    }

    @Test
    fun intentApis() {
        // The application shadow queues every activity started from the app context; each
        // nextStartedActivity takes the next one in order.
        val shadowApp = shadowOf(app)
        ok("openSystemBluetoothSetting")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowApp.nextStartedActivity.action)
        // openUrl starts ACTION_VIEW with the BROWSABLE category, so only browser-capable apps can
        // take it.
        ok("openUrl", """{"url":"https://example.org/a"}""")
        shadowApp.nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org/a"), listOf(it.action, it.dataString))
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        ok("makePhoneCall", """{"number":"123"}""")
        shadowApp.nextStartedActivity.let { assertEquals(listOf(Intent.ACTION_DIAL, "tel:123"), listOf(it.action, it.dataString)) }
        ok("sendEmail", """{"to":"a@b.c","subject":"s","content":"c"}""")
        shadowApp.nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:a@b.c", "s", "c"),
                listOf(it.action, it.dataString, it.getStringExtra(Intent.EXTRA_SUBJECT), it.getStringExtra(Intent.EXTRA_TEXT)))
        }
        ok("sendSms", """{"phoneNumber":"5","content":"hi"}""")
        shadowApp.nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:5", "hi"), listOf(it.action, it.dataString, it.getStringExtra("sms_body")))
        }
        // A missing url or number is refused before any intent is built.
        assertEquals("openUrl:fail invalid url", fail("openUrl"))
        assertEquals("makePhoneCall:fail phoneNumber required", fail("makePhoneCall"))
        // From here on, Robolectric makes startActivity fail when no activity resolves the intent.
        // openUrl turns that failure into "no app for url".
        shadowApp.checkActivities(true)
        assertEquals("openUrl:fail no app for url", fail("openUrl", """{"url":"nothing:x"}"""))
    }

    @Test
    fun privacyStatusThenRevoke() {
        // The sample capsule starts with its agreement recorded at version 1 and a positive
        // agreedAt time.
        val status = ok("privacy.getStatus")
        assertEquals(listOf(true, 1, 1, "capsule.sample"), listOf("agreed", "protocolVersion", "agreedVersion", "applicationId").map { status.get(it) })
        assertTrue(status.getLong("agreedAt") > 0)
        // A media file and a store key are seeded, so the test can see that revoke removes them.
        val media = File(activity.filesDir, "media").apply { mkdirs(); File(this, "x").writeText("x") }
        val store = app.getSharedPreferences("aiapp_store_capsule.sample", Context.MODE_PRIVATE).apply { edit().putString("k", "v").commit() }

        // Revoke clears the agreement key, the capsule's store and the media directory, then
        // finishes the activity. Afterwards the status reports agreedVersion 0.
        assertTrue(ok("privacy.revoke").getBoolean("ok"))
        assertFalse(app.getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE).contains("agreed_capsule.sample"))
        assertFalse(store.contains("k"))
        assertFalse(media.exists())
        assertTrue(activity.isFinishing)
        assertEquals(0, ok("privacy.getStatus").getInt("agreedVersion"))
    }
}
