/*
 * Accumulates a running minimum, maximum, count and sum of long samples and exposes them as
 * optional values: each getter returns null, and each apply method skips its consumer, until a
 * sample has been added or seeded. Samples arrive only through the package-private addValue, while
 * the four-argument constructor sets all fields directly.
 */
package com.lorbetec.wde;

import java.util.function.Consumer;

public class WdeMetrics {

    /**
     * Long.MAX_VALUE and Long.MIN_VALUE mark min and max as unset, and the first addValue replaces
     * both, so a single sample of 7 gives min 7 and max 7.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long totalCount;
    private long totalValue;

    public WdeMetrics() {
    }

    public WdeMetrics(long min, long max, long totalCount, long totalValue) {
        this.min = min;
        this.max = max;
        this.totalCount = totalCount;
        this.totalValue = totalValue;
    }

    public long getTotalCount() {
        return totalCount;
    }

    /**
     * Integer division truncates, so a sum of 10 over 3 samples averages 3.
     */
    public Long getAverage() {
        if (totalCount > 0) {
            return totalValue / totalCount;
        }
        return null;
    }

    public void applyAverageIfSet(final Consumer<Long> consumer) {
        if (totalCount > 0) {
            consumer.accept(totalValue / totalCount);
        }
    }

    public void applyIntAverageIfSet(final Consumer<Integer> consumer) {
        if (totalCount > 0) {
            consumer.accept(Long.valueOf(totalValue / totalCount).intValue());
        }
    }

    public Long getMin() {
        if (min != Long.MAX_VALUE) {
            return min;
        }
        return null;
    }

    public void applyMinIfSet(final Consumer<Long> consumer) {
        if (min != Long.MAX_VALUE) {
            consumer.accept(min);
        }
    }

    public void applyIntMinIfSet(final Consumer<Integer> consumer) {
        if (min != Long.MAX_VALUE) {
            consumer.accept(Long.valueOf(min).intValue());
        }
    }

    public Long getMax() {
        if (max != Long.MIN_VALUE) {
            return max;
        }
        return null;
    }

    public void applyMaxIfSet(final Consumer<Long> consumer) {
        if (max != Long.MIN_VALUE) {
            consumer.accept(max);
        }
    }

    public void applyIntMaxIfSet(final Consumer<Integer> consumer) {
        if (max != Long.MIN_VALUE) {
            consumer.accept(Long.valueOf(max).intValue());
        }
    }

    /*package*/ void addValue(final long value) {
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
        // Count and sum grow together, so the average is withheld only when no sample has been
        // added or seeded.
        totalCount++;
        totalValue += value;
    }
}
