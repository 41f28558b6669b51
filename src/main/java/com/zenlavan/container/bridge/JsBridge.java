/*
 * invoke turns a JavaScript call into a BridgeRequest that carries the request ID, hands it to
 * NativeBridge.launchRequest, and reports setup failures through respondFail. notify looks the
 * method up, checks that it is enabled, and passes it to launchNotify with an empty request ID.
 * Both methods treat null arguments as empty strings and blank params as an empty JSON object.
 */
package com.zenlavan.container.bridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zenlavan.container.bridge.api.BridgeMethod;

import org.json.JSONObject;

/** JavaScript entry points that hand bridge calls over to the [NativeBridge]. */
public final class JsBridge {
    private final NativeBridge dispatcher;

    public JsBridge(NativeBridge dispatcher) {
        this.dispatcher = dispatcher;
    }

    @JavascriptInterface
    public final void invoke(String apiName, String params, String requestId) {
        NativeBridge dispatcher = this.dispatcher;
        if (apiName == null) {
            apiName = "";
        }
        if (params == null) {
            params = "";
        }
        if (requestId == null) {
            requestId = "";
        }
        // A blank name gets a failure reply under the placeholder name "invoke", so the page still
        // hears back for its request ID.
        if (kotlin.text.StringsKt.isBlank(apiName)) {
            dispatcher.respondFail(requestId, "invoke", "missing apiName", null, null);
            return;
        }
        BridgeRequest req;
        try {
            // Malformed JSON throws and lands in the catch below. Only the request uses the
            // trimmed name, so the failure reply carries the raw name.
            JSONObject position = kotlin.text.StringsKt.isBlank(params) ? new JSONObject() : new JSONObject(params);
            String trimmedApiName = kotlin.text.StringsKt.trim((CharSequence) apiName).toString();
            // Timestamped with the wall-clock time of arrival.
            req = new BridgeRequest(requestId, trimmedApiName, position, System.currentTimeMillis());
        } catch (Exception e) {
            Log.w("Capsule", "bad bridge params", e);
            dispatcher.respondFail(requestId, apiName, "invalid params", null, null);
            return;
        }
        // The request itself is handled asynchronously in the bridge's scope.
        dispatcher.launchRequest(req);
    }

    @JavascriptInterface
    public final void notify(String apiName, String params) {
        NativeBridge dispatcher = this.dispatcher;
        if (apiName == null) {
            apiName = "";
        }
        if (params == null) {
            params = "";
        }
        String synced = params;
        // Notify has no response channel: unknown, disabled or malformed calls are dropped.
        String trimmedApiName = kotlin.text.StringsKt.trim((CharSequence) apiName).toString();
        if (trimmedApiName.length() == 0) {
            return;
        }
        // The lookup uses the trimmed name; an unknown name returns null.
        BridgeMethod method = dispatcher.privacyStore.findMethod(trimmedApiName);
        if (method == null) {
            return;
        }
        if (!method.isEnabled()) {
            Log.w("Capsule", "notify ignored for ".concat(trimmedApiName));
            return;
        }
        JSONObject jsonBody;
        try {
            jsonBody = kotlin.text.StringsKt.isBlank(synced) ? new JSONObject() : new JSONObject(synced);
        } catch (Exception e) {
            Log.w("Capsule", "bad notify params", e);
            return;
        }
        dispatcher.launchNotify(method, new BridgeRequest("", trimmedApiName, jsonBody, System.currentTimeMillis()));
    }
}
