/*
 * Queues MCP recovery prompts and shows them one at a time, only while the activity is resumed.
 * prompt drops duplicates and enqueues; showNext takes the oldest request and shows it in a dialog
 * whose buttons open the ability's app or its settings. A dismissal or ON_RESUME calls showNext
 * again. ON_DESTROY empties the queue, dismisses the dialog and blocks every later prompt. The
 * fields disposed, dialog and launched gate each of these steps.
 */
package com.zenlavan.container.bridge

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.stepx.aiapp.p9f11f3d9dbd3.R
import com.zenlavan.container.StateFunction
import com.zenlavan.container.WebContainerActivity

/**
 * Shows the MCP recovery prompt (open the ability's app or its settings) one request at a time,
 * while the activity is resumed.
 */
class McpRecoveryPrompter(@JvmField val activity: WebContainerActivity) : LifecycleEventObserver {

    @JvmField
    val context: Context = activity

    @JvmField
    var disposed = false

    @JvmField
    internal val pending: MutableCollection<Request> = java.util.ArrayDeque()

    @JvmField
    var dialog: Dialog? = null

    @JvmField
    internal var current: Request? = null

    /**
     * While true, showNext and onDismissed show nothing; ON_RESUME resets it.
     */
    @JvmField
    var launched = false

    init {
        activity.lifecycle.addObserver(this)
    }

    fun prompt(failure: McpToolFailure, packageName: String?, abilityLabel: String?) {
        if (disposed) return
        val request = Request(failure, packageName, abilityLabel)
        val key = request.key()
        // Requests compare by key(). A prompt whose key matches current or any queued request is
        // dropped, so repeated failures of one tool produce a single dialog.
        if (current?.key() == key || pending.any { it.key() == key }) return
        pending.add(request)
        showNext()
    }

    /**
     * While launched is set, a dismissal leaves the next request waiting for ON_RESUME.
     */
    fun onDismissed() {
        if (!launched) showNext()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                launched = false
                showNext()
            }
            Lifecycle.Event.ON_DESTROY -> {
                disposed = true
                pending.clear()
                activity.lifecycle.removeObserver(this)
                dialog?.dismiss()
                dialog = null
                current = null
            }
            else -> {}
        }
    }

    private fun showNext() {
        // If any of these gates applies, the queue is left as it is, and the request waits for a
        // later dismissal or resume.
        if (disposed || dialog != null || launched || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val iterator = pending.iterator()
        if (!iterator.hasNext()) return
        val request = iterator.next()
        iterator.remove()
        val pkg = request.packageName
        // Without an ability label, the package name is shown instead; both may be null.
        val label = request.abilityLabel ?: pkg
        val d = Dialog(activity, R.style.Theme_Capsule_PermissionDialog)
        current = request
        dialog = d
        d.setContentView(R.layout.dialog_mcp_recovery)
        d.findViewById<TextView>(R.id.mcp_recovery_title)!!.text = activity.getString(R.string.mcp_recovery_title)
        val missing = missingPermissionLabels(pkg)
        // The missing permissions go on a second line, and only when there are any.
        d.findViewById<TextView>(R.id.mcp_recovery_message)!!.text = if (missing.isEmpty()) {
            request.failure.message
        } else {
            request.failure.message + "\n" + activity.getString(R.string.mcp_recovery_permissions, missing.joinToString("、"))
        }
        d.findViewById<Button>(R.id.mcp_recovery_open)!!.setOnClickListener(OpenAppClickListener(pkg, this, true, label, d))
        d.findViewById<Button>(R.id.mcp_recovery_settings)!!.setOnClickListener(OpenAppClickListener(pkg, this, false, label, d))
        d.setOnDismissListener(PrompterDismissListener(this))
        d.show()
    }

    /** Labels of the dangerous permissions [pkg] requests but has not been granted. */
    private fun missingPermissionLabels(pkg: String?): List<String> {
        if (pkg == null) return emptyList()
        val pm = context.packageManager
        val info: PackageInfo = try {
            pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
        } catch (_: PackageManager.NameNotFoundException) {
            return emptyList()
        }
        val names = info.requestedPermissions ?: return emptyList()
        val flags = info.requestedPermissionsFlags
        val labels = StateFunction(1, this)
        // A permission counts as missing when it is not flagged granted and its protection is
        // dangerous; when flags is null, every permission counts as not granted. A name the system
        // does not know is skipped, and a null label drops the entry.
        return names.indices.filter { i ->
            val granted = flags != null && flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
            !granted && try {
                pm.getPermissionInfo(names[i], 0).protection == PermissionInfo.PROTECTION_DANGEROUS
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }.mapNotNull { labels.invoke(names[it]) as String? }
    }
}
