/*
 * Sends a dialog answer back to a suspended coroutine. A click listener calls invoke with the
 * answer, which is passed to the waiting CancellableContinuation, and then the dialog is
 * dismissed. Index 0 expects a PermissionChoice from the three-button prompt; any other index
 * expects a Boolean from the two-button prompt.
 */
package com.zenlavan.container.security;

import android.app.Dialog;

import kotlin.jvm.functions.Function1;

public final class PermissionResultHandler implements Function1 {

    public final int actionIndex;
    public final kotlinx.coroutines.CancellableContinuation continuation;
    public final Dialog dialog;

    public PermissionResultHandler(kotlinx.coroutines.CancellableContinuation continuation, Dialog dialog, int actionIndex) {
        this.actionIndex = actionIndex;
        this.continuation = continuation;
        this.dialog = dialog;
    }

    @Override
    public Object invoke(Object arg) {
        int index = actionIndex;
        Dialog dialog = this.dialog;
        kotlinx.coroutines.CancellableContinuation continuation = this.continuation;
        switch (index) {
            case 0: {
                // The cast comes before the active check, so a wrong argument type throws before
                // the continuation is resumed or the dialog closed.
                PermissionChoice result = (PermissionChoice) arg;
                // The continuation is resumed only while it is active. The dialog is dismissed in
                // every case.
                if (continuation.isActive()) {
                    continuation.resumeWith(result);
                }
                dialog.dismiss();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                // A PermissionChoice passed here fails this cast, so the listener and the handler
                // must agree on which prompt they serve.
                Boolean result = (Boolean) arg;
                if (continuation.isActive()) {
                    continuation.resumeWith(result);
                }
                dialog.dismiss();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
