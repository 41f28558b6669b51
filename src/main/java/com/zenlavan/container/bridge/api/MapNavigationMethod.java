/*
 * Either does nothing or opens a map app on a place. Kind 0 returns null at once; any other kind
 * turns params into a geo: URI and starts an ACTION_VIEW intent for it.
 */
package com.zenlavan.container.bridge.api;

import android.content.Intent;
import android.net.Uri;

import com.zenlavan.container.bridge.BridgeContext;

import org.json.JSONObject;

public final class MapNavigationMethod implements BridgeMethod {
    public final int kind;
    public final String methodName;

    public MapNavigationMethod(String methodName, int kind) {
        this.kind = kind;
        this.methodName = methodName;
    }

    @Override // BridgeMethod
    public final Object execute(BridgeContext bridgeContext, JSONObject params, kotlin.coroutines.Continuation continuation) {
        switch (this.kind) {
            case 0:
                return null;
            default:
                // optDouble yields NaN for a missing key.
                double latitude = params.optDouble("latitude");
                double longitude = params.optDouble("longitude");
                String name = params.optString("name");
                String address = params.optString("address");
                String query = params.optString("query");
                // the label is the name, else the address, else the query
                if (kotlin.text.StringsKt.isBlank(name)) {
                    name = address;
                }
                // Example: blank name, address "Park" and query "cafe" give name "Park" and then
                // query "Park". Query keeps its own value only when both name and address are
                // blank.
                if (!kotlin.text.StringsKt.isBlank(name)) {
                    query = name;
                }
                Uri uri;
                if (params.has("latitude")) {
                    // With latitude 1.5 and longitude 2.5 and query "Park", the URI is
                    // geo:1.5,2.5?q= followed by the encoded text 1.5,2.5(Park).
                    String label = !kotlin.text.StringsKt.isBlank(query) ? latitude + "," + longitude + "(" + query + ")" : latitude + "," + longitude;
                    uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(label));
                } else {
                    // Without latitude the position is 0,0 and the map searches the text, falling
                    // back to a fixed search term when query is blank.
                    uri = Uri.parse("geo:0,0?q=" + Uri.encode(kotlin.text.StringsKt.isBlank(query) ? "附近" : query));
                }
                bridgeContext.getActivity().startActivity(new Intent("android.intent.action.VIEW", uri));
                return null;
        }
    }

    @Override // BridgeMethod
    public final String getCategory() {
        switch (this.kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }

    @Override // BridgeMethod
    public final String getName() {
        return this.methodName;
    }
}
