/*
 * Serves files from assets/sdk/ to the WebView for /sdk/ requests when kind is 26, and answers
 * escaping paths or missing assets with the shared 404 response.
 */
package com.zenlavan.container.web

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.container.ContainerUtils
import com.zenlavan.container.security.PermissionAssetHandler
import java.io.IOException

/** kind 26 serves /sdk/ paths from the app's assets/sdk/ folder ([context] is the Context). */
class SdkPathHandler(
    @JvmField val kind: Int,
    @JvmField val context: Any,
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse? {
        // Returning null makes the asset loader treat the path as not handled here.
        if (kind != 26) return null
        // Parent steps, absolute paths and dot-leading names are refused before any asset is
        // opened, so a path like ../ai-app/manifest.json gets a 404.
        if (path.contains("..") || path.startsWith("/") || path.startsWith(".")) {
            return PermissionAssetHandler.notFoundResponse()
        }
        val stream = try {
            (context as Context).assets.open("sdk/$path")
        } catch (e: IOException) {
            return PermissionAssetHandler.notFoundResponse()
        }
        // Successful files may be cached for a day (86400 seconds).
        return WebResourceResponse(
            ContainerUtils.mimeTypeOf(path),
            "UTF-8",
            200,
            "OK",
            mapOf("Cache-Control" to "public, max-age=86400", "X-Content-Type-Options" to "nosniff"),
            stream,
        )
    }
}
