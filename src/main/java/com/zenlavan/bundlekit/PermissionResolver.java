/*
 * One Function1 implementation whose behaviour is fixed by the kind passed to its constructor.
 * invoke switches on kind and either transforms its argument (trimming, filtering, regex match
 * text, dispatcher extraction), builds a small result map, returns the Android permission names a
 * feature needs on the running API level, draws a random number, or returns a constant. Callers
 * must pass an argument of the type their kind casts to.
 */
package com.zenlavan.bundlekit;

import android.os.Build;

import com.zenlavan.container.bridge.BridgeContext;
import com.zenlavan.container.bridge.api.ScopeMapping;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

public final class PermissionResolver implements Function1 {

    /**
     * Selects the branch in invoke: 0 to 19 have their own cases, and any other value falls to the
     * default.
     */
    public final int kind;

    public PermissionResolver(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String value = (String) obj;
                return kotlin.text.StringsKt.trim(value).toString();
            case 1:
                String text = (String) obj;
                // Kind 1 accepts a string only when it is non-empty and does not start with five
                // dashes; "-----BEGIN" gives false and "abc" gives true.
                return text.length() <= 0 || text.startsWith("-----") ? false : true;
            case 2:
                kotlin.text.MatchResult match = (kotlin.text.MatchResult) obj;
                return match.getValue();
            case 3:
                BridgeContext ctx = (BridgeContext) obj;
                // Kind 3 wraps the context's scope map under a single authSetting key.
                return Collections.singletonMap("authSetting", ScopeMapping.buildScopeMap(ctx));
            case 4:
                return null;
            case 5:
                return Collections.singletonMap("ok", Boolean.TRUE);
            case 6:
                return new String[]{"android.permission.CAMERA"};
            case 7:
                return new String[0];
            case 8:
                return new String[0];
            case 9:
                return new String[]{"android.permission.CAMERA"};
            case 10:
                String method = (String) obj;
                String trimmed;
                if (method != null) {
                    trimmed = kotlin.text.StringsKt.trim(method).toString();
                } else {
                    trimmed = null;
                }

                if (trimmed == null) {
                    trimmed = "";
                }

                // Kind 10 switches on the trimmed name's hash and confirms with equals, so a name
                // with a colliding hash still falls through to the empty result; a null name is
                // treated as empty.
                switch (trimmed.hashCode()) {
                    case -1232722307:
                        if (trimmed.equals("listVideo")) {
                            // From API 33 media reads need READ_MEDIA_VIDEO (READ_MEDIA_IMAGES for
                            // resolveMedia below); older releases use READ_EXTERNAL_STORAGE.
                            return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_VIDEO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        }
                        break;
                    case 163601886:
                        if (trimmed.equals("saveImage")) {
                            // The write permission is requested only below API 29; from 29 on, an
                            // empty array is returned.
                            return Build.VERSION.SDK_INT < 29 ? new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"} : new String[0];
                        }
                        break;
                    case 400839000:
                        if (trimmed.equals("resolveMedia")) {
                            return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        }
                        break;
                }

                return new String[0];
            case 11:
                return new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
            case 12:
                return new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
            case 13:
                // Kind 13 asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT from API 31, and for the
                // location permissions on older releases.
                return Build.VERSION.SDK_INT >= 31 ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"} : new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
            case 14:
                return new String[]{"android.permission.RECORD_AUDIO"};
            case 15:
                return new String[0];
            case 16:
                return new String[0];
            case 17:
                // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives 65536 to
                // 2147483647 and never passes Integer.MAX_VALUE.
                return kotlin.random.Random.Default.nextInt(2147418112) + 65536;
            case 18:
                // Kind 18 tests for null, and kind 19 returns its argument unchanged.
                return obj == null;
            case 19:
                return obj;
            default:
                // Returns the element only when it is a CoroutineDispatcher, otherwise null.
                kotlin.coroutines.CoroutineContext.Element ele = (kotlin.coroutines.CoroutineContext.Element) obj;
                return ele instanceof CoroutineDispatcher ? (CoroutineDispatcher) ele : null;
        }
    }
}
