/*
 * On dismiss it nulls the prompter's dialog and current fields before calling onDismissed, so that
 * callback runs with no active dialog recorded.
 */
package com.zenlavan.container.bridge;

import android.content.DialogInterface;

/** Clears the prompter's current dialog state when its dialog is dismissed. */
public final class PrompterDismissListener implements DialogInterface.OnDismissListener {
    public final McpRecoveryPrompter prompter;

    public PrompterDismissListener(McpRecoveryPrompter prompter) {
        this.prompter = prompter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        McpRecoveryPrompter current = this.prompter;
        current.dialog = null;
        current.current = null;
        current.onDismissed();
    }
}
