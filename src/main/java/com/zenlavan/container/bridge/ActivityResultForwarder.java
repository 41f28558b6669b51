/*
 * Routes one activity result to the matching pending callback on a MediaPicker, chosen by kind,
 * and then empties that callback field. Kind 0 sends a Uri to pendingImage, 1 a List to
 * pendingImages, 2 a Boolean to pendingCapture, 3 and 4 a Uri to pendingDocument and pendingFile,
 * 5 an ActivityResult to pendingVideo, 6 a Uri to pendingContact, and any other kind a
 * ScanIntentResult to pendingScan. Because each field is set to null after the call, a callback
 * receives at most one result, and a later result for the same kind finds null and is dropped.
 */
package com.zenlavan.container.bridge;

import android.net.Uri;

import java.util.List;

public final class ActivityResultForwarder
        implements androidx.activity.result.ActivityResultCallback {
    /**
     * Selects the switch branch, and so both the cast applied to the result and the MediaPicker
     * field it is delivered to.
     */
    public final int kind;

    /**
     * Holds the pending callback fields; they are read and cleared at the moment a result arrives,
     * not when the forwarder is built.
     */
    public final MediaPicker owner;

    public ActivityResultForwarder(MediaPicker mediaPicker, int kind) {
        this.kind = kind;
        this.owner = mediaPicker;
    }

    @Override
    public final void onActivityResult(Object obj) {
        MediaPicker mediaPicker = this.owner;
        // The cast runs before the null check, so a result whose type does not match kind throws
        // ClassCastException even when no callback is waiting.
        switch (kind) {
            case 0:
                Uri uri = (Uri) obj;
                ResumeContinuationCallback resumeContinuationCallback = mediaPicker.pendingImage;
                if (resumeContinuationCallback != null) {
                    resumeContinuationCallback.invoke(uri);
                }
                // Cleared after the invoke, so the callback runs first and only then is the slot
                // freed for another request.
                mediaPicker.pendingImage = null;
                return;
            case 1:
                List list = (List) obj;
                ListResumeCallback listResumeCallback = mediaPicker.pendingImages;
                if (listResumeCallback != null) {
                    listResumeCallback.invoke(list);
                }
                mediaPicker.pendingImages = null;
                return;
            case 2:
                Boolean bool = (Boolean) obj;
                ResumeContinuationCallback resumeContinuationCallback2 = mediaPicker.pendingCapture;
                if (resumeContinuationCallback2 != null) {
                    resumeContinuationCallback2.invoke(bool);
                }
                mediaPicker.pendingCapture = null;
                return;
            case 3:
                Uri uri2 = (Uri) obj;
                ResumeContinuationCallback resumeContinuationCallback3 = mediaPicker.pendingDocument;
                if (resumeContinuationCallback3 != null) {
                    resumeContinuationCallback3.invoke(uri2);
                }
                mediaPicker.pendingDocument = null;
                return;
            case 4:
                Uri uri3 = (Uri) obj;
                ResumeContinuationCallback resumeContinuationCallback4 = mediaPicker.pendingFile;
                if (resumeContinuationCallback4 != null) {
                    resumeContinuationCallback4.invoke(uri3);
                }
                mediaPicker.pendingFile = null;
                return;
            // This branch hands over an androidx.activity.result.ActivityResult, not a Uri.
            case 5:
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
                ResumeContinuationCallback resumeContinuationCallback5 = mediaPicker.pendingVideo;
                if (resumeContinuationCallback5 != null) {
                    resumeContinuationCallback5.invoke(result);
                }
                mediaPicker.pendingVideo = null;
                return;
            case 6:
                Uri uri4 = (Uri) obj;
                ResumeContinuationCallback resumeContinuationCallback6 = mediaPicker.pendingContact;
                if (resumeContinuationCallback6 != null) {
                    resumeContinuationCallback6.invoke(uri4);
                }
                mediaPicker.pendingContact = null;
                return;
            // Every kind above 6, and any negative kind, falls into this branch and is treated as
            // a barcode scan result.
            default:
                com.journeyapps.barcodescanner.ScanIntentResult scanResult = (com.journeyapps.barcodescanner.ScanIntentResult) obj;
                ResumeContinuationCallback resumeContinuationCallback7 = mediaPicker.pendingScan;
                if (resumeContinuationCallback7 != null) {
                    resumeContinuationCallback7.invoke(scanResult);
                }
                mediaPicker.pendingScan = null;
                return;
        }
    }
}
