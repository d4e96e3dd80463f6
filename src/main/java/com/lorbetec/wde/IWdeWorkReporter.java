package com.lorbetec.wde;

/**
 * The methods in this utility class are used to create descriptions of work items:
 *  - A unique identifier allowing a work item to be referenced in log files.
 *  - Work specific details appropriate to aid tuning of performance.
 * It is defined as an interface rather than a simple utility class to support reporting behavior that is specific
 * to WdeSession and WdeWork types.
 *
 * @param <WdeSession>  session type description will be produced for.
 * @param <WdeWork>  work type description will be produced for.
 */
public interface IWdeWorkReporter<WdeSession, WdeWork> {

    // Produces a basic description for the work argument that can be used to reference it in logs.
    public String getDescription(WdeSession wdeSession, WdeWork wdeWork);

    // Appends logging information specific to the work and in-process execution status to reportBuilder.
    // The initially active unit of work passed in to the method is available to support report generation
    // that crosses units of work. (For example, we might log expected remaining time after comparing total
    // work with work completed to date.)
    public void reportWork(IClock clock, StringBuilder reportBuilder,
                                          WdeUnitOfWork<WdeSession, WdeWork> wdeUnitOfWork);

    /**
     * Output depends only on class names, identity hashes and the supplied clock.
     */
    public static class DefaultWdeWorkReporter<WdeSession, WdeWork> implements IWdeWorkReporter<WdeSession, WdeWork> {

        @Override
        public String getDescription(WdeSession wdeSession, WdeWork wdeWork) {
            // The session is ignored here. A null work argument throws NullPointerException.
            return wdeWork.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(wdeWork));
        }

        @Override
        public void reportWork(IClock clock, StringBuilder reportBuilder,
                                                WdeUnitOfWork<WdeSession, WdeWork> wdeUnitOfWork) {
            reportBuilder.append(wdeUnitOfWork.getClass().getName())
                    .append("@")
                    .append(Integer.toHexString(System.identityHashCode(wdeUnitOfWork)));
            reportBuilder.append("\n");
            reportBuilder.append("    Time: ");
            // A start time of 0 means not started. Any other value is an epoch time, and elapsed
            // time is measured from it.
            if (wdeUnitOfWork.getStartTime() == 0) {
                reportBuilder.append("Processing Not Started");
            } else {
                // Elapsed time comes from the supplied clock, e.g. 65,000 ms appears as
                // "00:01:05.000".
                reportBuilder.append(ReportUtility.formatDuration(clock.currentTimeMillis() - wdeUnitOfWork.getStartTime()));
            }
        }

    }
}
