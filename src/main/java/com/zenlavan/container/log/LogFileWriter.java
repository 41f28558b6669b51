/*
 * Appends UTF-8 text to capsule.log in a logs folder under the app's files directory. When an
 * append would push that file past the size limit, it is first rotated into capsule.1.log and
 * capsule.2.log. writeLog finds the directory and caches it in a shared volatile field, measures
 * the size after the write, shifts the older files, then opens the current file in append mode.
 * The class also holds shared static state: a lazily created value, a per-thread timestamp
 * formatter and a sequence counter.
 */
package com.zenlavan.container.log;

import android.content.Context;

import com.zenlavan.container.bridge.api.LazyValueFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;

public abstract class LogFileWriter {

    public static volatile File logDirectory;
    public static final Lazy lazyWriter;
    /** Per-thread timestamp formatter; SimpleDateFormat is not thread-safe. */
    public static final ThreadLocal dateFormatHolder;
    public static final AtomicInteger sequenceCounter;

    static {
        LazyValueFactory initializer = new LazyValueFactory(1);
        lazyWriter = kotlin.LazyKt.lazy(initializer);
        dateFormatHolder = ThreadLocal.withInitial(new TimestampFormatSupplier());
        sequenceCounter = new AtomicInteger(0);
    }

    public static void writeLog(Context context, String text) throws IOException {
        File dir = logDirectory;
        // The directory is rebuilt when the cached one is unset or has been removed, so a deleted
        // logs folder is recreated on the next call.
        if (dir == null || !dir.isDirectory()) {
            dir = new File(context.getFilesDir(), "logs");
            dir.mkdirs();
            logDirectory = dir;
        }

        File writerFile = new File(dir, "capsule.log");
        byte[] data = text.getBytes(kotlin.text.Charsets.UTF_8);
        // For example, 1,048,000 existing bytes plus a 600-byte entry gives 1,048,600, which is
        // over the limit, so rotation runs before the write.
        long newFileSize = writerFile.length() + (long) data.length;

        // Rotate once the log would grow past 1 MiB
        if (newFileSize > 1048576L) {
            // Shift: capsule.1.log → capsule.2.log, capsule.log → capsule.1.log
            for (int i = 2; i > 0; i--) {
                // Counting down moves capsule.1.log away before capsule.log takes its name; the
                // old capsule.2.log is deleted, so at most two older files are kept.
                File src = i == 1 ? new File(dir, "capsule.log") : new File(dir, "capsule." + (i - 1) + ".log");
                File dst = new File(dir, "capsule." + i + ".log");
                if (src.exists()) {
                    if (dst.exists()) {
                        dst.delete();
                    }
                    src.renameTo(dst);
                }
            }
        }

        // After a rotation capsule.log no longer exists, so append mode starts a new file; an
        // entry larger than the limit is still written whole.
        FileOutputStream os = new FileOutputStream(writerFile, true);
        // If the write fails, closeFinally closes the stream while keeping the original exception,
        // which is then rethrown; on success the stream is closed below.
        try {
            os.write(data);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                kotlin.io.CloseableKt.closeFinally(os, th);
            }
        }
        os.close();
    }
}
