package com.zenlavan.container.bridge;

import android.util.Log;

/** Logs uncaught failures of bridge coroutines. */
public final class ErrorHandler extends kotlin.coroutines.a implements kotlinx.coroutines.t {
    public ErrorHandler(kotlin.coroutines.g key) {
        super(key);
    }

    @Override
    public final void q(Throwable th) {
        Log.e("Capsule", "bridge crash", th);
    }
}
