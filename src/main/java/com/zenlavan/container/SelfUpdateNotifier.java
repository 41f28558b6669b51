/*
 * Runnable that shows a self-update download percentage in the activity's progress display,
 * formatted through the self_update_downloading string.
 */
package com.zenlavan.container;

import com.stepx.aiapp.p9f11f3d9dbd3.R;

public final class SelfUpdateNotifier implements Runnable {
    public final WebContainerActivity activity;
    public final int progress;

    public SelfUpdateNotifier(WebContainerActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        WebContainerActivity current = activity;
        int percent = progress;
        // Skipped once the activity is finishing, so a late post does not touch a closing screen.
        if (current.isFinishing()) return;
        current.showProgress(current.getString(R.string.self_update_downloading, percent));
    }
}
