/*
 * The two outcomes: a lasting grant or a denial.
 */
package com.zenlavan.container.security;

public enum PermissionOutcome {
    ALWAYS_ALLOW,
    DENIED
}
