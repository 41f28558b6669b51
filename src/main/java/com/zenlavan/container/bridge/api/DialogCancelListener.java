package com.zenlavan.container.bridge.api;

import android.content.DialogInterface;

import com.zenlavan.container.bridge.PermissionDeniedException;
import com.zenlavan.container.security.PermissionChoice;

import kotlinx.coroutines.d1;

/** Cancel handling for the bridge's dialogs; [kind] selects the branch. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * This numbering is separate from DialogClickListener's. For example, kind 2 here yields the
     * same confirm/cancel map as the click listener's default branch.
     */
    public final int kind;
    public final kotlinx.coroutines.g continuation;

    public DialogCancelListener(kotlinx.coroutines.g continuation, int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int kind = this.kind;
        kotlinx.coroutines.g cont = this.continuation;
        // As in the click listener, cont.h is called only while cont.v() is a d1. Otherwise the
        // cancel is ignored.
        switch (kind) {
            case 0:
                // fails the continuation with a permission-denied error.
                if (cont.v() instanceof d1) {
                    PermissionDeniedException error = new PermissionDeniedException();
                    kotlin.c failure = new kotlin.c(error);
                    cont.h(failure);
                    return;
                }
                return;
            // Same outcome as kind 0.
            case 1:
                // fails the continuation with a permission-denied error.
                if (cont.v() instanceof d1) {
                    PermissionDeniedException error2 = new PermissionDeniedException();
                    kotlin.c failure2 = new kotlin.c(error2);
                    cont.h(failure2);
                    return;
                }
                return;
            case 2:
                // cancelling counts as {confirm: false, cancel: true}.
                if (cont.v() instanceof d1) {
                    kotlin.b[] pairs = new kotlin.b[2];
                    pairs[0] = new kotlin.b("confirm", false);
                    pairs[1] = new kotlin.b("cancel", true);
                    cont.h(kotlin.collections.v.B(pairs));
                    return;
                }
                return;
            case 3:
                // cancelling counts as deny.
                if (cont.v() instanceof d1) {
                    cont.h(PermissionChoice.DENY);
                    return;
                }
                return;
            // Kinds above 3 and negative kinds both end here and pass Boolean.FALSE to cont.h.
            default:
                // cancelling resumes with false.
                if (cont.v() instanceof d1) {
                    cont.h(Boolean.FALSE);
                    return;
                }
                return;
        }
    }
}
