// Stand-in for the ByteDance AppLog analytics SDK: the init settings, kept as the app sets them; it sends nothing.
package com.bytedance.applog;

public final class e {
    public Object f;
    /** The user id. */
    public String i;
    public boolean c;
    /** Debug. */
    public boolean h;

    public e() {
    }
}
