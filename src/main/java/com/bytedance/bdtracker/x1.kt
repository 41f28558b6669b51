package com.bytedance.bdtracker

import java.util.concurrent.atomic.AtomicInteger

/**
 * The request-id counter the MCP client shares between its requests; [kind] is the build's tag for it.
 */
class x1(kind: Int) {
    @JvmField val b: Any = AtomicInteger()
}
