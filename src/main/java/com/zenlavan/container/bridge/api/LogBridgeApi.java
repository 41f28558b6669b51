/*
 * Bridge method that writes a message from H5 code to Logcat and, when the manifest enables debug
 * logging, appends a line to the container log file. The level string picks the Logcat call and
 * the letter written to the file, and unknown levels fall back to info. File writes are capped by
 * a shared counter and handed off through LogFileWriter's handler instead of being done in the
 * calling thread. The method finishes at once with a null result.
 */
package com.zenlavan.container.bridge.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.zenlavan.container.bridge.BridgeContext;
import com.zenlavan.container.log.LogFileWriter;
import com.zenlavan.container.runtime.AiAppManifest;
import com.zenlavan.container.TaskRunnable;

/**
 * "log" 接口 — H5 日志写入 Android Logcat；manifest 开启时同时写入容器日志文件。
 */
public final class LogBridgeApi implements BridgeMethod {

    @Override
    public Object execute(BridgeContext context, JSONObject params, kotlin.coroutines.Continuation continuation) {
        AiAppManifest manifest = context.manifest;
        // optString returns an empty string when "message" is missing, so the message is never
        // null.
        String message = params.optString("message");
        // Lowercased with Locale.ROOT so that values such as "WARN" match the switch cases below.
        String level = params.optString("level", "info").toLowerCase(Locale.ROOT);
        String tag = params.optString("tag");
        // When StringsKt.isBlank accepts the tag, "H5" is used instead, both in Logcat and in the
        // file line.
        if (kotlin.text.StringsKt.isBlank(tag)) tag = "H5";
        Object extra = params.opt("extra");
        // 单服务名，分层靠 app+tag；tag 上限 64 字
        String ectag = kotlin.text.StringsKt.take("Capsule/" + manifest.getApplicationId() + "/" + tag, 64);
        // For example, message "hi" with extra {"a":1} becomes "hi | {"a":1}"; a JSON null extra
        // is left out.
        if (extra != null && !extra.equals(JSONObject.NULL)) message = message + " | " + extra;
        switch (level) {
            case "w":
            case "warn":
            case "warning":
                Log.w(ectag, message);
                break;
            case "e":
            case "error":
                Log.e(ectag, message);
                break;
            case "d":
            case "debug":
                Log.d(ectag, message);
                break;
            case "v":
            case "verbose":
                Log.v(ectag, message);
                break;
            // Any unrecognised level, including the default "info", is logged as info.
            default:
                Log.i(ectag, message);
                break;
        }

        // 写入容器日志文件：最多 1000 条，单条超过 4096 字截断
        if (manifest.getDebugLog()) {
            Context hostContext = context.activity();
            AtomicInteger lineCount = LogFileWriter.sequenceCounter;
            // Once the shared counter reaches 1000, further file lines are dropped while Logcat
            // output goes on.
            if (lineCount.get() < 1000) {
                Context appContext = hostContext.getApplicationContext();
                String time = ((SimpleDateFormat) LogFileWriter.dateFormatHolder.get()).format(new Date());
                String levelLetter;
                switch (level.toLowerCase(Locale.ROOT)) {
                    case "d":
                    case "debug":
                        levelLetter = "D";
                        break;
                    case "e":
                    case "error":
                        levelLetter = "E";
                        break;
                    case "v":
                    case "verbose":
                        levelLetter = "V";
                        break;
                    case "w":
                    case "warn":
                    case "warning":
                        levelLetter = "W";
                        break;
                    default:
                        levelLetter = "I";
                        break;
                }
                // The file line uses the plain tag, not the Capsule tag; a message of 5000
                // characters keeps its first 4096 followed by "...(truncated)".
                String line = time + " " + levelLetter + " " + tag + ": "
                        + (message.length() > 4096 ? kotlin.text.StringsKt.take(message, 4096).concat("...(truncated)") : message) + "\n";
                // The counter is incremented when the line is queued, not after it is written.
                lineCount.incrementAndGet();
                ((Handler) LogFileWriter.lazyWriter.getValue()).post(new TaskRunnable(appContext, line, 5));
            }
        }
        // No value is sent back to the caller and the continuation is not used.
        return null;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final String getCategory() {
        return null;
    }

    @Override
    public final String getName() {
        return "log";
    }
}
