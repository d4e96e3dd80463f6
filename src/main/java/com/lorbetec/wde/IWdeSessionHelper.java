package com.lorbetec.wde;

/**
 * The methods in this utility class are used to support debug information about the session involved with a unit of work.
 * This may include:
 *  - Human readable label(s) for a session.
 *  - Label the internal state of a session, e.g. name of the IBackupStatePersister assigned to the session.
 * It is defined as an interface rather than a simple utility class to support reporting behavior that is specific
 * to WdeSession types.
 *
 * @param <WdeSession>  type for session <code>getSessionId()</code> is to be supported for.
 */
public interface IWdeSessionHelper<WdeSession> {

    // Produces a sessionId for the WdeSession argument.
    public String getSessionId(WdeSession wdeSession);

/**
 * Ids are identity hash codes in hex. They are not unique; two live sessions can share one.
 */
public static class DefaultWdeSessionHelper<WdeSession> implements IWdeSessionHelper<WdeSession> {

    @Override
    public String getSessionId(WdeSession wdeSession) {
        if (wdeSession == null) {
            // Null gives the literal text "null" rather than throwing.
            return "null";
        } else {
            return Integer.toHexString(System.identityHashCode(wdeSession));
        }
    }

}

}
