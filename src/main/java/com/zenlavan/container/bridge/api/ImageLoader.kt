/*
 * Runs as a suspend block that loads an image from a path string. Mode 0 returns MediaHelper's
 * resolved file as is. Every other mode decodes into a Bitmap, telling data URLs from file paths
 * by the "data:image" prefix.
 */
package com.zenlavan.container.bridge.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.zenlavan.container.bridge.BridgeContext
import kotlinx.coroutines.CoroutineScope
import com.zenlavan.container.Errors

/**
 * 模式 0 把 [path] 解析成本地文件；其他模式把 data URL 或本地文件解码成 [Bitmap]，失败时返回 null。
 */
class ImageLoader(
    val bridge: BridgeContext,
    val path: String,
    val mode: Int,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val str = this.path
        val bridgeContext = this.bridge
        when (mode) {
            0 -> return MediaHelper.resolveFile(bridgeContext, str)
            else -> {
                val bitmapDecodeByteArray: Bitmap?
                if (str.startsWith("data:image")) {
                    // The payload is everything after the first comma, e.g.
                    // "data:image/png;base64,AAAA" gives "AAAA". A string with no comma counts as
                    // invalid.
                    val commaIndex = str.indexOf(',')
                    if (commaIndex >= 0) {
                        bitmapDecodeByteArray = try {
                            // Flag 0 is Base64.DEFAULT. Malformed Base64 throws, and the catch
                            // turns this into a null bitmap.
                            val bytes = Base64.decode(str.substring(commaIndex + 1), 0)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        bitmapDecodeByteArray = null
                    }
                    if (bitmapDecodeByteArray == null) {
                        // Errors.illegalState is called before returning null, so the failure is
                        // recorded as well as signalled by null.
                        Errors.illegalState("invalid image")
                        return null
                    }
                } else {
                    // Because of the !!, a path that resolveFile maps to null throws
                    // NullPointerException instead of taking the invalid-image branch.
                    bitmapDecodeByteArray = BitmapFactory.decodeFile(MediaHelper.resolveFile(bridgeContext, str)!!.absolutePath)
                    if (bitmapDecodeByteArray == null) {
                        Errors.illegalState("invalid image")
                        return null
                    }
                }
                return bitmapDecodeByteArray
            }
        }
    }
}
