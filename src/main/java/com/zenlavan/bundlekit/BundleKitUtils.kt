/*
 * Collects static helpers for a bundle container and its host screens. They filter download and
 * page URLs, find and check unpacked bundles on disk, verify RSA-PSS signatures with a key read
 * from the classpath, and convert values to JSON. They also report network, vendor and permission
 * state, store privacy consent in shared preferences, and wrap vibration, font cache files and
 * edge effects across API levels. Most helpers take everything they need as arguments, but
 * hasPrivacyConsent and acceptPrivacy must agree on preference file and key names. Subclasses add
 * three abstract callbacks for input filters, readiness and consent.
 */
package com.zenlavan.bundlekit

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.StrictMode
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.webkit.PermissionRequest
import android.widget.EdgeEffect

import androidx.appcompat.content.res.AppCompatResources

import com.zenlavan.container.ContainerUtils
import com.zenlavan.container.Errors
import com.zenlavan.container.runtime.AiAppManifest
import com.zenlavan.container.runtime.ContainerStateException
import com.zenlavan.container.runtime.PreparedBundle
import com.bytedance.applog.log.g
import com.bytedance.bdtracker.f
import com.bytedance.bdtracker.k2
import com.bytedance.bdtracker.l1
import com.bytedance.bdtracker.x
import com.bytedance.bdtracker.y0

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

abstract class BundleKitUtils {

    companion object {

        @JvmField
        var currentValue: String = ""

        /**
         * Starts at -1, which lies outside any zero-based position.
         */
        @JvmField
        var currentIndex: Int = -1

        /**
         * Built once when the companion loads; the two handlers differ only in the argument given
         * to f.
         */
        @JvmField
        val firstTrackerHandler = f(0)

        @JvmField
        val secondTrackerHandler = f(1)

        /**
         * initOaid calls b(context) on this object and casts the result to l1.
         */
        @JvmField
        val oaidHelperFactory = y0(1)

        @JvmStatic
        fun sanitizeDownloadUrl(input: String?): String? {
            val raw = input?.trim()
            if (raw.isNullOrEmpty()) return null
            // A URISyntaxException becomes null here instead of reaching the caller.
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            if (!"https".equals(uri.scheme, ignoreCase = true)) return null
            if (uri.host.isNullOrBlank()) return null
            if (!uri.userInfo.isNullOrEmpty()) return null
            return raw
        }

        @JvmStatic
        fun extractOrigin(url: String): String? {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host ?: return null
            if (host.isBlank()) return null
            val port = uri.port
            return if (port == -1) "$scheme://$host" else "$scheme://$host:$port"
        }

        fun originOf(url: String): String? = extractOrigin(url)

        @JvmStatic
        fun pickUrlByPath(url: String?, allowedHost: String, fallback: String): String? {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme != "https") return null
            val host = uri.host ?: return null
            if (host.isBlank()) return null
            if (!host.equals(allowedHost, ignoreCase = true)) {
                return null
            }
            val path = uri.path ?: ""
            // The decoded path is matched, and each prefix needs its trailing slash, so "/aiapp"
            // alone goes to fallback.
            if (path.startsWith("/aiapp/") || path.startsWith("/sdk/") || path.startsWith("/media/")) {
                return url
            }
            return fallback
        }

        /**
         * Maps a single-bit flag 1 shl n, for n from 0 to 9, to n; for example, 64 gives 6.
         * Combined flags such as 3 are not in the table and take the else branch. If
         * Errors.illegalArgument returns, the result is 0.
         */
        @JvmStatic
        fun indexOfInsetsType(type: Int): Int = when (type) {
            1 -> 0
            2 -> 1
            4 -> 2
            8 -> 3
            16 -> 4
            32 -> 5
            64 -> 6
            128 -> 7
            256 -> 8
            512 -> 9
            else -> {
                Errors.illegalArgument("type needs to be >= FIRST and <= LAST, type=$type")
                0
            }
        }

        /**
         * Only the video and audio capture resources map to a pair of names; every other resource
         * string gives null.
         */
        @JvmStatic
        fun mapWebPermission(perm: String): Pair<String, String>? = when (perm) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera" to "recordVideo"
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "record" to "recordAudio"
            else -> null
        }

        /** `manifest.json` 存在即视为已解包 */
        @JvmStatic
        fun isBundleDir(dir: File): Boolean = File(dir, "manifest.json").isFile

        /**
         * 从给定父目录按优先级（current → previous）查找第一个有效 bundle，找不到返回 null。
         */
        @JvmStatic
        fun readIdentity(parent: File): BundleIdentity? {
            // The current slot is tried first, so previous is used only when current is missing or
            // fails.
            for (slot in listOf("current", "previous")) {
                val dir = File(parent, slot)
                if (!isBundleDir(dir)) continue
                val id = runCatching {
                    // Any throwable from verifyAppDir, or a null result, moves on to the next
                    // slot, so a damaged current slot falls back to previous.
                    BundleUnpacker.verifyAppDir(dir, null, null, 14)
                }.getOrNull() ?: continue
                return id
            }
            return null
        }

        /**
         * 校验并解析 hotfix 目录。
         */
        @JvmStatic
        fun loadStoredBundle(dir: File, installed: PreparedBundle, expected: String?): PreparedBundle? {
            val installedManifest = installed.manifest
            try {
                // Hands verifyAppDir the expected value and the installed manifest's
                // applicationId; this check runs before the manifest is parsed.
                BundleUnpacker.verifyAppDir(dir, expected, installedManifest.applicationId, 8)
            } catch (e: BundleException) {
                // Converts the failure into ContainerStateException, keeping the original message
                // or using a default when the message is null.
                throw ContainerStateException(e.message ?: "hotfix extract verify failed")
            }
            val parsed = ContainerUtils.parseManifest(File(dir, "manifest.json").readText())
            val manifestFile = File(dir, "manifest.json")
            if (manifestFile.isFile) {
                // The same directory is passed both as an absolute path string and as a File,
                // together with the parsed manifest's fileHashes and the label "private-bundle".
                return PreparedBundle(parsed, dir.absolutePath, "private-bundle", dir, parsed.fileHashes)
            }
            // If Errors.illegalState returns, the caller gets null.
            Errors.illegalState(manifestFile.path, "missing ")
            return null
        }

        /** 转为 JSON 兼容值：Map→JSONObject、Iterable→JSONArray、原始类型原样、其他经 JSONObject.wrap 包装 */
        @JvmStatic
        fun toJsonCompatible(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> {
                val o = JSONObject()
                // Each key becomes its toString(), so a null key becomes "null", and values are
                // converted recursively. For example, mapOf(1 to listOf(true, null)) becomes
                // {"1":[true,null]}, with JSONObject.NULL in the array.
                for ((k, v) in value) o.put(k.toString(), toJsonCompatible(v))
                o
            }
            is Iterable<*> -> {
                val a = JSONArray()
                for (x in value) a.put(toJsonCompatible(x))
                a
            }
            is String, is Boolean, is Number -> value
            else -> JSONObject.wrap(value) ?: JSONObject.NULL
        }

        /**
         * isNull is true for both a missing key and a JSON null, so both give null, as does a
         * blank string. optString turns other values into text, so the number 5 gives "5".
         */
        @JvmStatic
        fun optStringOrNull(key: String, json: JSONObject): String? {
            if (!json.isNull(key)) {
                val value = json.optString(key)
                if (value.isNotBlank()) {
                    return value
                }
            }
            return null
        }

        /**
         * Every returned map has the same five keys, and each value appears under two names:
         * isConnected and connected, networkType and type. Callers reading either spelling get the
         * same value.
         */
        @JvmStatic
        fun getNetworkStatus(context: Context): Map<String, Any> {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val permission = androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE")
            // Any result other than PERMISSION_GRANTED (0) gives a fixed disconnected answer with
            // type "unknown", without asking ConnectivityManager.
            if (permission != 0) {
                return mapOf(
                    "isConnected" to false,
                    "connected" to false,
                    "networkType" to "unknown",
                    "type" to "unknown",
                    "metered" to false,
                )
            }
            val activeNetwork = manager.activeNetwork
            val capabilities = if (activeNetwork != null) manager.getNetworkCapabilities(activeNetwork) else null
            var type = "unknown"
            // No active network, or no capabilities for it, gives "none", which is kept apart from
            // "unknown".
            if (capabilities == null) {
                type = "none"
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "wifi"
            } else if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            ) {
                val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val cellularType = if (telephony != null) {
                    // Reading dataNetworkType can throw SecurityException without phone-state
                    // permission. runCatching turns that into null, and the type then stays
                    // "unknown".
                    runCatching {
                        // The codes are TelephonyManager network-type constants; any code not
                        // listed maps to "unknown".
                        when (telephony.dataNetworkType) {
                            20 -> "5g"
                            1, 2, 4, 7, 11 -> "2g"
                            3, 5, 6, 8, 9, 10, 12, 14, 15 -> "3g"
                            13 -> "4g"
                            else -> "unknown"
                        }
                    }.getOrNull()
                } else {
                    null
                }
                if (cellularType != null) {
                    type = cellularType
                }
            }
            // Connected needs only the INTERNET capability, not a validated network. Metered is
            // true unless NOT_METERED is present, and false when there is no network.
            val connected = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val metered = capabilities != null &&
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            return mapOf(
                "isConnected" to connected,
                "connected" to connected,
                "networkType" to type,
                "type" to type,
                "metered" to metered,
            )
        }

        /**
         * Joins the fields with '|' in the order head, middle, number, tail, and null fields
         * render as "null". For example, (3, "a", null, "z") gives the UTF-8 bytes of
         * "a|null|3|z".
         */
        @JvmStatic
        fun buildPayloadBytes(number: Int, head: String, middle: String?, tail: String?): ByteArray =
            "$head|$middle|$number|$tail".toByteArray(Charsets.UTF_8)

        /**
         * Tries the provider name "RSASSA-PSS", then "SHA256withRSA/PSS", and configures PSS with
         * SHA-256, MGF1-SHA-256, a 32-byte salt and trailer field 1. If neither algorithm exists,
         * getOrThrow rethrows, and errors from setParameter or initVerify also propagate. Only
         * Base64 decoding and verify failures return false; the basic decoder rejects line breaks
         * and URL-safe characters.
         */
        @JvmStatic
        fun verifySignature(key: PublicKey, data: ByteArray, signatureBase64: String): Boolean {
            var instance = runCatching { Signature.getInstance("RSASSA-PSS") }
            if (instance.exceptionOrNull() != null) {
                instance = runCatching { Signature.getInstance("SHA256withRSA/PSS") }
            }
            val signature = instance.getOrThrow()
            signature.setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
            signature.initVerify(key)
            signature.update(data)
            return runCatching {
                signature.verify(Base64.getDecoder().decode(signatureBase64))
            }.getOrDefault(false)
        }

        /** 读取类路径中的 bundle-public.pem，去掉 PEM 头尾行后解析为 RSA 公钥 */
        @JvmStatic
        fun loadPublicKey(): PublicKey? {
            val stream = BundleKitUtils::class.java.getResourceAsStream("/bundle-public.pem")
            if (stream == null) {
                // If Errors.illegalState returns, the caller gets null.
                Errors.illegalState("missing bundle-public.pem")
                return null
            }
            val pem = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Drops blank lines and any line starting with "-----", then joins the rest into one
            // Base64 body.
            val base64 = pem.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("-----") }
                .joinToString("")
            val spec = X509EncodedKeySpec(Base64.getDecoder().decode(base64))
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo. Any other encoding makes
            // generatePublic throw InvalidKeySpecException, which propagates to the caller.
            return KeyFactory.getInstance("RSA").generatePublic(spec)
        }

        @JvmStatic
        fun getSystemProperty(key: String): String? {
            // Looks up the key in x.b, then asks x.a.a, and stores any non-null answer back in
            // x.b. An empty answer is stored too, yet it still falls through to getprop on every
            // call.
            val cache = x.b
            var value = cache[key] as String?
            if (value == null) {
                value = x.a.a(key)
                if (value != null) {
                    cache[key] = value
                }
            }
            if (!TextUtils.isEmpty(value)) {
                return value
            }
            if (!TextUtils.isEmpty(key)) {
                var process: Process? = null
                var reader: BufferedReader? = null
                try {
                    // Runs the getprop shell command and returns its first output line, which is
                    // null if there is no output. An exec or read error is logged and "" is
                    // returned. The reader is closed and the process destroyed in finally, whether
                    // reading succeeds or not.
                    process = Runtime.getRuntime().exec("getprop $key")
                    reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
                    return reader.readLine()
                } catch (e: Throwable) {
                    (g.k() as g).e(null, "getSysPropByExec error", e)
                } finally {
                    k2.f(reader)
                    process?.destroy()
                }
            }
            return ""
        }

        @JvmStatic
        val isOppoOrRealme: Boolean
            get() {
                // Matches a substring of the lowercased manufacturer, so any name containing
                // "oppo" or "realme" counts.
                val md = Build.MANUFACTURER
                if (!md.isNullOrEmpty()) {
                    val m = md.lowercase()
                    return m.contains("oppo") || m.contains("realme")
                }
                return false
            }

        /** Honor#: 判断是否为旧版荣耀设备 */
        @JvmStatic
        val isOldHonorDevice: Boolean
            get() {
                try {
                    // Reads ro.build.version.emui through the hidden SystemProperties.get by
                    // reflection. A non-empty value counts as true, whatever the brand. A
                    // reflection failure is logged and gives false.
                    val c = Class.forName("android.os.SystemProperties")
                    val m = c.getDeclaredMethod("get", String::class.java)
                    val version = m.invoke(c, "ro.build.version.emui") as String?
                    if (!version.isNullOrEmpty()) {
                        g.k().b("Honor# oldHonor device, version is$version")
                        return true
                    }
                } catch (e: Exception) {
                    (g.k() as g).e(null, "Honor# ${e.message}", e)
                }
                return false
            }

        @JvmStatic
        val isMiuiDevice: Boolean
            get() = try {
                // The class name is never empty once the class loads, so the result only shows
                // whether miui.os.Build is present. Any Throwable gives false.
                Class.forName("miui.os.Build").name.isNotEmpty()
            } catch (e: Throwable) {
                false
            }

        @JvmStatic
        val isHonorDevice: Boolean
            get() {
                // The brand is checked first, then the manufacturer; either one starting with
                // "honor" in lowercase is enough.
                val brand = Build.BRAND
                if (!brand.isNullOrEmpty() && brand.lowercase().startsWith("honor")) {
                    return true
                }
                val mfr = Build.MANUFACTURER
                return !mfr.isNullOrEmpty() && mfr.lowercase().startsWith("honor")
            }

        @JvmStatic
        val isHuaweiDevice: Boolean
            get() {
                // Uses the same two-step prefix test as isHonorDevice, with "huawei".
                val brand = Build.BRAND
                if (!brand.isNullOrEmpty() && brand.lowercase().startsWith("huawei")) {
                    return true
                }
                val mfr = Build.MANUFACTURER
                return !mfr.isNullOrEmpty() && mfr.lowercase().startsWith("huawei")
            }

        @JvmStatic
        val isFlymeDevice: Boolean
            get() {
                // DISPLAY is matched case-sensitively on "Flyme", while USER must equal "flyme"
                // exactly.
                val display = Build.DISPLAY
                if (!display.isNullOrEmpty() && display.contains("Flyme")) {
                    return true
                }
                val user = Build.USER
                return "flyme" == user
            }

        @JvmStatic
        fun vibrate(activity: Activity, durationMs: Long, amplitude: Int) {
            // API 31 and later get the default vibrator from VibratorManager; older versions use
            // VIBRATOR_SERVICE directly.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= 31) {
                (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // createOneShot rejects a non-positive duration, and any amplitude outside 1 to 255
            // other than DEFAULT_AMPLITUDE, with IllegalArgumentException.
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amplitude))
        }

        fun vibrateOneShot(activity: Activity, milliseconds: Long, amplitude: Int) = vibrate(activity, milliseconds, amplitude)

        /**
         * Consent is stored per applicationId. A stored version below privacyVersion counts as not
         * agreed, so raising privacyVersion asks again. The key prefix must stay in step with
         * acceptPrivacy.
         */
        @JvmStatic
        fun hasPrivacyConsent(activity: Activity, manifest: AiAppManifest): Boolean =
            activity.applicationContext.getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                .getInt("agreed_${manifest.applicationId}", 0) >= manifest.privacyVersion

        /** 记录用户同意隐私协议。同时记下同意时的壳版本。 */
        @JvmStatic
        fun acceptPrivacy(context: Context, manifest: AiAppManifest) {
            // Writes three keys per applicationId. apply updates the in-memory preferences at
            // once, so hasPrivacyConsent sees the new version straight away, while the disk write
            // happens later.
            context.applicationContext.getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                .edit()
                .putInt("agreed_${manifest.applicationId}", manifest.privacyVersion)
                .putLong("agreed_at_${manifest.applicationId}", System.currentTimeMillis())
                .putString("agreed_shell_${manifest.applicationId}", "1.1.0")
                .apply()
        }

        /** 尽早初始化 OAID */
        @JvmStatic
        fun initOaid(context: Context) {
            (g.k() as g).a(1, null, "Oaid#initOaidEarly")
            (oaidHelperFactory.b(context) as l1).a()
        }

        @JvmStatic
        fun ensureNotNull(obj: Any?, message: String) {
            // Throws NullPointerException with the given message.
            if (obj == null) {
                throw NullPointerException(message)
            }
        }

        /** 返回 0 表示已授权，-1 表示权限被拒，-2 表示 AppOps 拒绝 */
        @JvmStatic
        fun checkPermissionCompat(context: Context, permission: String): Int {
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            val initialPackage: String? = context.packageName
            // A denied runtime permission returns -1 before AppOps is consulted.
            if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
                return -1
            }
            // A permission with no matching AppOps op is granted on the runtime check alone and
            // returns 0.
            val op = AppOpsManager.permissionToOp(permission)
            if (op != null) {
                // When packageName is null, the first package registered for this uid is used; if
                // there is none, the result is -1.
                val packageName: String = initialPackage ?: run {
                    val packages = context.packageManager.getPackagesForUid(uid)
                    if (packages == null || packages.isEmpty()) {
                        return -1
                    }
                    packages[0]
                }
                val currentUid = android.os.Process.myUid()
                val currentPackage: String? = context.packageName
                val mode: Int
                // On API 29 and later, the op is checked first for the Binder calling uid, and
                // only if that is allowed, again for this uid with opPackageName. A missing
                // AppOpsManager counts as mode 1, which gives -2.
                if (currentUid == uid && currentPackage == packageName) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        val appOps = context.getSystemService(AppOpsManager::class.java)
                        val callingUid = Binder.getCallingUid()
                        var result = appOps?.checkOpNoThrow(op, callingUid, packageName) ?: 1
                        if (result == 0) {
                            val opPackage = context.opPackageName
                            result = appOps?.checkOpNoThrow(op, uid, opPackage) ?: 1
                        }
                        mode = result
                    } else {
                        mode = context.getSystemService(AppOpsManager::class.java)!!
                            .noteProxyOpNoThrow(op, packageName)
                    }
                } else {
                    mode = context.getSystemService(AppOpsManager::class.java)!!
                        .noteProxyOpNoThrow(op, packageName)
                }
                // Any mode other than MODE_ALLOWED (0) is reported as an AppOps refusal (-2).
                if (mode != 0) {
                    return -2
                }
            }
            return 0
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun getEmojiConsistencySet(): Set<IntArray> {
            // Returns an empty set when the class or method is missing, when the result is null,
            // or when any element is not an IntArray; a set is never partly filtered.
            return try {
                val cls = Class.forName("android.text.EmojiConsistency")
                val method = cls.getMethod("getEmojiConsistencySet")
                val result = method.invoke(null)
                if (result == null) emptySet()
                else if ((result as Set<*>).all { it is IntArray }) result as Set<IntArray> else emptySet()
            } catch (e: Throwable) {
                emptySet()
            }
        }

        /**
         * The leading dot makes the cache file names hidden entries.
         */
        private const val CACHE_FILE_PREFIX = ".font"

        @JvmStatic
        fun mapUriToBuffer(
            context: Context, uri: Uri
        ): MappedByteBuffer? {
            try {
                // Opens a read-only descriptor and maps the whole file. A mapping stays valid
                // after the stream and descriptor are closed by use. A null descriptor or an
                // IOException gives null, while other exceptions, such as SecurityException,
                // propagate.
                return context.contentResolver.openFileDescriptor(uri, "r", null).use { fd ->
                    if (fd == null) return null
                    FileInputStream(fd.fileDescriptor).use { inputStream ->
                        val channel = inputStream.getChannel()
                        channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                    }
                }
            } catch (e: IOException) {
                return null
            }
        }

        /**
         * Create a file that can be used for disk caching of fonts.
         */
        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            // Names take the form ".font<pid>-<tid>-<n>", with n from 0 to 99; for example, pid
            // 1234 and tid 1240 give ".font1234-1240-0" first. Existing names and IOExceptions are
            // skipped, and null follows 100 failed attempts. This method never deletes the file it
            // creates.
            val cacheDir = context.getCacheDir() ?: return null
            val prefix = "$CACHE_FILE_PREFIX${android.os.Process.myPid()}-${android.os.Process.myTid()}-"

            @Suppress("KotlinConstantConditions")
            repeat(100) {
                val file = File(cacheDir, prefix + it)
                try {
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (e: IOException) {
                    // ignore
                }
            }
            return null
        }

        /**
         * Copy the bytes from the InputStream into the output file. Returns true on success
         */
        @JvmStatic
        fun copyStreamToFile(file: File, inputStream: InputStream): Boolean {
            // Allows disk writes under StrictMode for this thread and restores the previous policy
            // in finally, whatever the outcome.
            val policy = StrictMode.allowThreadDiskWrites()
            var out: FileOutputStream? = null
            try {
                // Passing false for append truncates any existing content. The input stream is not
                // closed here.
                out = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                var readLen: Int

                while (inputStream.read(buffer).also { readLen = it } != -1) {
                    out.write(buffer, 0, readLen)
                }
                return true
            } catch (e: IOException) {
                // The failure is logged and reported as false. An error while closing the output
                // is ignored and does not change the result.
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: "
                    + e.message)
                return false
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) { }
                StrictMode.setThreadPolicy(policy)
            }
        }

        @JvmStatic
        fun onPullDistanceCompat(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // API 31 and later return the distance the effect actually consumed. Older versions
            // call onPull and report the whole delta as consumed.
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.onPullDistance(deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun getDistanceCompat(effect: EdgeEffect): Float {
            // Below API 31, this always reports 0 because there is no platform distance to read.
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.distance
            }
            return 0.0f
        }

        /**
         * AppCompatResources also inflates vector and tinted drawables on older API levels.
         */
        @JvmStatic
        fun getDrawable(context: Context, id: Int): Drawable? = AppCompatResources.getDrawable(context, id)

        @JvmStatic
        fun siteOf(host: String): String? {
            // Lowercases the host, strips leading and trailing dots, drops empty labels and keeps
            // the last two labels. For example, "a.b.Example.com." gives "example.com", and
            // "localhost" gives null.
            val parts = host.lowercase(Locale.ROOT)
                .trim('.')
                .split('.')
                .filter { it.isNotEmpty() }
            if (parts.size < 2) return null
            return parts.takeLast(2).joinToString(".")
        }
    }

    /**
     * Takes an array of InputFilter and returns the array that subclasses choose to use in its
     * place.
     */
    abstract fun filterInputs(
        filters: Array<InputFilter>,
    ): Array<InputFilter>

    abstract fun onReadyChanged(ready: Boolean)

    abstract fun onConsentChanged(granted: Boolean)
}
