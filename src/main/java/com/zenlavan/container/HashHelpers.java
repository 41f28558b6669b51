package com.zenlavan.container;

/** Hash helpers shared by the data classes' hashCode. Every member is static. */
public final class HashHelpers {

    private HashHelpers() {
    }

    /** Adds the hash of an int field to acc and multiplies by m. */
    public static int addInt(int v, int acc, int m) {
        return (acc + Integer.hashCode(v)) * m;
    }

    /** Adds the hash of an object field to acc and multiplies by m. */
    public static int addObject(int acc, Object v, int m) {
        return (acc + v.hashCode()) * m;
    }
}
