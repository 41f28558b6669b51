/*
 * A callback that takes a Throwable, dismisses the held dialog and returns Unit. The index-0
 * branch and the default branch do the same thing: each casts the argument to Throwable and then
 * dismisses. The cast runs first, so an argument that is not a Throwable throws ClassCastException
 * and leaves the dialog open.
 */
package com.zenlavan.container.security;

import android.app.Dialog;

import kotlin.jvm.functions.Function1;

public final class DialogDismissAction implements Function1 {

    public final int actionIndex;
    public final Dialog dialog;

    public DialogDismissAction(Dialog dialog, int actionIndex) {
        this.actionIndex = actionIndex;
        this.dialog = dialog;
    }

    @Override
    public Object invoke(Object arg) {
        int index = actionIndex;
        Dialog dialog = this.dialog;
        switch (index) {
            case 0: {
                Throwable err = (Throwable) arg;
                dialog.dismiss();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                Throwable err = (Throwable) arg;
                dialog.dismiss();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
