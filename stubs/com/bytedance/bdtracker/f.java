// Stand-in for the ByteDance AppLog analytics SDK: a tracker handler, keeping only its kind; it sends nothing.
package com.bytedance.bdtracker;

public final class f {
    public final int kind;

    public f(int kind) {
        this.kind = kind;
    }
}
