/*
 * Three fixed dialog styles, compared by identity as enum constants.
 */
package com.zenlavan.container.security;

public enum DialogStyle {
    PASS,
    THREE_OPTIONS,
    TWO_OPTIONS
}
