/*
 * Function1 that resumes a CancellableContinuation with the value it is given, casting it first to
 * a type chosen by kind. Kind 0 expects a Boolean, 1 an ActivityResult, 2 to 5 a Uri, 6 a
 * ScanIntentResult, and any other kind a Map. Kotlin's Result is an inline class, so the plain
 * value passed to resumeWith counts as a successful result.
 */
package com.zenlavan.container.bridge;

import android.net.Uri;

import java.util.Map;

import kotlinx.coroutines.CancellableContinuation;

public final class ResumeContinuationCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final CancellableContinuation continuation;

    public ResumeContinuationCallback(CancellableContinuation continuation, int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object obj) {
        CancellableContinuation continuation = this.continuation;
        // Each case casts before it tests isActive, so a value of the wrong type throws
        // ClassCastException even when the continuation was already cancelled.
        switch (kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                // continuation.resumeWith runs only while continuation.isActive(); otherwise the
                // value is dropped without notice.
                if (continuation.isActive()) {
                    continuation.resumeWith(bool);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(result);
                }
                return kotlin.Unit.INSTANCE;
            // Kinds 2 to 5 behave the same way; they differ only in which callers build them.
            case 2:
                Uri uri = (Uri) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(uri);
                }
                return kotlin.Unit.INSTANCE;
            case 3:
                Uri uri2 = (Uri) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(uri2);
                }
                return kotlin.Unit.INSTANCE;
            case 4:
                Uri uri3 = (Uri) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(uri3);
                }
                return kotlin.Unit.INSTANCE;
            case 5:
                Uri uri4 = (Uri) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(uri4);
                }
                return kotlin.Unit.INSTANCE;
            case 6:
                com.journeyapps.barcodescanner.ScanIntentResult scanResult = (com.journeyapps.barcodescanner.ScanIntentResult) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(scanResult);
                }
                return kotlin.Unit.INSTANCE;
            // Every kind of 7 or more, and any negative kind, expects a Map.
            default:
                Map map = (Map) obj;
                if (continuation.isActive()) {
                    continuation.resumeWith(map);
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
