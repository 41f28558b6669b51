package androidx.activity.result.contract

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.container.security.PermissionAssetHandler
import java.io.IOException

/** kind 26 serves /sdk/ paths from the app's assets/sdk/ folder (b is the Context). */
class a(
    @JvmField val a: Int,
    @JvmField val b: Any,
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse? {
        if (a != 26) return null
        if (path.contains("..") || path.startsWith("/") || path.startsWith(".")) {
            return PermissionAssetHandler.notFoundResponse()
        }
        val stream = try {
            (b as Context).assets.open("sdk/$path")
        } catch (e: IOException) {
            return PermissionAssetHandler.notFoundResponse()
        }
        return WebResourceResponse(
            org.chromium.support_lib_boundary.util.a.K(path),
            "UTF-8",
            200,
            "OK",
            mapOf("Cache-Control" to "public, max-age=86400", "X-Content-Type-Options" to "nosniff"),
            stream,
        )
    }
}
