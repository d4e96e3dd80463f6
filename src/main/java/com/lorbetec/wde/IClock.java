package com.lorbetec.wde;

// IClock Interface to support unit testing: Production implementation would just call through to
// System.currentTimeMillis().  Test implementations allow explicit control of the passage of time so
// that tests are fast and fully deterministic (no timing issues).
@FunctionalInterface
public interface IClock {
	/**
	 * Epoch milliseconds. Reports subtract stored start times from this value, so a test clock
	 * makes durations reproducible.
	 */
	long currentTimeMillis();
}
