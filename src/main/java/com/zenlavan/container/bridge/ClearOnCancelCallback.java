/*
 * Function1 that ignores its argument and sets one pending callback field of a MediaPicker to
 * null, picked by kind. The numbers differ from ActivityResultForwarder: kind 0 clears
 * pendingCapture here but delivers to pendingImage there. Any kind of 6 or more clears
 * pendingScan. pendingVideo is not handled here; CleanupOnCancelCallback kind 0 clears it and also
 * deletes its file.
 */
package com.zenlavan.container.bridge;

public final class ClearOnCancelCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MediaPicker owner;

    public ClearOnCancelCallback(MediaPicker mediaPicker, int kind) {
        this.kind = kind;
        this.owner = mediaPicker;
    }

    @Override
    public final Object invoke(Object obj) {
        MediaPicker mediaPicker = this.owner;
        switch (kind) {
            case 0:
                mediaPicker.pendingCapture = null;
                return kotlin.Unit.INSTANCE;
            case 1:
                mediaPicker.pendingContact = null;
                return kotlin.Unit.INSTANCE;
            case 2:
                mediaPicker.pendingDocument = null;
                return kotlin.Unit.INSTANCE;
            case 3:
                mediaPicker.pendingImage = null;
                return kotlin.Unit.INSTANCE;
            case 4:
                mediaPicker.pendingImages = null;
                return kotlin.Unit.INSTANCE;
            case 5:
                mediaPicker.pendingFile = null;
                return kotlin.Unit.INSTANCE;
            default:
                mediaPicker.pendingScan = null;
                return kotlin.Unit.INSTANCE;
        }
    }
}
