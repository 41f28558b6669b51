package com.zenlavan.container.bridge.api;

import com.zenlavan.container.PermissionHelper;

/**
 * Kind 0 dismisses target; any other kind sets pendingResult to null on it. target must be of the class cast
 * for its kind.
 */
public final class DialogDismissCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public DialogDismissCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                ((androidx.appcompat.app.AlertDialog) target).dismiss();
                return kotlin.Unit.INSTANCE;
            default:
                ((PermissionHelper) target).pendingResult = null;
                return kotlin.Unit.INSTANCE;
        }
    }
}
