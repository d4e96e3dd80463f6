/*
 * Unchecked exception for request failures that passes its message and arguments straight to
 * DebugRuntimeException.
 */
package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;

public class RequestFailedException extends DebugRuntimeException
{
    private static final long serialVersionUID = -876785836588150649L;
    public RequestFailedException(String msg, Object... objects)
    {
        super(msg, objects);
    }
}
