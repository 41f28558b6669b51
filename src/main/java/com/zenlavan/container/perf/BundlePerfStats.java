/*
 * Holds timing marks and flags for loading one bundle as public fields that callers read and write
 * directly. setPrepared records the preparation time with the bundle's id and source, and logs
 * them as one key=value line under the Capsule tag.
 */
package com.zenlavan.container.perf;

import android.util.Log;

/**
 * Per-bundle performance statistics.
 */
public final class BundlePerfStats {

    // ---------------------------------------------------------------
    //  Fields
    // ---------------------------------------------------------------

    public static volatile long instanceCounter = 0L;

    /**
     * Times are in milliseconds and start at zero; of these, only prepareMs is written by code in
     * this class.
     */
    public long startTimeMs;
    public long webViewStartMs;
    public long prepareMs;
    public long downloadMs;
    public long retryClickMs;
    public long firstPaintMs;

    /** Source of the bundle being loaded. */
    public String source;
    /** Application identifier of the bundle. */
    public String applicationId;

    /**
     * These flags start false, and no method here changes them.
     */
    public boolean firstLoadLogged;
    public boolean fromCache;
    public boolean errorReported;

    // ---------------------------------------------------------------
    //  Setters
    // ---------------------------------------------------------------

    public final void setPrepared(long prepareMs, String applicationId, String source) {
        this.prepareMs = prepareMs;
        this.applicationId = applicationId;
        this.source = source;
        // The line reads like bundle_prepare_ms=120 applicationId=app source=cache; a null id or
        // source prints as null.
        Log.i("Capsule", "bundle_prepare_ms=" + prepareMs + " applicationId=" + applicationId + " source=" + source);
    }
}
