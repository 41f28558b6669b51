package com.zenlavan.container.bridge;

import android.net.Uri;

import java.util.Map;

import kotlinx.coroutines.d1;

/**
 * Hands one result to continuation. The kind only chooses the cast applied to obj; every branch
 * otherwise does the same and returns Unit.
 */
public final class ResumeContinuationCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final kotlinx.coroutines.g continuation;

    public ResumeContinuationCallback(kotlinx.coroutines.g continuation, int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        kotlinx.coroutines.g continuation = this.continuation;
        // A null obj passes every cast, so null can be delivered; a non-null value of the wrong
        // type throws ClassCastException before the continuation is touched.
        switch (kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                // continuation.h runs only while continuation.v() returns a d1; otherwise the
                // value is dropped without notice.
                if (continuation.v() instanceof d1) {
                    continuation.h(bool);
                }
                return unit;
            case 1:
                androidx.activity.result.b result = (androidx.activity.result.b) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(result);
                }
                return unit;
            case 2:
                Uri uri = (Uri) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(uri);
                }
                return unit;
            case 3:
                Uri uri2 = (Uri) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(uri2);
                }
                return unit;
            case 4:
                Uri uri3 = (Uri) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(uri3);
                }
                return unit;
            case 5:
                Uri uri4 = (Uri) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(uri4);
                }
                return unit;
            case 6:
                com.journeyapps.barcodescanner.s scanResult = (com.journeyapps.barcodescanner.s) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(scanResult);
                }
                return unit;
            default:
                Map map = (Map) obj;
                if (continuation.v() instanceof d1) {
                    continuation.h(map);
                }
                return unit;
        }
    }
}
