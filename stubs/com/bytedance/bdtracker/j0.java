// Stand-in for the ByteDance AppLog analytics SDK: the header-info log line, kept in Logcat only; it sends nothing.
package com.bytedance.bdtracker;

import com.bytedance.applog.log.g;

import java.util.Map;

public final class j0 {
    public static void a(g logger, Map<String, ?> headers) {
        logger.b("setHeaderInfo " + headers);
    }
}
