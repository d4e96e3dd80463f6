/*
 * Declares three constants: WAIT, DISCARD_WITH_EXCEPTION and DISCARD_SILENTLY.
 */
package com.lorbetec.wde;

public enum WdeBackPressureOptions {
    WAIT,
    DISCARD_WITH_EXCEPTION,
    DISCARD_SILENTLY
}
