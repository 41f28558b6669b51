package com.zenlavan.container.bridge;

/**
 * Resets one pending field of owner so a later activity result finds nothing to resume. Its kind
 * numbers differ from ActivityResultForwarder's: kind 0 here clears pendingCapture, which that
 * class uses as kind 2.
 */
public final class ClearOnCancelCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MediaPicker owner;

    public ClearOnCancelCallback(MediaPicker mediaPicker, int kind) {
        this.kind = kind;
        this.owner = mediaPicker;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MediaPicker mediaPicker = this.owner;
        switch (kind) {
            case 0:
                mediaPicker.pendingCapture = null;
                return unit;
            case 1:
                mediaPicker.pendingVideo2 = null;
                return unit;
            case 2:
                mediaPicker.pendingCapture2 = null;
                return unit;
            case 3:
                mediaPicker.pendingImage = null;
                return unit;
            case 4:
                mediaPicker.pendingImages = null;
                return unit;
            case 5:
                mediaPicker.pendingFile = null;
                return unit;
            default:
                mediaPicker.pendingVideo3 = null;
                return unit;
        }
    }
}
