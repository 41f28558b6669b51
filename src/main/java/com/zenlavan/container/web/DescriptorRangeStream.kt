/*
 * Bounds each read by the bytes left before end, measured from the channel's current position, so
 * reads past end report -1 instead of data.
 */
package com.zenlavan.container.web

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.InputStream

/** Reads stream up to the inclusive offset end (null: to the end); closing also closes pfd. */
class DescriptorRangeStream(
    @JvmField val end: Long?,
    @JvmField val stream: FileInputStream,
    @JvmField val pfd: ParcelFileDescriptor,
) : InputStream() {

    private fun remaining(): Long = if (end == null) Long.MAX_VALUE else end - stream.channel.position() + 1

    override fun read(): Int = if (remaining() <= 0) -1 else stream.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val left = remaining()
        if (left <= 0) return -1
        // Example: end 99 with the channel at 90 leaves 10 bytes; the count is capped at len, so
        // the Int conversion cannot overflow.
        return stream.read(b, off, minOf(len.toLong(), left).toInt())
    }

    override fun close() {
        stream.close()
        pfd.close()
    }
}
