/*
 * Process-wide mutable analytics state held in static fields, with the string fields starting
 * empty; debugMode is volatile, so a write on one thread is seen by readers on other threads.
 */
package com.zenlavan.container.analytics;

public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
    public static String channel = "";
    public static String sessionId = "";
    public static volatile boolean debugMode;
    public static boolean initialized;
    public static boolean started;
    public static String packageName = "", userUniqueId = "";

}
