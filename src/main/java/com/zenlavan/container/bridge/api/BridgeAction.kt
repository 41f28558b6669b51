/*
 * Implements a family of bridge calls in one class: each instance answers one call, chosen by an
 * integer that drives its name, its category and the body run by execute. Calls read a JSONObject
 * of parameters and reach Android through BridgeContext, either through its host (for the status
 * bar, the loading dialog and the toast, which keep state on the host across calls) or through its
 * activity. The five storage calls share one SharedPreferences file per app, named from the app
 * id, where each value is held as a JSON literal string that setStorage writes and getStorage
 * decodes. The two dialog calls suspend until the user answers and then return a map, while many
 * other calls return null.
 */
package com.zenlavan.container.bridge.api

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Build
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zenlavan.container.Errors
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.bridge.BridgeContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Each instance serves one bridge method selected by actionIndex, and name, category and execute
 * must use the same numbering. Indices above 14, and negative ones, all resolve to vibrateShort.
 */
class IndexedBridgeApi(val actionIndex: Int): BridgeMethod {
    override val name: String
        get() = when (actionIndex) {
            0 -> "setStatusBarVisible"
            1 -> "setTorch"
            2 -> "setVolume"
            3 -> "shareText"
            4 -> "showActionSheet"
            5 -> "showLoading"
            6 -> "showModal"
            7 -> "showToast"
            8 -> "stopRecordAudio"
            9 -> "clearStorage"
            10 -> "getStorage"
            11 -> "getStorageInfo"
            12 -> "removeStorage"
            13 -> "setStorage"
            14 -> "vibrateLong"
            else -> "vibrateShort"
        }

    /**
     * Branch order matters here: 1 is matched before the 0..8 range, which would otherwise give it
     * null. Any index outside 0..13 lands in the else branch, so 14 and every negative index
     * report haptic.
     */
    override val category: String?
        get() = when (actionIndex) {
            1 -> "flashlight"
            9, 10, 11, 12, 13 -> "storage.local"
            in 0..8 -> null
            else -> "haptic"
        }

    override suspend fun execute(bridge: BridgeContext, params: JSONObject): Any? =
        when (actionIndex) {
            0 -> {
                val host = bridge.host
                val visible = params.optBoolean("visible", true)
                val activity = host.activity
                val window = activity.window
                val sdk = Build.VERSION.SDK_INT
                // Insets controller implementation depends on the platform version
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                // visible defaults to true, so a call without the key shows the status bar.
                if (visible) {
                    insetsController.show(WindowInsetsCompat.Type.statusBars())
                } else {
                    // The behavior is set before hiding, so an edge swipe brings the status bar
                    // back for a while rather than leaving it hidden.
                    insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                    insetsController.hide(WindowInsetsCompat.Type.statusBars())
                }
                null
            }
            1 -> {
                // The flashlight permission is required before the camera service is touched.
                bridge.permissionManager.requirePermission("flashlight", null)
                val on = params.optBoolean("on", true)
                val cm = bridge.activity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // Picks the first camera whose characteristics report FLASH_INFO_AVAILABLE;
                // comparing with true treats both a null and a false value as no flash.
                val camId = cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
                // On success the requested state is echoed back, for example {on=false} after a
                // call with on set to false.
                if (camId != null) { cm.setTorchMode(camId, on); mapOf("on" to on) } else { Errors.illegalState("no flashlight"); null }
            }
            2 -> {
                val audioManager = bridge.activity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // value is a fraction of the music stream's maximum, 0.5 when absent. With a
                // maximum of 15, 0.5 gives 7.5 and truncates to 7, 2.0 gives 30 and is coerced to
                // 15, and -1 is coerced to 0.
                val value = (params.optDouble("value", 0.5) * max).toInt().coerceIn(0, max)
                // Flags of 0 change the volume without asking the system to show its volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0); null
            }
            3 -> {
                // text falls back to title when blank, and title is also used as the share subject
                // and, when present, as the chooser heading.
                val text = params.optString("text").ifBlank { params.optString("title") }
                if (text.isBlank()) { Errors.illegalArgument("text required"); null } else {
                    bridge.activity().startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                        putExtra(Intent.EXTRA_SUBJECT, params.optString("title"))
                    }, params.optString("title", "分享")))
                    null
                }
            }
            4 -> {
                // Each element of itemList becomes a string through optString; when itemList is
                // missing or is not an array, values is null and the error branch runs.
                val values = params.optJSONArray("itemList")?.let { arr -> List(arr.length()) { arr.optString(it) } }
                // Suspends until the user picks an item (tapIndex); cancel or back fails it with
                // "cancel".
                if (values == null) { Errors.illegalState("itemList required"); null } else suspendCancellableCoroutine<Any?> { cont ->
                    AlertDialog.Builder(bridge.activity())
                        .setTitle(params.optString("title").takeIf { it.isNotBlank() })
                        .setItems(values.toTypedArray()) { _, which -> cont.resume(mapOf("tapIndex" to which)) }
                        .setNegativeButton("取消", DialogClickListener(cont, 2))
                        .setOnCancelListener(DialogCancelListener(cont, 0))
                        .show()
                }
            }
            5 -> {
                val host = bridge.host
                val title = params.optString("title")
                // Any loading dialog already held on the host is dismissed and released first, so
                // at most one is kept there.
                host.loadingDialog?.dismiss()
                host.loadingDialog = null
                val activity = host.activity
                val builder = AlertDialog.Builder(activity)
                    .setTitle(if (title.isBlank()) "加载中…" else title)
                val progressBar = ProgressBar(activity).apply {
                    isIndeterminate = true
                    // setPadding takes pixels, so the spacing around the spinner does not scale
                    // with screen density.
                    setPadding(48, 24, 48, 24)
                }
                // Because the dialog is not cancelable, back and outside taps leave it up; it
                // stays until something dismisses host.loadingDialog.
                val dialog = builder.setView(progressBar).setCancelable(false).create()
                dialog.show()
                host.loadingDialog = dialog
                null
            }
            6 -> {
                // The title falls back to the app's name, and the button labels fall back to the
                // fixed defaults, only when their keys are absent.
                val title = params.optString("title", bridge.app.name)
                val content = params.optString("content")
                val ok = params.optString("confirmText", "确定")
                val cancel = params.optString("cancelText", "取消")
                val showCancel = params.optBoolean("showCancel", true)
                suspendCancellableCoroutine<Any?> { cont ->
                    val dialog = AlertDialog.Builder(bridge.activity())
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(ok) { _, _ -> cont.resume(mapOf("confirm" to true, "cancel" to false)) }
                    // With showCancel false, no cancel button is added, but back and outside taps
                    // still resolve the call as a cancel through the listener below.
                    if (showCancel) dialog.setNegativeButton(cancel) { _, _ -> cont.resume(mapOf("confirm" to false, "cancel" to true)) }
                    // Every path resumes with both flags set and exactly one true; if the calling
                    // coroutine is cancelled first, the shown dialog is dismissed.
                    dialog.setOnCancelListener { cont.resume(mapOf("confirm" to false, "cancel" to true)) }.show().also { alert -> cont.invokeOnCancellation { alert.dismiss() } }
                }
            }
            7 -> {
                // The toast text is taken from title and falls back to message when title is
                // blank.
                val text = params.optString("title").ifBlank { params.optString("message") }
                if (text.isBlank()) { Errors.illegalArgument("title required"); null } else {
                    val host = bridge.host
                    // A long toast is used when icon is "long" or duration is above 1500; for
                    // example, duration 2000 gives LENGTH_LONG, while 1500 or no duration gives
                    // LENGTH_SHORT.
                    val duration = if (params.optString("icon") == "long" || params.optInt("duration", 0) > 1500) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    // Any earlier toast is cancelled and the new one is stored on the host, so
                    // quick repeated calls replace each other instead of queueing.
                    host.toast?.cancel()
                    val toast = Toast.makeText(host.activity, text, duration)
                    host.toast = toast
                    toast.show()
                    null
                }
            }
            8 -> {
                val helper = MediaHelper.getHelper(bridge.activity())
                // An error saved on the helper is thrown once and cleared first, so the next call
                // does not see it again.
                if (helper.lastError != null) { val e = helper.lastError!!; helper.lastError = null; throw e }
                // A finished result waiting on the helper takes priority and is consumed; only
                // without one is an active recorder finished here.
                val pending = helper.result
                if (pending != null) {
                    helper.result = null
                    MediaHelper.getTempVideoInfo(bridge.config.virtualHost, pending)
                } else {
                    val recorder = helper.mediaRecorder
                    if (recorder == null) { Errors.illegalState("not recording"); null } else {
                        MediaHelper.getTempVideoInfo(bridge.config.virtualHost, helper.finishRecording(recorder, false))
                    }
                }
            }
            9 -> {
                val appContext = bridge.activity().applicationContext
                // Removes every key in this app's storage file; apply commits the change in the
                // background, and the call returns at once.
                appContext.getSharedPreferences("aiapp_store_" + bridge.app.appId, Context.MODE_PRIVATE).edit().clear().apply()
                null
            }
            10 -> {
                // The key is read from "key" and falls back to "args" when that is blank.
                val key = params.optString("key").ifBlank { params.optString("args") }
                if (key.isBlank()) { Errors.illegalArgument("key required"); null } else {
                    val appContext = bridge.activity().applicationContext
                    val raw = appContext.getSharedPreferences("aiapp_store_" + bridge.app.appId, Context.MODE_PRIVATE).getString(key, null)
                    var data: Any? = null
                    if (raw != null) {
                        val trimmed = raw.trim()
                        if (trimmed != "null") {
                            // Stored values are JSON literals; decode them back to their original types
                            data = when {
                                trimmed == "true" -> true
                                trimmed == "false" -> false
                                // Integers are tried before doubles, so "3" returns as a Long and
                                // only "3.5" becomes a Double; "true" and "false" are matched
                                // before both.
                                trimmed.toLongOrNull() != null -> trimmed.toLong()
                                trimmed.toDoubleOrNull() != null -> trimmed.toDouble()
                                // A quoted literal is parsed as a JSON string to undo its
                                // escaping, so the stored text "a\"b" returns a"b. Objects, arrays
                                // and any other text are returned as the trimmed raw string.
                                !trimmed.startsWith("{") && !trimmed.startsWith("[") && trimmed.startsWith("\"") && trimmed.endsWith("\"") ->
                                    JSONObject("{\"v\":" + trimmed + "}").getString("v")
                                else -> trimmed
                            }
                        }
                    }
                    mapOf("data" to data)
                }
            }
            11 -> {
                val prefs = bridge.activity().getSharedPreferences("aiapp_store_" + bridge.app.appId, Context.MODE_PRIVATE)
                var currentSize = 0
                // The size counts only the UTF-8 bytes of each value's string form, not its key;
                // for example, a stored "é" with its quotes counts 4 bytes.
                for (value in prefs.all.values) {
                    currentSize += if (value != null) value.toString().toByteArray(Charsets.UTF_8).size else 0
                }
                mapOf(
                    "keys" to prefs.all.keys.toList(),
                    "currentSize" to currentSize,
                    "limitSize" to bridge.config.storageLimit
                )
            }
            12 -> {
                val key = params.optString("key").ifBlank { params.optString("args") }
                // Both branches end with null, so a missing key and a successful removal give the
                // same result.
                if (key.isBlank()) {
                    Errors.illegalArgument("key required")
                } else {
                    val appContext = bridge.activity().applicationContext
                    appContext.getSharedPreferences("aiapp_store_" + bridge.app.appId, Context.MODE_PRIVATE).edit().remove(key).apply()
                }
                null
            }
            13 -> {
                val args = params.optJSONArray("args")
                // The key comes from "key" or else the first element of args, and the value comes
                // from data, then value, then the second element of args, in that order.
                val key = params.optString("key").ifBlank { args?.optString(0).orEmpty() }
                if (key.isBlank()) { Errors.illegalArgument("key required"); null } else {
                    val value = when {
                        params.has("data") -> params.opt("data")
                        params.has("value") -> params.opt("value")
                        args != null && args.length() >= 2 -> args.opt(1)
                        else -> null
                    }
                    val appContext = bridge.activity().applicationContext
                    val limit = bridge.config.storageLimit
                    val prefs = appContext.getSharedPreferences("aiapp_store_" + bridge.app.appId, Context.MODE_PRIVATE)
                    // Values are stored as JSON literals
                    var serialized = "null"
                    if (value != null) {
                        // Booleans and numbers are stored as their own text (true, 42, 1.5);
                        // strings are JSON-quoted, so hi becomes "hi"; JSONObject values are
                        // stored as their JSON text, and anything else is wrapped or quoted.
                        serialized = if (value !is Boolean && value !is Number) {
                            when (value) {
                                is String -> JSONObject.quote(value)
                                is JSONObject -> value.toString()
                                else -> JSONObject.wrap(value)?.toString() ?: JSONObject.quote(value.toString())
                            }
                        } else {
                            value.toString()
                        }
                    }
                    // total measures every stored value the same way getStorageInfo does,
                    // including the one this call may replace.
                    var total = 0
                    for (stored in prefs.all.values) {
                        total += if (stored != null) stored.toString().toByteArray(Charsets.UTF_8).size else 0
                    }
                    val existing = prefs.getString(key, "")
                    // A missing key reads as the empty string, so its size is 0.
                    val existingSize = existing?.toByteArray(Charsets.UTF_8)?.size ?: 0
                    // The replaced value does not count against the quota
                    if (total.toLong() - existingSize + serialized.toByteArray(Charsets.UTF_8).size <= limit) {
                        prefs.edit().putString(key, serialized).apply()
                    } else {
                        Errors.illegalArgument("storage quota exceeded")
                    }
                    null
                }
            }
            // A single 400 ms pulse with an amplitude argument of -1, where the short branch
            // passes explicit levels instead.
            14 -> { BundleKitUtils.vibrate(bridge.activity(), 400L, -1); null }
            else -> {
                val type = params.optString("type", "medium")
                // light maps to 85, heavy to 255, and medium or any other type to 170, each sent
                // as a 15 ms pulse.
                val amplitude = if (type == "light") 85 else if (type == "heavy") 255 else 170
                BundleKitUtils.vibrate(bridge.activity(), 15L, amplitude)
                null
            }
        }
}
