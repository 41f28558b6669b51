package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import com.zenlavan.container.WebContainerActivity

/** Back goes back in the page's WebView when it can, else finishes the activity. */
class l(@JvmField val a: WebContainerActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        a.webView?.takeIf { it.canGoBack() }?.goBack() ?: a.finish()
    }
}
