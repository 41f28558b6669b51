package com.zenlavan.container.log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * ThreadLocal initial value supplier for the logging SimpleDateFormat.
 */
public final class TimestampFormatSupplier implements Supplier<SimpleDateFormat> {

    @Override
    public final SimpleDateFormat get() {
        // Locale.US keeps the digits and field formatting the same whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    }
}
