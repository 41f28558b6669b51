// Stand-in for the ByteDance AppLog analytics SDK: its quiet close helper, which keeps nothing; it sends nothing.
package com.bytedance.bdtracker;

import java.io.Closeable;
import java.io.IOException;

public final class k2 {
    public static void f(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
