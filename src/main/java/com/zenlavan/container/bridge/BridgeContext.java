package com.zenlavan.container.bridge;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.app.v;

import com.zenlavan.container.ContainerConfig;
import com.zenlavan.container.ValueSupplier;
import com.zenlavan.container.WebContainerActivity;
import com.zenlavan.container.runtime.AiAppManifest;
import com.zenlavan.container.security.SecurityInitializer;

import java.lang.ref.WeakReference;

/** Dependencies handed to the [NativeBridge]; the activity and WebView are only weakly held. */
public final class BridgeContext {
    public final WeakReference activityRef;
    public final BridgeLifecycle lifecycle;
    public final ContainerConfig bridge;
    public final SecurityInitializer security;
    public final v scope;
    public final ValueSupplier config;
    public final WeakReference viewRef;
    public final AiAppManifest runtime;

    public BridgeContext(WebContainerActivity activity, WebView view, AiAppManifest runtime, ContainerConfig bridge, SecurityInitializer security, v scope, BridgeLifecycle lifecycle, ValueSupplier config) {
        this.runtime = runtime;
        this.bridge = bridge;
        this.security = security;
        this.scope = scope;
        this.lifecycle = lifecycle;
        this.config = config;
        // Weak references let the activity and WebView be collected while this context is still
        // held.
        this.activityRef = new WeakReference<>(activity);
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * Returns the activity while it is still reachable. Once it has been collected, h.d is called
     * with "activity gone" and null is returned if that call does not throw.
     */
    public final Activity getActivity() {
        Object value = this.activityRef.get();
        if (value != null) {
            return (Activity) value;
        }
        androidx.core.view.h.d("activity gone");
        return null;
    }
}
