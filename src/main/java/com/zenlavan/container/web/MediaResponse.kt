/*
 * Serves media files to the WebView by name, with HTTP range support. serveMediaRequest turns a
 * request URL into a bare file name with parseMediaFileName, then looks it up in localFileCache,
 * then contentUriCache, then the app's media directory. Each hit goes to buildMediaResponse, which
 * answers 200 with the whole stream, 206 with the range parseRangeHeader picks, or 416 when none
 * fits. withCorsHeaders adds the shared caching and CORS headers to every answer except 404.
 */
package com.zenlavan.container.web

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.WebResourceResponse
import com.zenlavan.container.DispatchFunction
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import com.zenlavan.container.ContainerUtils

/**
 * Keyed by the bare name parseMediaFileName returns, so an entry must be stored under that name to
 * be found.
 */
@JvmField
val localFileCache = ConcurrentHashMap<String, File>()

/**
 * Bare file name to a content URI string, parsed and opened only when localFileCache has no usable
 * file.
 */
@JvmField
val contentUriCache = ConcurrentHashMap<String, String>()

@JvmField
val mediaContentUriPattern = Regex("^content://media/[a-z0-9_-]+/(video|images)/media/\\d+$")

/**
 * Absolute paths inside the DCIM, Pictures, Movies, Download or Documents folder of a storage
 * volume.
 */
@JvmField
val sharedStoragePathPattern = Regex(
    "^/(storage/emulated/\\d+|storage/[A-Z0-9_-]+|sdcard|mnt/sdcard)/(DCIM|Pictures|Movies|Download|Documents)/.+",
)

/**
 * mkdirs runs on every call so the directory exists before anything resolves against it; its
 * result does not matter when it already exists.
 */
fun getMediaDir(context: Context): File = File(context.filesDir, "media").also { it.mkdirs() }

// Extracts the bare file name from a media URL; anything that could leave the media directory yields null.
fun parseMediaFileName(url: String, appHost: String): String? {
    val trimmed = url.trim()
    val rest = listOf("https://$appHost/media/", "/media/").firstNotNullOfOrNull { prefix ->
        if (trimmed.startsWith(prefix)) trimmed.removePrefix(prefix) else null
    } ?: return null
    // Leading slashes are dropped, so "/media//a.jpg" still yields "a.jpg".
    val name = rest.substringBefore('?').substringBefore('#').trimStart('/')
    // Query and fragment are dropped first, so "/media/a.jpg?x=1" yields "a.jpg"; rejecting
    // separators and ".." keeps the name a single segment.
    if (name.isEmpty() || name.contains('/') || name.contains('\\') || name.contains("..")) {
        return null
    }
    return name
}

/**
 * Empty 404 body with no CORS or caching headers.
 */
fun notFoundResponse(): WebResourceResponse = WebResourceResponse(
    "text/plain", "UTF-8", 404, "Not Found",
    emptyMap(),
    ByteArrayInputStream(ByteArray(0)),
)

/**
 * Only the file name is kept, so parseMediaFileName on the result gives file.name back for the
 * same appHost.
 */
fun buildMediaUrl(appHost: String, file: File): String {
    return "https://$appHost/media/${file.name}"
}

fun serveMediaRequest(
    context: Context,
    requestUrl: String,
    rangeHeader: String?,
    requestOrigin: String?,
): WebResourceResponse {
    val fileName = parseMediaFileName(requestUrl, appHost = "unused") ?: return notFoundResponse()

    // Check local file cache first
    val cached = localFileCache[fileName]
    // A cached entry whose file is gone falls through to the other lookups.
    if (cached != null && cached.isFile) {
        return serveFile(cached, rangeHeader, requestOrigin)
    }

    // Check content URI cache
    val contentUriStr = contentUriCache[fileName]
    if (contentUriStr != null) {
        val pfd = try {
            context.contentResolver.openFileDescriptor(Uri.parse(contentUriStr), "r")
        } catch (e: Exception) {
            // Any failure opening the descriptor is answered with 404.
            null
        } ?: return notFoundResponse()
        // statSize is negative when the size is unknown, which leads to a full 200 response
        // without Content-Length.
        val size = pfd.statSize
        // For a 200 the whole descriptor is read through AutoCloseInputStream; for a 206 readRange
        // passes pfd with the offset and the inclusive end offset + length - 1.
        return buildMediaResponse(
            mimeType = ContainerUtils.mimeTypeOf(fileName),
            totalSize = size,
            rangeHeader = rangeHeader,
            requestOrigin = requestOrigin,
            openStream = { ParcelFileDescriptor.AutoCloseInputStream(pfd) },
            readRange = { offset, length ->
                DispatchFunction(1, pfd).invoke(offset, offset + length - 1) as InputStream
            },
            closeStream = { runCatching { pfd.close() } },
        )
    }

    // Fallback: try filesystem
    val mediaDir = getMediaDir(context).canonicalFile
    val resolved = mediaDir.resolve(fileName).canonicalFile
    // Canonical paths resolve symlinks and "..", and the trailing separator stops a sibling such
    // as "media2" from passing as inside "media".
    if (!resolved.path.startsWith(mediaDir.path + File.separator) || !resolved.isFile) {
        return notFoundResponse()
    }
    return serveFile(resolved, rangeHeader, requestOrigin)
}

@Suppress("ReturnCount")
fun serveFile(
    file: File,
    rangeHeader: String?,
    requestOrigin: String?,
): WebResourceResponse {
    // The check repeats because the file may vanish after the caller's check, and length() of a
    // missing file would report 0.
    if (!file.isFile) return notFoundResponse()
    return buildMediaResponse(
        mimeType = ContainerUtils.mimeTypeOf(file.name),
        totalSize = file.length(),
        rangeHeader = rangeHeader,
        requestOrigin = requestOrigin,
        openStream = { file.inputStream() },
        readRange = { offset, length ->
            DispatchFunction(2, file).invoke(offset, offset + length - 1) as InputStream
        },
        closeStream = {},
    )
}

fun buildMediaResponse(
    mimeType: String,
    totalSize: Long,
    rangeHeader: String?,
    requestOrigin: String?,
    openStream: () -> InputStream,
    readRange: (Long, Long) -> InputStream,
    closeStream: () -> Unit,
): WebResourceResponse {
    // Range math needs a known size, so no Range header or an unknown size gives the whole stream
    // with 200.
    if (rangeHeader.isNullOrBlank() || totalSize < 0L) {
        val stream = openStream()
        val lengthHeaders = if (totalSize >= 0L) mapOf("Content-Length" to totalSize.toString()) else emptyMap()
        return WebResourceResponse(
            mimeType, "UTF-8", 200, "OK",
            lengthHeaders.withCorsHeaders(requestOrigin),
            stream,
        )
    }
    val parsedRange = parseRangeHeader(rangeHeader, totalSize)
    if (parsedRange == null) {
        // The 416 path never opens a stream, so the caller's resource is released here.
        closeStream()
        return WebResourceResponse(
            "text/plain", "UTF-8", 416, "Range Not Satisfiable",
            mapOf("Content-Range" to "bytes */$totalSize").withCorsHeaders(requestOrigin),
            ByteArrayInputStream(ByteArray(0)),
        )
    }
    // Example: totalSize 1000 and "bytes=900-" give Content-Length 100, Content-Range bytes
    // 900-999/1000, and readRange(900, 100).
    return WebResourceResponse(
        mimeType, "UTF-8", 206, "Partial Content",
        mapOf(
            "Content-Length" to (parsedRange.end - parsedRange.start + 1L).toString(),
            "Content-Range" to "bytes ${parsedRange.start}-${parsedRange.end}/$totalSize",
        ).withCorsHeaders(requestOrigin),
        readRange(parsedRange.start, parsedRange.end - parsedRange.start + 1L),
    )
}

fun Map<String, String>.withCorsHeaders(requestOrigin: String?): LinkedHashMap<String, String> {
    // A blank origin trims to empty and is treated like no origin at all.
    val origin = requestOrigin?.trim().orEmpty()
    val headers = linkedMapOf(
        "Accept-Ranges" to "bytes",
        "Cache-Control" to "no-cache",
        "X-Content-Type-Options" to "nosniff",
    )
    // CORS headers appear only when the request names an origin; Vary keeps caches from reusing a
    // response across origins.
    if (origin.isNotEmpty()) {
        headers["Access-Control-Allow-Origin"] = origin
        headers["Access-Control-Allow-Methods"] = "GET"
        headers["Access-Control-Allow-Headers"] = "*"
        headers["Vary"] = "Origin"
    }
    // Caller headers are added last, so they override defaults with the same name.
    return LinkedHashMap(headers).also { it.putAll(this@withCorsHeaders) }
}

// Parses the first range of a "bytes=" header; null means the range cannot be satisfied.
private fun parseRangeHeader(header: String, totalSize: Long): MediaRange? {
    // An empty file or one of unknown size cannot satisfy any range.
    if (totalSize <= 0L) return null
    // Only the first range of a list is served, so "bytes=0-9,20-29" gives 0-9; a unit other than
    // bytes gives null.
    val spec = header.trim().takeIf { it.startsWith("bytes=") }
        ?.substringAfter("bytes=")?.substringBefore(',')?.trim() ?: return null
    // A spec without a dash, such as "bytes=100", is rejected.
    val dash = spec.indexOf('-').takeIf { it >= 0 } ?: return null
    val startRaw = spec.substring(0, dash).trim()
    val endRaw = spec.substring(dash + 1).trim()
    return when {
        startRaw.isEmpty() -> {
            // A suffix of 0 or one that is not a number, such as "bytes=-0", is rejected.
            val len = endRaw.toLongOrNull()?.takeIf { it > 0L } ?: return null
            // Suffix form serves the last N bytes, and a suffix longer than the file starts at 0;
            // totalSize 1000 with "bytes=-200" gives 800-999.
            MediaRange((totalSize - len).coerceAtLeast(0L), totalSize - 1L)
        }
        else -> {
            val s = startRaw.toLongOrNull() ?: return null
            // A start at or past the end of the file is unsatisfiable.
            if (s < 0L || s >= totalSize) return null
            // An open end, as in "bytes=500-", runs to the last byte; "bytes=10-5" fails the next
            // check.
            val e = if (endRaw.isEmpty()) totalSize - 1L else endRaw.toLongOrNull() ?: return null
            if (e < s) return null
            // An end past the file is clamped, not rejected; totalSize 1000 with "bytes=900-5000"
            // gives 900-999.
            MediaRange(s, e.coerceAtMost(totalSize - 1L))
        }
    }
}

/**
 * Holds lower-case extensions only, so "JPG" is not a member.
 */
@JvmField
val mediaExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "mp4", "mov", "webm", "mkv", "3gp", "m4v")

/** Inclusive byte range of a Range request. */
internal data class MediaRange(val start: Long, val end: Long)
