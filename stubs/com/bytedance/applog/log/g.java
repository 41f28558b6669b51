// Stand-in for the ByteDance AppLog analytics SDK: the SDK logger, writing to Logcat tag AppLog; it sends nothing.
package com.bytedance.applog.log;

import android.util.Log;

public final class g {
    private static final g INSTANCE = new g();

    public static g k() {
        return INSTANCE;
    }

    public void a(int level, Object tags, String msg) {
        Log.d("AppLog", msg);
    }

    public void b(String msg) {
        Log.i("AppLog", msg);
    }

    public void e(Object tags, String msg, Throwable t) {
        Log.e("AppLog", msg, t);
    }
}
