package com.zenlavan.container

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.bridge.BridgeTaskCoroutine
import com.zenlavan.container.bridge.api.DialogCancelListener
import com.zenlavan.container.bridge.api.DialogDismissCallback
import com.zenlavan.container.runtime.AiAppManifest
import com.zenlavan.container.security.AbilitySecurityManager
import com.zenlavan.container.security.DialogDismissAction
import com.zenlavan.container.security.DialogStyle
import com.zenlavan.container.security.PermissionChoice
import com.zenlavan.container.security.PermissionChoiceClickListener
import com.zenlavan.container.security.PermissionOutcome
import com.zenlavan.container.security.PermissionResultHandler
import com.stepx.aiapp.p9f11f3d9dbd3.R
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The activity's permission helper, one class in two roles. Built with the activity alone it asks the system for
 * runtime permissions ([requestPermissions]); built with a capsule manifest it asks the user before an ability runs ([authorize]).
 * Each field holds what its role needs: the launcher only in the first role, the manifest only in the second.
 */
class PermissionHelper {
    val activity: WebContainerActivity
    private val manifest: AiAppManifest?
    private val launcher: ActivityResultLauncher<Array<String>>?

    /** The answer of the running request; the result callback delivers it once and clears it. */
    @JvmField
    var pendingResult: ((Map<String, Boolean>) -> Unit)? = null

    /** The runtime-permission requester; built while the activity is created, before it is started. */
    constructor(activity: WebContainerActivity) {
        this.activity = activity
        this.manifest = null
        this.launcher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            MultiCallback(0, this),
        )
    }

    /** The ability authorizer of one capsule; it registers nothing. */
    constructor(activity: WebContainerActivity, manifest: AiAppManifest) {
        this.activity = activity
        this.manifest = manifest
        this.launcher = null
    }

    /**
     * Asks the system for the permissions and returns each one's answer. The caller is resumed through a dispatch on
     * the main thread, after the result callback has cleared [pendingResult], so its next request keeps its own answer.
     */
    suspend fun requestPermissions(permissions: Array<String>): Map<String, Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            // Set before launch: a request whose permissions are all held is answered inside launch.
            pendingResult = { if (cont.isActive) cont.resume(it) }
            cont.invokeOnCancellation { DialogDismissCallback(1, this@PermissionHelper).invoke(it) }
            launcher!!.launch(permissions)
        }
    }

    /**
     * Whether the ability may run. Levels D0-D2 pass; D3-D4 offer always / once / deny, and "always" is kept in
     * capsule_ability_grant; a red-line ability or one without a record is asked every time (continue / later).
     */
    suspend fun authorize(abilityName: String): Boolean {
        val manifest = manifest ?: return false
        if (activity.isFinishing || activity.isDestroyed) return false
        val name = abilityName.trim()
        val style = AbilitySecurityManager.resolveOptions(activity, manifest, name)
        if (style == DialogStyle.PASS) return true
        val grants = activity.applicationContext.getSharedPreferences("capsule_ability_grant", Context.MODE_PRIVATE)
        val grantKey = "grant_${manifest.applicationId}|$name"
        if (style == DialogStyle.THREE_OPTIONS && grants.getString(grantKey, null) == PermissionOutcome.ALWAYS_ALLOW.name) {
            return true
        }
        val title = activity.getString(R.string.ability_prompt_title, manifest.name)
        val message = activity.getString(
            R.string.ability_prompt_message,
            name,
            AbilitySecurityManager.findAbility(activity, manifest, name)?.appName ?: manifest.name,
        )
        return withContext(Dispatchers.Main.immediate) {
            if (style == DialogStyle.TWO_OPTIONS) {
                BridgeTaskCoroutine().showPermissionDialog(activity, title, message) == true
            } else {
                when (showChoiceDialog(title, message)) {
                    PermissionChoice.ALWAYS -> {
                        grants.edit().putString(grantKey, PermissionOutcome.ALWAYS_ALLOW.name).apply()
                        true
                    }
                    PermissionChoice.ONCE -> true
                    PermissionChoice.DENY -> false
                }
            }
        }
    }

    /** The three-choice prompt; a cancel (back, touch outside) counts as deny. */
    private suspend fun showChoiceDialog(title: String, message: String): PermissionChoice =
        suspendCancellableCoroutine { cont ->
            val dialog = Dialog(activity, R.style.Theme_Capsule_PermissionDialog)
            dialog.setContentView(R.layout.dialog_ability_choice)
            dialog.setCanceledOnTouchOutside(true)

            dialog.findViewById<TextView>(R.id.permission_title).text = title
            dialog.findViewById<TextView>(R.id.permission_message).text = message

            val handler = PermissionResultHandler(cont, dialog, 0)
            dialog.findViewById<View>(R.id.ability_always).setOnClickListener(PermissionChoiceClickListener(handler, 0))
            dialog.findViewById<View>(R.id.ability_once).setOnClickListener(PermissionChoiceClickListener(handler, 1))
            dialog.findViewById<View>(R.id.ability_deny).setOnClickListener(PermissionChoiceClickListener(handler, 2))
            dialog.setOnCancelListener(DialogCancelListener(cont, 3))

            dialog.show()
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.8f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)

            cont.invokeOnCancellation { DialogDismissAction(dialog, 0).invoke(it) }
        }
}
