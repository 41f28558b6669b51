package com.zenlavan.container

import androidx.activity.OnBackPressedCallback

/** Back goes back in the page's WebView when it can, else finishes the activity. */
class BackPressedCallback(@JvmField val activity: WebContainerActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        activity.webView?.takeIf { it.canGoBack() }?.goBack() ?: activity.finish()
    }
}
