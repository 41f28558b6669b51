package com.zenlavan.container.bridge.api;

import android.content.DialogInterface;

import com.zenlavan.container.bridge.PermissionDeniedException;

import java.util.Collections;

import kotlinx.coroutines.CancellableContinuation;

/** Click handling for the bridge's dialogs; [kind] selects the branch. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * onClick has its own cases for kinds 0 to 3. Every other value, including negatives, falls to
     * the default branch.
     */
    public final int kind;
    public final CancellableContinuation continuation;

    public DialogClickListener(CancellableContinuation continuation, int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        CancellableContinuation cont = this.continuation;
        // Every branch calls cont.resumeWith only while cont.isActive(). In any other state the
        // click is ignored and nothing is passed on.
        switch (kind) {
            case 0:
                // index 0 picks the camera, any other index the album.
                if (cont.isActive()) {
                    cont.resumeWith(index == 0 ? "camera" : "album");
                    return;
                }
                return;
            case 1:
                // reports the tapped item as tapIndex.
                if (cont.isActive()) {
                    // The map has exactly one key. The index is boxed as given, with no range
                    // check.
                    cont.resumeWith(Collections.singletonMap("tapIndex", Integer.valueOf(index)));
                    return;
                }
                return;
            case 2:
                // fails the continuation with a permission-denied error.
                if (cont.isActive()) {
                    PermissionDeniedException error = new PermissionDeniedException();
                    Object failure = kotlin.ResultKt.createFailure(error);
                    cont.resumeWith(failure);
                    return;
                }
                return;
            case 3:
                // confirm: true, cancel: false.
                if (cont.isActive()) {
                    kotlin.Pair[] pairs = new kotlin.Pair[2];
                    pairs[0] = new kotlin.Pair("confirm", true);
                    pairs[1] = new kotlin.Pair("cancel", false);
                    cont.resumeWith(kotlin.collections.MapsKt.mapOf(pairs));
                    return;
                }
                return;
            // Any kind outside 0 to 3 lands here, so a new kind needs its own case above this one.
            default:
                // confirm: false, cancel: true.
                if (cont.isActive()) {
                    kotlin.Pair[] pairs2 = new kotlin.Pair[2];
                    pairs2[0] = new kotlin.Pair("confirm", false);
                    pairs2[1] = new kotlin.Pair("cancel", true);
                    cont.resumeWith(kotlin.collections.MapsKt.mapOf(pairs2));
                    return;
                }
                return;
        }
    }
}
