/*
 * Records audio with a MediaRecorder and turns the finished file into an AudioRecording.
 * finishRecording is the one path that ends a recording, whether the user stops it or
 * RecorderStopTask runs after an error or when the maximum duration is reached; it stops and
 * releases the recorder, gives up audio focus, and keeps the file only if it is non-empty. When
 * publish is true, a success is stored in lastRecording and passed to listener, and a failure is
 * stored in lastError. mediaRecorder and outputFile are set to null at the start of
 * finishRecording, so a second call for the same recording finds no file.
 */
package com.zenlavan.container.bridge.api;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import com.zenlavan.container.Errors;

public final class AudioRecorder {

    public final Context context;

    /**
     * Non-null only while a recording is running; RecorderStopTask does nothing once this is null.
     */
    public MediaRecorder mediaRecorder;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A SystemClock.elapsedRealtime() reading that finishRecording subtracts from the current
     * reading to get the duration.
     */
    public long startTime;

    public File outputFile;

    /**
     * Called with the AudioRecording when finishRecording succeeds and publish is true.
     */
    public kotlin.jvm.functions.Function1 listener;

    /** Set when the recorder stopped on its own (error or max duration), so stop() is skipped. */
    public volatile boolean autoStopped;

    public AudioRecording lastRecording;

    /**
     * Set only by a failed finishRecording call with publish true.
     */
    public IllegalStateException lastError;

    public AudioFocusRequest focusRequest;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public final AudioRecording getResult() { return lastRecording; }

    public final void setResult(AudioRecording result) { lastRecording = result; }

    /** Drops a RecorderStopTask still queued on the main thread. */
    public final void clearTimer() { mainHandler.removeCallbacksAndMessages(null); }

    public final void requestFocus() {
        Object systemService = this.context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager audioManager = (AudioManager) systemService;
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(1).build();
        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(4);
        AudioFocusRequest build = builder.setAudioAttributes(audioAttributes).build();
        // Kept so that abandonFocus can release this same request later.
        this.focusRequest = build;
        audioManager.requestAudioFocus(build);
    }

    public final void abandonFocus() {
        AudioFocusRequest audioFocusRequest = this.focusRequest;
        // No request is stored, so focus was never requested or was already released; a second
        // call is therefore a no-op.
        if (audioFocusRequest == null) {
            return;
        }
        this.focusRequest = null;
        Object systemService = this.context.getSystemService(Context.AUDIO_SERVICE);
        ((AudioManager) systemService).abandonAudioFocusRequest(audioFocusRequest);
    }

    public final AudioRecording finishRecording(MediaRecorder recorder, boolean publish) {
        // Cleared first, so a RecorderStopTask still queued finds no recorder and does nothing.
        this.mediaRecorder = null;
        File file = this.outputFile;
        if (file == null) {
            Errors.illegalState("record too short");
            return null;
        }
        this.outputFile = null;
        boolean completed = true;
        // After an error or the maximum-duration event the recorder has already stopped on its
        // own, so stop() is skipped; a stop() that throws marks the recording as incomplete.
        if (!this.autoStopped) {
            try {
                recorder.stop();
            } catch (RuntimeException unused) {
                completed = false;
            }
        }
        try {
            // Release errors are ignored so that focus is still abandoned and the file is still
            // checked.
            recorder.release();
        } catch (Exception unused2) {
        }
        abandonFocus();
        if (completed && file.isFile() && file.length() > 0) {
            // For example, a startTime of 10000 and a current reading of 13500 give a duration of
            // 3500; a negative difference is clamped to 0.
            long elapsedRealtime = SystemClock.elapsedRealtime() - this.startTime;
            if (elapsedRealtime < 0) {
                elapsedRealtime = 0;
            }
            AudioRecording audioRecording = new AudioRecording(file, elapsedRealtime, file.length());
            // With publish false the recording is only returned, and neither lastRecording nor the
            // listener is touched.
            if (publish) {
                this.lastRecording = audioRecording;
                kotlin.jvm.functions.Function1 callback = this.listener;
                if (callback != null) {
                    callback.invoke(audioRecording);
                }
            }
            return audioRecording;
        }
        // An incomplete, missing or empty file is deleted and the call throws, recording the error
        // only when publish is true.
        file.delete();
        IllegalStateException illegalStateException = new IllegalStateException("record too short");
        if (publish) {
            this.lastError = illegalStateException;
        }
        throw illegalStateException;
    }
}
