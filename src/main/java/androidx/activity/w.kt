package androidx.activity

class w(
    val c: b0,
    val b: Int,
) : () -> Unit {

    /**
     * Only b == 1 calls b(). Both 0 and every other value call c().
     */
    override fun invoke() {
        when (b) {
            0 -> c.c()
            1 -> c.b()
            else -> c.c()
        }
    }
}
