package com.zenlavan.container;

/** Throw helpers: each one throws, the void return only lets callers use them as statements. */
public final class Errors {

    private Errors() {
    }

    public static void illegalState(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
