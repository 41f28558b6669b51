package com.zenlavan.container.bridge.api;

import android.content.DialogInterface;

import com.zenlavan.container.bridge.PermissionDeniedException;
import com.zenlavan.container.security.PermissionChoice;

import kotlinx.coroutines.CancellableContinuation;

/** Cancel handling for the bridge's dialogs; [kind] selects the branch. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * This numbering is separate from DialogClickListener's. For example, kind 2 here yields the
     * same confirm/cancel map as the click listener's default branch.
     */
    public final int kind;
    public final CancellableContinuation continuation;

    public DialogCancelListener(CancellableContinuation continuation, int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        CancellableContinuation cont = this.continuation;
        // As in the click listener, cont.resumeWith is called only while cont.isActive(). Otherwise
        // the cancel is ignored.
        switch (kind) {
            case 0:
                // fails the continuation with a permission-denied error.
                if (cont.isActive()) {
                    PermissionDeniedException error = new PermissionDeniedException();
                    Object failure = kotlin.ResultKt.createFailure(error);
                    cont.resumeWith(failure);
                    return;
                }
                return;
            // Same outcome as kind 0.
            case 1:
                // fails the continuation with a permission-denied error.
                if (cont.isActive()) {
                    PermissionDeniedException error2 = new PermissionDeniedException();
                    Object failure2 = kotlin.ResultKt.createFailure(error2);
                    cont.resumeWith(failure2);
                    return;
                }
                return;
            case 2:
                // cancelling counts as {confirm: false, cancel: true}.
                if (cont.isActive()) {
                    kotlin.Pair[] pairs = new kotlin.Pair[2];
                    pairs[0] = new kotlin.Pair("confirm", false);
                    pairs[1] = new kotlin.Pair("cancel", true);
                    cont.resumeWith(kotlin.collections.MapsKt.mapOf(pairs));
                    return;
                }
                return;
            case 3:
                // cancelling counts as deny.
                if (cont.isActive()) {
                    cont.resumeWith(PermissionChoice.DENY);
                    return;
                }
                return;
            // Kinds above 3 and negative kinds both end here and pass Boolean.FALSE to cont.resumeWith.
            default:
                // cancelling resumes with false.
                if (cont.isActive()) {
                    cont.resumeWith(Boolean.FALSE);
                    return;
                }
                return;
        }
    }
}
