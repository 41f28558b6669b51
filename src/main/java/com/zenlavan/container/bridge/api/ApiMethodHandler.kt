/*
 * Exposes one native capability per instance to a web bridge: a device or settings query, a UI
 * action, an analytics call, a media task, a privacy action or an HTTPS request, with the API
 * chosen by an integer id. The name, execute and category properties all switch on that same id,
 * and any id not listed falls to the status bar branch. execute validates the JSON params first,
 * raising IllegalArgumentException or IllegalStateException on bad input or busy state. It then
 * checks permissions through bridgeContext.permissionManager, moves blocking work onto
 * Dispatchers.IO, and returns a map, or null when there is no data. Audio and video recording
 * share busy state through MediaHelper and uiController.pendingVideoRecording, and code scanning
 * suspends until the scanner's activity result resumes it.
 */
package com.zenlavan.container.bridge.api

import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.analytics.Analytics as AnalyticsManager
import com.zenlavan.container.bridge.BridgeContext
import com.zenlavan.container.bridge.ResumeContinuationCallback
import com.zenlavan.container.bridge.UserCancelledException
import com.zenlavan.container.bridge.api.MediaHelper.getHelper as audioRecorder
import com.zenlavan.container.bridge.api.MediaHelper.isVideoPath as isAlbumMediaPath
import com.zenlavan.container.bridge.api.MediaHelper.videoInfo
import com.zenlavan.container.bridge.api.ScopeMapping.normalizeScope
import com.zenlavan.container.web.PortraitCaptureActivity
import com.zenlavan.container.web.WebMediaStore
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.HashMap
import kotlin.coroutines.resume
import com.zenlavan.container.ContainerUtils

/**
 * Each instance serves exactly one API, selected by apiId. Adding an API means adding a matching
 * branch to name, execute and, where it applies, category.
 */
internal class ApiMethodHandler(
    private val apiId: Int
) : BridgeMethod {

    /**
     * Any id not listed, including negatives, reports setStatusBarStyle, which matches the else
     * branch of execute.
     */
    override val name: String
        get() = when (apiId) {
            0 -> "getSystemSetting"
            1 -> "getVideoList"
            2 -> "getVolume"
            3 -> "getWindowInfo"
            4 -> "haptic"
            5 -> "hideKeyboard"
            6 -> "hideLoading"
            7 -> "hideToast"
            8 -> "setKeepScreenOn"
            9 -> "request"
            10 -> "openSystemBluetoothSetting"
            11 -> "openUrl"
            12 -> "makePhoneCall"
            13 -> "previewImage"
            14 -> "privacy.revoke"
            15 -> "privacy.getStatus"
            16 -> "recordAudio"
            17 -> "recordVideo"
            18 -> "reportEvent"
            19 -> "requestPermission"
            20 -> "resolveMediaUrl"
            21 -> "saveImageToPhotosAlbum"
            22 -> "scanCode"
            23 -> "sendEmail"
            24 -> "sendSms"
            25 -> "setAnalyticsCommonProperties"
            26 -> "setAnalyticsUserId"
            27 -> "setScreenBrightness"
            28 -> "setScreenOrientation"
            else -> "setStatusBarStyle"
        }

    /**
     * Each branch reads only its own keys from params. Validation errors are thrown before any
     * permission check or system call, so a malformed call fails without side effects.
     */
    override suspend fun execute(bridgeContext: BridgeContext, params: JSONObject): Any? {
        return when (apiId) {
            0 -> {
                val activity = bridgeContext.currentActivity
                val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Any exception from the WiFi lookup is reported as false instead of failing the
                // whole settings query.
                val wifiEnabled = runCatching {
                    (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
                }.getOrDefault(false)
                val bluetoothEnabled = runCatching {
                    val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    // A device without a Bluetooth adapter gives a null adapter, which also reads
                    // as false, as does any exception from the lookup.
                    manager.adapter?.isEnabled == true
                }.getOrDefault(false)
                // Before API 28 LocationManager has no isLocationEnabled, so on older releases
                // location counts as on when either the GPS provider or the network provider is
                // enabled.
                mapOf(
                    "bluetoothEnabled" to bluetoothEnabled,
                    "locationEnabled" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.isLocationEnabled else (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)),
                    "wifiEnabled" to wifiEnabled,
                    "deviceOrientation" to when (activity.resources.configuration.orientation) {
                        // Orientation comes from the activity's current configuration.
                        // ORIENTATION_UNDEFINED or any other value reports undefined.
                        Configuration.ORIENTATION_PORTRAIT -> "portrait"
                        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                        else -> "undefined"
                    }
                )
            }
            1 -> {
                // The limit defaults to 100 and must lie in 1..200, so 0 or 201 are rejected
                // before the permission check.
                val limit = params.optInt("limit", 100)
                if (limit !in 1..200) throw IllegalArgumentException("invalid limit")
                bridgeContext.permissionManager.requirePermission("album", "listVideo")
                // The video listing runs on the IO dispatcher. Its result is wrapped under the
                // videos key.
                val videos = withContext(Dispatchers.IO) {
                    bridgeContext.listVideos(limit)
                }
                mapOf("videos" to videos)
            }
            2 -> {
                val audioManager = bridgeContext.currentActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The maximum volume is floored at 1 so the division can never be by zero. For
                // example, volume 7 of a maximum of 15 returns about 0.467.
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                mapOf("value" to audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume.toFloat())
            }
            // with() runs toMap with NativeBridge as its receiver, so the extension declared there
            // applies to the provider's safe-area value.
            3 -> with(com.zenlavan.container.bridge.NativeBridge) { bridgeContext.provider.safeArea().toMap() }
            4 -> {
                val style = params.optString("type", "light")
                // Each style maps to a pair of duration in milliseconds and amplitude. A missing
                // or unknown type uses light, which is 12 ms at 80. The value 255 is the highest
                // one-shot amplitude Android accepts.
                val hapticSpec = when (style) {
                    "medium" -> 20L to 180
                    "heavy" -> 32L to 255
                    else -> 12L to 80
                }
                BundleKitUtils.vibrateOneShot(
                    bridgeContext.currentActivity,
                    milliseconds = hapticSpec.first,
                    amplitude = hapticSpec.second
                )
                null
            }
            5 -> {
                val activity = bridgeContext.uiController.activity
                val inputMethodManager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // When no view has focus, the decor view's window token is used instead, so the
                // hide request still targets this window.
                val focusedView: View? = activity.currentFocus
                val windowToken = focusedView?.windowToken ?: activity.window.decorView.windowToken
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                null
            }
            6 -> {
                val uiController = bridgeContext.uiController
                // The field is cleared after dismissing, so a repeated hide does nothing and a
                // later loading dialog starts from an empty slot.
                uiController.loadingDialog?.dismiss()
                uiController.loadingDialog = null
                null
            }
            7 -> {
                val uiController = bridgeContext.uiController
                // The toast is cancelled and then the reference is dropped, so calling this again
                // with no toast showing is harmless.
                uiController.toast?.cancel()
                uiController.toast = null
                null
            }
            8 -> {
                // keepScreenOn takes precedence. The on key is read only when keepScreenOn is
                // absent, and it defaults to true, so an empty params object turns keep-screen-on
                // on.
                val enabled = if (params.has("keepScreenOn")) {
                    params.optBoolean("keepScreenOn")
                } else {
                    params.optBoolean("on", true)
                }
                bridgeContext.webViewHolder.keepScreenOn(enabled)
                null
            }
            9 -> {
                val requestUrl = params.optString("url")
                if (requestUrl.isBlank()) throw IllegalArgumentException("url is required")
                if (!requestUrl.startsWith("https://")) throw IllegalArgumentException("only https is allowed")
                val method = params.optString("method", "GET").uppercase()
                // The method is uppercased, so get becomes GET. A timeout of zero or below is
                // raised to 1, and a missing timeout becomes 60000.
                val timeout = params.optInt("timeout", 60_000).coerceAtLeast(1)
                val dataType = params.optString("dataType", "json")
                val responseType = params.optString("responseType", "text")
                // The data value may be an object, array, string or number, and it is sent as its
                // toString text. A missing key or JSON null gives an empty body. For example,
                // {"data":{"a":1}} yields the body {"a":1}.
                val body = params.takeIf { it.has("data") }
                    ?.opt("data")
                    ?.takeIf { it != JSONObject.NULL }
                    ?.toString()
                    ?: ""
                // The request runs on the IO dispatcher, the full params object is passed along
                // too, and requestApi's return value becomes the bridge result.
                withContext(Dispatchers.IO) {
                    requestApi(
                        url = requestUrl,
                        dataType = dataType,
                        responseType = responseType,
                        method = method,
                        timeout = timeout,
                        params = params,
                        body = body
                    )
                }
            }
            10 -> {
                // The call returns as soon as the system Bluetooth settings screen has been
                // started. No result is awaited.
                bridgeContext.currentActivity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                null
            }
            11 -> {
                val url = params.optString("url")
                if (url.isBlank()) {
                    throw IllegalArgumentException("invalid url")
                } else try {
                    // The intent only resolves to activities that declare CATEGORY_BROWSABLE.
                    // Component and selector are cleared so that normal intent resolution alone
                    // picks the handler.
                    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    viewIntent.component = null
                    viewIntent.selector = null
                    bridgeContext.currentActivity.startActivity(viewIntent)
                } catch (e: ActivityNotFoundException) {
                    // A missing handler is reported to the caller as an argument error with the
                    // message no app for url.
                    throw IllegalArgumentException("no app for url")
                }
                null
            }
            12 -> {
                // phoneNumber is preferred, and number is read only when phoneNumber is blank.
                val phone = params.optString("phoneNumber").ifBlank { params.optString("number") }
                if (phone.isBlank()) {
                    throw IllegalArgumentException("phoneNumber required")
                } else {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is involved.
                    bridgeContext.currentActivity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                }
                null
            }
            13 -> {
                // Only current, or the first entry of urls when current is blank, is decoded and
                // shown. The other urls are not displayed.
                val urls = params.optJSONArray("urls").toStringList()
                val current = params.optString("current").ifBlank { urls.firstOrNull().orEmpty() }
                if (current.isBlank()) throw IllegalArgumentException("invalid url")
                // Decoding runs on the IO dispatcher. The ImageView and dialog below are created
                // after withContext has returned to the caller's dispatcher.
                val bitmap = withContext(Dispatchers.IO) {
                    bridgeContext.decodeImage(current, null)
                }
                val activity = bridgeContext.uiController.activity
                val imageView = ImageView(activity)
                imageView.setImageBitmap(bitmap)
                imageView.adjustViewBounds = true
                // The padding values are raw pixels, not density-independent units.
                imageView.setPadding(24, 24, 24, 24)
                AlertDialog.Builder(activity)
                    .setView(imageView)
                    .setPositiveButton("关闭", null)
                    .create()
                    .show()
                null
            }
            14 -> {
                val activity = bridgeContext.currentActivity
                val manifest = bridgeContext.manifest
                val applicationContext = activity.applicationContext
                // The three consent keys are the same ones the privacy.getStatus branch reads.
                // After removal, that branch reports 0, 0 and an empty string for them.
                applicationContext
                    .getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                    .edit()
                    .remove("agreed_${manifest.id}")
                    .remove("agreed_at_${manifest.id}")
                    .remove("agreed_shell_${manifest.id}")
                    .apply()
                // The app's own preference store is cleared in full, not just individual keys.
                applicationContext
                    .getSharedPreferences("aiapp_store_${manifest.id}", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                // filesDir/media and the directory returned by getDir("media") are different
                // paths, so both are deleted.
                File(applicationContext.filesDir, "media").deleteRecursively()
                applicationContext.getDir("media", Context.MODE_PRIVATE).deleteRecursively()
                // finish() only asks the activity to close. Execution continues, and the ok map is
                // still returned.
                activity.finish()
                mapOf("ok" to true)
            }
            15 -> {
                val activity = bridgeContext.currentActivity
                // Missing keys read as 0, 0 and an empty string, so an app that never agreed
                // reports the same values as one whose consent was revoked.
                val prefs = activity.applicationContext.getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                // "agreed" comes from BundleKitUtils.hasPrivacyConsent, separately from the raw stored
                // values below.
                val agreed = BundleKitUtils.hasPrivacyConsent(activity, bridgeContext.manifest)
                mapOf(
                    "agreed" to agreed,
                    "protocolVersion" to bridgeContext.manifest.privacyVersion,
                    "agreedVersion" to prefs.getInt("agreed_${bridgeContext.manifest.id}", 0),
                    "agreedAt" to prefs.getLong("agreed_at_${bridgeContext.manifest.id}", 0L),
                    "shellVersion" to prefs.getString("agreed_shell_${bridgeContext.manifest.id}", ""),
                    "applicationId" to bridgeContext.manifest.id
                )
            }
            16 -> {
                // The format is trimmed and lowercased, so " AAC " is accepted as aac.
                val format = params.optString("format", "aac").trim().lowercase()
                if (format != "aac" && format != "amr") throw IllegalArgumentException("invalid format")
                // duration is in milliseconds, while maxDuration is in seconds and is multiplied
                // by 1000. For example, maxDuration 30 gives 30000. Either way the result must lie
                // in 1000..600000.
                val duration = if (params.has("duration")) {
                    params.optInt("duration")
                } else {
                    params.optInt("maxDuration", 60) * 1000
                }
                if (duration !in 1_000..600_000) throw IllegalArgumentException("invalid duration")
                val channels = params.optInt("numberOfChannels", 1)
                if (channels != 1 && channels != 2) throw IllegalArgumentException("invalid numberOfChannels")
                // The sample rate defaults to 8000 for amr and 44100 otherwise, and it must be one
                // of MediaHelper.sampleRates.
                val sampleRate = params.optInt("sampleRate", if (format == "amr") 8_000 else 44_100)
                if (sampleRate !in MediaHelper.sampleRates) throw IllegalArgumentException("invalid sampleRate")
                // AMR narrowband is fixed at 8000 Hz mono, so any other rate or a stereo request
                // with amr is rejected.
                if (format == "amr" && (sampleRate != 8_000 || channels != 1)) {
                    throw IllegalArgumentException("amr only supports 8000Hz mono")
                }
                // The default bit rate is 12200 for amr, 128000 for stereo aac and 96000 for mono
                // aac. For example, aac with two channels and no encodeBitRate uses 128000.
                val bitRate = params.optInt("encodeBitRate", if (format == "amr") 12_200 else if (channels == 2) 128_000 else 96_000)
                if (bitRate !in 8_000..320_000) throw IllegalArgumentException("invalid encodeBitRate")
                // The last argument is the file extension. amr output is saved as .amr, and aac
                // output goes into an MPEG-4 container named .m4a.
                val request = AudioRecordRequest(
                    duration,
                    format,
                    sampleRate,
                    channels,
                    bitRate,
                    if (format == "amr") "amr" else "m4a"
                )
                // Audio and video recording exclude each other. A pending video recording or a
                // live MediaRecorder in the shared helper rejects the call.
                if (bridgeContext.uiController.pendingVideoRecording != null ||
                    audioRecorder(bridgeContext.currentActivity).mediaRecorder != null
                ) {
                    throw IllegalStateException("already recording")
                }
                bridgeContext.permissionManager.requirePermission("record", "recordAudio")
                val recorder = audioRecorder(bridgeContext.currentActivity)
                // The helper is checked again after requirePermission, so a recording that started
                // while that call was in progress is still caught.
                if (recorder.mediaRecorder != null) throw IllegalStateException("already recording")
                // Results and flags from any previous session are reset, so they are not mixed
                // into this recording.
                recorder.lastRecording = null
                recorder.lastError = null
                recorder.autoStopped = false
                // The file name carries the current time in milliseconds, for example
                // record_<millis>.m4a, inside the helper's media directory.
                val outputFile = File(
                    WebMediaStore.mediaDir(recorder.context),
                    "record_${System.currentTimeMillis()}.${request.extension}"
                )
                // From API 31 MediaRecorder takes a Context. Older releases use the no-argument
                // constructor.
                val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(recorder.context)
                } else {
                    MediaRecorder()
                }
                // MediaRecorder requires this order: source, then output format, then encoder and
                // its parameters, then output file, then prepare and start. Reordering these
                // setters raises IllegalStateException.
                try {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    mediaRecorder.setOutputFormat(
                        if (request.format == "amr") MediaRecorder.OutputFormat.AMR_NB else MediaRecorder.OutputFormat.MPEG_4
                    )
                    mediaRecorder.setAudioEncoder(
                        if (request.format == "amr") MediaRecorder.AudioEncoder.AMR_NB else MediaRecorder.AudioEncoder.AAC
                    )
                    mediaRecorder.setAudioChannels(request.channels)
                    mediaRecorder.setAudioSamplingRate(request.sampleRate)
                    mediaRecorder.setAudioEncodingBitRate(request.bitRate)
                    // When the maximum duration is reached, MediaRecorder stops itself and reports
                    // the event through the info listener registered below.
                    mediaRecorder.setMaxDuration(request.durationMs)
                    mediaRecorder.setOutputFile(outputFile.absolutePath)
                    mediaRecorder.setOnInfoListener(MediaRecorderInfoListener(recorder))
                    mediaRecorder.setOnErrorListener(MediaRecorderErrorListener(recorder))
                    mediaRecorder.prepare()
                    // Audio focus is requested between prepare and start, so the catch block
                    // abandons it for a failure at any step.
                    recorder.requestFocus()
                    mediaRecorder.start()
                } catch (e: Exception) {
                    // On any failure, focus is abandoned, the recorder is released with release
                    // errors ignored, and the partial file is deleted. The helper is left without
                    // a recorder, so a later call can try again.
                    recorder.abandonFocus()
                    try {
                        mediaRecorder.release()
                    } catch (releaseError: Exception) {
                    }
                    outputFile.delete()
                    throw IllegalStateException("microphone unavailable")
                }
                // The helper fields are set only after start succeeds. A non-null mediaRecorder is
                // what marks an active recording for the busy checks in this branch and in
                // recordVideo.
                recorder.mediaRecorder = mediaRecorder
                recorder.outputFile = outputFile
                // elapsedRealtime is monotonic, so the start time is unaffected by wall-clock
                // changes.
                recorder.startTime = SystemClock.elapsedRealtime()
                // The response echoes the settings actually used, including defaults, with
                // duration in milliseconds.
                mapOf(
                    "duration" to request.durationMs,
                    "format" to request.format,
                    "sampleRate" to request.sampleRate,
                    "numberOfChannels" to request.channels,
                    "encodeBitRate" to request.bitRate
                )
            }
            17 -> {
                // Here maxDuration is in seconds within 1..600, and camera must be back or front
                // after trimming and lowercasing.
                val maxDuration = params.optInt("maxDuration", 60)
                if (maxDuration !in 1..600) throw IllegalArgumentException("invalid maxDuration")
                val camera = params.optString("camera", "back").trim().lowercase()
                if (camera != "back" && camera != "front") throw IllegalArgumentException("invalid camera")
                val compressed = params.optBoolean("compressed", true)
                val hasActiveRequest = bridgeContext.uiController.pendingVideoRecording != null
                // This is the same exclusion as in recordAudio: a pending video or a live audio
                // recorder rejects the call.
                val activeAudioRecording = MediaHelper.helper?.mediaRecorder != null
                if (hasActiveRequest || activeAudioRecording) {
                    throw IllegalStateException("already recording")
                }
                bridgeContext.permissionManager.requirePermission("camera", "recordVideo")
                // A null file from recordVideo is reported as a user cancellation.
                val file = bridgeContext.uiController.recordVideo(maxDuration, camera == "front", compressed)
                    ?: throw UserCancelledException()
                val result = videoInfo(file)
                // videoInfo returns a mutable map, and the temp file path is built from the
                // config's virtual host and the recorded file.
                result["tempFilePath"] = WebMediaStore.toTempFilePath(bridgeContext.config.virtualHost, file)
                result
            }
            18 -> {
                // opt is used with type checks, so a number or object in eventName is rejected
                // instead of being turned into text the way optString would.
                val eventName = params.opt("eventName")
                if (eventName !is String || eventName.isBlank()) throw IllegalArgumentException("eventName must be a non-blank string")
                // pageName is optional and defaults to empty. When present it must be a JSON
                // string, and JSON null is not a String, so it is rejected too. The same applies
                // to properties and JSONObject.
                val pageName = if (params.has("pageName")) params.opt("pageName") else ""
                if (pageName !is String) throw IllegalArgumentException("pageName must be a string")
                val extra = if (params.has("properties")) params.opt("properties") else JSONObject()
                if (extra !is JSONObject) throw IllegalArgumentException("properties must be an object")
                // One blank key or one value that fails ContainerUtils.isAnalyticsValue rejects
                // the whole event. The bad entry is not silently dropped.
                val properties = buildMap<String, Any> {
                    for (key in extra.keys()) {
                        val value = extra.get(key)
                        if (key.isBlank() || !ContainerUtils.isAnalyticsValue(value)) {
                            throw IllegalArgumentException("properties must have non-blank keys and string, finite number or boolean values")
                        }
                        put(key, value)
                    }
                }
                // When analytics is not initialized, nothing is sent and accepted is false. A
                // tracking exception is logged and also yields false instead of failing the call.
                val accepted = if (eventName.isNotBlank() && AnalyticsManager.initialized) {
                    runCatching {
                        val packageName = AnalyticsManager.packageName
                        val payload = ContainerUtils.eventPayload(pageName, properties)
                        com.bytedance.applog.a.a.n(eventName, payload)
                        // The debug log line is written only when the container config has debug
                        // enabled.
                        if (ContainerRuntime.config.debug) {
                            Log.d("Capsule/Analytics", "event=$eventName page=$pageName package_name=$packageName")
                        }
                        true
                    }.onFailure {
                        Log.w("Capsule/Analytics", "track failed: event=$eventName", it)
                    }.getOrDefault(false)
                } else {
                    false
                }
                // singletonMap gives an immutable single-entry result.
                Collections.singletonMap("accepted", accepted)
            }
            19 -> {
                // The scope is normalized before the blank check. A blank scene becomes null.
                val scope = normalizeScope(params.optString("scope"))
                if (scope.isBlank()) throw IllegalArgumentException("scope required")
                val scene = params.optString("scene").ifBlank { null }
                val outcome = bridgeContext.permissionManager.requestPermission(scope, scene)
                outcome.toMap()
            }
            20 -> {
                // paths takes precedence. A single non-blank path is used only when paths is
                // missing or empty.
                val paths = params.optJSONArray("paths").toStringList()
                    .ifEmpty { params.optString("path").takeIf(String::isNotBlank)?.let { listOf(it) } ?: emptyList() }
                if (paths.isEmpty()) throw IllegalArgumentException("path required")
                // Album paths and other paths are guarded by different album permissions.
                if (paths.any { isAlbumMediaPath(it) }) {
                    bridgeContext.permissionManager.requirePermission("album", "listVideo")
                }
                // A mixed list needs both permissions, and listVideo is checked first.
                if (paths.any { !isAlbumMediaPath(it) }) {
                    bridgeContext.permissionManager.requirePermission("album", "resolveMedia")
                }
                val results = withContext(Dispatchers.IO) {
                    bridgeContext.resolveMediaUrls(paths)
                }
                // The call fails only when no path resolves. Unresolved entries stay null in urls
                // so positions match the input, while files lists only the resolved ones. For
                // example, paths [a, b] with only b found gives urls [null, urlB] and one files
                // entry.
                if (results.none { it != null }) throw IllegalArgumentException("path not found")
                val urls = results.map { it?.url }
                mapOf(
                    "urls" to urls,
                    "files" to results.mapIndexedNotNull { index, result ->
                        result?.let {
                            // url is looked up by the same index in urls, so it matches this
                            // entry's input position.
                            mapOf(
                                "path" to it.path,
                                "url" to urls[index]
                            )
                        }
                    }
                )
            }
            21 -> saveImage(bridgeContext, params)
            22 -> scanCode(bridgeContext, params)
            23 -> {
                // to, subject and content default to empty strings when absent, which gives a bare
                // mailto: draft.
                val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${params.optString("to")}"))
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, params.optString("subject"))
                mailIntent.putExtra(Intent.EXTRA_TEXT, params.optString("content"))
                bridgeContext.currentActivity.startActivity(mailIntent)
                null
            }
            24 -> sendSms(bridgeContext, params)
            25 -> setAnalyticsCommonProperties(bridgeContext, params)
            26 -> setAnalyticsUserId(bridgeContext, params)
            27 -> setScreenBrightness(bridgeContext, params)
            28 -> setScreenOrientation(bridgeContext, params)
            else -> {
                // This branch handles setStatusBarStyle and every unlisted id. getBoolean throws a
                // JSONException when light is missing or cannot be read as a boolean.
                val uiController = bridgeContext.uiController
                val light = !params.getBoolean("light")
                val activity = uiController.activity
                // WindowInsetsControllerCompat applies the status bar icon appearance the same way
                // across API levels.
                WindowInsetsControllerCompat(
                    activity.window,
                    activity.window.decorView
                ).isAppearanceLightStatusBars = light
                null
            }
        }
    }

    /**
     * Ids are grouped by device capability. Ids not listed report no category.
     */
    override val category: String?
        get() = when (apiId) {
            1, 20, 21 -> "album"
            4 -> "haptic"
            9 -> "network"
            16 -> "record"
            17, 22 -> "camera"
            18, 25, 26 -> "analytics"
            else -> null
        }

    /**
     * The call needs either a non-blank filePath or a dataUrl starting with data:image, and both
     * values are handed to decodeImage. The album permission is checked after this validation.
     */
    private suspend fun saveImage(bridgeContext: BridgeContext, params: JSONObject): Any? {
        val source = params.optString("filePath")
        val dataUrl = params.optString("dataUrl")
        if (source.isBlank() && !dataUrl.startsWith("data:image")) {
            throw IllegalArgumentException("filePath required")
        }
        bridgeContext.permissionManager.requirePermission("album", "saveImage")
        val bitmap = withContext(Dispatchers.IO) { bridgeContext.decodeImage(source, dataUrl) }
        val resolver = bridgeContext.currentActivity.contentResolver
        // The image is always saved as JPEG at quality 90 under a time-based name.
        val displayName = "aiapp_${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // From API 29 MediaStore places the file using RELATIVE_PATH. Older releases need an
            // absolute DATA path in the public Pictures directory, which is created here if
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )
                directory.mkdirs()
                put(MediaStore.Images.Media.DATA, File(directory, displayName).absolutePath)
            }
        }
        // A null uri means the media row could not be created, and a null output stream means the
        // row cannot be written. Both fail the call.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri == null) {
            throw IllegalStateException("cannot insert media")
        }
        resolver.openOutputStream(uri)?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        } ?: throw IllegalStateException("cannot write media")
        return null
    }

    private suspend fun sendSms(bridgeContext: BridgeContext, params: JSONObject): Any? {
        val number = params.optString("phoneNumber")
        // A blank number gives a bare smsto: uri, so the messaging app opens with no recipient.
        // sms_body pre-fills the message text.
        val targetUri = if (number.isBlank()) {
            Uri.parse("smsto:")
        } else {
            Uri.parse("smsto:$number")
        }
        val intent = Intent(Intent.ACTION_SENDTO, targetUri)
        intent.putExtra("sms_body", params.optString("content"))
        bridgeContext.currentActivity.startActivity(intent)
        return null
    }

    private suspend fun setScreenBrightness(bridgeContext: BridgeContext, params: JSONObject): Any? {
        // The value defaults to 0.5 and is clamped to 0.01..1, so 0 becomes 0.01 and 1.5 becomes
        // 1. It applies only to this window and leaves the system brightness setting unchanged.
        val requestedValue = params.optDouble("value", 0.5).toFloat()
        val activity = bridgeContext.uiController.activity
        val windowLayoutParams = activity.window.attributes
        windowLayoutParams.screenBrightness = when {
            requestedValue < 0.01f -> 0.01f
            requestedValue > 1f -> 1f
            else -> requestedValue
        }
        // The modified attributes must be assigned back to the window for the change to take
        // effect.
        activity.window.attributes = windowLayoutParams
        return null
    }

    private suspend fun setScreenOrientation(bridgeContext: BridgeContext, params: JSONObject): Any? {
        // landscape uses the sensor variant so either landscape direction is allowed, and auto
        // allows all four rotations. Any other value throws before the orientation changes.
        val orientation = params.optString("orientation").trim().lowercase()
        val activity = bridgeContext.currentActivity
        activity.requestedOrientation = when (orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> throw IllegalStateException("invalid orientation")
        }
        // The normalized value is returned, so " Portrait " reports portrait.
        return mapOf("orientation" to orientation)
    }

    private suspend fun setAnalyticsCommonProperties(bridgeContext: BridgeContext, params: JSONObject): Any? {
        // Keys must be non-blank. Values may be JSON null or anything that passes
        // isAnalyticsValue, and JSON null is stored as a Kotlin null.
        val properties = params.opt("properties")
        if (properties !is JSONObject) {
            throw IllegalArgumentException("properties must be an object")
        }
        val values = buildMap<String, Any?> {
            for (key in properties.keys()) {
                val value = properties.get(key)
                val normalizedValue = if (value == JSONObject.NULL) null else value
                if (key.isBlank() || normalizedValue != null && !ContainerUtils.isAnalyticsValue(normalizedValue)) {
                    throw IllegalArgumentException("common properties must have non-blank keys and scalar or null values")
                }
                put(key, normalizedValue)
            }
        }
        val accepted = if (!AnalyticsManager.initialized) {
            false
        } else {
            runCatching {
                // After ContainerUtils.commonProperties merges the package name with the values,
                // null-valued keys are handled one at a time and the others are gathered into
                // headers.
                val normalized = ContainerUtils.commonProperties(
                    AnalyticsManager.packageName,
                    values
                )
                val headers = HashMap<String, Any>()
                normalized.forEach { (key, value) ->
                    if (value == null) {
                        com.bytedance.applog.a.a.p(key)
                    } else {
                        headers[key] = value
                    }
                }
                val appLog = com.bytedance.applog.a.a
                if (!appLog.b("setHeaderInfo")) {
                    com.bytedance.bdtracker.j0.a(appLog.r, headers)
                    appLog.l.c(headers)
                }
                // Any exception in this block is logged and reported as accepted false.
                true
            }.onFailure {
                Log.w("Capsule/Analytics", "set analytics common properties failed", it)
            }.getOrDefault(false)
        }
        return mapOf("accepted" to accepted)
    }

    private suspend fun setAnalyticsUserId(bridgeContext: BridgeContext, params: JSONObject): Any? {
        val hasCanonical = params.has("user_unique_id")
        val canonical = ContainerUtils.trimmedParam("user_unique_id", params)
        val legacy = ContainerUtils.trimmedParam("userId", params)
        // When both keys are present, their values from trimmedParam must be equal, otherwise the
        // call fails.
        if (hasCanonical && params.has("userId") && canonical != legacy) {
            throw IllegalArgumentException("user_unique_id and userId must match when both are provided")
        }
        // user_unique_id wins whenever its key exists, even if its value is blank.
        val userUnique = if (hasCanonical) {
            canonical
        } else {
            legacy
        }
        val accepted = if (!AnalyticsManager.initialized) {
            false
        } else {
            runCatching {
                com.bytedance.applog.a.a.s(
                    userUnique?.takeIf { it.isNotBlank() } ?: AnalyticsManager.userUniqueId
                )
                true
            }.onFailure {
                Log.w("Capsule/Analytics", "set analytics user failed", it)
            }.getOrDefault(false)
        }
        return mapOf("accepted" to accepted)
    }

    private suspend fun scanCode(bridgeContext: BridgeContext, params: JSONObject): Any? {
        // The camera permission is checked before the scanner is launched.
        bridgeContext.permissionManager.requirePermission("camera", "scanCode")
        val uiController = bridgeContext.uiController
        // Launches the scanner and suspends until its activity result callback delivers a result.
        val scanResult = suspendCancellableCoroutine<ScanIntentResult?> { continuation ->
            uiController.pendingScan = ResumeContinuationCallback(continuation, 6)
            // Only QR_CODE, CODE_128 and CODE_39 are decoded, with the beep off and orientation
            // locked to the portrait capture activity.
            val options = ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE", "CODE_128", "CODE_39")
                .setPrompt("对准条码或二维码")
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setCaptureActivity(PortraitCaptureActivity::class.java)
            uiController.scanLauncher.launch(options)
            // Cancelling the waiting coroutine clears pendingScan.
            continuation.invokeOnCancellation { uiController.pendingScan = null }
        }
        // A null result and a null contents value are both treated as a cancelled scan.
        val result = scanResult ?: throw UserCancelledException()
        val text = result.contents ?: throw UserCancelledException()
        // A missing format is reported as QR_CODE. When raw bytes are absent or empty, the text's
        // UTF-8 bytes are used, Base64-encoded without line breaks.
        val type = result.formatName ?: "QR_CODE"
        val rawBytes = result.rawBytes?.takeIf { it.isNotEmpty() } ?: text.toByteArray(Charsets.UTF_8)
        // path is filled only for a QR code whose text starts with /, for example /pages/index.
        // Otherwise it is empty.
        return mapOf(
            "result" to text,
            "scanType" to type,
            "charSet" to "UTF-8",
            "rawData" to Base64.encodeToString(rawBytes, Base64.NO_WRAP),
            "path" to if (type == "QR_CODE" && text.startsWith("/")) text else ""
        )
    }
}

/**
 * Gives manifests an id property that reads applicationId, which the privacy branches use for
 * preference keys and store names.
 */
private val com.zenlavan.container.runtime.AiAppManifest.id: String get() = applicationId
