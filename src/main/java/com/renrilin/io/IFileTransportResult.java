/*
 * Reports a transfer's outcome as a byte count and the Stopwatch that timed it.
 */
package com.renrilin.io;

import com.renrilin.utils.Stopwatch;

/**
 * The outcome of a file transfer: the bytes moved and the time it has taken.
 */
public interface IFileTransportResult {

    long getIOBytes();

    Stopwatch getSt();
}
