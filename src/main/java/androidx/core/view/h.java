package androidx.core.view;

/** Throw helpers: each one throws, the void return only lets callers use them as statements. */
public final class h {

    private h() {
    }

    public static void c(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void d(String message) {
        throw new IllegalStateException(message);
    }

    public static void g(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void k(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }
}
