/*
 * Zero-argument supplier: kind 0 builds the activity's viewport insets, and any other kind opens a
 * new FileInputStream on the target file. Checked exceptions, such as a missing file, are rethrown
 * unchanged.
 */
package com.zenlavan.container;

import com.zenlavan.container.bridge.SafeAreaInsets;

import java.io.File;
import java.io.FileInputStream;

public final class ValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;

    public ValueSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    WebContainerActivity activity = (WebContainerActivity) target;
                    return activity.buildViewport();
                default:
                    File file = (File) target;
                    // Each call opens a fresh stream that the caller must close.
                    return new FileInputStream(file);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Valid only when target is the activity, as in kind 0; a File target fails the cast with
     * ClassCastException.
     */
    public final SafeAreaInsets safeArea() { return ((WebContainerActivity) target).buildViewport(); }

    // Rethrows checked exceptions unchanged through a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
