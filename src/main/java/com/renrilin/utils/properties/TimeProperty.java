/*
 * Stores a plain count and leaves the unit to getMillis. With create(TimeUnit.SECONDS) and text
 * "30", getValue gives 30 and getMillis gives 30000.
 */
package com.renrilin.utils.properties;

import java.util.concurrent.TimeUnit;

/**
 * A duration given as a whole number of its time unit.
 */
public class TimeProperty extends AProperty<Long> {

    private final TimeUnit unit;

    private TimeProperty(TimeUnit unit) {
        this.unit = unit;
    }

    public static TimeProperty create(TimeUnit unit) {
        return new TimeProperty(unit);
    }

    @Override
    protected Long parse(String text) {
        return Long.valueOf(text.trim());
    }

    public long getMillis() {
        return unit.toMillis(getValue());
    }
}
