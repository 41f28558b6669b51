/*
 * Marks how sensitive a scope is; the registry sets this per scope.
 */
package com.zenlavan.container.security;

public enum PermissionLevel {
    NONE,
    NORMAL,
    DANGEROUS
}
