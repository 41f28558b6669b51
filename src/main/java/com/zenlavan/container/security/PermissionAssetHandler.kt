/*
 * Serves capsule files to a WebView and runs a capsule's runtime-permission flow, with one class
 * working in two modes chosen by the constructor. The capsule constructor fills the untyped fields
 * with a PermissionHelper, a manifest, SharedPreferences and a Mutex, which requestPermission,
 * checkPermission and logPermission use. The asset constructor fills them with an asset directory,
 * an optional file root, a path-to-SHA-256 map and a CSP string, which handle and openAsset use.
 * Each method casts the fields to its own mode's types, so on an instance of the other mode the
 * cast throws ClassCastException; handle turns that into a 404. requestPermission runs under the
 * Mutex and calls checkPermission before and after each step, while handle filters the path, opens
 * it through openAsset and wraps the stream with headers.
 */
package com.zenlavan.container.security

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceResponse
import com.zenlavan.container.PermissionHelper
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.bridge.PermissionDeniedException
import com.zenlavan.container.runtime.AiAppManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.coroutines.resume
import com.zenlavan.container.ContainerUtils

/**
 * WebView path handler for capsule assets that also carries the per-capsule
 * permission flow: check, rationale for scopes asked before, system request,
 * then recheck.
 *
 * Scopes that were already requested are remembered in
 * SharedPreferences("capsule_permission_asked"), so that a later denial can
 * be told apart as permanent.
 */
class PermissionAssetHandler : WebViewAssetLoader.PathHandler {

    /**
     * Serves as the Context for permission checks, rationale dialogs, the settings launch and APK
     * asset access in both modes.
     */
    private val activity: WebContainerActivity
    private val owner: Any          // PermissionHelper for capsule mode, asset directory for asset mode
    private val config: Any?        // AiAppManifest for capsule mode, optional file root for asset mode
    private val prefs: Any          // SharedPreferences for capsule mode, Map<path,sha256> for asset mode
    private val guard: Any           // Mutex for capsule mode, csp String for asset mode

    /**
     * Capsule mode creates the asked-scopes store and a fresh Mutex here, so each instance
     * serializes only its own requests.
     */
    constructor(activity: WebContainerActivity, owner: PermissionHelper, config: AiAppManifest) {
        this.activity = activity
        this.owner = owner
        this.config = config
        this.prefs = activity.getSharedPreferences("capsule_permission_asked", Context.MODE_PRIVATE)
        this.guard = Mutex()
    }

    /**
     * In asset mode, a non-null openDir serves hash-checked files from disk, and null serves APK
     * assets under assetDir.
     */
    constructor(
        activity: WebContainerActivity,
        assetDir: String,
        openDir: File?,
        fileHashes: Map<String, String>,
        csp: String,
    ) {
        this.activity = activity
        this.owner = assetDir
        this.config = openDir
        this.prefs = fileHashes
        this.guard = csp
    }

    /**
     * Behaves the same as requirePermission, including the exception on a denied dangerous scope.
     */
    suspend fun check(scope: String, scene: String?): PermissionStatus = requirePermission(scope, scene)

    /**
     * Throws PermissionDeniedException only when a DANGEROUS scope ends ungranted. NOT_REQUIRED,
     * UNKNOWN and granted statuses are returned, so an unregistered scope, which has protection
     * NONE, never throws here.
     */
    suspend fun requirePermission(scope: String, scene: String?): PermissionStatus {
        val status = requestPermission(scope, scene)
        if (status.protection == PermissionLevel.DANGEROUS && !status.granted) {
            throw PermissionDeniedException()
        }
        return status
    }

    /**
     * The Mutex lets only one permission flow run at a time, so a second call waits instead of
     * showing a second dialog or request alongside the first.
     */
    suspend fun requestPermission(scope: String, scene: String?): PermissionStatus = (guard as Mutex).withLock {
            val status = checkPermission(scope, scene)
            logPermission(scope, scene, "check", status)
            // These cases have nothing to ask for: an unregistered scope, an already granted one,
            // or one with no dangerous Android permissions. Each is returned as checked.
            if (status.state == PermissionState.UNKNOWN || status.granted || status.state == PermissionState.NOT_REQUIRED) {
                return@withLock status
            }

            val config = config as AiAppManifest
            // The agreed version defaults to 0, so with privacyVersion 1 and no stored agreement
            // the flow stops with PrivacyNotAgreedException before any dialog.
            val agreed = activity.applicationContext.getSharedPreferences(
                "capsule_privacy",
                Context.MODE_PRIVATE,
            ).getInt("agreed_${config.applicationId}", 0)
            if (agreed < config.privacyVersion) throw PrivacyNotAgreedException()

            val permission = PermissionRegistry.scopes[scope]
                ?: throw IllegalStateException("unknown permission scope: $scope")
            // The trimmed scene picks a (title, message) pair. A null, blank or unlisted scene
            // falls back to the scope's own title and message.
            val content = permission.scenes[scene?.trim().orEmpty()]
                ?: (permission.title to permission.message)
            // A scope asked before first shows its rationale; the user may decline or be sent to the settings.
            if ((prefs as SharedPreferences).getBoolean(permissionKey(permission.androidPermissions(scene)), false)) {
                // The dialog runs on the main thread. The coroutine resumes with true for OK, and
                // with false for Cancel or dismissal.
                if (!withContext(Dispatchers.Main.immediate) {
                        suspendCancellableCoroutine<Boolean> { continuation ->
                            AlertDialog.Builder(activity)
                                .setTitle(content.first)
                                .setMessage(content.second)
                                .setPositiveButton(android.R.string.ok) { _, _ -> continuation.resume(true) }
                                .setNegativeButton(android.R.string.cancel) { _, _ -> continuation.resume(false) }
                                .setOnCancelListener { continuation.resume(false) }
                                .show()
                        }
                    }) {
                    logPermission(scope, scene, "denied_later", status)
                    // A declined rationale skips the system request and returns a fresh check of
                    // the current state.
                    return@withLock checkPermission(scope, scene)
                }
                // This tests the status taken before the dialog. Only a permanently denied scope
                // goes to app settings; other states fall through to the system request.
                if (status.state == PermissionState.PERMANENTLY_DENIED) {
                    logPermission(scope, scene, "open_settings", status)
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", activity.packageName, null)
                        activity.startActivity(this)
                    }
                    // The status is read again right after the settings screen is started.
                    return@withLock checkPermission(scope, scene)
                }
            }

            // The scope is marked as asked before the request, so the recheck below already counts
            // it as asked. A denial that offers no rationale then reads as PERMANENTLY_DENIED.
            val requested = permission.androidPermissions(scene)
            (prefs as SharedPreferences).edit().putBoolean(permissionKey(requested), true).apply()
            (owner as PermissionHelper).requestPermissions(requested)
            val result = checkPermission(scope, scene)
            logPermission(scope, scene, if (result.granted) "granted" else "denied", result)
            return@withLock result
        }

    /**
     * Reads the status without any UI. It returns UNKNOWN for an unregistered scope, and a granted
     * NOT_REQUIRED status for a non-dangerous scope or one whose scene maps to no Android
     * permissions.
     */
    fun checkPermission(scope: String, scene: String?): PermissionStatus {
        val permission = PermissionRegistry.scopes[scope] ?: return PermissionStatus(
            scope = scope,
            protection = PermissionLevel.NONE,
            state = PermissionState.UNKNOWN,
            granted = false,
            canAskAgain = false,
            androidPermissions = emptyList(),
        )
        val requested = permission.androidPermissions(scene)
        if (permission.protection != PermissionLevel.DANGEROUS || requested.isEmpty()) {
            return PermissionStatus(
                scope = permission.id,
                protection = permission.protection,
                state = PermissionState.NOT_REQUIRED,
                granted = true,
                canAskAgain = false,
                androidPermissions = requested.toList(),
            )
        }
        // ANY needs one granted permission and ALL needs every one. For example, two requested
        // permissions with only one granted count as granted under ANY and denied under ALL.
        val granted = if (permission.grantMode == PermissionMatchMode.ANY) {
            requested.any {
                androidx.core.content.ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            requested.all {
                androidx.core.content.ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }
        }
        // The key sorts the permissions, so the same set requested in another order maps to the
        // same flag.
        val asked = (prefs as SharedPreferences).getBoolean(permissionKey(requested), false)
        val permanent = requested.any(::shouldShowRationale)
        // Asked before and no rationale offered any more means the user chose "don't ask again".
        val state = when {
            granted -> PermissionState.GRANTED
            asked && !permanent -> PermissionState.PERMANENTLY_DENIED
            else -> PermissionState.DENIED
        }
        // canAskAgain is true only in the DENIED state. GRANTED and PERMANENTLY_DENIED both report
        // false.
        return PermissionStatus(
            scope = permission.id,
            protection = permission.protection,
            state = state,
            granted = state == PermissionState.GRANTED,
            canAskAgain = state == PermissionState.DENIED,
            androidPermissions = requested.toList(),
        )
    }

    /**
     * The branches are tried in order: notifications below API 33 return false first, API 32 and
     * up ask the Activity, API 31 tries PackageManager, and lower levels ask the Activity.
     */
    private fun shouldShowRationale(permission: String): Boolean =
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission) -> false

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 -> activity.shouldShowRequestPermissionRationale(permission)

            // On API 31 the check is looked up on PackageManager by reflection;
            // if that fails, the Activity is asked instead.
            Build.VERSION.SDK_INT == Build.VERSION_CODES.S -> try {
                // A missing method, a thrown target or denied access each fall back to the
                // Activity's own rationale check.
                val packageManager = activity.application.packageManager
                PackageManager::class.java
                    .getMethod(
                        "shouldShowRequestPermissionRationale",
                        String::class.java,
                    )
                    .invoke(packageManager, permission) as Boolean
            } catch (_: NoSuchMethodException) {
                activity.shouldShowRequestPermissionRationale(permission)
            } catch (_: InvocationTargetException) {
                activity.shouldShowRequestPermissionRationale(permission)
            } catch (_: IllegalAccessException) {
                activity.shouldShowRequestPermissionRationale(permission)
            }

            else -> activity.shouldShowRequestPermissionRationale(permission)
        }

    /**
     * Returns null when the path is not in the hash map, resolves outside the root, is not a
     * regular file or fails the hash check. APK assets are opened with no hash check.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun openAsset(path: String): InputStream? {
        val root = config as File?
        if (root != null) {
            val expectedHash = (prefs as Map<String, String>)[path] ?: return null
            // The canonical path resolves symlinks and dot segments before the containment test.
            // For example, root /data/x and path a/b.js give /data/x/a/b.js, which starts with
            // /data/x/.
            val file = File(root, path).canonicalFile
            if (!file.path.startsWith(root.canonicalPath + File.separator) &&
                file != root.canonicalFile
            ) {
                return null
            }
            if (!file.isFile) return null
            // The whole file is read into memory, so the bytes that were hashed are the same bytes
            // that get served.
            val bytes = file.readBytes()
            // The hash is lowercase hex with two digits per byte, and it is compared with the
            // expected value ignoring case.
            val actualHash = MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }
            return if (actualHash.equals(expectedHash, ignoreCase = true)) bytes.inputStream() else null
        }
        // A missing asset throws FileNotFoundException rather than returning null, and handle
        // turns that into a 404.
        return activity.assets.open("${owner as String}/$path")
    }

    /**
     * Works in capsule mode only: the applicationId comes from the manifest, and a null scene is
     * logged as empty.
     */
    fun logPermission(
        scope: String,
        scene: String?,
        action: String,
        status: PermissionStatus,
    ) {
        Log.i(
            "Capsule",
            "permission applicationId=${(config as AiAppManifest).applicationId} " +
                "scope=$scope scene=${scene.orEmpty()} action=$action " +
                "state=${status.state} granted=${status.granted}",
        )
    }

    override fun handle(url: String): WebResourceResponse? {
            // Backslashes become slashes, so a backslash-separated parent or hidden segment is
            // caught by the same tests as its slash form.
            val path = url.trimStart('/').replace("\\", "/")
            // Parent segments, hidden files, anything under META-INF, and the top-level
            // manifest.json and manifest.sig all get the same 404 as a missing file.
            if (path.contains("..") || path.startsWith(".") || path.contains("/.") ||
                path.equals("META-INF", true) ||
                path.startsWith("META-INF/") ||
                path.equals("manifest.json", true) ||
                path.equals("manifest.sig", true)
            ) {
                return notFoundResponse()
            }
            return try {
                val stream = openAsset(path) ?: return notFoundResponse()
                val mimeType = ContainerUtils.mimeTypeOf(path)
                // Disk files are hashed on every request and get no-cache. APK assets may be
                // cached for 86400 seconds, which is one day.
                val cacheControl = if (config as File? != null) "no-cache" else "public, max-age=86400"
                val headers = mutableMapOf(
                    "Cache-Control" to cacheControl,
                    "X-Content-Type-Options" to "nosniff",
                )
                // Only HTML responses get the CSP header. Every response gets nosniff and is
                // labelled UTF-8.
                if (mimeType.startsWith("text/html")) {
                    headers["Content-Security-Policy"] = guard as String
                }
                WebResourceResponse(mimeType, Charsets.UTF_8.name(), 200, "OK", headers, stream)
            } catch (_: Exception) {
                notFoundResponse()
            }
    }

    companion object {
        /**
         * For example, [b, a] and [a, b] both give asked_a,b, and an empty array gives asked_.
         */
        fun permissionKey(permissions: Array<String>) =
            "asked_" + permissions.sorted().joinToString(",")

        fun notFoundResponse(): WebResourceResponse {
            // A new empty stream is built on each call, because a stream can only be read once.
            val empty = ByteArrayInputStream(ByteArray(0))
            return WebResourceResponse(
                "text/plain", Charsets.UTF_8.name(), 404,
                "Not Found", mapOf(), empty
            )
        }
    }
}
