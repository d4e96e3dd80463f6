/*
 * Keeps a running total and, when a positive rate interval is set, samples a rate each time at
 * least that many milliseconds have passed since the last sample. Each sample also feeds a
 * fixed-size rolling average, optionally skipping a number of early samples. getRate and
 * getAverageRate take a sample using the current time before answering, so their values can move
 * without any add.
 */
package com.renrilin.utils;

import java.text.DecimalFormat;

public class Counter {

  private long count;
  private final long rateInterval;
  private long lastRateTimestamp = Time.getNowInMillis();
  private long lastRateCount;
  private double rate;
  private final RollingAverage rollingAverage;
  private boolean throwAway;
  private int numToThrowAway;
  private int numThrownAway;

  public Counter() {
    this(0, 6);
  }

  /**
   * numRatesForAverage sets how many recent rates the rolling average holds.
   */
  public Counter(long rateInterval, int numRatesForAverage) {
    this.rateInterval = rateInterval;
    rollingAverage = new RollingAverage(numRatesForAverage);
  }

  public int getNumToThrowAway() {
    return numToThrowAway;
  }

  /**
   * Only applies when rates are set.  Throw away the first rates when looking to determine the rolling average.
   *
   * @param numToThrowAway
   */
  public void setNumToThrowAway(int numToThrowAway) {
    this.numToThrowAway = numToThrowAway;
    throwAway = numToThrowAway > 0;
  }

  public void reset() {
    lastRateTimestamp = Time.getNowInMillis();
    count = 0;
    lastRateCount = 0;
    rate = 0;
    numThrownAway = 0;
    // Restores the skip flag so the first samples after a reset are discarded again.
    throwAway = numToThrowAway > 0;
    rollingAverage.reset();
  }

  public void add(long add, long now) {
    count += add;
    // With rateInterval 0, as in the default constructor, add never samples; only getRate and
    // getAverageRate reach calculateRate then.
    if (rateInterval > 0) {
      calculateRate(now);
    }
  }

  public long currentCount() {
    return count;
  }

  private synchronized void calculateRate(long now) {
    long interval = (now - lastRateTimestamp);
    // With rateInterval 1000, a call 1200 ms after the last sample computes a rate over the 1200
    // ms and moves the sample point to now.
    if (interval >= rateInterval) {
      rate = MathUtils.getRate(count - lastRateCount, interval);
      lastRateTimestamp = now;
      lastRateCount = count;
      // With numToThrowAway 2 the first two samples update rate but skip the average; the third
      // clears the flag and is averaged.
      if (throwAway) {
        if (numThrownAway < numToThrowAway) {
          ++numThrownAway;
          return;
        } else {
          throwAway = false;
        }
      }
      rollingAverage.addRate(rate);
    }
  }

  public double getRate() {
    calculateRate(Time.getNowInMillis());
    return rate;
  }

  public double getAverageRate() {
    calculateRate(Time.getNowInMillis());
    return rollingAverage.getAverage();
  }

  /**
   * Ring buffer of the last num rates, where -1 marks an empty slot so the average covers only
   * filled ones.
   */
  private class RollingAverage {
    private final double[] rates;
    private int index;
    private double average;

    public RollingAverage(final int num) {
      rates = new double[num];
      reset();
    }

    public void reset() {
      index = 0;
      average = 0;
      for (int i = 0; i < rates.length; i++) {
        rates[i] = -1;
      }
    }

    public void addRate(double rate) {
      rates[index] = rate;
      index++;

      if (index >= rates.length) {
        index = 0;
      }
      calcAverage();
    }

    private void calcAverage() {
      double sum = 0;
      double num = 0;
      for (double rate : rates) {
        if (rate > -1) {
          sum += rate;
          num++;
        }
      }
      // With 6 slots holding 10 and 20, sum 30 over 2 filled slots gives 15.
      average = sum / num;
    }

    public double getAverage() {
      return average;
    }
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Counter[");
    buffer.append("count = ").append(this.count);
    buffer.append(", rate = ").append(new DecimalFormat("0.00").format(rate));
    // The rolling rate is shown only when automatic sampling is on.
    if (rateInterval > 0) {
      buffer.append(", rollingRate = ").append(new DecimalFormat("0.00").format(rollingAverage.getAverage()));
    }
    buffer.append("]");
    return buffer.toString();
  }

}
