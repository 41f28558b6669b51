// Stand-in for the ByteDance AppLog analytics SDK: the AppLog instance, keeping the init settings, user id, header properties and events the app hands it; it sends nothing.
package com.bytedance.applog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.bytedance.applog.log.g;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a {
    /** The one AppLog instance of the process. */
    public static final a a = new a();

    public boolean s;
    /** Start requested. */
    public boolean p;
    public e config;
    public String userUniqueId;
    public final List<Pair<String, JSONObject>> events = new ArrayList<>();
    public final g r = g.k();
    public final Headers l = new Headers();
    public final Engine m = new Engine();

    /** Init: keeps the settings and the application; a second call replaces them. */
    public static void a(Application app, e config, Activity activity) {
        a.config = config;
        a.m.h.b = app;
        a.m.n = new Handler(app.getMainLooper());
    }

    /** True (the caller skips the call) while init has not run. */
    public boolean d(String api) {
        if (config == null) {
            r.b(api + " before init");
            return true;
        }
        return false;
    }

    public boolean b(String api) {
        return d(api);
    }

    public void s(String id) {
        userUniqueId = id;
    }

    public void q(String key, String value) {
        l.values.put(key, value);
    }

    public void p(String key) {
        l.values.remove(key);
    }

    public void n(String event, JSONObject params) {
        events.add(Pair.create(event, params));
    }

    /** The header properties. */
    public static final class Headers {
        public final Map<String, Object> values = new LinkedHashMap<>();

        public void c(Map<String, ?> m) {
            values.putAll(m);
        }
    }

    /** The upload engine; message 1 is queued and nothing handles it, so nothing is uploaded. */
    public static final class Engine {
        public boolean p;
        public final Loader h = new Loader();
        public Handler n;
    }

    public static final class Loader {
        public Context b;
        public final Store c = new Store();
    }

    /** The device-id store; it stays empty. */
    public static final class Store {
        public final Map<String, String> values = new HashMap<>();

        public boolean a(String key) {
            return values.containsKey(key);
        }
    }
}
