package com.zenlavan.container

import android.content.Context
import android.view.View
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.zenlavan.container.web.serveMediaRequest

/**
 * kind 4 holds the page's WebView in [target] and switches its keep-screen-on state; kind 5 serves
 * /media/ files for the asset loader, with [target] the dev origin (or null).
 */
class WebViewHolder(
    @JvmField val context: Any?,
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField var screenKeptOn: Boolean,
) : WebViewAssetLoader.PathHandler {

    fun keepScreenOn(on: Boolean) {
        screenKeptOn = on
        (target as View).keepScreenOn = on
    }

    override fun handle(path: String): WebResourceResponse? =
        if (kind == 5) serveMediaRequest(context as Context, "/media/$path", null, target as String?) else null
}
