/*
 * A click listener for a three-button prompt: index 0 sends ALWAYS, 1 sends ONCE, and any other
 * index sends DENY to the handler, which resumes the waiting caller and closes the dialog. The
 * handler must be built with index 0, because only that branch casts the argument to
 * PermissionChoice.
 */
package com.zenlavan.container.security;

import android.view.View;

public final class PermissionChoiceClickListener implements android.view.View.OnClickListener {

    public final int choiceIndex;
    public final PermissionResultHandler callback;

    public PermissionChoiceClickListener(PermissionResultHandler callback, int choiceIndex) {
        this.choiceIndex = choiceIndex;
        this.callback = callback;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (choiceIndex) {
            case 0:
                callback.invoke(PermissionChoice.ALWAYS);
                return;
            case 1:
                callback.invoke(PermissionChoice.ONCE);
                return;
            default:
                callback.invoke(PermissionChoice.DENY);
        }
    }
}
