/*
 * The answers a three-button prompt returns, picked by the button index in
 * PermissionChoiceClickListener.
 */
package com.zenlavan.container.security;

public enum PermissionChoice {
    ALWAYS,
    ONCE,
    DENY
}
