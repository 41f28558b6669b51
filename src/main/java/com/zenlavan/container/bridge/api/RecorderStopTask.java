/*
 * Runnable posted on the AudioRecorder's main handler that ends a recording which has stopped on
 * its own. Kind 0 is posted after an error and kind 1 after the maximum-duration event, but both
 * run the same steps. finishRecording is called with publish true, so a good file reaches the
 * listener and a failure is stored in lastError. The exception it throws on failure is swallowed
 * here. A null mediaRecorder means the recording was already finished, and nothing happens.
 * AudioRecorder.clearTimer removes a task that is still queued.
 */
package com.zenlavan.container.bridge.api;

import android.media.MediaRecorder;

public final class RecorderStopTask implements Runnable {
    public final int kind;
    public final AudioRecorder owner;

    public RecorderStopTask(AudioRecorder audioRecorder, int kind) {
        this.kind = kind;
        this.owner = audioRecorder;
    }

    @Override
    public final void run() {
        AudioRecorder audioRecorder = this.owner;
        switch (kind) {
            case 0:
                MediaRecorder mediaRecorder = audioRecorder.mediaRecorder;
                if (mediaRecorder != null) {
                    try {
                        audioRecorder.finishRecording(mediaRecorder, true);
                        return;
                    } catch (Exception unused) {
                        return;
                    }
                }
                return;
            default:
                MediaRecorder mediaRecorder2 = audioRecorder.mediaRecorder;
                if (mediaRecorder2 != null) {
                    try {
                        audioRecorder.finishRecording(mediaRecorder2, true);
                        return;
                    } catch (Exception unused2) {
                        return;
                    }
                }
                return;
        }
    }
}
