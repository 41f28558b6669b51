package com.zenlavan.container;

import android.app.Application;

/** Process-wide state for code that is not tied to a single Activity. */
public abstract class ContainerRuntime {

    /**
     * Volatile, so a replaced config is seen by all threads.
     */
    public static volatile ContainerConfig config = new ContainerConfig();
    public static volatile Application application;

}
