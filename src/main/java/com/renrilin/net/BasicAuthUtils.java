/*
 * Builds an HTTP Basic Authorization header value from a user name and password.
 */
package com.renrilin.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** HTTP basic authentication (RFC 7617). */
public class BasicAuthUtils {

    /** The Authorization header value: "Basic " and the Base64 of "user:password" in UTF-8. */
    public static String toAuthorizationHeader(final String username, final String password) {
        final String credentials = username + ":" + password;
        // For example, "user" and "pass" give "Basic dXNlcjpwYXNz".
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
