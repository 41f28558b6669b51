package com.zenlavan.container;

import android.app.Activity;
import android.content.DialogInterface;

import kotlinx.coroutines.z0;

/**
 * Dialog click listener chosen by kind. target must have the type that kind expects, or the cast
 * throws.
 */
public final class ClickHandler2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                WebContainerActivity containerActivity = (WebContainerActivity) target;
                z0 work = containerActivity.updateJob;
                // Nothing happens when no update job is set.
                if (work != null) work.n(null);
                break;
            // Every kind other than 0 finishes the scanner handler's activity.
            default:
                com.journeyapps.barcodescanner.i scannerHandler = (com.journeyapps.barcodescanner.i) target;
                Activity activity = scannerHandler.a;
                activity.finish();
                break;
        }
    }
}
