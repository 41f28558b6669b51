package androidx.appcompat.view.menu;

/**
 * Hash and message helpers shared by the data classes' hashCode and the error messages. Every
 * member is static.
 */
public final class f0 {

    private f0() {
    }

    /** Adds the hash of an int field to acc and multiplies by m. */
    public static int c(int v, int acc, int m) {
        return (acc + Integer.hashCode(v)) * m;
    }

    /** Adds the hash of an object field to acc and multiplies by m. */
    public static int d(int acc, Object v, int m) {
        return (acc + v.hashCode()) * m;
    }

    /** Appends v to the prefix p. */
    public static String e(int v, String p) {
        return p + v;
    }
}
