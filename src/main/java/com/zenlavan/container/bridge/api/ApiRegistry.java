/*
 * Builds one name-to-method table of bridge handlers and serves lookups from it. The constructor
 * joins several fixed arrays of BridgeMethod instances into one list. It adds one NamedBridgeApi
 * per entry of BluetoothApis.names and a final LogBridgeApi, then indexes the whole list by each
 * method's getName(). The shared table is created once, on the first instance() call, through the
 * Kotlin lazy delegate. findMethod reads from that table, and nothing changes it after
 * construction.
 */
package com.zenlavan.container.bridge.api;

import com.zenlavan.bundlekit.PermissionResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The set of registered bridge methods, keyed by API name. */
public final class ApiRegistry {
    /**
     * Wraps LazyValueFactory(0), whose invoke() returns a new ApiRegistry.
     */
    public static final kotlin.Lazy<ApiRegistry> lazyInstance = kotlin.LazyKt.lazy(new LazyValueFactory(0));

    /**
     * Read-only view over a LinkedHashMap, so iteration follows the order in which each name was
     * first put. When two methods report the same name, the one later in the list wins but keeps
     * the earlier slot.
     */
    public final Map<String, BridgeMethod> methods;

    public ApiRegistry() {
        Map<String, BridgeMethod> builder = new LinkedHashMap<>();
        // CollectionsKt.plus returns a new list holding the left list followed by the right one,
        // so the nesting here only fixes the order of the groups. Event names such as
        // onThemeChange are registered as MapNavigationMethod kind 0, whose execute does nothing
        // and returns null.
        List base = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new NativeBridgeApi(29),
                new ApiMethodHandler(3), new NativeBridgeApi(18), new NativeBridgeApi(14), new ApiMethodHandler(0), new ApiMethodHandler(28), new ApiMethodHandler(10), new NativeBridgeApi(3), new NativeBridgeApi(17), new NativeBridgeApi(26),
                new NativeBridgeApi(22), new NativeBridgeApi(15), new NativeBridgeApi(24), new NativeBridgeApi(23), new NativeBridgeApi(19), new MapNavigationMethod("onThemeChange", 0),
                new MapNavigationMethod("offThemeChange", 0), new MapNavigationMethod("onNetworkStatusChange", 0), new MapNavigationMethod("offNetworkStatusChange", 0),
                new MapNavigationMethod("onMemoryWarning", 0), new MapNavigationMethod("offMemoryWarning", 0), new MapNavigationMethod("onAppShow", 0),
                new MapNavigationMethod("offAppShow", 0), new MapNavigationMethod("onAppHide", 0), new MapNavigationMethod("offAppHide", 0), new MapNavigationMethod("onError", 0),
                new MapNavigationMethod("offError", 0)}),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new IndexedBridgeApi(7), new ApiMethodHandler(7), new IndexedBridgeApi(6), new IndexedBridgeApi(4), new IndexedBridgeApi(5), new ApiMethodHandler(6),
                new ApiMethodHandler(29), new IndexedBridgeApi(0), new NativeBridgeApi(12)})),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new IndexedBridgeApi(15), new IndexedBridgeApi(14), new ApiMethodHandler(4), new ApiMethodHandler(8), new NativeBridgeApi(16), new ApiMethodHandler(27),
                new ApiMethodHandler(2), new IndexedBridgeApi(2), new IndexedBridgeApi(1), new NativeBridgeApi(27), new ApiMethodHandler(5), new NativeBridgeApi(1), new ApiMethodHandler(22), new NativeBridgeApi(21)})),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new IndexedBridgeApi(10), new IndexedBridgeApi(13), new IndexedBridgeApi(12), new IndexedBridgeApi(9), new IndexedBridgeApi(11), new NativeBridgeApi(10),
                new NativeBridgeApi(9)}));
        // reading the field loads the class and runs its static initializer
        Set apiNameSet = ApiNameSet.values;
        // The same chaining continues from base. openLocation and openMap use MapNavigationMethod
        // kind 1, which builds and starts a geo: view intent.
        List extended = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(base,
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new NativeBridgeApi(6), new NativeBridgeApi(7), new ApiMethodHandler(1), new ApiMethodHandler(13), new ApiMethodHandler(21), new NativeBridgeApi(20),
                new ApiMethodHandler(20), new NativeBridgeApi(5), new ApiMethodHandler(16), new IndexedBridgeApi(8), new ApiMethodHandler(17)})),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new IndexedBridgeApi(3), new ApiMethodHandler(11), new ApiMethodHandler(12), new ApiMethodHandler(24), new ApiMethodHandler(23),
                new MapNavigationMethod("openLocation", 1), new MapNavigationMethod("openMap", 1)})), kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new NativeBridgeApi(4), new NativeBridgeApi(0)})),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new ApiMethodHandler(9), new NativeBridgeApi(11)}));
        // reading the field loads the class and runs its static initializer
        List apiNameList = ApiNameList.values;
        List withSettings = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(extended,
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new NativeBridgeApi(28), new NamedBridgeApi("openSetting", new PermissionResolver(3)),
                new NamedBridgeApi("openAppAuthorizeSetting", new PermissionResolver(4)),
                new NamedBridgeApi("openPermissionSettings", new PermissionResolver(5)), new NativeBridgeApi(2), new ApiMethodHandler(19), new NativeBridgeApi(25)})),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new NativeBridgeApi(8), new NativeBridgeApi(13)})),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new ApiMethodHandler(15), new ApiMethodHandler(14)}));
        // one entry per name listed by BluetoothApi
        Iterable names = (Iterable) BluetoothApis.names;
        // Built as a separate list so the Bluetooth names land after the settings group and before
        // the last three ApiMethodHandler entries in the combined order.
        ArrayList namedMethods = new ArrayList<>();
        for (String name : (Iterable<String>) names) {
            namedMethods.add(new NamedBridgeApi(name));
        }
        // LogBridgeApi comes last, so if its name matched any earlier entry it would take that
        // entry's value.
        List allMethods = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(withSettings, namedMethods),
                kotlin.collections.ArraysKt.asList(new BridgeMethod[]{new ApiMethodHandler(18), new ApiMethodHandler(26), new ApiMethodHandler(25)})), kotlin.collections.CollectionsKt.listOf(new LogBridgeApi()));
        for (Object entry : allMethods) {
            BridgeMethod method = (BridgeMethod) entry;
            builder.put(method.getName(), method);
        }
        // Wrapping after the loop keeps callers from adding or removing entries through the public
        // field.
        this.methods = Collections.unmodifiableMap(builder);
    }

    /**
     * Kotlin's lazy with no mode argument synchronizes the first call, so concurrent callers share
     * one ApiRegistry and the long constructor runs once.
     */
    public static ApiRegistry instance() { return (ApiRegistry) lazyInstance.getValue(); }

    /**
     * Returns null for a name that was never registered. api.getClass() makes a null name throw
     * NullPointerException before the lookup.
     */
    public final BridgeMethod findMethod(String api) {
        api.getClass();
        return (BridgeMethod) this.methods.get(api);
    }
}
