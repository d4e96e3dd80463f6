package com.lorbetec.wde;

/**
 * Passed to each manager's populateInternalReport to choose how much it writes.
 */
public enum WdeReportLevel {
    /**
     * Report on all the things!
     */
    FULL,
    /**
     * Report on things that hold work or block garbage collection (and filter out other things to allow easier
     * reading of the logs).
     */
    UNCLEAN_ONLY,

}
