/*
 * Possible outcomes of a permission check, from granted through unknown.
 */
package com.zenlavan.container.security;

/**
 * Declaration order fixes the ordinals, so add new states at the end.
 */
public enum PermissionState {
    GRANTED,
    NOT_REQUIRED,
    DENIED,
    PERMANENTLY_DENIED,
    UNKNOWN
}
