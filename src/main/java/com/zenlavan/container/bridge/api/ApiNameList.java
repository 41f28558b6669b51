/*
 * Immutable list from Collections.emptyList, so any attempt to add a name throws
 * UnsupportedOperationException.
 */
package com.zenlavan.container.bridge.api;

import java.util.Collections;
import java.util.List;

/** API names read by ApiRegistry only to load this class; the list is empty. */
public final class ApiNameList {
    public static final List<String> values = Collections.emptyList();
}
