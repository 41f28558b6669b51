package com.zenlavan.container.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.bridge.NativeBridge
import com.zenlavan.container.perf.BundlePerfStats
import com.zenlavan.container.runtime.AiAppManifest
import java.net.URI
import java.util.Collections
import java.util.Locale
import com.zenlavan.container.PageCallbacks

class ContainerWebViewClient(
    private val context: Context,
    private val assetLoader: WebViewAssetLoader,
    private val host: String,
    private val entryUrl: String,
    private val debug: Boolean,
    private val callbacks: WebCallbacks,
    private val previewOrigin: String? = null,
) : WebViewClient() {

    /** True once the current page's main-frame request has failed; reset when a page starts. */
    private var mainFrameFailed = false

    /** The last local URL reissued by [reloadLocal], so the same URL isn't reissued again. */
    private var localReloadUrl: String? = null

    private fun reloadLocal(view: WebView, localUrl: String): Boolean {
        // Refusing the URL that was last reissued keeps a local URL that keeps failing from
        // reloading in a loop.
        if (localReloadUrl == localUrl) return false
        localReloadUrl = localUrl
        // The load is posted so it runs after the current WebView callback returns.
        view.post { view.loadUrl(localUrl) }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // A clean load of a local URL ends the current reload attempt.
        if (!mainFrameFailed &&
            BundleKitUtils.pickUrlByPath(url, host, "https://$host/") != null
        ) {
            // Clearing this lets a later failure of the same URL be reissued again.
            localReloadUrl = null
        }
        val callbacks = this.callbacks as PageCallbacks
        // about: pages get no debug log, viewport or appShow event.
        if (!url.startsWith("about:")) {
            val activity = callbacks.context as WebContainerActivity
            WebContainerActivity.injectDebugLog(
                activity,
                callbacks.target as WebView,
                (callbacks.manifest as AiAppManifest).debugLog,
            )
            val viewport = activity.buildViewport().also { activity.viewport = it }
            val bridge = callbacks.callback as NativeBridge
            bridge.injectSafeAreaVars(viewport)
            bridge.emitEvent(Collections.singletonMap("safeArea", with(NativeBridge) { viewport.toMap() }), "appShow")
            // Timings and reportFullyDrawn run only on a load that finds hostVisible false.
            if (!activity.hostVisible) {
                activity.hostVisible = true
                // Launch timings are logged once, on the first finished load.
                activity.perfTracker.takeIf { !it.firstLoadLogged }?.let { perf ->
                    perf.firstLoadLogged = true
                    val now = SystemClock.elapsedRealtime()
                    // All timings use elapsedRealtime. For example, a process start at 1000 and
                    // now at 3500 gives icon_to_home_ms=2500.
                    val nativeCreateMs = now - Process.getStartElapsedRealtime()
                    // -1 marks a start time that was never recorded.
                    val activityMs = if (perf.startTimeMs > 0) now - perf.startTimeMs else -1L
                    val retryMs = if (perf.fromCache && perf.retryClickMs > 0) now - perf.retryClickMs else -1L
                    val capsuleMs = if (perf.webViewStartMs > 0) now - perf.webViewStartMs else -1L
                    // A non-positive instanceCounter yields -1.
                    val appCreateMs = BundlePerfStats.instanceCounter
                        .takeIf { it > 0L }
                        ?.let { it - Process.getStartElapsedRealtime() } ?: -1L
                    Log.i("Capsule", "home_loaded " +
                        "applicationId=${perf.applicationId} " +
                        "source=${perf.source} retry=${perf.fromCache} " +
                        "icon_to_home_ms=$nativeCreateMs " +
                        "activity_to_home_ms=$activityMs " +
                        "retry_to_home_ms=$retryMs " +
                        "app_create_ms=$appCreateMs " +
                        "bundle_prepare_ms=${perf.prepareMs} " +
                        "webview_ms=$capsuleMs")
                }
                activity.reportFullyDrawn()
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The flag is reset per page, so an earlier failure does not block clearing
        // localReloadUrl.
        mainFrameFailed = false
        val callbacks = this.callbacks as PageCallbacks
        WebContainerActivity.injectDebugLog(
            callbacks.context as WebContainerActivity,
            callbacks.target as WebView,
            (callbacks.manifest as AiAppManifest).debugLog,
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Main-frame navigations that map onto the fixed host are reissued as local loads.
        val localUrl = BundleKitUtils.pickUrlByPath(url, host, entryUrl)
        if (request.isForMainFrame && localUrl != null) {
            if (debug) Log.i("Capsule", "local navigation $url -> $localUrl")
            reloadLocal(view, localUrl)
            // The original navigation is consumed even when reloadLocal declines a repeat.
            return true
        }
        if (url.startsWith("about:blank") || url.startsWith("https://$host/") || url == "https://$host") {
            return false
        }
        // An https URL on the same site as the fixed host stays in the WebView.
        val uri = runCatching { URI(url) }.getOrNull()
        // URLs that are not https or cannot be parsed are never same-site. Both sites must also
        // resolve.
        val sameSite = if (uri != null && uri.scheme?.lowercase(Locale.ROOT) == "https") {
            val otherHost = uri.host?.takeIf { it.isNotBlank() }
            val hostSite = BundleKitUtils.siteOf(host)
            val otherSite = otherHost?.let { BundleKitUtils.siteOf(it) }
            otherHost != null && hostSite != null && otherSite != null && hostSite == otherSite
        } else {
            false
        }
        if (sameSite) return false
        // The preview origin stays in the WebView too, when the URL matches it up to a path boundary.
        val preview = previewOrigin?.takeIf { it.isNotBlank() }
        if (preview != null && url.startsWith(preview)) {
            if (url.length == preview.length) return false
            val next = url[preview.length]
            if (next == '/' || next == '?' || next == '#') return false
        }
        // Anything else opens outside the app.
        try {
            val context = view.context
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // startActivity needs NEW_TASK when called outside an Activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // A missing handler is mapped onto the same catch as a bad Uri. In either case the
                // navigation is still consumed.
                throw IllegalArgumentException("no app for url")
            }
        } catch (e: IllegalArgumentException) {
            if (debug) Log.w("Capsule", "external launch failed: $url")
        }
        return true
    }

    // Media paths on the fixed host are served by the media handler; everything else goes
    // through the asset loader.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Remap a fixed-host page URL onto the locally served entry before the asset handler runs.
        val requestUrl = request.url.toString()
        val internalUrl = BundleKitUtils.pickUrlByPath(requestUrl, host, entryUrl) ?: requestUrl
        val uri = if (internalUrl == requestUrl) request.url else Uri.parse(internalUrl)
        val path = uri.path.orEmpty()
        if (uri.host == host && path.startsWith("/media/")) {
            val headers = request.requestHeaders
            // Header-name case varies, so both spellings are checked.
            val range = headers["Range"] ?: headers["range"]
            return serveMediaRequest(context, path, range, previewOrigin)
        }
        // A null result lets the WebView fetch the URL itself.
        return assetLoader.shouldInterceptRequest(uri)
    }

    /**
     * On a main-frame failure: a host-lookup error on a local URL reissues that URL once; a
     * repeated failure of an already reissued local URL stays silent; anything else is shown.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        super.onReceivedError(view, request, error)
        // Subresource errors are ignored.
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        val url = request.url.toString()
        val localUrl = BundleKitUtils.pickUrlByPath(url, host, entryUrl)
        // The order matters. The retry is tried first, and reloadLocal only returns true for a URL
        // it has not reissued yet.
        if (localUrl != null && error.errorCode == WebViewClient.ERROR_HOST_LOOKUP && reloadLocal(view, localUrl)) return
        // A non-lookup failure of the URL that was just reissued stays silent. A second
        // host-lookup failure of that same URL is shown, because reloadLocal refuses to reissue it
        // and this check excludes lookup errors.
        if (localUrl != null && localReloadUrl == localUrl && error.errorCode != WebViewClient.ERROR_HOST_LOOKUP) return
        val callbacks = this.callbacks as PageCallbacks
        (callbacks.context as WebContainerActivity).showError("${error.errorCode}: ${error.description}")
    }

    companion object {
        @JvmStatic
        fun loadLocalUrl(view: WebView, url: String) = view.loadUrl(url)
    }
}
