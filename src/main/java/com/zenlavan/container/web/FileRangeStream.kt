/*
 * Bounds reads by the file pointer, so nothing past end comes back; reading starts wherever the
 * pointer was left.
 */
package com.zenlavan.container.web

import java.io.InputStream
import java.io.RandomAccessFile

/** Reads file up to the inclusive offset end. */
class FileRangeStream(
    @JvmField val file: RandomAccessFile,
    @JvmField val end: Long,
) : InputStream() {

    /**
     * With end 99 and the pointer at 100, both read methods return -1.
     */
    override fun read(): Int = if (file.filePointer > end) -1 else file.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val left = end - file.filePointer + 1
        if (left <= 0) return -1
        return file.read(b, off, minOf(len.toLong(), left).toInt())
    }

    override fun close() {
        file.close()
    }
}
