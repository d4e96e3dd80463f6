/*
 * Creates a new RestRequester from each config on every call, with no caching.
 */
package com.renrilin.rest.requester;

class RestRequesterFactory implements IRestRequesterFactory {
    @Override
    public IRestRequester createRestRequester(final IRestRequesterConfig config) {
        return new RestRequester(config);
    }
}
