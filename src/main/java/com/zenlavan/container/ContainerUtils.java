package com.zenlavan.container;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Static helpers of the container: device info, manifest and link parsing, MIME types, analytics values. */
public final class ContainerUtils {

    private ContainerUtils() {
    }

    /** Device info (getDeviceInfo, getSystemInfo): getBuild's keys plus the display's ratio and size in px. */
    public static Map<String, Object> deviceInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("device", Build.DEVICE);
        map.put("release", Build.VERSION.RELEASE);
        map.put("sdkInt", Build.VERSION.SDK_INT);
        map.put("pixelRatio", metrics.density);
        map.put("screenWidth", metrics.widthPixels);
        map.put("screenHeight", metrics.heightPixels);
        return map;
    }

    /** Parses an app's manifest.json; a blank applicationId throws. */
    public static com.zenlavan.container.runtime.AiAppManifest parseManifest(String json) throws org.json.JSONException {
        org.json.JSONObject m = new org.json.JSONObject(json);
        String applicationId = com.zenlavan.bundlekit.BundleUnpacker.readApplicationId(m);
        String name = m.optString("name");
        if (name.trim().isEmpty()) {
            name = applicationId;
        }
        java.util.Set<String> permissions = new java.util.LinkedHashSet<>();
        org.json.JSONArray list = m.optJSONArray("permissions");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                String permission = list.optString(i).trim();
                if (!permission.isEmpty()) {
                    permissions.add(permission);
                }
            }
        }
        return new com.zenlavan.container.runtime.AiAppManifest(
                applicationId,
                name,
                m.optString("version", "1.0.0"),
                m.optInt("versionCode", 1),
                com.zenlavan.bundlekit.BundleKitUtils.optStringOrNull("packageName", m),
                m.optInt("minShellVersion", 0),
                m.optInt("privacyVersion", 1),
                m.optString("entry", "index.html"),
                m.optString("description"),
                permissions,
                com.zenlavan.bundlekit.BundleKitUtils.optStringOrNull("csp", m),
                m.optString("orientation", "portrait").toLowerCase(java.util.Locale.ROOT),
                m.optBoolean("fullscreen"),
                m.optBoolean("debugLog"),
                com.zenlavan.bundlekit.BundleUnpacker.readFileHashes(m),
                m.optString("apiKey").trim(),
                com.zenlavan.bundlekit.BundleKitUtils.optStringOrNull("debugUrl", m));
    }

    /**
     * Resolves a deep link {@code <pkg>://open/<path>?<query>} to a page of the app's origin; any other link gives null.
     */
    public static com.zenlavan.container.runtime.AppLink parseAppLink(String link, String pkg, String defaultUrl) {
        android.net.Uri uri = android.net.Uri.parse(link);
        if (!pkg.equalsIgnoreCase(uri.getScheme()) || !"open".equals(uri.getHost())) {
            return null;
        }
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath().replaceAll("^/+|/+$", "");
        StringBuilder url = new StringBuilder(path.isEmpty()
                ? defaultUrl
                : com.zenlavan.bundlekit.BundleKitUtils.extractOrigin(defaultUrl) + "/aiapp/" + path);
        String query = uri.getEncodedQuery();
        if (query != null) {
            StringBuilder rest = new StringBuilder();
            for (String pair : query.split("&")) {
                String key = pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair;
                if (pair.isEmpty() || android.net.Uri.decode(key).equals("from")) {
                    continue;
                }
                rest.append(rest.length() == 0 ? "" : "&").append(pair);
            }
            if (rest.length() > 0) {
                url.append('?').append(rest);
            }
        }
        if (uri.getEncodedFragment() != null) {
            url.append('#').append(uri.getEncodedFragment());
        }
        return new com.zenlavan.container.runtime.AppLink(url.toString(), uri.getQueryParameter("from"));
    }

    /** Lets the content draw behind the system bars (edge to edge). */
    public static void enableEdgeToEdge(android.view.Window window) {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    /** The string itself, or null when it is null or blank. */
    public static String nullIfBlank(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /**
     * MIME type of a file name: the table by lower-cased extension, then the JVM's guess, then
     * application/octet-stream. The table covers types the JVM map lacks (mjs, wasm, woff2, heic).
     */
    public static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String ext = dot < 0 ? "" : lower.substring(dot + 1);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": case "map": return "application/json";
            case "wasm": return "application/wasm";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "ico": return "image/x-icon";
            case "heic": return "image/heic";
            case "heif": return "image/heif";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "mp4": case "m4v": return "video/mp4";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "3gp": return "video/3gpp";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "txt": return "text/plain";
            default: break;
        }
        String guessed = java.net.URLConnection.guessContentTypeFromName(name);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /** Analytics value check: a string, a boolean, or a number with a finite value. */
    public static boolean isAnalyticsValue(Object value) {
        if (value instanceof String || value instanceof Boolean) {
            return true;
        }
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue());
    }

    /** Analytics event payload: the properties, plus page_name when pageName is not blank. */
    public static org.json.JSONObject eventPayload(String pageName, Map<String, Object> properties) {
        org.json.JSONObject payload = new org.json.JSONObject(properties);
        if (!kotlin.text.StringsKt.isBlank(pageName)) {
            try {
                payload.put("page_name", pageName);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return payload;
    }

    /** Analytics common properties: a copy of values whose package_name is always packageName. */
    public static Map<String, Object> commonProperties(String packageName, Map<String, Object> values) {
        Map<String, Object> copy = new LinkedHashMap<>(values);
        copy.put("package_name", packageName);
        return copy;
    }

    /** The trimmed text of params' key, or null when the key is absent or JSON null. */
    public static String trimmedParam(String key, org.json.JSONObject params) {
        if (params.isNull(key)) {
            return null;
        }
        return params.opt(key).toString().trim();
    }
}
