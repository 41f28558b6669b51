/*
 * Hosts a packaged web app inside a single WebView and connects native features to it. startLoad
 * is the shared entry point: it tears down any earlier page, sets up the process-wide
 * ContainerRuntime config once, and calls loadCapsule to choose between APK assets and a verified
 * stored hotfix bundle. applyBundle then sets orientation and system bars, and setupWebView builds
 * the WebView, the bridges and the asset routing, and loads the deep link, debug override or entry
 * URL. Lifecycle callbacks forward pause, resume, theme and memory events to the page through
 * bridgeDispatcher, and teardown releases what setupWebView registered. A separate coroutine
 * downloads a newer APK named in the launch extras, checks its package and signers, and hands it
 * to the system installer.
 */
package com.zenlavan.container

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature
import com.zenlavan.bundlekit.BundleException
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.bundlekit.BundleUnpacker
import com.zenlavan.bundlekit.HotfixResult
import com.zenlavan.container.analytics.Analytics
import com.zenlavan.container.bridge.BridgeContext
import com.zenlavan.container.bridge.MediaPicker
import com.zenlavan.container.bridge.JsBridge
import com.zenlavan.container.bridge.McpJsBridge
import com.zenlavan.container.bridge.NativeBridge
import com.zenlavan.container.bridge.NetworkCallback
import com.zenlavan.container.bridge.requestPermissions
import com.zenlavan.container.bridge.SafeAreaInsets
import com.zenlavan.container.bridge.api.BluetoothApis
import com.zenlavan.container.bridge.api.ErrorCodeException
import com.zenlavan.container.bridge.api.MediaHelper
import com.zenlavan.container.perf.BundlePerfStats
import com.zenlavan.container.runtime.AiAppManifest
import com.zenlavan.container.runtime.AppLink
import com.zenlavan.container.runtime.ContainerStateException
import com.zenlavan.container.runtime.PreparedBundle
import com.zenlavan.container.security.AbilitySecurityManager
import com.zenlavan.container.security.PermissionAssetHandler
import com.zenlavan.container.web.ContainerChromeClient
import com.zenlavan.container.web.ContainerWebViewClient
import com.zenlavan.container.web.localFileCache
import com.zenlavan.container.web.contentUriCache
import com.stepx.aiapp.app.R
import java.io.File
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zenlavan.container.web.SdkPathHandler

/**
 * Most fields are null, or hold the previous page's objects, until setupWebView runs, and teardown
 * resets them. The lateinit views are assigned in onCreate before startLoad, and teardown reads
 * webHost.
 */
class WebContainerActivity : AppCompatActivity() {
    companion object Defaults {
        const val UNSET = 0

        /**
         * Used when the manifest has no CSP or only a blank one. It is passed to the /aiapp/ path
         * handler. It allows inline and eval scripts plus https, data and blob sources, and it
         * blocks plugins and all framing of the page.
         */
        const val DEFAULT_CSP =
            "default-src 'self' https: data: blob:; " +
            "script-src 'self' 'unsafe-inline' 'unsafe-eval' https: blob:; " +
            "style-src 'self' 'unsafe-inline' https:; " +
            "img-src 'self' data: blob: https:; " +
            "font-src 'self' data: https:; " +
            "media-src 'self' blob: data: https:; " +
            "connect-src 'self' https: blob: data:; " +
            "worker-src 'self' blob:; " +
            "frame-src 'self' https:; " +
            "object-src 'none'; base-uri 'self'; frame-ancestors 'none'"

        /** 向页面注入 SDK 脚本，同时写入调试日志开关。 */
        @JvmStatic
        fun injectDebugLog(activity: WebContainerActivity, view: WebView, debugLog: Boolean) {
            // Nothing is evaluated when loadCapsule could not read sdk/capsule.js. The flag is
            // assigned before the script body inside the same function, so the script can already
            // read it when it starts.
            val script = activity.debugScript ?: return
            // With debugLog = true, the page runs
            // "(function(){window.__capsuleDebugLog=true;<script>})()". The result callback is
            // null, so any return value is discarded.
            view.evaluateJavascript("(function(){window.__capsuleDebugLog=$debugLog;$script})()", null)
        }

        @JvmStatic
        fun logAppLink(link: AppLink) {
            // The log is written only when the process-wide config is in debug mode, which
            // startLoad derives from the APK's debuggable flag.
            if (ContainerRuntime.config.debug) {
                Log.i("Capsule", "app link from=${link.from} url=${link.url}")
            }
        }

        /** 下载安装包到 target（先写 .part），按整数百分比更新进度对话框。 */
        @JvmStatic
        suspend fun downloadApk(url: String, target: File, activity: WebContainerActivity) {
            target.parentFile?.mkdirs()
            // The body is written to a ".part" sibling, so update.apk only appears after the whole
            // body has arrived. Any interrupted download leaves no partial target behind.
            val part = File(target.path + ".part")
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.useCaches = false
                // Reading responseCode sends the request. A status outside 2xx becomes an
                // IOException, and the catch block below deletes the part file and rethrows it.
                val code = connection.responseCode
                if (code !in 200..299) throw java.io.IOException("HTTP $code")
                // contentLengthLong is -1 when the server sends no length. In that case percent
                // stays equal to lastPercent, and no progress update is ever posted.
                val total = connection.contentLengthLong
                var done = 0L
                var lastPercent = -1
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            // Cancellation is checked once per buffer read. Cancelling updateJob,
                            // from the dialog's cancel button or from onDestroy, throws
                            // CancellationException here, and the catch block removes the part
                            // file.
                            kotlin.coroutines.coroutineContext.ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Example with total = 1,000,000: after 8,192 bytes, 819,200 /
                            // 1,000,000 gives 0. This differs from the starting -1, so 0% is
                            // posted. After 10,240 bytes the result is 1, and so on up to 100. At
                            // most 101 updates reach the UI thread.
                            val percent = if (total > 0) (done * 100 / total).toInt() else lastPercent
                            if (percent != lastPercent) {
                                lastPercent = percent
                                activity.runOnUiThread(SelfUpdateNotifier(activity, percent))
                            }
                        }
                    }
                }
                // Any earlier update.apk is removed before the rename. If the rename still fails,
                // the thrown IOException sends control to the catch block, which deletes the part
                // file.
                target.delete()
                if (!part.renameTo(target)) throw java.io.IOException("cannot move download to $target")
            } catch (e: Throwable) {
                part.delete()
                throw e
            } finally {
                // The connection is closed on success, on failure and on cancellation alike.
                connection.disconnect()
            }
        }

        @JvmStatic
        fun applyWindowInsets(view: View, insets: Insets) {
            // Only views whose layout params support margins are adjusted. Any other view is left
            // as it is.
            val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            // The margins are compared first, so layoutParams is reassigned, and a new layout
            // requested, only when the insets actually differ from the current margins.
            if (params.leftMargin != insets.left || params.topMargin != insets.top ||
                params.rightMargin != insets.right || params.bottomMargin != insets.bottom
            ) {
                params.setMargins(insets.left, insets.top, insets.right, insets.bottom)
                view.layoutParams = params
            }
        }

        /** 定位资源根目录、暂存并校验热修复包，返回最终生效的 bundle。 */
        @JvmStatic
        fun loadCapsule(application: Application, assetRoot: String): PreparedRuntime {
            // The root is normalised first. For example, " app/ " becomes "app".
            var root = assetRoot.trim().trimEnd('/')
            // The manifest is probed by opening and closing it. Any exception counts as "no
            // manifest".
            val hasManifest = runCatching {
                application.assets.open("$root/manifest.json").close()
                true
            }.getOrDefault(false)
            // 根目录下没有 manifest 时，若只有一个子目录则下沉一级
            if (!hasManifest && !root.contains('/')) {
                val children = runCatching {
                    (application.assets.list(root) ?: emptyArray()).filterNot { it.isBlank() }
                }.getOrDefault(emptyList())
                if (children.size == 1) {
                    root = root + "/" + children.single()
                }
            }
            // A missing SDK script yields null, and injectDebugLog then evaluates nothing.
            val sdkScript = runCatching {
                application.assets.open("sdk/capsule.js").bufferedReader().use { it.readText() }
            }.getOrNull()

            // 外部文件目录里的热修复包先暂存到内部 incoming.bundle
            val externalBundle = application.getExternalFilesDir(null)?.listFiles()?.firstOrNull {
                it.isFile && (it.name == "incoming.bundle" ||
                    it.name.substringAfterLast('/').endsWith("-bundle-signed.zip"))
            }
            if (externalBundle != null) {
                // The file is copied into internal storage before the external copy is deleted.
                // Any failure is only logged, and startup continues with whatever is already
                // staged.
                runCatching {
                    val target = File(File(application.filesDir, "capsule-bundles"), "incoming.bundle")
                    target.parentFile?.mkdirs()
                    externalBundle.copyTo(target, overwrite = true)
                    externalBundle.delete()
                    Log.i("Capsule", "hotfix staged from external files")
                }.exceptionOrNull()?.let {
                    Log.w("Capsule", "hotfix external stage failed: " + it.message)
                }
            }

            // This read is not guarded. A missing manifest throws out of loadCapsule, and
            // startLoad then shows its "missing manifest" error.
            val manifestJson = application.assets.open("$root/manifest.json").bufferedReader().use { it.readText() }
            val manifest = ContainerUtils.parseManifest(manifestJson)
            val applicationId = manifest.applicationId
            val packagedVersionCode = manifest.versionCode
            Log.i(
                "Capsule",
                "packaged assets applicationId=$applicationId version=${manifest.versionName} versionCode=$packagedVersionCode source=apk-assets",
            )
            // Packaged APK assets are the default result. Only the stored-bundle check further
            // down can replace them.
            var bundle = PreparedBundle(manifest, root, "apk-assets", null, emptyMap())
            val bundlesDir = File(application.filesDir, "capsule-bundles")
            // The hotfix step runs whenever a staged incoming.bundle exists, whether it was staged
            // just now or on an earlier launch.
            if (File(bundlesDir, "incoming.bundle").isFile) {
                val packageName = application.packageName
                val incoming = File(bundlesDir, "incoming.bundle")
                val current = File(bundlesDir, "current")
                val result: HotfixResult = if (!incoming.isFile) {
                    HotfixResult(
                        false,
                        "no incoming bundle",
                        BundleKitUtils.readIdentity(bundlesDir),
                        current.takeIf { BundleKitUtils.isBundleDir(it) } ?: current,
                    )
                } else {
                    try {
                        // The bundle is unpacked into a scratch directory that is wiped first, so
                        // leftovers from an earlier failed attempt cannot mix into the new
                        // content.
                        val unpacked = File(bundlesDir, ".incoming-unpacked")
                        unpacked.deleteRecursively()
                        val identity = BundleUnpacker.unpack(incoming, unpacked).identity
                        // An incoming bundle must carry this app's packageName and the packaged
                        // manifest's applicationId. Either mismatch throws, and the catch block
                        // below handles it.
                        if (packageName != identity.packageName) {
                            throw BundleException("packageName mismatch: ${identity.packageName} != $packageName")
                        }
                        if (applicationId != identity.applicationId) {
                            throw BundleException("applicationId mismatch: ${identity.applicationId} != $applicationId")
                        }
                        val installed = BundleKitUtils.readIdentity(bundlesDir)
                        // The floor is the higher of the packaged versionCode and the installed
                        // stored versionCode. Example: packaged 5 and installed 7 give a floor of
                        // 7, so an incoming 7 is rejected and an incoming 8 is accepted.
                        val floor = listOfNotNull(packagedVersionCode, installed?.versionCode).maxOrNull()
                        if (floor != null && identity.versionCode <= floor) {
                            throw BundleException("versionCode ${identity.versionCode} is not higher than $floor")
                        }
                        // 当前版本先备份为 previous，再替换为新解包内容
                        val previous = File(bundlesDir, "previous")
                        // The backup is made only when current holds a valid bundle, so a broken
                        // current never overwrites a good previous.
                        if (BundleKitUtils.isBundleDir(current)) {
                            previous.deleteRecursively()
                            current.copyRecursively(previous)
                        }
                        // current is replaced by the unpacked content. Then the scratch directory,
                        // the staged file and any current.bundle or previous.bundle archives are
                        // removed.
                        current.deleteRecursively()
                        unpacked.copyRecursively(current)
                        unpacked.deleteRecursively()
                        incoming.delete()
                        File(bundlesDir, "current.bundle").delete()
                        File(bundlesDir, "previous.bundle").delete()
                        HotfixResult(true, "applied ${identity.versionName} (${identity.versionCode})", identity, current)
                    } catch (e: Exception) {
                        // The staged file is deleted on any failure. Otherwise onResume, which
                        // reloads whenever incoming.bundle exists, would retry the same rejected
                        // bundle again and again.
                        incoming.delete()
                        File(bundlesDir, ".incoming-unpacked").deleteRecursively()
                        // previous is named as the fallback only when current is not a valid
                        // bundle directory and previous is one.
                        val fallback = if (!BundleKitUtils.isBundleDir(current) &&
                            BundleKitUtils.isBundleDir(File(bundlesDir, "previous"))
                        ) File(bundlesDir, "previous") else current
                        val message = e.message ?: "hotfix verify failed"
                        HotfixResult(false, message, BundleKitUtils.readIdentity(bundlesDir), fallback)
                    }
                }
                // The result is only logged here. The bundle that actually loads is chosen from
                // disk in the next step.
                if (result.applied) {
                    val identity = result.identity
                    Log.i("Capsule", "hotfix applied ${identity?.versionName} (${identity?.versionCode})")
                } else {
                    Log.w("Capsule", "hotfix rejected, keep previous: " + result.message)
                }
            }

            val packageName = application.packageName
            // current is preferred over previous. A directory qualifies only if it has
            // manifest.json and verifyAppDir does not throw for this package name.
            val storedDir = listOf(File(bundlesDir, "current"), File(bundlesDir, "previous")).firstOrNull { dir ->
                File(dir, "manifest.json").isFile &&
                    runCatching { BundleUnpacker.verifyAppDir(dir, packageName, null, 4) }.isSuccess
            }
            if (storedDir != null) {
                val stored = runCatching {
                    BundleKitUtils.loadStoredBundle(storedDir, bundle, application.packageName)
                }.getOrNull()
                if (stored != null) {
                    val storedManifest = stored.manifest
                    // A stored bundle wins only if it has the same applicationId and a strictly
                    // higher versionCode. Example: after an APK update raises the packaged version
                    // to 10, a stored bundle at 8 is ignored and the APK assets load.
                    if (storedManifest.applicationId == applicationId) {
                        val storedVersionCode = storedManifest.versionCode
                        if (storedVersionCode > packagedVersionCode) {
                            bundle = stored
                        } else {
                            Log.w(
                                "Capsule",
                                "stored bundle versionCode $storedVersionCode is not newer than packaged $packagedVersionCode",
                            )
                        }
                    } else {
                        Log.w("Capsule", "stored bundle failed verify, falling back to apk assets")
                    }
                } else {
                    Log.w("Capsule", "stored bundle failed verify, falling back to apk assets")
                }
            }
            // Returns the resolved root, which may be one level deeper than the one passed in, the
            // chosen bundle, and the SDK script or null.
            return PreparedRuntime(root, bundle, sdkScript)
        }
    }

    /**
     * The fields are reset in onCreate. startLoad records how long preparation took, and
     * setupWebView stamps when the WebView started.
     */
    val perfTracker = BundlePerfStats()

    lateinit var webHost: FrameLayout
    lateinit var errorPanel: LinearLayout
    lateinit var errorMessage: TextView
    lateinit var privacyPanel: LinearLayout
    /**
     * Non-null only between setupWebView and teardown. onNewIntent treats null as "page not ready"
     * and queues the link instead.
     */
    var webView: WebView? = null
    var bridgeDispatcher: NativeBridge? = null
    internal var mcpBridge: McpJsBridge? = null
    var webViewHolder: WebViewHolder? = null
    val bridgeState = MediaPicker(this)
    val permissionHelper = PermissionHelper(this)
    var networkMonitor: PageCallbacks? = null
    /**
     * Gates the appShow and appHide events. In this class it is only ever reset, to false, by
     * teardown.
     */
    var hostVisible = false
    /** 最近一次系统窗口 insets，由根布局的 insets 监听写入。 */
    var windowInsets: WindowInsetsCompat? = null
    var viewport: SafeAreaInsets? = null
    var launchConfig: ContainerConfig? = null
    var currentApp: AiAppManifest? = null
    var debugScript: String? = null
    var themeMode: String? = null
    /**
     * Holds a link that arrived before a page existed. setupWebView uses it once and clears it.
     */
    var pendingDeepLink: String? = null
    /**
     * Allows one self-update at a time. It is cancelled by the progress dialog's cancel button and
     * by onDestroy.
     */
    var updateJob: Job? = null
    /**
     * Holds a verified APK while the user is sent to grant install permission. onResume retries
     * the install from it.
     */
    var pendingApk: java.io.File? = null
    var progressDialog: AlertDialog? = null

    /** 下载自更新安装包，完成后拉起安装。 */
    suspend fun selfUpdate(url: String) {
        // The download always goes to the same cache path, so each new download replaces the last
        // one.
        val target = File(File(cacheDir, "updates"), "update.apk")
        showProgress(getString(R.string.self_update_downloading, 0))
        try {
            // The download runs on the IO dispatcher and posts progress back through
            // runOnUiThread. Execution then resumes on lifecycleScope's main thread.
            withContext(Dispatchers.IO) { downloadApk(url, target, this@WebContainerActivity) }
            // The archive's package name and signers are checked before installing. On a mismatch
            // the file is deleted, and the generic failure dialog is shown.
            if (!isOwnPackageArchive(target)) {
                target.delete()
                throw IllegalStateException("update package does not match this app")
            }
            pendingApk = target
            progressDialog?.dismiss()
            progressDialog = null
            installApk(target)
        } catch (e: CancellationException) {
            progressDialog?.dismiss()
            progressDialog = null
            throw e
        } catch (e: Exception) {
            progressDialog?.dismiss()
            progressDialog = null
            if (ContainerRuntime.config.debug) {
                Log.w("Capsule", "self update failed", e)
            }
            // The failure dialog is skipped while the activity is finishing, since its window is
            // going away.
            if (!isFinishing) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.self_update_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            }
        }
    }

    private fun isOwnPackageArchive(file: File): Boolean {
        // On API 28 and above, every content signer of the archive must be a certificate held by
        // this installed package. An empty signer list or missing signing info returns false.
        if (Build.VERSION.SDK_INT >= 28) {
            val archive = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != packageName) return false
            val signers = archive.signingInfo?.apkContentsSigners ?: return false
            return signers.isNotEmpty() && signers.all {
                packageManager.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        }
        // Below API 28, the two full signature sets must be equal. A null on either side, or an
        // empty archive set, returns false.
        @Suppress("DEPRECATION")
        val archive = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != packageName) return false
        @Suppress("DEPRECATION")
        val own = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        @Suppress("DEPRECATION")
        val theirs = archive.signatures
        return own != null && theirs != null && theirs.isNotEmpty() && own.toSet() == theirs.toSet()
    }

    /**
     * A dialog that is already showing only gets its message replaced. Otherwise a new
     * non-cancelable dialog is built, whose cancel button cancels updateJob.
     */
    fun showProgress(message: String) {
        val dialog = progressDialog
        if (dialog != null && dialog.isShowing) {
            dialog.setMessage(message)
            return
        }
        val created = AlertDialog.Builder(this)
            .setTitle(R.string.self_update_title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> updateJob?.cancel() }
            .create()
        created.show()
        progressDialog = created
    }

    fun installApk(file: java.io.File) {
        // Returns silently if the file no longer exists, for example after the cache was cleared.
        if (!file.isFile) return
        // Without install-unknown-apps permission, the file is remembered and this package's
        // settings page is opened. onResume calls installApk again once the permission is granted.
        if (!packageManager.canRequestPackageInstalls()) {
            pendingApk = file
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            return
        }
        pendingApk = null
        // The authority "$packageName.aiapp.files" must match a configured FileProvider. If it
        // does not, getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.aiapp.files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, because file access is not
            // shared otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Performance fields are reset before super.onCreate, so timing starts at the earliest
        // point of creation.
        perfTracker.startTimeMs = SystemClock.elapsedRealtime()
        perfTracker.prepareMs = 0L
        perfTracker.firstPaintMs = -1L
        perfTracker.webViewStartMs = 0L
        perfTracker.applicationId = ""
        perfTracker.source = ""
        perfTracker.firstLoadLogged = false
        perfTracker.errorReported = false
        super.onCreate(savedInstanceState)
        ContainerUtils.enableEdgeToEdge(window)
        setContentView(R.layout.activity_web_container)
        webHost = findViewById(R.id.web_host)
        val pageBackground = getColor(R.color.capsule_page_background)
        findViewById<View>(R.id.container_root).setBackgroundColor(pageBackground)
        // The window background uses the same color as the root view and the WebView, set in
        // setupWebView.
        window.setBackgroundDrawable(ColorDrawable(pageBackground))
        errorPanel = findViewById(R.id.error_panel)
        errorMessage = findViewById(R.id.error_message)
        privacyPanel = findViewById(R.id.privacy_panel)
        findViewById<Button>(R.id.error_retry).setOnClickListener(ClickHandler(0, this))
        // Stores consent for the current app, hides the panel, then builds the page. It returns
        // early when no app is loaded. The !! operators rely on applyBundle setting launchConfig
        // and currentApp together.
        findViewById<Button>(R.id.privacy_agree).setOnClickListener {
            BundleKitUtils.acceptPrivacy(this, currentApp ?: return@setOnClickListener)
            privacyPanel.visibility = View.GONE
            setupWebView(launchConfig!!, currentApp!!)
        }
        findViewById<Button>(R.id.privacy_decline).setOnClickListener { finish() }

        // 根布局接收系统窗口 insets
        val root: View = findViewById(R.id.container_root)
        ViewCompat.setOnApplyWindowInsetsListener(root, MultiCallback(1, this))
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(this))
        // The launch link is taken only on a fresh creation, so an activity recreated from saved
        // state does not replay it.
        if (savedInstanceState == null) {
            pendingDeepLink = intent?.dataString
        }
        startLoad()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // themeChange is emitted only when night mode actually flips relative to the value
        // setupWebView recorded.
        val nextTheme = if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
        if (nextTheme != themeMode) {
            themeMode = nextTheme
            bridgeDispatcher?.emitEvent(mapOf("theme" to nextTheme), "themeChange")
        }
    }

    override fun onDestroy() {
        // The download is cancelled and the dialog dismissed first, so no window leaks, and then
        // every page resource is released.
        updateJob?.cancel()
        progressDialog?.dismiss()
        progressDialog = null
        teardown()
        super.onDestroy()
    }

    /** 低内存时向页面派发 memoryWarning 事件。 */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only levels at or above RUNNING_CRITICAL are forwarded. MODERATE and LOW are ignored,
        // while UI_HIDDEN and higher background levels are also sent, each with its raw level.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            val data = mapOf("level" to level)
            bridgeDispatcher?.emitEvent(data, "memoryWarning")
        }
    }

    // ── 深链跟进：页面未就绪时暂存，就绪后直接在主帧加载 ──
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent means setupWebView's later reads of preview and update extras see
        // the newest launch.
        setIntent(intent)
        val dl = intent.dataString ?: return
        val wv = webView
        val app = currentApp
        // The link is queued until a page exists. A later link overwrites an earlier queued one.
        if (wv == null || app == null) {
            pendingDeepLink = dl
            return
        }
        val defaultUrl = app.entryUrl(ContainerRuntime.config.assetHost)
        // Links that parseAppLink rejects return null and are ignored.
        val link = ContainerUtils.parseAppLink(dl, packageName, defaultUrl) ?: return
        logAppLink(link)
        wv.loadUrl(link.url)
    }

    override fun onPause() {
        // appHide is sent before the WebView is paused, and only when the page is marked visible.
        if (hostVisible) {
            bridgeDispatcher?.emitEvent(emptyMap<String, Any>(), "appHide")
        }
        webViewHolder?.let { holder ->
            holder.keepScreenOn(false)
            val view = holder.target as WebView
            view.onPause()
            view.pauseTimers()
            // Renderer priority is waived while in the background and raised back to IMPORTANT in
            // onResume.
            view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_WAIVED, true)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val bundlesDir = File(filesDir, "capsule-bundles")
        // A hotfix staged while the app was away triggers a full reload. Right after onCreate this
        // is normally false, because loadCapsule deletes incoming.bundle on both success and
        // failure.
        if (File(bundlesDir, "incoming.bundle").isFile) {
            startLoad()
        }
        webViewHolder?.let { holder ->
            val view = holder.target as WebView
            view.onResume()
            view.resumeTimers()
            view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }
        if (hostVisible) {
            bridgeDispatcher?.emitEvent(emptyMap<String, Any>(), "appShow")
        }
        val apk = pendingApk
        // Retries an install that was deferred until the user granted install permission.
        if (apk != null && apk.isFile && packageManager.canRequestPackageInstalls()) {
            installApk(apk)
        }
    }

    // ── WebView 生命周期 ──────────────────────────────────────────────

    /** 按当前配置重建并加载页面；启动、重试与热修复到达时复用同一入口。 */
    fun startLoad() {
        // The panels are hidden and the previous page is torn down, so start, retry and hotfix
        // reloads all begin from an empty host.
        errorPanel.visibility = View.GONE
        privacyPanel.visibility = View.GONE
        teardown()

        // 进程内首次初始化容器配置
        val app = application
        // Runs only for the first load in the process. The debug setting comes from the APK's
        // debuggable flag, and only a debuggable build turns on web contents debugging.
        if (ContainerRuntime.application == null) {
            val debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val config = ContainerConfig(debug = debuggable)
            ContainerRuntime.application = app
            ContainerRuntime.config = config
            if (config.debug) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

        val prepareStartMs = SystemClock.elapsedRealtime()
        try {
            val prepared = loadCapsule(app, ContainerRuntime.config.assetRoot)
            perfTracker.setPrepared(
                SystemClock.elapsedRealtime() - prepareStartMs,
                prepared.bundle.manifest.applicationId,
                prepared.bundle.source,
            )
            debugScript = prepared.script
            // The resolved root is saved, so later loads start from it. A root like "app/v3"
            // already contains '/', so it is not descended again.
            ContainerRuntime.config = ContainerRuntime.config.copy(assetRoot = prepared.assetRoot)
            // The chosen bundle's directory and file hashes are what setupWebView gives to the
            // /aiapp/ path handler.
            ContainerRuntime.config = ContainerRuntime.config.copy(
                localBundleDir = prepared.bundle.dir,
                localFileHashes = prepared.bundle.fileHashes,
            )
            applyBundle(prepared.bundle)
        } catch (e: ContainerStateException) {
            showError(e.message ?: "Bundle 校验失败")
        } catch (e: Exception) {
            showError("缺少 assets/${ContainerRuntime.config.assetRoot}/manifest.json\n${e.message}")
        }
    }

    fun applyBundle(bundle: PreparedBundle) {
        val manifest = bundle.manifest
        // For orientation, "landscape" follows the sensor, "auto" leaves it unspecified, and any
        // other value, including an unknown one, locks portrait.
        val config = ContainerRuntime.config

        // 方向锁定
        requestedOrientation = when (manifest.orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // 沉浸式 / 全屏
        ContainerUtils.enableEdgeToEdge(window)
        // The bars are made transparent, and on API 29 and above their contrast scrim is turned
        // off, so the page draws under them. Fullscreen hides the bars and lets a swipe show them
        // for a moment.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = 0
        window.navigationBarColor = 0
        if (Build.VERSION.SDK_INT >= 29) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        if (manifest.fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }

        // Asks for insets to be sent again, so windowInsets reflects the bars after they were
        // shown or hidden.
        findViewById<View>(R.id.container_root)?.let { ViewCompat.requestApplyInsets(it) }

        // These two are set together because the privacy agree handler reads both of them.
        launchConfig = config
        currentApp = manifest
        // When no consent is stored, it is recorded here, and setupWebView follows directly.
        if (!BundleKitUtils.hasPrivacyConsent(this, manifest)) {
            BundleKitUtils.acceptPrivacy(this, manifest)
        }
        setupWebView(config, manifest)
    }

    /** 创建 WebView、注册桥接与资源拦截，并加载入口页面。 */
    fun setupWebView(config: ContainerConfig, manifest: AiAppManifest) {
        val appContext = applicationContext
        val abilityKey = manifest.abilityKey
        // A refresh starts once per applicationId and abilityKey pair, because add returns false
        // when the key is already present. A blank abilityKey skips the refresh.
        if (!abilityKey.isBlank() &&
            AbilitySecurityManager.loadingKeys.add(AbilitySecurityManager.cacheKey(manifest.applicationId, abilityKey))
        ) {
            // The application context is passed, so the background refresh does not hold this
            // activity.
            val context = appContext.applicationContext
            AbilitySecurityManager.scope.launch { AbilitySecurityManager.refreshAbility(context, manifest) }
        }

        // 埋点 SDK：进程内只初始化一次
        val debug = config.debug
        // Locking on the shared instance and checking started makes this block run once per
        // process. started is set before the work, so a failed setup is not tried again.
        synchronized(Analytics.INSTANCE) {
            if (!Analytics.started) {
                Analytics.started = true
                val app = application
                Analytics.packageName = app.packageName
                runCatching {
                    val prefs = app.getSharedPreferences("capsule_analytics", Context.MODE_PRIVATE)
                    val stored = prefs.getString("fallback_user_unique_id", null)
                    val random: Random = SecureRandom()
                    // A stored id is reused only if it has 15 digits and a non-zero first digit.
                    // For example, "012345678901234" fails the check and a new id is made.
                    val uniqueId = if (stored != null && Pattern.compile("[1-9][0-9]{14}").matcher(stored).matches()) {
                        stored
                    } else {
                        // 15 位数字，首位非 0
                        val builder = StringBuilder(15)
                        // nextInt(9) + 1 gives a first digit from 1 to 9, followed by 14 digits
                        // from 0 to 9. The result always matches the pattern above, so later
                        // launches reuse it.
                        builder.append(random.nextInt(9) + 1)
                        for (i in 0 until 14) {
                            builder.append(random.nextInt(10))
                        }
                        builder.toString()
                    }
                    Analytics.userUniqueId = uniqueId
                    // Preferences are written only when the id changed.
                    if (stored != uniqueId) {
                        prefs.edit().putString("fallback_user_unique_id", Analytics.userUniqueId).apply()
                    }
                    val initConfig = com.bytedance.applog.e()
                    initConfig.f = androidx.appcompat.widget.w.e()
                    initConfig.i = Analytics.userUniqueId
                    initConfig.c = false
                    initConfig.h = debug
                    val appLog = com.bytedance.applog.a.a
                    appLog.s = true
                    com.bytedance.applog.a.a(app, initConfig, this)
                    appLog.s(Analytics.userUniqueId)
                    appLog.q("package_name", Analytics.packageName)
                    if (!appLog.d("start") && !appLog.p) {
                        appLog.p = true
                        val engine = appLog.m
                        if (!engine.p) {
                            engine.p = true
                            val loader = engine.h
                            val store = loader.c
                            if (!store.a("oaid")) {
                                BundleKitUtils.initOaid(loader.b)
                            }
                            engine.n.sendEmptyMessage(1)
                        }
                    }
                    // initialized becomes true only if every step above succeeded. Any exception
                    // is logged, and started stays true.
                    Analytics.initialized = true
                    if (debug) {
                        Log.d(
                            "Capsule/Analytics",
                            "RangersAppLog started, appId=YOUR_APP_ID channel=demo_channel package=" + Analytics.packageName,
                        )
                    }
                }.exceptionOrNull()?.let { Log.w("Capsule/Analytics", "analytics init failed", it) }
            }
        }

        // 调试包允许用预览地址或 manifest 的开发服务器地址替换入口
        val entryOverride: String? = if (config.debug) {
            // A preview URL is used only if it has an origin; otherwise the manifest's
            // debugUrl, which may be null, is used instead.
            intent?.getStringExtra("com.zenlavan.container.extra.PREVIEW_URL")
                ?.takeIf { BundleKitUtils.originOf(it) != null }
                ?: manifest.debugUrl
        } else {
            null
        }
        // devOrigin is null when there is no override. Otherwise it is allowed by the chrome
        // client and the media handler, and it turns on mixed-content compatibility.
        val devOrigin = entryOverride?.let { BundleKitUtils.originOf(it) }
        // A blank manifest CSP counts as missing, so DEFAULT_CSP applies.
        val csp = manifest.csp?.takeIf { !it.isBlank() } ?: DEFAULT_CSP

        // Requests to the asset host are routed by path prefix: /aiapp/ serves bundle files with
        // the CSP, /sdk/ serves the SDK, and /media/ serves media. ContainerWebViewClient uses
        // this loader.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(config.assetHost)
            .addPathHandler(
                "/aiapp/",
                PermissionAssetHandler(this, config.assetRoot, config.localBundleDir, config.localFileHashes, csp),
            )
            .addPathHandler("/sdk/", SdkPathHandler(26, this))
            .addPathHandler("/media/", WebViewHolder(this, devOrigin, 5, false))
            .build()

        // A new WebView is created on every load, and teardown destroys it.
        val view = WebView(this)
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        view.isHapticFeedbackEnabled = true
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        val userAgent = settings.userAgentString
        // Example: applicationId "demo" at version 1.2.0 gives "Capsule/1.1.0 App/demo/1.2.0 "
        // followed by the default user agent.
        settings.userAgentString = "Capsule/1.1.0 App/${manifest.applicationId}/${manifest.versionName} $userAgent"
        // File and content URL access are off. Local files reach the page only through the asset
        // loader's https host.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        // Mixed content is never allowed, except that it is relaxed further down when a dev origin
        // is in use.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.mediaPlaybackRequiresUserGesture = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setGeolocationEnabled(false)
        settings.setSupportMultipleWindows(false)
        settings.offscreenPreRaster = true
        // Safe Browsing is turned off only for debug configs.
        val safeBrowsing = !debug
        settings.safeBrowsingEnabled = safeBrowsing
        settings.safeBrowsingEnabled = safeBrowsing
        // Forced darkening is turned off where supported. The page learns the theme through
        // themeChange events instead.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(view.settings, WebSettingsCompat.FORCE_DARK_OFF)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Cookies are accepted, but third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)

        webView = view
        val holder = WebViewHolder(this, view, 4, false)
        webViewHolder = holder
        val bridgeEnv = BridgeContext(
            this,
            view,
            manifest,
            config,
            PermissionAssetHandler(this, permissionHelper, manifest),
            holder,
            bridgeState,
            ValueSupplier(0, this),
        )
        val bridge = NativeBridge(bridgeEnv)
        bridgeDispatcher = bridge
        // These listeners are process-wide and are replaced on each setup. teardown clears the
        // Bluetooth listener only when no app is still active.
        BluetoothApis.stateListener = DispatchFunction(0, bridge)
        MediaHelper.getHelper(this).listener = ToolActionFunction(bridge, config, 0)
        themeMode = if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"

        // 网络状态监听：先注销旧的再注册新的
        networkMonitor?.let {
            // Any earlier network callback is unregistered before the new one is registered.
            // Failures on either side are ignored.
            runCatching {
                (it.connectivityManager as ConnectivityManager).unregisterNetworkCallback(it.callback as NetworkCallback)
            }
        }
        val monitor = PageCallbacks(this, StateFunction(0, bridge))
        runCatching {
            (monitor.connectivityManager as ConnectivityManager).registerDefaultNetworkCallback(monitor.callback as NetworkCallback)
        }
        // The current network status is sent at once, so the page does not have to wait for the
        // first callback.
        monitor.notifyNetworkStatus()
        networkMonitor = monitor

        // The page sees two interfaces, CapsuleBridge and AbilityMcp. teardown removes both of
        // them.
        view.addJavascriptInterface(JsBridge(bridge), "CapsuleBridge")
        val mcp = McpJsBridge(this, view, lifecycleScope, manifest.abilityKey, PermissionHelper(this, manifest))
        mcpBridge = mcp
        view.addJavascriptInterface(mcp, "AbilityMcp")
        if (devOrigin != null) {
            // Compatibility mode lets a dev origin, such as a plain-http dev server, load
            // alongside https content.
            view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        val host = config.assetHost
        val entryUrl = manifest.entryUrl(host)
        val pageCallbacks = PageCallbacks(this, view, manifest, bridge)
        view.webViewClient = ContainerWebViewClient(this, assetLoader, host, entryUrl, config.debug, pageCallbacks, devOrigin)
        val allowedOrigins = buildSet {
            add("https://" + config.assetHost)
            if (devOrigin != null) {
                add(devOrigin)
            }
        }
        view.webChromeClient = ContainerChromeClient(
            config.debug,
            allowedOrigins,
            manifest.permissions,
            lifecycleScope,
        ) { resources, reason -> bridgeEnv.requestPermissions(resources, reason) }
        view.setBackgroundColor(getColor(R.color.capsule_page_background))
        // A width and height of -1 mean MATCH_PARENT, so the WebView fills the host.
        webHost.addView(view, FrameLayout.LayoutParams(-1, -1))
        perfTracker.webViewStartMs = SystemClock.elapsedRealtime()
        // pauseTimers affects every WebView in the process, so the timers are resumed here in case
        // an earlier onPause left them paused.
        view.onResume()
        view.resumeTimers()

        val defaultUrl = manifest.entryUrl(config.assetHost)
        val deepLink = pendingDeepLink
        var link: AppLink? = null
        // The deep link is used once. The URL chosen is the parsed deep link first, then the debug
        // override, then the manifest entry URL.
        if (deepLink != null) {
            pendingDeepLink = null
            link = ContainerUtils.parseAppLink(deepLink, packageName, defaultUrl)
            if (link != null) {
                logAppLink(link)
            }
        }
        view.loadUrl(link?.url ?: entryOverride ?: defaultUrl)

        // 启动参数带有更高版本号的安装包地址时，后台下载并安装
        val downloadUrl = BundleKitUtils.sanitizeDownloadUrl(
            intent?.getStringExtra("com.zenlavan.container.extra.UPDATE_DOWNLOAD_URL"),
        )
        // The update step is skipped when no URL is given or sanitizeDownloadUrl rejects it.
        if (downloadUrl != null) {
            val extras = intent?.extras
            // The version extra may be stored as a Long or an Int. For an Int 42, getLong finds
            // the wrong type and returns -1, so getInt then yields 42. Negative values count as
            // absent.
            val targetVersion: Long? =
                if (extras != null && extras.containsKey("com.zenlavan.container.extra.UPDATE_VERSION_CODE")) {
                    val asLong = extras.getLong("com.zenlavan.container.extra.UPDATE_VERSION_CODE", -1L)
                    if (asLong >= 0L) {
                        asLong
                    } else {
                        extras.getInt("com.zenlavan.container.extra.UPDATE_VERSION_CODE", -1).toLong().takeIf { it >= 0L }
                    }
                } else {
                    null
                }
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // On API 28 and above, longVersionCode also includes the major version bits.
            val installedVersion = if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            // A download starts only for a strictly newer version, and only when no update job is
            // still active.
            if (targetVersion != null && targetVersion > installedVersion) {
                val job = updateJob
                if (job == null || !job.isActive) {
                    updateJob = lifecycleScope.launch { selfUpdate(downloadUrl) }
                }
            }
        }
    }

    /** 组装当前安全区与屏幕尺寸（dp）。 */
    fun buildViewport(): SafeAreaInsets {
        // Status bars, navigation bars and the display cutout are combined, so each side takes the
        // largest of them.
        val bars = windowInsets?.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        val density = resources.displayMetrics.density
        // 24dp is used for the top only, and only before any insets have arrived. The other sides
        // fall back to 0.
        val fallbackTopBarPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            24f,
            resources.displayMetrics,
        ).toInt()
        // Pixels are divided by density and truncated. Example at density 2.75: a top inset of
        // 96px gives 34, and a width of 1080px gives 392.
        return SafeAreaInsets(
            ((bars?.top ?: fallbackTopBarPx) / density).toInt(),
            ((bars?.bottom ?: 0) / density).toInt(),
            ((bars?.left ?: 0) / density).toInt(),
            ((bars?.right ?: 0) / density).toInt(),
            (resources.displayMetrics.widthPixels / density).toInt(),
            (resources.displayMetrics.heightPixels / density).toInt(),
            density,
        )
    }

    /** 释放当前页面持有的监听、录音、蓝牙会话、桥接与 WebView。 */
    fun teardown() {
        // Every step checks for null first, so a second call, or a call with no page, does nothing
        // harmful. webHost must already be assigned.
        networkMonitor?.let {
            runCatching {
                (it.connectivityManager as ConnectivityManager).unregisterNetworkCallback(it.callback as NetworkCallback)
            }
        }
        networkMonitor = null
        // The recorder's listeners are cleared first, so stop and release raise no callbacks. stop
        // is skipped if the recorder already stopped itself. Exceptions are swallowed, and the
        // unfinished output file is deleted.
        MediaHelper.recorder?.let { recorder ->
            recorder.listener = null
            recorder.mediaRecorder?.setOnInfoListener(null)
            recorder.mediaRecorder?.setOnErrorListener(null)
            val mediaRecorder = recorder.mediaRecorder
            if (mediaRecorder != null) {
                recorder.mediaRecorder = null
                try {
                    if (!recorder.autoStopped) {
                        mediaRecorder.stop()
                    }
                } catch (e: RuntimeException) {
                }
                try {
                    mediaRecorder.release()
                } catch (e: Exception) {
                }
                recorder.clearTimer()
                recorder.outputFile?.delete()
                recorder.outputFile = null
            }
        }
        MediaHelper.recorder = null
        bridgeState.pendingVideo = null
        // Only the current app's Bluetooth state is released. Its pending GATT operations are
        // rejected with 10006 and its connections are closed.
        currentApp?.let { app ->
            val appId = app.applicationId
            BluetoothApis.receiverContext?.let { BluetoothApis.clearBluetooth(it, appId) }
            // Matching entries are copied into a list before removal, so the maps are not changed
            // while they are being iterated.
            val gattEntries = BluetoothApis.gattConnections.entries.filter { it.value.applicationId == appId }
            for ((key, connection) in gattEntries) {
                connection.timeoutTask?.let { BluetoothApis.handler.removeCallbacks(it) }
                BluetoothApis.rejectPending(10006, connection, "no connection")
                connection.gatt?.disconnect()
                connection.gatt?.close()
                BluetoothApis.gattConnections.remove(key)
            }
            val pairEntries = BluetoothApis.pairRequests.entries.filter { it.value.applicationId == appId }
            for ((key, request) in pairEntries) {
                request.timeoutTask?.let { BluetoothApis.handler.removeCallbacks(it) }
                // The entry is removed only if the key still maps to this request. The caller's
                // deferred is then failed with 10006.
                BluetoothApis.pairRequests.remove(key, request)
                request.deferred.completeExceptionally(ErrorCodeException(10006, "no connection"))
            }
            BluetoothApis.activeApps.remove(appId)
            BluetoothApis.appSessions.remove(appId)
            // The shared receiver and listener are dropped only when no other app still holds a
            // Bluetooth session.
            if (BluetoothApis.activeApps.isEmpty()) {
                BluetoothApis.stateListener = null
                BluetoothApis.receiverContext?.let { runCatching { it.unregisterReceiver(BluetoothApis.receiver) } }
                BluetoothApis.receiverContext = null
            }
        }
        bridgeDispatcher?.job?.cancel()
        bridgeDispatcher = null
        // The MCP bridge's activity references are cleared, its scope is cancelled, its prompter
        // is disposed and any dialog is dismissed, and its JS interface is removed.
        mcpBridge?.let { mcp ->
            mcp.permissionHelper = null
            mcp.activity = null
            mcp.scope.cancel()
            val prompter = mcp.recoveryPrompter
            prompter.disposed = true
            prompter.pending.clear()
            prompter.activity.lifecycle.removeObserver(prompter)
            prompter.dialog?.dismiss()
            prompter.dialog = null
            prompter.current = null
            mcp.webView.removeJavascriptInterface("AbilityMcp")
        }
        mcpBridge = null
        // The file caches are shared, so stale entries from this page would otherwise outlive it.
        localFileCache.clear()
        contentUriCache.clear()
        // The view is resumed, stopped and blanked, then detached from its parent, stripped of its
        // interface and chrome client, and destroyed.
        webViewHolder?.let { holder ->
            holder.keepScreenOn(false)
            val view = holder.target as WebView
            view.onResume()
            view.resumeTimers()
            view.stopLoading()
            view.loadUrl("about:blank")
            (view.parent as? ViewGroup)?.removeView(view)
            view.removeJavascriptInterface("CapsuleBridge")
            view.webChromeClient = null
            view.destroy()
        }
        webViewHolder = null
        webView = null
        // The host is cleared even if the view was not detached above.
        webHost.removeAllViews()
        hostVisible = false
        viewport = null
    }

    /**
     * Only shows the message. startLoad has already torn the page down, and the retry button
     * starts a fresh load.
     */
    fun showError(message: String) {
        errorPanel.visibility = View.VISIBLE
        errorMessage.text = message
    }
}
