/*
 * Holds one ObjectMapper for the whole process, built once at class load and returned to every
 * caller.
 */
package com.renrilin.rest.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper REST calls share. Unknown properties in a response are ignored, so a server may add fields
 * without breaking its clients.
 */
public class JacksonUtil {
    /**
     * Every caller gets this same instance, so reconfiguring it through getJsonMapper changes
     * mapping for all of them.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getJsonMapper() {
        return JSON_MAPPER;
    }
}
