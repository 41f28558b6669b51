/*
 * Two-argument callback whose behaviour is picked by kind, with target holding the object each
 * branch needs. Kind 0 forwards an event to the bridge. Kinds 1 and 2 open a readable stream
 * positioned at a start offset and wrap it together with the end bound. Any other kind finds the
 * next token character in a text. Checked exceptions from the I/O branches are rethrown unchanged.
 */
package com.zenlavan.container;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import kotlin.jvm.functions.Function2;

public final class DispatchFunction implements Function2 {
    public final int kind;
    public final Object target;

    public DispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            switch (kind) {
                case 0:
                    com.zenlavan.container.bridge.NativeBridge bridge = (com.zenlavan.container.bridge.NativeBridge) target;
                    String eventName = (String) p1;
                    bridge.emitEvent(p2, eventName);
                    return kotlin.Unit.INSTANCE;
                case 1:
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor) target;
                    long start = (Long) p1;
                    // The end bound may be null and is passed through as it is.
                    Long end = (Long) p2;
                    // Separate stream on the descriptor, positioned at the requested start.
                    FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
                    // With start 0 no seek is made, so reading begins wherever the descriptor's
                    // shared file offset already is.
                    if (start > 0L) {
                        stream.getChannel().position(start);
                    }
                    return new com.zenlavan.container.web.DescriptorRangeStream(end, stream, descriptor);
                case 2:
                    File module = (File) target;
                    long fileStart = (Long) p1;
                    long fileEnd = (Long) p2;
                    // Opened read-only; the handle passes to FileRangeStream together with the end
                    // offset.
                    RandomAccessFile handle = new RandomAccessFile(module, "r");
                    handle.seek(fileStart);
                    return new com.zenlavan.container.web.FileRangeStream(handle, fileEnd);
                default:
                    char[] tokens = (char[]) target;
                    CharSequence text = (CharSequence) p1;
                    int startIndex = (Integer) p2;
                    // Case-sensitive search from startIndex; e.g. text "a,b" with tokens [','] and
                    // start 0 returns Pair(1, 1), a one-character match at index 1.
                    int column = kotlin.text.StringsKt.indexOfAny(text, tokens, startIndex, false);
                    return column < 0 ? null : new kotlin.Pair(column, 1);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions unchanged through a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
