package com.zenlavan.container

import android.app.Activity
import android.app.Dialog
import android.os.SystemClock
import android.view.View
import com.zenlavan.bundlekit.BundleKitUtils

/**
 * kind picks the action, and target must match it: the activity for 0 to 2, a Dialog for any other
 * value.
 */
class ClickHandler(
    val kind: Int,
    val target: Any,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val activity = target as WebContainerActivity
                val tracker = activity.perfTracker
                // Tracker fields are reset before startLoad, so the next load is recorded as
                // a retry whose timings are logged again, with prepareMs -1 and webViewStartMs 0.
                tracker.retryClickMs = SystemClock.elapsedRealtime()
                tracker.prepareMs = -1L
                tracker.webViewStartMs = 0L
                tracker.firstLoadLogged = false
                tracker.fromCache = true
                activity.startLoad()
            }
            1 -> {
                val activity = target as WebContainerActivity
                val config = activity.launchConfig
                // Does nothing unless both config and app exist. Consent is recorded before the
                // panel is hidden and the WebView is set up.
                if (config == null) return
                val app = activity.currentApp
                if (app == null) return
                BundleKitUtils.acceptPrivacy(activity, app)
                val panel = activity.privacyPanel
                panel.visibility = View.GONE
                activity.setupWebView(config, app)
            }
            2 -> {
                val activity: Activity = target as WebContainerActivity
                activity.finish()
            }
            else -> {
                val dialog = target as Dialog
                dialog.dismiss()
            }
        }
    }
}
