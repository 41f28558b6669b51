package androidx.fragment.app;

/** Thrown when a bridge call comes before the user has agreed to the privacy terms. */
public final class d extends RuntimeException {
    public d() {
        super("privacy not agreed");
    }
}
