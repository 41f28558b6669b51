/*
 * One-argument callback whose kind selects the action on target: emitting a network status event,
 * resolving a permission label, formatting a collection element, or unlocking a mutex.
 */
package com.zenlavan.container;

import android.content.Context;

import com.zenlavan.container.bridge.McpRecoveryPrompter;

import java.util.Map;

public final class StateFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    /**
     * The owner argument is ignored; kind 3 falls to the default branch, which unlocks this mutex.
     */
    public StateFunction(kotlinx.coroutines.sync.Mutex mutex, Object owner) {
        this(3, mutex);
    }

    public StateFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (kind) {
            case 0:
                com.zenlavan.container.bridge.NativeBridge bridge = (com.zenlavan.container.bridge.NativeBridge) target;
                Map<?, ?> status = (Map) p0;
                // The status map is sent as the payload of the "networkStatusChange" event.
                bridge.emitEvent(status, "networkStatusChange");
                return kotlin.Unit.INSTANCE;
            case 1:
                Context context = ((McpRecoveryPrompter) target).context;
                String permission = (String) p0;
                // Human-readable permission label, or null when it cannot be resolved.
                Object label;
                try {
                    label = context.getPackageManager().getPermissionInfo(permission, 0).loadLabel(context.getPackageManager()).toString();
                } catch (Throwable e) {
                    // Any lookup failure yields null instead of throwing.
                    label = null;
                }
                return (String) label;
            case 2:
                Object element = p0;
                // A collection that contains itself prints "(this Collection)" instead of
                // recursing into its own string form.
                return element == ((kotlin.collections.AbstractCollection) target) ? "(this Collection)" : String.valueOf(element);
            default:
                kotlinx.coroutines.sync.Mutex mutex = (kotlinx.coroutines.sync.Mutex) target;
                // Must run while the mutex is held, because unlocking a mutex that is not locked
                // throws IllegalStateException.
                mutex.unlock(null);
                return kotlin.Unit.INSTANCE;
        }
    }
}
