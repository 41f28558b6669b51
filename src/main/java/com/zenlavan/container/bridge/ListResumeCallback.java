package com.zenlavan.container.bridge;

import java.util.List;

import kotlinx.coroutines.d1;

/**
 * Resumes continuation with the list after passing it through kotlin.collections.j.H with limit;
 * nothing happens unless continuation.v() returns a d1.
 */
public final class ListResumeCallback implements kotlin.jvm.functions.Function1 {
    public final kotlinx.coroutines.g continuation;
    public final int limit;

    public ListResumeCallback(kotlinx.coroutines.g continuation, int limit) {
        this.continuation = continuation;
        this.limit = limit;
    }

    @Override
    public final Object invoke(Object obj) {
        List list = (List) obj;
        kotlinx.coroutines.g continuation = this.continuation;
        if (continuation.v() instanceof d1) {
            continuation.h(kotlin.collections.j.H(list, this.limit));
        }
        return kotlin.Unit.INSTANCE;
    }
}
