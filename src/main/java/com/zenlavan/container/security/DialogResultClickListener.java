/*
 * A click listener for a two-button prompt: index 0 sends FALSE to the handler and any other index
 * sends TRUE. The handler must be built with a nonzero index, because its index-0 branch casts the
 * argument to PermissionChoice and would reject a Boolean.
 */
package com.zenlavan.container.security;

import android.view.View;

public final class DialogResultClickListener implements android.view.View.OnClickListener {

    public final int choiceIndex;
    public final PermissionResultHandler callback;

    public DialogResultClickListener(PermissionResultHandler callback, int choiceIndex) {
        this.choiceIndex = choiceIndex;
        this.callback = callback;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (choiceIndex) {
            case 0:
                callback.invoke(Boolean.FALSE);
                return;
            default:
                callback.invoke(Boolean.TRUE);
        }
    }
}
