/*
 * Hands out fresh builders that all share one RestRequesterFactory instance.
 */
package com.renrilin.rest.requester;

public class RestRequesterBuilderFactory implements IRestRequesterBuilderFactory {
    private final IRestRequesterFactory restRequesterFactory = new RestRequesterFactory();

    @Override
    public RestRequesterBuilder newBuilder() {
        return new RestRequesterBuilder(restRequesterFactory);
    }
}
