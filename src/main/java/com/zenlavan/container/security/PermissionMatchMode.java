/*
 * Whether a scope needs all of its underlying permissions or just one of them.
 */
package com.zenlavan.container.security;

public enum PermissionMatchMode {
    ALL,
    ANY
}
