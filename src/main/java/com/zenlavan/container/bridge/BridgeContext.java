/*
 * Holds the page's manifest, container config, permission handler, WebView holder, media picker
 * and viewport supplier strongly, and keeps the activity and WebView behind weak references.
 * getActivity and its two aliases dereference the activity reference. The other getters return the
 * stored objects under alternate names.
 */
package com.zenlavan.container.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.zenlavan.container.WebViewHolder;
import com.zenlavan.container.ContainerConfig;
import com.zenlavan.container.ValueSupplier;
import com.zenlavan.container.WebContainerActivity;
import com.zenlavan.container.runtime.AiAppManifest;
import com.zenlavan.container.security.PermissionAssetHandler;

import java.lang.ref.WeakReference;
import com.zenlavan.container.Errors;

/** Dependencies handed to the [NativeBridge]; the activity and WebView are only weakly held. */
public final class BridgeContext {
    /**
     * Holds the WebContainerActivity passed to the constructor.
     */
    public final WeakReference activityRef;
    public final MediaPicker uiController;
    public final ContainerConfig config;
    public final PermissionAssetHandler permissionManager;
    public final WebViewHolder webViewHolder;
    public final ValueSupplier provider;
    public final WeakReference<WebView> webViewRef;
    public final AiAppManifest manifest;

    public BridgeContext(WebContainerActivity activity, WebView view, AiAppManifest manifest, ContainerConfig config, PermissionAssetHandler permissionManager, WebViewHolder webViewHolder, MediaPicker uiController, ValueSupplier provider) {
        this.manifest = manifest;
        this.config = config;
        this.permissionManager = permissionManager;
        this.webViewHolder = webViewHolder;
        this.uiController = uiController;
        this.provider = provider;
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(view);
    }

    public final Activity getActivity() {
        Object value = this.activityRef.get();
        if (value != null) {
            return (Activity) value;
        }
        // Once the activity has been collected the error helper is called; if that helper returns,
        // callers get null.
        Errors.illegalState("activity gone");
        return null;
    }

    public final Activity activity() { return getActivity(); }

    public final Activity getCurrentActivity() { return getActivity(); }

    public final AiAppManifest getApp() { return manifest; }

    /**
     * Returns the container config, not a bridge object.
     */
    public final ContainerConfig getBridge() { return config; }

    public final PermissionAssetHandler getPermissionGuard() { return permissionManager; }

    public final MediaPicker getMediaPicker() { return uiController; }

    /**
     * Returns the same object as getMediaPicker.
     */
    public final MediaPicker getHost() { return uiController; }
}
