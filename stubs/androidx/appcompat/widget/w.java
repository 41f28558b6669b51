// Stand-in for the ByteDance AppLog analytics SDK: the value the init settings hold in f, which carries nothing; it sends nothing.
package androidx.appcompat.widget;

public final class w {
    public static w e() {
        return new w();
    }
}
