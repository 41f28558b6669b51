/*
 * Coroutine context element registered under the key given to its constructor; any exception it
 * receives is only logged, under the "Capsule" tag with the message "bridge crash", and is never
 * rethrown.
 */
package com.zenlavan.container.bridge;

import android.util.Log;

/** Logs uncaught failures of bridge coroutines. */
public final class ErrorHandler extends kotlin.coroutines.AbstractCoroutineContextElement implements kotlinx.coroutines.CoroutineExceptionHandler {
    public ErrorHandler(kotlin.coroutines.CoroutineContext.Key key) {
        super(key);
    }

    @Override
    public final void handleException(kotlin.coroutines.CoroutineContext context, Throwable th) {
        Log.e("Capsule", "bridge crash", th);
    }
}
