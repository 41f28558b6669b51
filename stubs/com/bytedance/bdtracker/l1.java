// Stand-in for the ByteDance AppLog analytics SDK: the OAID helper, keeping its context and whether init was asked (it reads no device id); it sends nothing.
package com.bytedance.bdtracker;

import android.content.Context;

public final class l1 {
    public final Context context;
    public boolean started;

    public l1(Context context) {
        this.context = context;
    }

    public void a() {
        started = true;
    }
}
