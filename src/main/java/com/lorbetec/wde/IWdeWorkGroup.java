package com.lorbetec.wde;

/**
 * Interface definition for Work groups, with contract for controlling the groups worker threads and look up group statuses.
 * Classes implementing this are responsible for taking work from queue and putting it on their work group(s)
 *
 */
public interface IWdeWorkGroup {

    /**
     * ThreadLimit after account for sleeping threads issue on windows that reduce the thread limit.
     */
    public int getThreadLimit();

    // This is the count in the work queue(s) and does not include what is being processed
    public int getTotalPending();

    // This is the count of _actively_ processing work.  This may not count things which are paused
    // during processing on a user ready operation (e.g. during path fixing)
    public int getTotalInProcess();

    /**Returns the name for this group.**/
    public String getName();

    /**Returns the last time work was completed for the next in-line {@link WdeWorkQueue} that work will be scheduled from.**/
    public long getLastTimeWorkCompletedForNextUnitOfWorkQueue();

}
