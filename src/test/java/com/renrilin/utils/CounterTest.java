/*
 * Tests Counter rates using explicit timestamps ahead of the clock, so the per-interval and
 * rolling-average figures come out exact.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CounterTest {

  @Test
  void ratesAndRollingAverage() {
    Counter counter = new Counter(1000, 3);
    long start = Time.getNowInMillis() + 60_000;
    counter.add(60_000, start);            // ~60 s since construction: ~1000/s
    counter.add(20_000, start + 10_000);   // 2000/s
    assertEquals(80_000, counter.currentCount());
    assertEquals(2000, counter.getRate(), 0.001);
    // The mean of the two rates: (1000 + 2000) / 2 = 1500.
    assertEquals(1500, counter.getAverageRate(), 2);
    counter.add(1, start + 10_500);        // under the interval: no new rate
    assertEquals(2000, counter.getRate(), 0.001);
  }

  @Test
  void firstRateAfterResetCountsOnlyNewWork() {
    Counter counter = new Counter(1000, 3);
    counter.add(50_000, Time.getNowInMillis() + 5_000);
    counter.reset();
    counter.add(1000, Time.getNowInMillis() + 10_000);
    // 1000 units over the 10 s since the reset gives 100/s; the 50 000 added before the reset do
    // not count.
    assertEquals(100, counter.getRate(), 1);
  }
}
