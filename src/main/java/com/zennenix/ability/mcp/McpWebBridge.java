/*
 * Exposes MCP client operations to JavaScript running in a WebView. Each @JavascriptInterface
 * method wraps its arguments in an action object and passes it, together with the page's callback
 * id, to launchCall. launchCall starts a coroutine in the shared scope. The bridge keeps no
 * per-call state: every call shares the client, WebView, scope and one Gson instance.
 */
package com.zennenix.ability.mcp;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenlavan.container.bridge.McpActionCoroutine;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.BuildersKt;

public final class McpWebBridge {
    public final McpClient client;
    public final com.google.gson.Gson gson;
    public final WebView webView;
    public final CoroutineScope scope;

    public McpWebBridge(McpClient client, WebView webView, CoroutineScope scope) {
        this.client = client;
        this.webView = webView;
        this.scope = scope;
        this.gson = new com.google.gson.Gson();
    }

    // Launches the action in the bridge scope; the result is delivered for the given callback id.
    public final void launchCall(String callbackId, kotlin.jvm.functions.Function1 action) {
        // EmptyCoroutineContext keeps the scope's own context, and DEFAULT schedules the coroutine
        // at once; launchCall returns without waiting, so the JavaScript caller never blocks on
        // the work.
        BuildersKt.launch(this.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new McpActionCoroutine(action, this, callbackId, null));
    }

    @JavascriptInterface
    public final void callTool(String name, String argumentsJson, String callbackId) {
        launchCall(callbackId, new CallToolAction(this, name, argumentsJson, null));
    }

    @JavascriptInterface
    public final void connect(String callbackId) {
        // connect and listTools build the same SessionCallContinuation class, told apart only by
        // the trailing int: 0 here, 1 for listTools.
        launchCall(callbackId, new SessionCallContinuation(this, null, 0));
    }

    @JavascriptInterface
    public final void describeTool(String name, String callbackId) {
        launchCall(callbackId, new SessionNamedCallContinuation(this, name, null));
    }

    @JavascriptInterface
    public final void listTools(String callbackId) {
        launchCall(callbackId, new SessionCallContinuation(this, null, 1));
    }

    @JavascriptInterface
    public final void rawRpc(String method, String paramsJson, String callbackId) {
        // rawRpc uses the same class as describeTool but adds paramsJson; describeTool passes only
        // a name.
        launchCall(callbackId, new SessionNamedCallContinuation(this, method, paramsJson, null));
    }

    @JavascriptInterface
    public final void searchTools(String query, int limit, String callbackId) {
        // limit is forwarded unchecked, so zero or negative values reach
        // SessionRequestContinuation as given.
        launchCall(callbackId, new SessionRequestContinuation(this, query, limit, null));
    }
}
