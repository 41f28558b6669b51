/*
 * Runs WebContainerActivity under Robolectric and acts as its page. A shadow WebView records every
 * script and URL. TestCapsule starts the activity, drives the main looper, calls the page's
 * JavaScript interfaces and reads the recorded callback scripts back as JSON. answer, events and
 * invoke all parse those scripts by cutting the window.capsule.__nativeCallback( prefix, so they
 * depend on the WebView's shadow being RecordingWebView. withHttpsServer adds a local TLS server
 * whose certificate the JVM's HttpsURLConnection trusts only while its block runs.
 */
package com.zenlavan.container

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zenlavan.container.bridge.JsBridge
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Records every script and URL the app hands its WebView (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Copy-on-write lists let the test iterate them while further scripts are still being added,
     * without a ConcurrentModificationException.
     */
    val scripts: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    val urls: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    /** ShadowWebView's loadUrl(url) comes here too. */
    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        urls.add(url)
        super.loadUrl(url, headers)
    }
}

/** Starts the activity as Android would and talks to it as its page does. */
object TestCapsule {
    /**
     * Each message is this text, then one JSON object, then a single closing parenthesis;
     * messages() cuts off both ends.
     */
    private const val CALLBACK = "window.capsule&&window.capsule.__nativeCallback("

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<WebContainerActivity> {
        // FileProvider caches its roots per authority for the process; each test has its own data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // setup() carries the activity through create, start and resume. settle() then lets work
        // posted during startup finish before the test inspects anything.
        return Robolectric.buildActivity(WebContainerActivity::class.java, intent).setup().also { settle() }
    }

    fun web(activity: WebContainerActivity): RecordingWebView = Shadow.extract(activity.webView)

    /** Runs the main looper until [done] holds or [millis] pass, letting background work post back. */
    fun settle(millis: Long = 300, done: () -> Boolean = { false }) {
        // The loop idles before it checks done, so queued main-thread work runs at least once.
        // With the default done, the loop always runs the full 300 ms.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The sleep gives background threads time to post their results back to the main
            // looper.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Messages the app sent to window.capsule.__nativeCallback, in order. */
    fun messages(activity: WebContainerActivity): List<JSONObject> =
        web(activity).scripts.filter { it.startsWith(CALLBACK) }.map { JSONObject(it.substring(CALLBACK.length, it.length - 1)) }

    /**
     * Takes the newest match, so a reused id returns its latest answer; null when none has
     * arrived.
     */
    fun answer(activity: WebContainerActivity, id: String): JSONObject? = messages(activity).lastOrNull { it.optString("id") == id }

    fun events(activity: WebContainerActivity, channel: String): List<JSONObject> =
        messages(activity).filter { it.optString("channel") == channel }

    /** CapsuleBridge.invoke as the page calls it; waits up to [millis] for the answer. */
    fun invoke(activity: WebContainerActivity, api: String, params: String = "{}", id: String = api, millis: Long = 5000): JSONObject? {
        // Earlier answers under the same id are counted so that only a new message ends the wait.
        // On timeout the result is the older answer, or null.
        val before = messages(activity).count { it.optString("id") == id }
        (web(activity).getJavascriptInterface("CapsuleBridge") as JsBridge).invoke(api, params, id)
        settle(millis) { messages(activity).count { it.optString("id") == id } > before }
        return answer(activity, id)
    }

    /**
     * No id and no reply, so it only settles for the default 300 ms.
     */
    fun notify(activity: WebContainerActivity, api: String, params: String = "{}") {
        (web(activity).getJavascriptInterface("CapsuleBridge") as JsBridge).notify(api, params)
        settle()
    }

    /** A request for [url] through the activity's WebViewClient, as the WebView makes it. */
    fun get(activity: WebContainerActivity, url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        web(activity).webViewClient.shouldInterceptRequest(activity.webView, object : WebResourceRequest {
            // Poses as a main-frame GET with no gesture and no redirect; only the URL and headers
            // vary.
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = headers
        })

    /** Taps the button with [text] in the dialog on top; false when there is none. */
    fun tap(text: String, dialog: Dialog? = ShadowDialog.getLatestDialog()): Boolean {
        // A missing dialog, window or matching button returns false without clicking.
        val button = dialog?.window?.decorView?.let { find(it, text) } ?: return false
        button.performClick()
        settle()
        return true
    }

    private fun find(view: View, text: String): View? {
        // Depth-first search for an exact text match among shown views only, so hidden views with
        // the same label are skipped.
        if (view is TextView && view.isShown && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Runs [block] with the base URL of an HTTPS server on 127.0.0.1 that [handler] answers, its self-signed
     * certificate trusted by this JVM's HTTPS connections until [block] returns.
     */
    fun <T> withHttpsServer(handler: HttpHandler, block: (base: String) -> T): T {
        // Reserves a unique path and deletes the file, because keytool has to create the keystore
        // itself and will not write into an empty existing file.
        val store = File.createTempFile("tls", ".p12").apply { delete() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "t", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret", "-keypass", "secret",
        ).start().waitFor()
        // The same store supplies both the key and the trust anchors, so clients using this
        // context trust exactly this one certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        store.delete()
        val tls = SSLContext.getInstance("TLS")
        tls.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        // Port 0 lets the system choose a free port, which block reads through
        // server.address.port. Every path goes to handler.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/", handler)
            start()
        }
        // Saves the JVM-wide default so finally can restore it even if block throws. Until then,
        // every HttpsURLConnection in the process trusts only this server.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            return block("https://127.0.0.1:${server.address.port}")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            server.stop(0)
        }
    }
}
