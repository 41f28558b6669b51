package androidx.activity

import androidx.fragment.app.l

class z(
    val b: b0,
    val a: l,
) : c {
    override fun cancel() {
        val owner = b
        val cb = a
        owner.b.remove(cb)
        // c is cleared only when it still refers to this callback.
        if (owner.c == cb) {
            owner.c = null
        }
        cb.b.remove(this)
        // The callback is invoked and then cleared, so a repeated cancel does not run it again.
        val onCancelled = cb.c
        if (onCancelled != null) {
            onCancelled.invoke()
        }
        cb.c = null
    }
}
