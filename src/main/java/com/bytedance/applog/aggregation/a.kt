package com.bytedance.applog.aggregation

import androidx.appcompat.app.v
import com.bytedance.bdtracker.x1

// Reads every stored metric, empties the store and passes the collected rows on.
class a(
    @JvmField val b: b,
    @JvmField val c: x1
) : Function0<Unit> {
    override fun invoke() {
        // Rows are read before the table is deleted, and the in-memory map is cleared alongside
        // it.
        val db = (b.c.b as d).readableDatabase
        val cursor = db.rawQuery("SELECT * FROM metrics", null)
        val list = ArrayList<Any?>()
        while (cursor.moveToNext()) {
            list.add(v.l(cursor))
        }
        (b.c.b as d).writableDatabase.delete("metrics", null, null)
        ((b.c.c as androidx.activity.result.contract.a).b as HashMap<*, *>).clear()
        (c.b as androidx.activity.v).g(list)
    }
}
