/*
 * Builds the Authorization header a device sends to log in with its guid and login key, and
 * optionally an auth date.
 */
package com.renrilin.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Authorization header for a device (endpoint) that logs in with its guid and login key: the scheme "Endpoint" and
 * the Base64 of "guid:loginKey", with ":authDate" appended when an auth date is given.
 */
public class EndpointLoginAuthenticator {

    private static final String SCHEME = "Endpoint";

    public String toAuthorizationHeader(final long guid, final String loginKey, final Long authDate) {
        // For example, guid 42 and key "k" give the token "42:k", or "42:k:1000" when authDate is
        // 1000, before Base64 encoding.
        String token = guid + ":" + loginKey;
        // A null authDate leaves the token at two fields.
        if (authDate != null) {
            token += ":" + authDate;
        }
        return SCHEME + " " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }
}
