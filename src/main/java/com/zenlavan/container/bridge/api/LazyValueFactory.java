package com.zenlavan.container.bridge.api;

import android.os.Handler;
import android.os.HandlerThread;

import com.zenlavan.container.web.MediaResponseKt;

import java.util.concurrent.ConcurrentHashMap;

/** Lazy initializers; [kind] selects which value is produced. */
public final class LazyValueFactory implements kotlin.jvm.functions.Function0 {
    /**
     * 0 builds an ApiRegistry, 1 builds a Handler on a new thread, and anything else only touches
     * MediaResponseKt.
     */
    public final int kind;

    public LazyValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new ApiRegistry();
            case 1:
                // The thread must be started before getLooper, which returns null for a thread
                // that has not started. Each call starts a new thread that is not quit here.
                HandlerThread handlerThread = new HandlerThread("CapsuleFileLog");
                handlerThread.start();
                return new Handler(handlerThread.getLooper());
            default:
                // reading the field loads the class and runs its static initializer
                ConcurrentHashMap concurrentHashMap = MediaResponseKt.localFileCache;
                return kotlin.Unit.INSTANCE;
        }
    }
}
