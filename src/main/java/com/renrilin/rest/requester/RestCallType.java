/*
 * Kinds of REST call: both async kinds report isAsync as true, and SYNC reports false.
 */
package com.renrilin.rest.requester;

public enum RestCallType {
    SYNC(false), ASYNC_SERIAL(true), ASYNC_PARALLEL(true);

    private final boolean async;

    private RestCallType(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }
}
