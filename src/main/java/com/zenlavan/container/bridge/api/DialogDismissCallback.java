package com.zenlavan.container.bridge.api;

/**
 * Kind 0 dismisses target; any other kind sets b_2 to null on it. target must be of the class cast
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
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((androidx.appcompat.app.AlertDialog) target).dismiss();
                return unit;
            default:
                ((androidx.appcompat.app.n0) target).b_2 = null;
                return unit;
        }
    }
}
