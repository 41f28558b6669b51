/*
 * Reacts only to the maximum-duration info code; every other info event is ignored. On that event
 * it marks the AudioRecorder as auto-stopped, so stop() is skipped, and queues a RecorderStopTask
 * on the main thread to finish the recording.
 */
package com.zenlavan.container.bridge.api;

import android.media.MediaRecorder;

public final class MediaRecorderInfoListener implements MediaRecorder.OnInfoListener {

    public final AudioRecorder audioRecorder;

    public MediaRecorderInfoListener(AudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    @Override // android.media.MediaRecorder.OnInfoListener
    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        AudioRecorder audioRecorder = this.audioRecorder;
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
        if (what == 800) {
            audioRecorder.autoStopped = true;
            audioRecorder.mainHandler.post(new RecorderStopTask(audioRecorder, 1));
        }
    }
}
