/*
 * Turns media references from the web bridge into served URLs and local files, queries the
 * device's video library, reads video metadata and downloads files into the media directory.
 * resolveSource goes one way: it checks a content URI or a shared-storage path, registers it under
 * a random tok_ name in contentUriCache or localFileCache, and builds a URL for that name on the
 * bridge's virtual host. resolveImageFile goes the other way, mapping such a URL back to a file
 * through localFileCache or the media directory, and otherwise fetching, decoding or copying the
 * source into a file. The two caches are the state these methods share, alongside helper/recorder,
 * which hold one AudioRecorder that getHelper creates on first use. Each failure calls Errors and
 * then returns null, so callers must check for null.
 */
package com.zenlavan.container.bridge.api

import android.app.Activity
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import com.zenlavan.container.Errors
import com.zenlavan.container.bridge.BridgeContext
import com.zenlavan.container.bridge.BridgeTaskCoroutine
import com.zenlavan.container.web.buildMediaUrl
import com.zenlavan.container.web.contentUriCache
import com.zenlavan.container.web.getMediaDir
import com.zenlavan.container.web.localFileCache
import com.zenlavan.container.web.mediaContentUriPattern
import com.zenlavan.container.web.mediaExtensions
import com.zenlavan.container.web.parseMediaFileName
import com.zenlavan.container.web.sharedStoragePathPattern
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object MediaHelper {

    /**
     * Each call creates a fresh BridgeTaskCoroutine and suspends until its watchSensor gives a
     * result for this sensor.
     */
    suspend fun readSensor(sm: SensorManager, sensor: Sensor, type: String): Any = BridgeTaskCoroutine().watchSensor(sm, sensor, type)

    val sampleRates = setOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)
    /**
     * Lowercase extensions that isVideoPath treats as video.
     */
    val videoExtensions = setOf("mp4", "mov", "webm", "mkv", "3gp", "m4v")

    /** 判断路径是否为视频文件 */
    fun isVideoPath(path: String): Boolean {
        val trimmed = path.trim()
        if (mediaContentUriPattern.matches(trimmed)) {
            // 通过 URI 路径推断：video 相关的 content URI 一般包含 "video"
            if (trimmed.contains("/video/media/", ignoreCase = true)) return true
        }
        // Takes the text after the last dot and cuts it at a query or fragment, e.g.
        // "clip.MP4?x=1" gives "mp4" and so true; a path with no dot gives "" and so false.
        val extension = trimmed.substringAfterLast('.', "").substringBefore('?').substringBefore('#').lowercase()
        return extension in videoExtensions
    }

    /**
     * Returns the path the caller may show together with a URL that names only a random token; the
     * token maps back to the real source through one of the two caches.
     */
    fun resolveSource(
        container: BridgeContext,
        rawSource: String
    ): ResolvedMedia? {
        if (rawSource.trim().matches(mediaContentUriPattern)) {
            val contentUri = Uri.parse(rawSource.trim())
            val resolver = container.activity.contentResolver

            // The extension comes first from the MIME type; a blank result, or one over 8
            // characters, falls back to the display name's extension.
            val mimeType = resolver.getType(contentUri).orEmpty()
            var extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.lowercase()
                .orEmpty()
            if (extension.isBlank() || extension.length > 8) {
                extension = resolver.query(contentUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                    .orEmpty()
                    .substringAfterLast('.', "")
                    .lowercase()
                // As a last resort the URI's text decides: "mp4" when it contains "/video/",
                // otherwise "jpg".
                if (extension.isBlank() || extension.length > 8 || extension.contains('/')) {
                    extension = if (contentUri.toString().contains("/video/", ignoreCase = true)) "mp4" else "jpg"
                }
            }

            // The descriptor is opened and closed only to prove the URI can be read; a null result
            // is an error, and an exception from the resolver reaches the caller.
            resolver.openFileDescriptor(contentUri, "r")?.close() ?: run {
                Errors.illegalState("path not found")
                return null
            }

            val host = container.bridge.virtualHost
            val src = rawSource.trim()
            if (!src.matches(mediaContentUriPattern)) {
                Errors.illegalArgument("path not allowed")
                return null
            }
            
            // Only letters and digits are kept, up to 8 of them, so the token name cannot contain
            // separators or dots, e.g. "jpeg" stays "jpeg".
            val sanitizedExtension = extension.lowercase().filter { it.isLetterOrDigit() }.take(8)
            val extensionSuffix = if (sanitizedExtension.isNotEmpty()) ".$sanitizedExtension" else ""
            // 16 hex characters from a random UUID with the dashes removed, e.g. "tok_" plus 16
            // characters plus ".jpg"; a fresh token is made on every call, even for the same
            // source.
            val fileName = "tok_" + UUID.randomUUID().toString().replace("-", "").take(16) + extensionSuffix
            // The cache keeps the original URI text so that a later request for the token can be
            // served from it.
            contentUriCache[fileName] = rawSource.trim()
            val url = buildMediaUrl(host, File(fileName))

            return ResolvedMedia(src, url)
        }

        // Public directories that a local path may sit under when it does not match
        // sharedStoragePathPattern.
        val allowed = listOf(
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DOCUMENTS
        )

        val localPath = rawSource.trim().removePrefix("file://")
        if (localPath.isBlank()) {
            Errors.illegalArgument("path required")
            return null
        }
        val srcFile = File(localPath).canonicalFile
        if (!srcFile.isFile) {
            Errors.illegalArgument("path not found")
            return null
        }
        val pathSnapshot = srcFile.path
        val normalizedPath = pathSnapshot.lowercase()
        
        // App-private and Android/data or obb paths are rejected even when they match
        // sharedStoragePathPattern. The pattern is case-sensitive, so it is matched against the
        // path as it is; the lowercased path serves only the exclusions.
        val isAllowed = if (normalizedPath.contains("/Android/data", ignoreCase = true) ||
            normalizedPath.contains("/Android/obb", ignoreCase = true) ||
            normalizedPath.contains("/data/data/") ||
            normalizedPath.contains("/data/user/")) {
            false
        } else {
            pathSnapshot.matches(sharedStoragePathPattern)
        }

        // 不匹配媒体路径时，只允许公共目录下的文件
        if (!isAllowed) {
            // The separator is appended so that a sibling such as ".../Pictures2/a.jpg" does not
            // pass as being inside ".../Pictures".
            val inAllowedDir = allowed.any { dirConst ->
                val dirPath = Environment.getExternalStoragePublicDirectory(dirConst).canonicalFile.path
                pathSnapshot.startsWith(dirPath + File.separator)
            }
            if (!inAllowedDir) {
                Errors.illegalArgument("path not allowed")
                return null
            }
        }

        val extension = srcFile.extension.lowercase()
        // Only extensions in mediaExtensions are served, even from an allowed directory.
        if (extension !in mediaExtensions) {
            Errors.illegalArgument("unsupported type")
            return null
        }

        // Opening and closing a stream checks that the file can be read; a failure throws to the
        // caller.
        srcFile.inputStream().use { }

        val host = container.bridge.virtualHost
        val canonicalSrcFile = srcFile.canonicalFile
        val sanitizedExtension = canonicalSrcFile.extension.lowercase().filter { it.isLetterOrDigit() }.take(8)
        val extensionSuffix = if (sanitizedExtension.isNotEmpty()) ".$sanitizedExtension" else ""
        val fileName = "tok_" + UUID.randomUUID().toString().replace("-", "").take(16) + extensionSuffix
        // The canonical file is stored, so a later lookup of the token gets the checked path and
        // not the raw input.
        localFileCache[fileName] = canonicalSrcFile
        val url = buildMediaUrl(host, File(fileName))

        // The caller gets the absolute path of the canonical file.
        return ResolvedMedia(srcFile.absolutePath, url)
    }

    fun sourceType(requestJson: JSONObject) = parseSourceType(requestJson)

    /**
     * Returns (album, camera). A missing or empty sourceType allows both, ["camera"] gives false
     * to true, and a list holding neither word gives false to false.
     */
    fun parseSourceType(requestJson: JSONObject): Pair<Boolean, Boolean> {
        val sourceTypes = toStringList(requestJson.optJSONArray("sourceType"))
        if (sourceTypes.isEmpty()) return true to true
        return sourceTypes.contains("album") to sourceTypes.contains("camera")
    }

    fun videoInfo(file: File) = extractVideoInfo(file)

    /**
     * A duration, width or height that is missing or cannot be parsed becomes 0; the duration is
     * converted from milliseconds to seconds, e.g. 12500 becomes 12.5.
     */
    fun extractVideoInfo(file: File): LinkedHashMap<String, Any> {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val durationMs = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull() ?: 0.0
            val width = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val height = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            linkedMapOf(
                "duration" to (durationMs / 1000.0),
                "width" to width,
                "height" to height,
                "size" to file.length()
            )
        } finally {
            // The retriever is released in finally, so it is freed even when setDataSource throws.
            retriever.release()
        }
    }
    /**
     * The single AudioRecorder shared by getHelper and recorder.
     */
    var helper: AudioRecorder? = null

    /**
     * GETs [url] with params.header and [timeoutMs]; a 2xx body is saved in the media directory, as
     * [filePath]'s media name when given, else as download_<uuid> with the URL's extension.
     */
    fun downloadFile(url: String, filePath: String, ctx: BridgeContext, timeoutMs: Int, params: JSONObject): Any? {
        val host = ctx.config.virtualHost
        // A caller-given filePath must parse as a media file name on the configured virtual host,
        // otherwise the download does not start.
        val name = if (filePath.isNotBlank()) {
            parseMediaFileName(filePath, host) ?: run {
                Errors.illegalArgument("path not allowed")
                return null
            }
        } else {
            val ext = URL(url).path.substringAfterLast('/').substringAfterLast('.', "")
            "download_" + UUID.randomUUID() + if (ext.isNotBlank() && ext.length <= 8) ".$ext" else ""
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        // Each entry of params.header becomes a request header, with its value taken as a string.
        params.optJSONObject("header")?.let { header ->
            val keys = header.keys()
            while (keys.hasNext()) keys.next().let { key -> connection.setRequestProperty(key, header.optString(key)) }
        }
        try {
            val status = connection.responseCode
            // A non-2xx status returns only the status code, and no file is written.
            if (status !in 200..299) return mapOf("statusCode" to status)
            val file = File(getMediaDir(ctx.activity()), name)
            connection.inputStream.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            val tempFilePath = buildMediaUrl(host, file)
            val result = linkedMapOf<String, Any>("statusCode" to status, "tempFilePath" to tempFilePath)
            // filePath is set only when the caller named the target, and then it equals
            // tempFilePath.
            if (filePath.isNotBlank()) result["filePath"] = tempFilePath
            return result
        } finally {
            connection.disconnect()
        }
    }
    /**
     * Reads and writes go through helper, so recorder and helper are the same slot.
     */
    var recorder: AudioRecorder? by ::helper

    /**
     * Copies the URI's content into filesDir/media under the name prefix_<uuid>.ext.
     */
    fun copyUriToMedia(activity: Activity, uri: Uri, prefix: String, mimeTypeHint: String?): File? {
        val dir = File(activity.filesDir, "media")
        dir.mkdirs()
        // The hint counts only when it contains a dot, so a hint such as "image/jpeg" gives null;
        // a last path segment such as "IMG_1.HEIC" then gives ".heic".
        val extFromHint = mimeTypeHint?.substringAfterLast('.', "")?.takeIf { ext -> ext.isNotBlank() && ext.length <= 8 }
        val extFromPath = uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { ext -> ext.isNotBlank() && ext.length <= 8 }
        val extensionFromUri = extFromHint ?: extFromPath
        val extension = if (!extensionFromUri.isNullOrBlank()) {
            ".${extensionFromUri.lowercase()}"
        } else {
            // When neither the hint nor the path gives an extension, the MIME type reported by the
            // resolver is used, and a file with no extension is possible.
            val mimeType = activity.contentResolver.getType(uri)
            val extFromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            if (!extFromMime.isNullOrBlank()) ".$extFromMime" else ""
        }
        val target = File(dir, "${prefix}_${UUID.randomUUID()}$extension")
        activity.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: run {
            Errors.illegalState("cannot open selected file")
            return null
        }
        return target
    }

    /**
     * A null array gives an empty list; blank entries are skipped and optString turns non-string
     * entries into text.
     */
    fun toStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val list = ArrayList<String>()
        for (i in 0 until array.length()) {
            val value = array.optString(i)
            if (value.isNotBlank()) list.add(value)
        }
        return list
    }

    @JvmStatic
    fun getTempVideoInfo(host: String, recording: AudioRecording): LinkedHashMap<String, Any> {
        val file = recording.file
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val durationMs = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull() ?: 0.0
            linkedMapOf<String, Any>(
                "duration" to (durationMs / 1000.0),
                "size" to file.length()
            )
        } finally {
            retriever.release()
        }.apply {
            this["tempFilePath"] = buildMediaUrl(host, file)
        }
    }

    /**
     * Uses the application context, so the recorder does not keep the Activity; later calls return
     * the same instance whichever activity passes in.
     */
    fun getHelper(activity: Activity): AudioRecorder {
        if (helper == null) {
            helper = AudioRecorder(activity.applicationContext)
        }
        return helper!!
    }

    /**
     * Lists videos newest first by DATE_ADDED and stops after count items, so a count of 0 or less
     * gives an empty list.
     */
    fun queryVideos(activity: Activity, count: Int, includePath: Boolean): ArrayList<MutableMap<String, Any?>> {
        val resolver = activity.contentResolver
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val projectionList = mutableListOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DATE_ADDED
        )
        // Path columns are requested only when the caller asks for paths; RELATIVE_PATH exists
        // only from Android Q.
        if (includePath) {
            projectionList.add(MediaStore.Video.Media.DATA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projectionList.add(MediaStore.Video.Media.RELATIVE_PATH)
            }
        }

        // From Android Q, items still pending are left out.
        val selection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MediaStore.Video.Media.IS_PENDING}=0"
        } else {
            null
        }
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        val data = ArrayList<MutableMap<String, Any?>>()

        resolver.query(collection, projectionList.toTypedArray(), selection, null, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
            val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            // getColumnIndex gives -1 for a column that was not requested, which resolveVideoPath
            // treats as absent.
            val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val relativePathColumn = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH)

            while (cursor.moveToNext() && data.size < count) {
                val id = cursor.getLong(idColumn)
                // A blank or null display name is replaced by a fixed placeholder.
                val name = cursor.getString(nameColumn)?.trim().orEmpty().ifBlank { "视频" }
                val contentUri = ContentUris.withAppendedId(collection, id).toString()

                val item = mutableMapOf<String, Any?>(
                    "name" to name,
                    "contentUri" to contentUri,
                    "duration" to (cursor.getLong(durationColumn) / 1000.0),
                    "size" to cursor.getLong(sizeColumn),
                    "width" to cursor.getInt(widthColumn),
                    "height" to cursor.getInt(heightColumn),
                    "dateAdded" to cursor.getLong(dateAddedColumn)
                )

                val videoPath = resolveVideoPath(cursor, dataColumn, relativePathColumn, name)
                // The path key is added only when one could be found.
                if (videoPath.isNotBlank()) item["path"] = videoPath

                data.add(item)
            }
        }
        return data
    }

    /**
     * DATA is preferred; otherwise RELATIVE_PATH is joined with the display name under external
     * storage, e.g. "DCIM/Camera/" and "a.mp4" give "<root>/DCIM/Camera/a.mp4"; otherwise the
     * result is "".
     */
    fun resolveVideoPath(
        cursor: Cursor,
        dataColumn: Int,
        relativePathColumn: Int,
        displayName: String
    ): String {
        if (dataColumn >= 0) {
            cursor.getString(dataColumn)?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { return it }
        }

        if (relativePathColumn >= 0 && displayName.isNotBlank()) {
            cursor.getString(relativePathColumn)?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { relPath ->
                val base = Environment.getExternalStorageDirectory()
                val combined = relPath.trim('/') + "/" + displayName
                return File(base, combined).path
            }
        }

        return ""
    }

    fun resolveFile(container: BridgeContext, src: String) = resolveImageFile(container, src)

    /**
     * A served media name is checked first, in localFileCache and then in the media directory;
     * after that the src is handled by scheme: a data URL, https, content, file, or a plain path.
     */
    fun resolveImageFile(container: BridgeContext, src: String): File? {
        val activity = container.activity

        val host = container.bridge.virtualHost

        val mediaFileName = parseMediaFileName(src, host)
        if (mediaFileName != null) {
            val file = localFileCache[mediaFileName]
            if (file?.isFile == true) return file

            val mediaDir = getMediaDir(activity).canonicalFile
            val resolved = File(mediaDir, mediaFileName).canonicalFile
            // Both sides are canonical, so a name that resolves outside the media directory
            // through ".." is not returned.
            if ((resolved.path.startsWith(mediaDir.path + File.separator) || resolved == mediaDir) && resolved.isFile) {
                return resolved
            }
        }

        // A src that names a served media file but matched no file is reported as not found and
        // never reaches the scheme branches.
        if (parseMediaFileName(src, host) != null) {
            Errors.illegalState("src not found")
            return null
        }

        val cacheDir = File(activity.cacheDir, "imageinfo").apply { mkdirs() }

        return when {
            src.startsWith("data:image") -> {
                // The text after the first comma is decoded as Base64 and then as an image; a
                // missing comma or a failed decode gives "invalid image".
                val commaIndex = src.indexOf(',')
                val bitmap = if (commaIndex >= 0) {
                    try {
                        val bytes = Base64.decode(src.substring(commaIndex + 1), Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }

                if (bitmap == null) {
                    Errors.illegalState("invalid image")
                    return null
                }
                // The decoded image is written again as a JPEG at quality 90, whatever its
                // original format.
                val file = File(cacheDir, "img_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                }
                file
            }

            // Only https is downloaded, with 15 s to connect and 20 s to read; the file keeps no
            // extension, and any other scheme falls to the plain-path branch.
            src.startsWith("https://") -> {
                val file = File(cacheDir, "img_${System.currentTimeMillis()}")
                val connection = (URL(src).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 20_000
                }
                try {
                    connection.inputStream.use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                } finally {
                    connection.disconnect()
                }
                file
            }

            src.startsWith("content://") -> {
                // The content is copied into the media directory with prefix "img", with the
                // extension worked out by copyUriToMedia.
                copyUriToMedia(activity, Uri.parse(src), "img", null)
            }

            src.startsWith("file://") -> {
                val path = Uri.parse(src).path ?: run {
                    Errors.illegalState("invalid src")
                    return null
                }
                val file = File(path)
                if (!file.isFile) {
                    Errors.illegalArgument("src not found")
                    null
                } else if (!isReadableLocalImage(activity, file)) {
                    Errors.illegalArgument("path not allowed")
                    null
                } else {
                    file
                }
            }

            else -> {
                val file = File(src)
                if (!file.isFile) {
                    Errors.illegalArgument("src not found")
                    null
                } else if (!isReadableLocalImage(activity, file)) {
                    Errors.illegalArgument("path not allowed")
                    null
                } else {
                    file
                }
            }
        }
    }

    /**
     * Files inside the media directory pass first, even under an excluded path; after that the
     * Android/data, obb and app-data paths are refused, and then the shared-storage pattern or a
     * public directory allows the file.
     */
    private fun isReadableLocalImage(activity: Activity, file: File): Boolean {
        val canonical = file.canonicalFile
        val path = canonical.path
        val mediaDir = getMediaDir(activity).canonicalFile
        if (path.startsWith(mediaDir.path + File.separator)) return true
        val normalizedPath = path.lowercase()
        if (normalizedPath.contains("/android/data") ||
            normalizedPath.contains("/android/obb") ||
            normalizedPath.contains("/data/data/") ||
            normalizedPath.contains("/data/user/")) {
            return false
        }
        if (path.matches(sharedStoragePathPattern)) return true
        return listOf(
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DOCUMENTS
        ).any { dirConst ->
            val dirPath = Environment.getExternalStoragePublicDirectory(dirConst).canonicalFile.path
            path.startsWith(dirPath + File.separator)
        }
    }
}

/**
 * Extension form of MediaHelper.toStringList, which accepts a null receiver.
 */
fun JSONArray?.toStringList(): List<String> = MediaHelper.toStringList(this)

/**
 * Runs ActivityPermissionCoroutine for this context with limit as its count inside a new coroutine
 * scope.
 */
suspend fun BridgeContext.listVideos(limit: Int): Any? = coroutineScope { ActivityPermissionCoroutine(this@listVideos, limit).invoke(this) }

/**
 * A blank src falls back to dataUrl; the loader's result is cast to Bitmap, so any other result
 * throws.
 */
suspend fun BridgeContext.decodeImage(src: String, dataUrl: String?): Bitmap = coroutineScope { ImageLoader(this@decodeImage, src.ifBlank { dataUrl.orEmpty() }, 1).invoke(this) as Bitmap }

// A path that fails to resolve gives null at its position.
fun BridgeContext.resolveMediaUrls(paths: List<String>): List<ResolvedMedia?> = paths.map { runCatching { MediaHelper.resolveSource(this, it) }.getOrNull() }
