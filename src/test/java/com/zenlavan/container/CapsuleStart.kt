/*
 * Interactive harness run as a JUnit test. It starts the ability host and a records server, points
 * the container config at the records server, launches the activity, then reads standard input
 * until it ends. Each line is dispatched on its first word, after which the looper is settled.
 * report then prints only what is new since the last call, using counts of scripts, URLs, toasts
 * and dialogs already printed.
 */
package com.zenlavan.container

import android.app.Application
import android.webkit.JavascriptInterface
import android.widget.TextView
import com.zennenix.ability.host.AbilityHost
import com.zenlavan.stub.records.AbilityRecordsServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches WebContainerActivity as Android would, with the packaged capsule and the stand-ins, then reads
 * page calls from standard input, one a line, and prints what the app sends back:
 * `CapsuleBridge.invoke <api> <json> <id>`, `CapsuleBridge.notify <api> <json>`, `AbilityMcp.<method> <args...>`,
 * `GET <url>`, `tap <button text>`. Run: bash start.sh
 */
@RunWith(RobolectricTestRunner::class)
class CapsuleStart {
    /**
     * Counts of items already printed, so each report shows only the new tail.
     */
    private var scripts = 0
    private var urls = 0
    private var toasts = 0
    private var dialogs = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The stand-ins, as the device would run them: the ability host publishes its port and nonce in the app's
        // prefs, and the app is pointed at the records server through its config.
        AbilityHost.start(app)
        val records = File(app.cacheDir, "ability_records.json")
        // The packaged records resource is copied into the cache directory and the server is given
        // that copy.
        records.writeText(javaClass.getResource("/ability_records.json")!!.readText())
        val port = AbilityRecordsServer(records).start()
        ContainerRuntime.application = app
        // copy keeps the rest of the config and replaces only the records URL.
        ContainerRuntime.config = ContainerRuntime.config.copy(abilitySecurityUrl = "http://127.0.0.1:$port/records")
        println("ability host on 127.0.0.1:${AbilityHost.server?.port()}, records server on 127.0.0.1:$port")
        val activity = TestCapsule.start().get()
        report(app, activity)
        val input = System.`in`.bufferedReader()
        // readLine returns null at end of input, which ends the test; blank lines are skipped.
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            // A failing line prints its error and the loop goes on to the next one.
            runCatching { run(line, activity) }.onFailure { println("error: $it") }
            report(app, activity)
        }
    }

    private fun run(line: String, activity: WebContainerActivity) {
        val words = line.split(Regex("\\s+"))
        when {
            // The last word is the callback id and the words between it and the api name are
            // rejoined with single spaces as the JSON, e.g. invoke getInfo {"a": 1} 7 gives JSON
            // {"a": 1} and id 7.
            words[0] == "CapsuleBridge.invoke" ->
                TestCapsule.invoke(activity, words[1], words.subList(2, words.size - 1).joinToString(" "), words.last())
            // notify takes no id, so every word after the api name is JSON.
            words[0] == "CapsuleBridge.notify" ->
                TestCapsule.notify(activity, words[1], words.drop(2).joinToString(" "))
            words[0].startsWith("AbilityMcp.") -> {
                val target = TestCapsule.web(activity).getJavascriptInterface("AbilityMcp")
                val args = words.drop(1)
                // Methods are matched by name, argument count and the JavascriptInterface
                // annotation only.
                val method = target.javaClass.methods.first {
                    it.name == words[0].removePrefix("AbilityMcp.") && it.parameterCount == args.size &&
                        it.isAnnotationPresent(JavascriptInterface::class.java)
                }
                // Each word is converted to the parameter's primitive type, e.g. "5" to 5 for an
                // Int; any other type gets the word as a String.
                val values = method.parameterTypes.zip(args).map { (type, arg) ->
                    when (type) {
                        Int::class.javaPrimitiveType -> arg.toInt()
                        Long::class.javaPrimitiveType -> arg.toLong()
                        Boolean::class.javaPrimitiveType -> arg.toBoolean()
                        Double::class.javaPrimitiveType -> arg.toDouble()
                        else -> arg
                    }
                }
                method.invoke(target, *values.toTypedArray())?.let { println("returned: $it") }
                // Waits, up to the 3000 limit, for a script beyond those already printed, which is
                // how the answer reaches the page.
                TestCapsule.settle(3000) { TestCapsule.web(activity).scripts.size > scripts }
            }
            words[0] == "GET" -> {
                val response = TestCapsule.get(activity, words[1])
                // A null response means the request was not intercepted.
                if (response == null) println("not intercepted: the WebView loads it itself")
                else {
                    println("status: ${response.statusCode} ${response.reasonPhrase} ${response.mimeType ?: ""}")
                    response.responseHeaders?.forEach { (k, v) -> println("header: $k: $v") }
                    // The body is cut to its first 400 characters.
                    println("body: " + (response.data?.use { String(it.readBytes()) } ?: "").take(400))
                }
            }
            // tap takes the rest of the line, so button text may contain spaces.
            words[0] == "tap" -> if (!TestCapsule.tap(line.removePrefix("tap").trim())) println("no such button")
            else -> println("unknown line")
        }
        // Settling after every line lets posted work run before report looks.
        TestCapsule.settle()
    }

    private fun report(app: Application, activity: WebContainerActivity) {
        val web = TestCapsule.web(activity)
        web.scripts.drop(scripts).forEach { println("script: ${it.take(600)}") }
        scripts = web.scripts.size
        web.urls.drop(urls).forEach { println("loaded: $it") }
        urls = web.urls.size
        val shown = shadowOf(app).shownToasts
        // Only the latest toast's text is printed, even when several appeared since the last
        // report.
        if (shown.size > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = shown.size
        ShadowDialog.getShownDialogs().drop(dialogs).forEach { dialog ->
            val texts = mutableListOf<String>()
            // Walks the dialog's views depth-first and gathers every visible, non-blank text.
            fun collect(view: android.view.View) {
                if (view is TextView && view.isShown && view.text.isNotBlank()) texts.add(view.text.toString())
                if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
            dialog.window?.decorView?.let { collect(it) }
            println("dialog: " + texts.joinToString(" | "))
        }
        dialogs = ShadowDialog.getShownDialogs().size
        // nextStartedActivity removes each intent it returns, so this drains all started
        // activities and then stops at null.
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("activity started: $started")
        }
    }
}
