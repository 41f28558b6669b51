/*
 * Immutable value object for the settings of an audio recording, with value-based equals, hashCode
 * and toString over its six fields. format and extension must not be null, because equals and
 * hashCode call methods on them directly.
 */
package com.zenlavan.container.bridge.api;

import com.zenlavan.container.HashHelpers;

public final class AudioRecordRequest {

    public final int durationMs;

    public final String format;

    public final int sampleRate;

    public final int channels;

    public final int bitRate;

    public final String extension;

    public AudioRecordRequest(int durationMs, String format, int sampleRate, int channels, int bitRate, String extension) {
        this.durationMs = durationMs;
        this.format = format;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitRate = bitRate;
        this.extension = extension;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AudioRecordRequest) {
                AudioRecordRequest audioRecordRequest = (AudioRecordRequest) obj;
                // Two requests are equal only when all six fields match; the Strings are compared
                // with equals, not by reference.
                if (this.durationMs == audioRecordRequest.durationMs && this.format.equals(audioRecordRequest.format) && this.sampleRate == audioRecordRequest.sampleRate && this.channels == audioRecordRequest.channels && this.bitRate == audioRecordRequest.bitRate && this.extension.equals(audioRecordRequest.extension)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in declaration order with a factor of 31 per step, seeded by
        // Integer.hashCode(durationMs) times 31, and adds extension.hashCode() last, so requests
        // that are equal also hash the same.
        return this.extension.hashCode() + HashHelpers.addInt(this.bitRate, HashHelpers.addInt(this.channels, HashHelpers.addInt(this.sampleRate, HashHelpers.addObject(Integer.hashCode(this.durationMs) * 31, this.format, 31), 31), 31), 31);
    }

    public final String toString() {
        return "AudioRecordRequest(durationMs=" + this.durationMs + ", format=" + this.format + ", sampleRate=" + this.sampleRate + ", channels=" + this.channels + ", bitRate=" + this.bitRate + ", extension=" + this.extension + ")";
    }
}
