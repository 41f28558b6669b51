/*
 * Function1 that caps a result list at limit items before resuming a coroutine.
 */
package com.zenlavan.container.bridge;

import java.util.List;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes continuation with the list after passing it through CollectionsKt.take with limit;
 * nothing happens unless continuation.isActive().
 */
public final class ListResumeCallback implements kotlin.jvm.functions.Function1 {
    public final CancellableContinuation continuation;
    /**
     * With a limit of 3 and a list of 5 items, the first 3 are resumed; a limit of 0 resumes an
     * empty list, and a negative limit makes CollectionsKt.take throw IllegalArgumentException.
     */
    public final int limit;

    public ListResumeCallback(CancellableContinuation continuation, int limit) {
        this.continuation = continuation;
        this.limit = limit;
    }

    @Override
    public final Object invoke(Object obj) {
        List list = (List) obj;
        CancellableContinuation continuation = this.continuation;
        if (continuation.isActive()) {
            continuation.resumeWith(kotlin.collections.CollectionsKt.take(list, this.limit));
        }
        return kotlin.Unit.INSTANCE;
    }
}
