package androidx.appcompat.app

import android.content.Context
import android.view.View
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.container.web.serveMediaRequest

/**
 * kind 4 holds the page's WebView in c and switches its keep-screen-on state; kind 5 serves
 * /media/ files for the asset loader, with c the dev origin (or null).
 */
class v(
    @JvmField val a: Any?,
    @JvmField val c: Any?,
    @JvmField val kind: Int,
    @JvmField var b: Boolean,
) : WebViewAssetLoader.PathHandler {

    fun A(on: Boolean) {
        b = on
        (c as View).keepScreenOn = on
    }

    override fun handle(path: String): WebResourceResponse? =
        if (kind == 5) serveMediaRequest(a as Context, "/media/$path", null, c as String?) else null
}
