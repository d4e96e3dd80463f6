/*
 * Wraps each response the HTTP client returns in a RestResponse that carries the
 * serializer/deserializer given at construction, which its body, data and error getters then use.
 */
package com.renrilin.rest.requester;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

public class RestResponseHandler implements HttpClientResponseHandler<RestResponse> {

    private final IRestSerializerDeserializer serializerDeserializer;

    public RestResponseHandler(final IRestSerializerDeserializer serializerDeserializer) {
        this.serializerDeserializer = serializerDeserializer;
    }

    @Override
    public RestResponse handleResponse(final ClassicHttpResponse response) throws IOException {
        // Any IOException from reading the entity propagates out of this handler.
        return new RestResponse(response, serializerDeserializer);
    }
}
