package androidx.activity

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
import androidx.appcompat.widget.x0
import com.zenlavan.container.bridge.NativeBridge
import com.zenlavan.container.bridge.api.ApiRegistry2
import com.zenlavan.container.bridge.api.GattConnection
import com.zenlavan.container.log.LogFileWriter
import com.zenlavan.container.web.ContainerWebViewClient
import com.bytedance.bdtracker.x1
import com.google.zxing.ResultMetadataType
import com.zennenix.ability.mcp.McpWebBridge
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Runs one of several deferred tasks; [kind] selects the task, [target] and [payload] are its inputs.
 */
class TaskRunnable(val target: Any, val payload: Any, val kind: Int) : Runnable {
    /**
     * Each kind expects a fixed pair of target and payload types; a mismatched pair throws
     * ClassCastException here rather than being skipped.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val t = target as androidx.appcompat.app.k
                val p = payload as b0
                t.dispatcher.a(h(p, t))
            }
            1 -> {
                val t = target as androidx.appcompat.app.p
                val r = payload as Runnable
                // The finally makes t.a() run even when r throws, and the exception still
                // propagates afterwards.
                try {
                    r.run()
                } finally {
                    t.a()
                }
            }
            2 -> (target as x0).b(payload as Typeface)
            3 -> {
                val bridge = target as NativeBridge
                val js = payload as String
                (bridge.host.webViewRef.get() as WebView?)?.evaluateJavascript(js, null)
            }
            4 -> {
                // A pending BLE connection timed out: report the failure and release the GATT
                val conn = target as GattConnection
                val id = payload as String
                // The timeout only acts while the connection is still waiting on
                // createBLEConnection; if that call already finished, nothing is reported or
                // released.
                if (conn.pendingApi == "createBLEConnection") {
                    ApiRegistry2.fail(10012, conn, "operate time out")
                    ApiRegistry2.connections.remove(id, conn)
                    // Disconnect comes before close so the link is torn down before the GATT
                    // client's resources are freed.
                    conn.gatt?.disconnect()
                    conn.gatt?.close()
                }
            }
            5 -> {
                val context = target as Context
                val message = payload as String
                // The counter is decremented in finally, so it drops by one even when the write
                // fails; catching Throwable keeps a failed log write from escaping this runnable.
                val pending = LogFileWriter.sequenceCounter
                try {
                    LogFileWriter.writeToFile(context, message)
                } catch (t: Throwable) {
                    Log.w("Capsule", "file log write failed", t)
                } finally {
                    pending.decrementAndGet()
                }
            }
            6 -> {
                ContainerWebViewClient.loadLocalUrl(
                    target as WebView,
                    payload as String,
                )
            }
            7 -> {
                val holder = target as x1
                val result = payload as com.journeyapps.barcodescanner.a
                val rawResult = result.a
                val activity = (holder.b as com.journeyapps.barcodescanner.i).a
                var barcodeImagePath: String? = null
                if ((holder.b as com.journeyapps.barcodescanner.i).d) {
                    val bitmapSource = result.b
                    val barcodePlanarYUVLuminanceSource = bitmapSource.a
                    // The crop covers the whole frame, so the JPEG keeps the full preview size.
                    val rect = Rect(0, 0, barcodePlanarYUVLuminanceSource.b, barcodePlanarYUVLuminanceSource.c)
                    val yuvImage = YuvImage(
                        barcodePlanarYUVLuminanceSource.a,
                        bitmapSource.b,
                        barcodePlanarYUVLuminanceSource.b,
                        barcodePlanarYUVLuminanceSource.c,
                        null,
                    )
                    val jpegStream = ByteArrayOutputStream()
                    yuvImage.compressToJpeg(rect, 90, jpegStream)
                    val jpegBytes = jpegStream.toByteArray()
                    val options = BitmapFactory.Options()
                    // Decoding at sample size 2 halves each side, so a 1280x720 frame becomes a
                    // 640x360 bitmap.
                    options.inSampleSize = 2
                    var rotatedImage = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, options)
                    // Rotation is applied only for a non-zero angle, which avoids an extra bitmap
                    // copy in the common case.
                    if (bitmapSource.c != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(bitmapSource.c.toFloat())
                        rotatedImage = Bitmap.createBitmap(
                            rotatedImage, 0, 0, rotatedImage.width, rotatedImage.height, matrix, false
                        )
                    }
                    try {
                        val barcodeImageFile = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val fileOutputStream = FileOutputStream(barcodeImageFile)
                        rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                        fileOutputStream.close()
                        barcodeImagePath = barcodeImageFile.absolutePath
                    } catch (e: IOException) {
                        Log.w("i", "Unable to create temporary file and store bitmap! $e")
                    }
                }
                val intent = Intent("com.google.zxing.client.android.SCAN")
                // 524288 is Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
                intent.addFlags(524288)
                // Byte segments get numbered keys from 0, so two segments yield
                // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                var i = 0
                intent.putExtra("SCAN_RESULT", rawResult.text)
                intent.putExtra("SCAN_RESULT_FORMAT", rawResult.barcodeFormat.toString())
                val rawBytes = rawResult.rawBytes
                // Empty raw bytes are treated the same as missing and leave out the extra.
                if (rawBytes != null && rawBytes.isNotEmpty()) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = rawResult.resultMetadata
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[ResultMetadataType.UPC_EAN_EXTENSION]!!.toString()
                        )
                    }
                    (metadata[ResultMetadataType.ORIENTATION] as Number?)?.let { orientation ->
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }
                    (metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?)?.let { errorCorrectionLevel ->
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel)
                    }
                    (metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<ByteArray>?)?.let { byteSegments ->
                        byteSegments.forEach {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$i", it)
                            i++
                        }
                    }
                }
                if (barcodeImagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", barcodeImagePath)
                }
                // -1 is Activity.RESULT_OK.
                activity.setResult(-1, intent)
                (holder.b as com.journeyapps.barcodescanner.i).a()
            }
            else -> {
                // Any kind other than 0 to 7 falls through to this bridge branch.
                val bridge = target as McpWebBridge
                val js = payload as String
                bridge.webView.evaluateJavascript(js, null)
            }
        }
    }
}
