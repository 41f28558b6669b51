// Stand-in for the ByteDance AppLog analytics SDK: the OAID helper factory, keeping its one helper; it sends nothing.
package com.bytedance.bdtracker;

import android.content.Context;

public final class y0 {
    public final int kind;
    public l1 helper;

    public y0(int kind) {
        this.kind = kind;
    }

    public l1 b(Context c) {
        if (helper == null) {
            helper = new l1(c.getApplicationContext());
        }
        return helper;
    }
}
