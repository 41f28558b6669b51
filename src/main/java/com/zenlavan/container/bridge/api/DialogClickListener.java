package com.zenlavan.container.bridge.api;

import android.content.DialogInterface;

import com.zenlavan.container.bridge.PermissionDeniedException;

import java.util.Collections;

import kotlinx.coroutines.d1;

/** Click handling for the bridge's dialogs; [kind] selects the branch. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * onClick has its own cases for kinds 0 to 3. Every other value, including negatives, falls to
     * the default branch.
     */
    public final int kind;
    public final kotlinx.coroutines.g continuation;

    public DialogClickListener(kotlinx.coroutines.g continuation, int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        int kind = this.kind;
        kotlinx.coroutines.g cont = this.continuation;
        // Every branch calls cont.h only while cont.v() is a d1. In any other state the click is
        // ignored and nothing is passed on.
        switch (kind) {
            case 0:
                // index 0 picks the camera, any other index the album.
                if (cont.v() instanceof d1) {
                    cont.h(index == 0 ? "camera" : "album");
                    return;
                }
                return;
            case 1:
                // reports the tapped item as tapIndex.
                if (cont.v() instanceof d1) {
                    // The map has exactly one key. The index is boxed as given, with no range
                    // check.
                    cont.h(Collections.singletonMap("tapIndex", Integer.valueOf(index)));
                    return;
                }
                return;
            case 2:
                // fails the continuation with a permission-denied error.
                if (cont.v() instanceof d1) {
                    PermissionDeniedException error = new PermissionDeniedException();
                    kotlin.c failure = new kotlin.c(error);
                    cont.h(failure);
                    return;
                }
                return;
            case 3:
                // confirm: true, cancel: false.
                if (cont.v() instanceof d1) {
                    kotlin.b[] pairs = new kotlin.b[2];
                    pairs[0] = new kotlin.b("confirm", true);
                    pairs[1] = new kotlin.b("cancel", false);
                    cont.h(kotlin.collections.v.B(pairs));
                    return;
                }
                return;
            // Any kind outside 0 to 3 lands here, so a new kind needs its own case above this one.
            default:
                // confirm: false, cancel: true.
                if (cont.v() instanceof d1) {
                    kotlin.b[] pairs2 = new kotlin.b[2];
                    pairs2[0] = new kotlin.b("confirm", false);
                    pairs2[1] = new kotlin.b("cancel", true);
                    cont.h(kotlin.collections.v.B(pairs2));
                    return;
                }
                return;
        }
    }
}
