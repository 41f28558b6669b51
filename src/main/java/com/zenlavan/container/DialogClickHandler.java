/*
 * Dialog button listener: for kind 0 the target is the WebContainerActivity, and a click cancels
 * its update job when one exists; other kinds ignore the click.
 */
package com.zenlavan.container;

import android.app.Activity;
import android.content.DialogInterface;

import kotlinx.coroutines.Job;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is never checked, so every button of the dialog runs the same action.
        switch (kind) {
            case 0:
                WebContainerActivity containerActivity = (WebContainerActivity) target;
                Job work = containerActivity.getUpdateJob();
                if (work != null) work.cancel(null);
                break;
        }
    }
}
