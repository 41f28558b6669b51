/*
 * Click handler for a recovery dialog button that opens another app, either through its launcher
 * intent or through its system app-details settings page. The outcome is written to the prompter's
 * launched flag. A failure also logs and shows a long toast naming the app, and the dialog is
 * dismissed in every case.
 */
package com.zenlavan.container.bridge;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.stepx.aiapp.p9f11f3d9dbd3.R;

public final class OpenAppClickListener implements View.OnClickListener {
    public final String packageName;
    public final McpRecoveryPrompter prompter;
    public final boolean useLauncher;
    public final String failureMessage;
    public final Dialog dialog;

    public OpenAppClickListener(String packageName, McpRecoveryPrompter prompter, boolean useLauncher, String failureMessage, Dialog dialog) {
        this.packageName = packageName;
        this.prompter = prompter;
        this.useLauncher = useLauncher;
        this.failureMessage = failureMessage;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        McpRecoveryPrompter current = prompter;
        Context context = current.context;
        String target = packageName;
        // With a null package nothing is opened and launched keeps its previous value; only the
        // dismiss runs.
        if (target != null) {
            boolean launched = true;
            boolean launcher = useLauncher;
            String appLabel = failureMessage;
            // Opens the app itself, or its system settings page.
            try {
                Intent intent;
                if (launcher) {
                    intent = context.getPackageManager().getLaunchIntentForPackage(target);
                    if (intent == null) {
                        // A missing launcher intent is thrown as ActivityNotFoundException so that
                        // it shares the failure handling below.
                        throw new ActivityNotFoundException("No launcher activity for ".concat(target));
                    }
                } else {
                    // Builds a package: URI for the target, which opens its details screen in
                    // system settings.
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", target, null));
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("McpRecovery", "Cannot open target application", e);
                // failureMessage fills the placeholder of the mcp_open_failed text.
                Toast.makeText(context,
                        context.getString(
                                R.string.mcp_open_failed, appLabel),
                        Toast.LENGTH_LONG).show();
                launched = false;
            } catch (SecurityException e) {
                Log.w("McpRecovery", "Cannot open target application", e);
                Toast.makeText(context,
                        context.getString(
                                R.string.mcp_open_failed, appLabel),
                        Toast.LENGTH_LONG).show();
                launched = false;
            }
            // Set to true only when startActivity returned without throwing.
            current.launched = launched;
        }
        dialog.dismiss();
    }
}
