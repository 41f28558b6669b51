// Stand-in for the ByteDance AppLog analytics SDK: the system-property reader and its cache; it sends nothing.
package com.bytedance.bdtracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class x {
    public static final Map<String, Object> b = new ConcurrentHashMap<>();
    public static final x a = new x();

    /** android.os.SystemProperties.get(key), or null when it cannot be read. */
    public String a(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getDeclaredMethod("get", String.class).invoke(c, key);
        } catch (Exception e) {
            return null;
        }
    }
}
