/*
 * Runs one of five actions chosen by an integer kind: evaluating JavaScript in a bridge's WebView,
 * timing out a pending BLE connection, writing a log line to file, loading a local URL, or
 * evaluating JavaScript through an MCP bridge. Each branch casts target and payload to the types
 * it needs, so a mismatched pair throws ClassCastException when run.
 */
package com.zenlavan.container

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.YuvImage
import android.util.Log
import android.webkit.WebView
import com.zenlavan.container.bridge.NativeBridge
import com.zenlavan.container.bridge.api.BluetoothApis
import com.zenlavan.container.bridge.api.GattConnection
import com.zenlavan.container.log.LogFileWriter
import com.zenlavan.container.web.ContainerWebViewClient
import com.zennenix.ability.mcp.McpWebBridge
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Runs one of several deferred tasks; [kind] selects the task, [target] and [payload] are its inputs.
 */
class TaskRunnable(val target: Any, val payload: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                val bridge = target as NativeBridge
                // If the held WebView reference has been cleared, the safe call drops the script
                // without error.
                val js = payload as String
                (bridge.host.webViewRef.get() as WebView?)?.evaluateJavascript(js, null)
            }
            4 -> {
                // A pending BLE connection timed out: report the failure and release the GATT
                val conn = target as GattConnection
                val id = payload as String
                // The timeout acts only while the connection still awaits createBLEConnection, so
                // a connection that already finished is left alone.
                if (conn.pendingApi == "createBLEConnection") {
                    BluetoothApis.rejectPending(10012, conn, "operate time out")
                    // This removes the entry only if id still maps to this same connection, so a
                    // newer connection under that id stays.
                    BluetoothApis.connections.remove(id, conn)
                    conn.gatt?.disconnect()
                    conn.gatt?.close()
                }
            }
            5 -> {
                val context = target as Context
                val message = payload as String
                val pending = LogFileWriter.sequenceCounter
                try {
                    LogFileWriter.writeLog(context, message)
                } catch (t: Throwable) {
                    Log.w("Capsule", "file log write failed", t)
                } finally {
                    // This runs in finally, so the counter drops by one whether or not the write
                    // throws.
                    pending.decrementAndGet()
                }
            }
            6 -> {
                ContainerWebViewClient.loadLocalUrl(
                    target as WebView,
                    payload as String,
                )
            }
            else -> {
                // Any kind other than 3 to 6 falls through to this bridge branch.
                val bridge = target as McpWebBridge
                val js = payload as String
                bridge.webView.evaluateJavascript(js, null)
            }
        }
    }
}
