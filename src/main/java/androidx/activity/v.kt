package androidx.activity

import android.os.Handler
import androidx.fragment.app.l
import com.bytedance.bdtracker.a2
import com.bytedance.bdtracker.e0
import com.bytedance.bdtracker.n2
import org.json.JSONObject

/**
 * One callable serving three actions chosen by b. c is cast to the type each branch needs, so a
 * mismatched pair throws ClassCastException.
 */
class v(
    val b: Int,
    val c: Any,
) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (b) {
            0 -> {
                val dispatcher = c as b0
                // Takes the last element whose flag a is true, so later entries win over earlier
                // ones. It is null when no element has the flag set.
                val hasEnabledCallbacks: l? = dispatcher.b.lastOrNull { callback ->
                    (callback as l).a
                } as l?
                if (dispatcher.c != null) {
                    // b() runs while c still holds the previous entry, before it is overwritten.
                    dispatcher.b()
                }
                dispatcher.c = hasEnabledCallbacks
            }
            1 -> {
                val dispatcher = c as b0
                if (dispatcher.c == null) {
                    val enabled = dispatcher.b
                    val next: l? = enabled.lastOrNull { callback ->
                        (callback as l).a
                    } as l?
                }
            }
            else -> {
                val uploader = c as n2
                val batches = input as List<*>
                // Builds one update per aggregation, in input order. input must be a List, or the
                // cast throws.
                val updates = batches.map { aggregation ->
                    val agg = aggregation as com.bytedance.applog.aggregation.c
                    val update: a2 = com.bytedance.bdtracker.w()
                    val tracker: e0 = uploader.c
                    tracker.l.b(tracker.c_2, update)
                    val value = agg.g
                    val metric = JSONObject()
                    val extra = agg.i
                    if (extra != null) {
                        // A failure while copying extras is printed and swallowed. Keys copied so
                        // far stay, and the fixed metrics below are still written.
                        try {
                            val keys = extra.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                metric.put(key, extra.opt(key))
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                    // The fixed keys are put after the extras, so they overwrite any extra with
                    // the same name.
                    metric.put("metrics_start_ms", agg.h)
                    metric.put("metrics_end_ms", agg.c)
                    metric.put("metrics_aggregation", value)
                    metric.put("metrics_count", agg.a)
                    // value is a bit mask: 2 adds sum, 4 average, 8 values, 0x10 interval. For
                    // example, 6 writes both metrics_sum and metrics_avg.
                    if ((value and 2) > 0) {
                        metric.put("metrics_sum", agg.b)
                    }
                    if ((value and 4) > 0) {
                        metric.put("metrics_avg", agg.b / agg.a)
                    }
                    if ((value and 8) > 0) {
                        metric.put("metrics_values", agg.d)
                    }
                    if ((value and 0x10) > 0) {
                        metric.put("metrics_interval", agg.j)
                    }
                    update.o = metric
                    update
                }
                val handler: Handler = uploader.a_2
                // All updates travel in one message 1. Message 2 is sent afterwards with no delay,
                // so the handler receives it after message 1.
                handler.sendMessage(handler.obtainMessage(1, updates))
                uploader.a_2.sendEmptyMessage(2)
            }
        }
    }
}
