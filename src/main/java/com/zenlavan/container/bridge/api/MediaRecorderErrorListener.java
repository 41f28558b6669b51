/*
 * Handles a MediaRecorder error by marking the AudioRecorder as auto-stopped and queuing a
 * RecorderStopTask on the main thread. The flag is set before the post, so finishRecording skips
 * stop() on the recorder that failed.
 */
package com.zenlavan.container.bridge.api;

import android.media.MediaRecorder;

public final class MediaRecorderErrorListener implements MediaRecorder.OnErrorListener {

    public final AudioRecorder audioRecorder;

    public MediaRecorderErrorListener(AudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    @Override // android.media.MediaRecorder.OnErrorListener
    public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
        AudioRecorder audioRecorder = this.audioRecorder;
        audioRecorder.autoStopped = true;
        audioRecorder.mainHandler.post(new RecorderStopTask(audioRecorder, 0));
    }
}
