/*
 * Implements a numbered set of host-side bridge calls for web content: reading device, battery,
 * memory, disk, clipboard and system details, picking images, videos, files and contacts, locating
 * the device, and managing stored permission grants. Each instance is fixed to one call by its
 * integer id, which selects the reported name and category and the branch run in execute. Every
 * branch reads from the shared BridgeContext (activity, manifest, config, permission guard, media
 * picker, web view) and returns a plain map, list, boolean or null for the bridge to serialize.
 * Picker-based calls suspend until the picker resumes a continuation stored on the media picker.
 * Location requests go through getLocationWithTimeout, which races all enabled providers against a
 * time limit.
 */
package com.zenlavan.container.bridge.api

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.bridge.BridgeContext
import com.zenlavan.container.bridge.CapsuleException
import com.zenlavan.container.bridge.ResumeContinuationCallback
import com.zenlavan.container.bridge.NativeBridge
import com.zenlavan.container.bridge.SafeAreaInsets
import com.zenlavan.container.web.MediaResponseMapper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import com.zenlavan.container.ContainerUtils
import com.zenlavan.container.Errors

/**
 * The same apiId drives name, category and execute, so a new call needs matching entries in all
 * three when expressions or it falls into their else branches.
 */
class NativeBridgeApi(val apiId: Int) : BridgeMethod {
  /**
   * Ids 0 to 28 have explicit names; any other id, negative ones included, reports getSystemInfo,
   * which matches the else branch of execute.
   */
  override val name: String get() = when (apiId) {
    0 -> "addPhoneContact"
    1 -> "adjustPosition"
    2 -> "authorize"
    3 -> "canIUse"
    4 -> "chooseContact"
    5 -> "chooseMessageFile"
    6 -> "chooseImage"
    7 -> "chooseVideo"
    8 -> "permission.clearAbilityGrants"
    9 -> "getClipboardData"
    10 -> "setClipboardData"
    11 -> "downloadFile"
    12 -> "exitApp"
    13 -> "permission.getAbilityGrants"
    14 -> "getAppBaseInfo"
    15 -> "getBattery"
    16 -> "getScreenBrightness"
    17 -> "getBuild"
    18 -> "getDeviceInfo"
    19 -> "getDisk"
    20 -> "getImageInfo"
    21 -> "getLocation"
    22 -> "getManifest"
    23 -> "getMemory"
    24 -> "getNetworkType"
    25 -> "getPermissionStatus"
    26 -> "getSafeArea"
    27 -> "getSensor"
    28 -> "getSetting"
    else -> "getSystemInfo"
  }

  /**
   * Only the picker, download, location and sensor calls carry a category; every other id yields
   * null.
   */
  override val category: String? get() = when (apiId) {
    4 -> "contact"
    6 -> "album"
    7 -> "album"
    11 -> "network"
    21 -> "location"
    27 -> "sensor"
    else -> null
  }

  override suspend fun execute(context: BridgeContext, params: JSONObject): Any? {
    when (apiId) {
      24 -> return BundleKitUtils.getNetworkStatus(context.activity())
      15 -> {
        // The charging flag is true if either the status property says charging or isCharging is
        // true, so one source suffices.
        val bm = context.activity().getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
        return mapOf(
          "level" to level,
          "charging" to (status == BatteryManager.BATTERY_STATUS_CHARGING || bm.isCharging),
        )
      }

      16 -> {
        // A window brightness below zero means no per-window override is set, so 0.5 is reported
        // in its place; otherwise the 0 to 1 override value is returned.
        val brightness = context.mediaPicker.activity.window.attributes.screenBrightness
        return mapOf("value" to if (brightness < 0f) 0.5f else brightness)
      }

      17 -> return mapOf(
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
        "device" to Build.DEVICE,
        "release" to Build.VERSION.RELEASE,
        "sdkInt" to Build.VERSION.SDK_INT,
      )

      18 -> return ContainerUtils.deviceInfo(context.activity())
      19 -> {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Sizes are whole megabytes by integer division, e.g. 4096-byte blocks times 1,000,000
        // blocks is 4,096,000,000 bytes, giving 3906 MB.
        val total = stat.blockSizeLong * stat.blockCountLong / (1024L * 1024L)
        val avail = stat.blockSizeLong * stat.availableBlocksLong / (1024L * 1024L)
        return mapOf("totalMB" to total, "availMB" to avail)
      }

      20 -> {
        val src = params.optString("src")
        if (src.isBlank()) {
          Errors.illegalArgument("src required")
          return null
        }
        // A src that maps to a local media file skips both URL checks below; a non-local https URL
        // must pass the network permission check, and a non-local http URL is rejected.
        val local = MediaResponseMapper.parseMediaFileName(src, context.config.virtualHost)
        if (local == null && src.startsWith("https://")) {
          context.permissionGuard.check("network", "getImageInfo")
        }
        if (local == null && src.startsWith("http://")) {
          Errors.illegalArgument("only https is allowed")
          return null
        }
        val file = withContext(Dispatchers.IO) { ImageLoader(context, src, 0).invoke(this) as File }
        // inJustDecodeBounds fills only size and MIME type without allocating pixels; a width or
        // height of zero or less marks the file as not a decodable image.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
          Errors.illegalArgument("invalid image")
          return null
        }
        // EXIF orientation is translated to direction words; a missing tag defaults to normal
        // ("up"), and any failure reading EXIF also yields "up".
        val exif = try {
          val e = ExifInterface(file.absolutePath)
          when (
            e.getAttributeInt(
              ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL,
            )
          ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> "right"
            ExifInterface.ORIENTATION_ROTATE_180 -> "down"
            ExifInterface.ORIENTATION_ROTATE_270 -> "left"
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> "up-mirrored"
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> "down-mirrored"
            ExifInterface.ORIENTATION_TRANSPOSE -> "left-mirrored"
            ExifInterface.ORIENTATION_TRANSVERSE -> "right-mirrored"
            else -> "up"
          }
        } catch (_: Exception) {
          "up"
        }
        // A MIME type such as "image/png" becomes "png"; with no MIME type the lowercase file
        // extension is used, and with neither the result is "unknown".
        val type = opts.outMimeType?.replace("image/", "")
          ?.ifBlank { null }
          ?: file.extension.lowercase().ifBlank { "unknown" }
        val root = MediaResponseMapper.getMediaDir(context.activity()).canonicalFile
        val canonical = file.canonicalFile
        // Requiring the root path plus a separator means only files strictly inside the media
        // directory get a virtual-host URL, so a sibling like ".../media2/x.jpg" keeps its
        // absolute path.
        val path = if (canonical.path.startsWith(root.path + File.separator)) {
          MediaResponseMapper.buildMediaUrl(context.config.virtualHost, canonical)
        } else {
          canonical.absolutePath
        }
        return listOf(
          "width" to opts.outWidth,
          "height" to opts.outHeight,
          "path" to path,
          "orientation" to exif,
          "type" to type,
        ).toMap()
      }

      21 -> {
        // The location permission check runs before any provider is queried, so its outcome
        // decides whether anything below runs.
        context.permissionGuard.check("location", null)
        val activity = context.activity()
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fine = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED
        // The fused provider is tried only on Android S and later, network always, and GPS only
        // when fine location is granted.
        val allProviders = buildList {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(LocationManager.FUSED_PROVIDER)
          }
          add(LocationManager.NETWORK_PROVIDER)
          if (fine) {
            add(LocationManager.GPS_PROVIDER)
          }
        }
        // A provider whose enabled check throws counts as disabled rather than failing the call;
        // if none remain, the call fails with an IllegalStateException.
        val enabled = allProviders.filterTo(ArrayList()) { p ->
          try {
            lm.isProviderEnabled(p)
          } catch (_: Throwable) {
            false
          }
        }
        if (enabled.isEmpty()) {
          throw IllegalStateException("系统定位未开启")
        }
        // Among all enabled providers, the most recent last-known fix by timestamp is kept as
        // cached, or null if none has one.
        val cached = enabled.mapNotNull { p ->
          try {
            lm.getLastKnownLocation(p)
          } catch (_: Throwable) {
            null
          }
        }.maxByOrNull { it.time }
        val fresh = cached?.let {
          // A cached fix at most 60000 ms old is returned directly; an older one is only handed on
          // as the fallback for a live request.
          if (System.currentTimeMillis() - it.time <= 60000) it else null
        }
        val best = fresh ?: getLocationWithTimeout(activity, lm, enabled, cached)
        val acc = best.accuracy.toDouble()
        // Without a vertical accuracy value the horizontal accuracy is reported for both fields.
        val vAcc = if (best.hasVerticalAccuracy()) {
          best.verticalAccuracyMeters.toDouble()
        } else {
          acc
        }
        return mapOf(
          "latitude" to best.latitude,
          "longitude" to best.longitude,
          "speed" to (if (best.hasSpeed()) best.speed.toDouble() else 0.0),
          "accuracy" to acc,
          "altitude" to (if (best.hasAltitude()) best.altitude else 0.0),
          "verticalAccuracy" to vAcc,
          "horizontalAccuracy" to acc,
        )
      }

      22 -> {
        val m = context.manifest
        return mapOf(
          "applicationId" to m.applicationId,
          "name" to m.name,
          "version" to m.version,
          "versionCode" to m.versionCode,
          "description" to m.description,
          "permissions" to m.permissions.toList(),
          "minShellVersion" to m.minShellVersion,
          "privacyVersion" to m.privacyVersion,
        )
      }

      23 -> {
        val mi = ActivityManager.MemoryInfo()
        (context.activity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        return mapOf(
          "availMB" to mi.availMem / (1024L * 1024L),
          "totalMB" to mi.totalMem / (1024L * 1024L),
          "lowMemory" to mi.lowMemory,
        )
      }

      25 -> {
        // The scope is normalized before the blank check, so the check applies to the normalized
        // value.
        val scope = ScopeMap.normalizeScope(params.optString("scope"))
        if (scope.isBlank()) {
          Errors.illegalArgument("scope required")
          return null
        }
        val scene = params.optString("scene").ifBlank { null }
        return context.permissionGuard.checkPermission(scope, scene).toMap()
      }

      26 -> return context.provider.safeArea()
      27 -> {
        // An unrecognized or missing type falls back to the accelerometer, while the original type
        // string is still passed on and used in the error.
        val type = params.optString("type", "accelerometer")
        val st = when (type) {
          "gyroscope" -> Sensor.TYPE_GYROSCOPE
          "magnetic" -> Sensor.TYPE_MAGNETIC_FIELD
          "light" -> Sensor.TYPE_LIGHT
          "proximity" -> Sensor.TYPE_PROXIMITY
          else -> Sensor.TYPE_ACCELEROMETER
        }
        val sm = context.activity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(st)
        if (sensor == null) {
          Errors.illegalState(type, "sensor unavailable: ")
          return null
        }
        // The sensor read is bounded to 2000 ms; when it runs longer, withTimeout throws
        // TimeoutCancellationException out of execute.
        return withTimeout(2000L) { MediaHelper.readSensor(sm, sensor, type) }
      }

      28 -> return mapOf("authSetting" to ScopeMap.buildScopeMap(context))
      1 -> {
        // Negative bottom values are clamped to zero; the value is in density-independent units,
        // e.g. 20 at density 2.75 becomes 55 pixels of bottom padding.
        val bottom = params.optDouble("bottom", 0.0).let { if (it < 0.0) 0.0 else it }
        // With no live web view the call silently does nothing and still returns null.
        val view: WebView? = context.webViewRef.get()
        if (view != null) {
          val padding = (bottom * view.resources.displayMetrics.density).toInt()
          view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding)
        }
        return null
      }

      2 -> {
        val scope = params.optString("scope")
        if (scope.isBlank()) {
          Errors.illegalArgument("scope required")
          return null
        }
        val normalized = ScopeMap.normalizeScope(scope)
        val scopes = ScopeMap.scopeMappings
        // Accept either the normalized scope name or the raw alias
        if (scopes.none { it.second == normalized } && scopes.none { it.first == scope }) {
          Errors.illegalArgument("invalid scope")
          return null
        }
        // The album scope always uses the "saveImage" scene regardless of what the caller passed.
        val authScene = if (normalized == "album") {
          "saveImage"
        } else {
          params.optString("scene").ifBlank { null }
        }
        val res = context.permissionGuard.requestPermission(normalized, authScene)
        // A denied request ends the call with an error; a granted one returns an empty map.
        if (!res.granted) {
          Errors.illegalArgument("auth deny")
          return null
        }
        return emptyMap<String, Any>()
      }

      3 -> {
        // The queried name is taken from "args", then "schema", then "api", whichever is first
        // non-blank.
        val name = params.optString("args")
          .ifBlank { params.optString("schema") }
          .ifBlank { params.optString("api") }
        if (name.isBlank()) return false
        val reg = ApiRegistry.instance()
        // A dotted name also matches by its first segment, e.g. "getLocation.foo" is found via
        // "getLocation"; a name with no dot is checked twice against itself.
        val method = name.substringBefore('.')
        return reg.findMethod(name) != null || reg.findMethod(method) != null
      }

      6 -> {
        // Counts of zero or below become 1; the default is 9.
        val count = params.optInt("count", 9).coerceAtLeast(1)
        val (useAlbumParam, useCameraParam) = MediaHelper.sourceType(params)
        if (!useCameraParam && !useAlbumParam) {
          Errors.illegalArgument("invalid sourceType")
          return null
        }
        // Only when both sources are allowed does a dialog ask the user; item 0 selects the camera
        // and any other item the album.
        val useCamera = if (useCameraParam && !useAlbumParam) {
          true
        } else if (useAlbumParam && !useCameraParam) {
          false
        } else {
          // Both sources allowed: let the user choose
          suspendCancellableCoroutine<String?> { cont ->
            AlertDialog.Builder(context.activity())
              .setItems(arrayOf<CharSequence>("拍照", "从相册选择")) { _, which ->
                cont.resume(if (which == 0) "camera" else "album")
              }
              .setOnCancelListener(DialogCancelListener(cont, 1))
              .create()
              .show()
          } == "camera"
        }
        // The camera or album permission is checked only after the source is known, and an empty
        // or failed pick throws CapsuleException.
        val uris: List<Uri> = if (useCamera) {
          context.permissionGuard.check("camera", "chooseImage")
          val uri = context.mediaPicker.capturePhoto() ?: throw CapsuleException()
          listOf(uri)
        } else {
          context.permissionGuard.check("album", "chooseImage")
          val picked = context.mediaPicker.pickImages(count)
          if (picked.isEmpty()) throw CapsuleException()
          picked
        }
        val paths = ArrayList<String>()
        val files = ArrayList<Map<String, Any>>()
        // take(count) caps the result even if the picker returned more URIs; each one is copied
        // into the media directory, and a null copy result throws NullPointerException.
        for (uri in uris.take(count)) {
          val file = MediaHelper.copyUriToMedia(context.activity(), uri, "img", null)!!
          val path = MediaResponseMapper.buildMediaUrl(context.config.virtualHost, file)
          paths.add(path)
          files.add(mapOf("path" to path, "size" to file.length()))
        }
        return mapOf("tempFilePaths" to paths, "tempFiles" to files)
      }

      5 -> {
        // A missing count means 1; accepted values are 0 to 100 inclusive.
        val count = if (params.has("count")) params.optInt("count") else 1
        if (count < 0 || count >= 101) {
          Errors.illegalArgument("invalid count")
          return null
        }
        val allowedTypes = setOf("all", "video", "image", "file")
        val type = params.optString("type", "all")
        if (type !in allowedTypes) {
          Errors.illegalArgument("invalid type")
          return null
        }
        // A count of zero returns an empty list without opening any picker.
        if (count == 0) return mapOf("tempFiles" to emptyList<Map<String, Any>>())
        val mime = when (type) {
          "image" -> "image/*"
          "video" -> "video/*"
          else -> params.optString("mimeType").ifBlank { "*/*" }
        }
        val picker = context.mediaPicker
        // The continuation is stored on the picker before the launcher starts so the activity
        // result can resume it; cancellation clears the stored callback, and a null URI throws
        // CapsuleException.
        val picked = suspendCancellableCoroutine<Uri?> { cont ->
          picker.pendingDocument = ResumeContinuationCallback(cont, 3)
          picker.openDocumentLauncher.launch(arrayOf(mime))
          cont.invokeOnCancellation { picker.pendingDocument = null }
        } ?: throw CapsuleException()
        val activity = context.activity()
        val cr = activity.contentResolver
        // The name starts as the last URI path segment, or "file", and is replaced by the
        // provider's display name when that column is present and non-null.
        var name = picked.lastPathSegment?.substringAfterLast('/') ?: "file"
        var lastModified = 0L
        cr.query(picked, null, null, null, null)?.use { c ->
          if (c.moveToFirst()) {
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0) {
              name = c.getString(idx) ?: name
            }
            val modifiedIdx = c.getColumnIndex("last_modified")
            if (modifiedIdx >= 0) {
              lastModified = c.getLong(modifiedIdx)
            }
          }
        }
        // Times are in seconds: a provider timestamp of 1,700,000,000,000 ms becomes
        // 1,700,000,000, and a missing or zero timestamp uses the current time.
        val time = if (lastModified > 0L) lastModified / 1000L else System.currentTimeMillis() / 1000L
        val mimeType = cr.getType(picked) ?: ""
        val file = MediaHelper.copyUriToMedia(activity, picked, "file", name)!!
        return mapOf(
          "tempFiles" to listOf(
            mapOf(
              "name" to name,
              "path" to MediaResponseMapper.buildMediaUrl(context.config.virtualHost, file),
              "size" to file.length(),
              "time" to time,
              "type" to when {
                // The resolver MIME type decides first; with an unknown MIME type the lowercased
                // extension decides, e.g. "clip.MOV" becomes "video", and anything unmatched is
                // "file".
                mimeType.startsWith("image/") -> "image"
                mimeType.startsWith("video/") -> "video"
                else -> when (name.substringAfterLast('.', "").lowercase()) {
                  "webm", "mkv", "mov", "mp4", "avi", "3gp" -> "video"
                  "bmp", "webp", "heic", "png", "jpeg", "jpg", "gif" -> "image"
                  else -> "file"
                }
              },
            ),
          ),
        )
      }

      7 -> {
        val (useAlbumParam, useCameraParam) = MediaHelper.sourceType(params)
        if (!useCameraParam && !useAlbumParam) {
          Errors.illegalArgument("invalid sourceType")
          return null
        }
        // Only the album permission is checked here, even when sourceType allows the camera.
        context.permissionGuard.check("album", "chooseVideo")
        val picker = context.mediaPicker
        val uri = suspendCancellableCoroutine<Uri?> { cont ->
          picker.pendingFile = ResumeContinuationCallback(cont, 4)
          picker.pickFileLauncher.launch("video/*")
          cont.invokeOnCancellation { picker.pendingFile = null }
        } ?: throw CapsuleException()
        // The video is copied into the media directory before its details are read, and the copy's
        // virtual-host URL is added to the returned map.
        val file = MediaHelper.copyUriToMedia(context.activity(), uri, "video", null)!!
        val info = MediaHelper.videoInfo(file)
        info["tempFilePath"] = MediaResponseMapper.buildMediaUrl(context.config.virtualHost, file)
        return info
      }

      12 -> {
        context.activity().finish()
        return null
      }

      8 -> {
        val prefs = context.activity().applicationContext.getSharedPreferences(
          "capsule_ability_grant",
          Context.MODE_PRIVATE,
        )
        // Keys are namespaced as "grant_" plus the application id plus "|", so only the current
        // app's grants are removed and other apps' entries stay.
        val prefix = "grant_" + context.manifest.applicationId + "|"
        val keys = prefs.all.keys.filter { it.startsWith(prefix) }
        var n = 0
        if (keys.isNotEmpty()) {
          val ed = prefs.edit()
          for (k in keys) {
            ed.remove(k)
          }
          // apply writes asynchronously; the cleared count is the number of matching keys found.
          ed.apply()
          n = keys.size
        }
        return mapOf("ok" to true, "cleared" to n)
      }

      9 -> {
        val activity = context.activity()
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        var text: CharSequence? = null
        if (clip != null) {
          // Only the first clip item is read, coerced to text; an empty clipboard yields an empty
          // string.
          val item = clip.getItemAt(0)
          if (item != null) {
            text = item.coerceToText(activity)
          }
        }
        return mapOf("data" to (text?.toString() ?: ""))
      }

      13 -> {
        val prefix = "grant_" + context.manifest.applicationId + "|"
        val prefs = context.activity().applicationContext.getSharedPreferences(
          "capsule_ability_grant",
          Context.MODE_PRIVATE,
        )
        val all = prefs.all
        val list = ArrayList<Pair<String, String>>()
        // Keys are returned with the app prefix removed, and entries whose stored value is not a
        // String are skipped.
        for ((k, v) in all) {
          if (!k.startsWith(prefix)) continue
          if (v is String) {
            list.add(k.removePrefix(prefix) to v)
          }
        }
        return mapOf("grants" to list.toMap())
      }

      10 -> {
        val data = params.optString("data")
        val cm = context.activity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip always carries the label "aiapp"; a missing data param stores an empty string.
        val clipData = ClipData.newPlainText("aiapp", data)
        cm.setPrimaryClip(clipData)
        return null
      }

      0 -> {
        // firstName takes precedence, with name as fallback; phone and remark are passed as given,
        // empty when absent.
        val name = params.optString("firstName").ifBlank { params.optString("name") }
        if (name.isNotBlank()) {
          val intent = Intent(Intent.ACTION_INSERT).apply {
            type = ContactsContract.Contacts.CONTENT_TYPE
            putExtra(ContactsContract.Intents.Insert.NAME, name)
            putExtra(ContactsContract.Intents.Insert.PHONE, params.optString("mobilePhoneNumber"))
            putExtra(ContactsContract.Intents.Insert.NOTES, params.optString("remark"))
          }
          // The system contact editor is only started; the call returns before the user saves
          // anything.
          context.activity().startActivity(intent)
        } else {
          Errors.illegalArgument("firstName is required")
        }
        return null
      }

      11 -> {
        val url = params.optString("url")
        if (url.isBlank()) {
          Errors.illegalArgument("url is required")
          return null
        }
        if (!url.startsWith("https://")) {
          Errors.illegalArgument("only https is allowed")
          return null
        }
        // The timeout defaults to 60000 and is raised to at least 1; only https URLs reach this
        // point.
        val timeout = params.optInt("timeout", 60000).coerceAtLeast(1)
        val filePath = params.optString("filePath")
        return withContext(Dispatchers.IO) {
          MediaHelper.downloadFile(url, filePath, context, timeout, params)
        }
      }

      14 -> {
        val activity = context.activity()
        val m = context.manifest
        val cfg = context.config
        val config: Configuration = activity.resources.configuration
        val fontScale = config.fontScale
        // The theme is dark only when the night bits of uiMode say yes; undefined night mode
        // counts as light.
        val theme = if (
          (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        ) {
          "dark"
        } else {
          "light"
        }
        val info = mapOf(
          "SDKVersion" to "1.1.0",
          "shellBuild" to "unknown",
          "enableDebug" to cfg.debug,
          "host" to mapOf("applicationId" to m.applicationId),
          "language" to config.locales[0].language,
          "version" to m.version,
          "theme" to theme,
          "fontSizeScaleFactor" to fontScale,
          "fontSizeSetting" to (16f * fontScale).toInt(),
        )
        return info
      }

      4 -> {
        context.permissionGuard.check("contact", null)
        val picker = context.mediaPicker
        val uri = suspendCancellableCoroutine<Uri?> { cont ->
          picker.pendingContact = ResumeContinuationCallback(cont, 5)
          picker.contactLauncher.launch(null)
          cont.invokeOnCancellation { picker.pendingContact = null }
        } ?: throw CapsuleException()
        val cr = context.activity().contentResolver
        var displayName = ""
        cr.query(
          uri,
          arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
          null,
          null,
          null,
        )?.use { c ->
          if (c.moveToFirst()) displayName = c.getString(0) ?: ""
        }
        val phones = ArrayList<String>()
        // The contact URI's last segment is used as the contact id to query every phone number;
        // blank numbers are dropped, the first is reported alone and all are joined with commas.
        uri.lastPathSegment?.takeIf { it.isNotBlank() }?.let { contactId ->
          cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?",
            arrayOf(contactId),
            null,
          )?.use { c ->
            while (c.moveToNext()) {
              val number = c.getString(0) ?: ""
              if (number.isNotBlank()) {
                phones.add(number)
              }
            }
          }
        }
        return mapOf(
          "displayName" to displayName,
          "phoneNumber" to phones.firstOrNull().orEmpty(),
          "phoneNumberList" to phones.joinToString(","),
        )
      }

      else -> {
        val activity = context.activity()
        // The provider's safe area is cast to SafeAreaInsets, so another type throws
        // ClassCastException.
        val safeArea = context.provider.safeArea() as SafeAreaInsets
        val m = context.manifest
        val cfg = context.config
        val config: Configuration = activity.resources.configuration
        val theme = if (
          (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        ) {
          "dark"
        } else {
          "light"
        }
        // Maps are merged in order and later keys overwrite earlier ones, so a "version" from
        // device info is replaced by the OS release set last.
        return mutableMapOf<String, Any?>().apply {
          putAll(with(NativeBridge) { safeArea.toMap() })
          putAll(ContainerUtils.deviceInfo(activity))
          putAll(mapOf(
            "language" to config.locales[0].language,
            "version" to Build.VERSION.RELEASE,
            "SDKVersion" to "1.1.0",
            "shellBuild" to "unknown",
            "theme" to theme,
            "applicationId" to m.applicationId,
            "enableDebug" to cfg.debug,
          ))
        }
      }
    }
  }

  /**
   * Requests one fresh fix from every enabled provider at once and returns whichever arrives
   * first; if all fail or 12000 ms pass, the cached fallback is returned, otherwise an
   * IllegalStateException is thrown.
   */
  @SuppressLint("MissingPermission")
  suspend fun getLocationWithTimeout(
    activity: Activity,
    lm: LocationManager,
    enabled: ArrayList<String>,
    fallback: Location?,
  ): Location {
    try {
      return withTimeout(12000L) {
        suspendCancellableCoroutine { cont ->
          val signals = ArrayList<CancellationSignal>()
          val listeners = ArrayList<LocationListener>()
          // One pending slot per provider; the request fails only when every provider has reported
          // failure.
          var pending = enabled.size

          // Cancels outstanding requests and unregisters every listener
          fun cleanUp() {
            for (signal in signals) {
              signal.cancel()
            }
            for (listener in listeners) {
              try {
                lm.removeUpdates(listener)
              } catch (_: Throwable) {
              }
            }
            signals.clear()
            listeners.clear()
          }

          // Once every provider has failed, answers the cached fallback, else fails the request
          fun onProviderFailed(error: RuntimeException) {
            // The isActive check stops a late failure from resuming twice, e.g. with three
            // providers two failures leave pending at 1 and the request waits.
            if (cont.isActive && --pending <= 0) {
              cleanUp()
              if (fallback != null) cont.resume(fallback) else cont.resumeWithException(error)
            }
          }

          fun onLocation(location: Location?) {
            if (location == null) {
              onProviderFailed(IllegalStateException("location unavailable"))
              return
            }
            // The first non-null fix wins; cleanUp runs before resuming so no further callbacks
            // arrive after the continuation completes.
            if (cont.isActive) {
              cleanUp()
              cont.resume(location)
            }
          }

          for (provider in enabled) {
            try {
              // On Android R and later a one-shot getCurrentLocation with a cancellation signal is
              // used; earlier versions register a single-update listener on the main looper.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val signal = CancellationSignal()
                signals.add(signal)
                lm.getCurrentLocation(provider, signal, activity.mainExecutor) { onLocation(it) }
              } else {
                val listener = LocationListener { onLocation(it) }
                listeners.add(listener)
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
              }
            } catch (e: RuntimeException) {
              onProviderFailed(e)
            }
          }
          // Cancellation, including the timeout, cancels the signals and removes the listeners so
          // no request stays registered.
          cont.invokeOnCancellation { cleanUp() }
        }
      }
    } catch (_: TimeoutCancellationException) {
    }
    if (fallback != null) {
      return fallback
    }
    throw IllegalStateException("定位超时，请到开阔处或检查定位开关后重试")
  }

  companion object {
    /** Cancels every request signal and removes every listener in both lists, then clears them. */
    @JvmStatic
    fun cancelLocationListeners(a: ArrayList<*>, b: ArrayList<*>, lm: LocationManager) {
      // Items in either list are matched by type, so signals and listeners may be mixed freely;
      // both lists end up empty.
      for (list in arrayOf(a, b)) {
        for (item in list) {
          if (item is CancellationSignal) item.cancel()
          if (item is LocationListener) {
            try {
              lm.removeUpdates(item)
            } catch (_: Throwable) {
            }
          }
        }
        list.clear()
      }
    }

    /** Fails the request only once every provider has failed. */
    @JvmStatic
    fun resumeLocationOnCancel(
      cont: CancellableContinuation<Location>,
      pending: Ref.IntRef,
      a: ArrayList<*>,
      b: ArrayList<*>,
      lm: LocationManager,
      error: RuntimeException,
    ) {
      // The count lives in a shared IntRef so every caller decrements the same value; the error is
      // thrown only once it reaches zero while the continuation is still active.
      if (cont.isActive && --pending.element <= 0) {
        cancelLocationListeners(a, b, lm)
        cont.resumeWithException(error)
      }
    }
  }
}
