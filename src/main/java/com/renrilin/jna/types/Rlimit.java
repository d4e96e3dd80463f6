/*
 * Immutable pair of limits as getrlimit reports them; getCur is the value in force now, getMax its
 * ceiling.
 */
package com.renrilin.jna.types;

/**
 * A resource limit: the soft (current) and hard (maximum) values.
 */
public class Rlimit {

	private final long cur;
	private final long max;

	public Rlimit(long cur, long max) {
		this.cur = cur;
		this.max = max;
	}

	public long getCur() {
		return cur;
	}

	public long getMax() {
		return max;
	}
}
