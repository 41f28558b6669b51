package com.zenlavan.container.bridge.api;

import java.io.IOException;

import com.zenlavan.container.bridge.BridgeContext;

import org.json.JSONException;
import org.json.JSONObject;

public interface BridgeMethod {
    Object execute(BridgeContext context, JSONObject params, kotlin.coroutines.d continuation) throws IOException, JSONException;

    String getCategory();

    String getName();

    /**
     * Returns false unless overridden. MapNavigationMethod does not override it.
     */
    default boolean isEnabled() {
        return false;
    }
}
