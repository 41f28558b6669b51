/*
 * Immutable value object for video recording options, with value-based equals, hashCode and
 * toString over its three fields. Two requests are equal when the duration and both flags match.
 */
package com.zenlavan.container.bridge.api;

public final class VideoRecordRequest {

    public final int maxDurationSec;

    public final boolean frontCamera;

    public final boolean compressed;

    public VideoRecordRequest(int maxDurationSec, boolean frontCamera, boolean compressed) {
        this.maxDurationSec = maxDurationSec;
        this.frontCamera = frontCamera;
        this.compressed = compressed;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoRecordRequest)) {
            return false;
        }
        VideoRecordRequest videoRecordRequest = (VideoRecordRequest) obj;
        if (this.maxDurationSec != videoRecordRequest.maxDurationSec) {
            return false;
        }
        if (this.frontCamera != videoRecordRequest.frontCamera) {
            return false;
        }
        return this.compressed == videoRecordRequest.compressed;
    }

    public final int hashCode() {
        // For maxDurationSec 10, frontCamera true and compressed false: 10 times 31 is 310, (1231
        // + 310) times 31 is 47771, and adding 1237 gives 49008.
        int hashCode = Integer.hashCode(this.maxDurationSec) * 31;
        int frontHash = Boolean.hashCode(this.frontCamera);
        return Boolean.hashCode(this.compressed) + ((frontHash + hashCode) * 31);
    }

    public final String toString() {
        return "VideoRecordRequest(maxDurationSec=" + this.maxDurationSec + ", frontCamera=" + this.frontCamera + ", compressed=" + this.compressed + ")";
    }
}
