/*
 * Signals refused work; the message names the work and its size, e.g. "Work discarded under back
 * pressure: job (12 bytes)".
 */
package com.lorbetec.wde;

/**
 * Thrown by {@code WdeWorkQueue.addWork(.., DISCARD_WITH_EXCEPTION)} when back pressure is applied: the work was
 * not accepted.
 */
public class WdeWorkDiscardedException extends WdeWorkAcceptanceException {

    public WdeWorkDiscardedException(String workDescription, int sizeOfWorkInBytes) {
        super("Work discarded under back pressure: " + workDescription + " (" + sizeOfWorkInBytes + " bytes)");
    }
}
