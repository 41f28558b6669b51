/*
 * Immutable set from Collections.emptySet, so any attempt to add a name throws
 * UnsupportedOperationException.
 */
package com.zenlavan.container.bridge.api;

import java.util.Collections;
import java.util.Set;

/** API names read by ApiRegistry only to load this class; the set is empty. */
public final class ApiNameSet {
    public static final Set<String> values = Collections.emptySet();
}
