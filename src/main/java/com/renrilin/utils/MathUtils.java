/*
 * Rate per second from a count over milliseconds; for example, 50 in 2000 ms gives 25.0.
 */
package com.renrilin.utils;

public class MathUtils {

  /**
   * @return the count per second over the given interval in milliseconds, 0 for an empty interval
   */
  public static double getRate(long count, long intervalMs) {
    if (intervalMs <= 0) {
      return 0;
    }
    return count * 1000.0 / intervalMs;
  }
}
