/*
 * Extracts the host from a host-and-port string using Guava's parser.
 */
package com.renrilin.net;

import com.google.common.net.HostAndPort;

public class HostAndPortUtil {

    /**
     * @return the host part of "host", "host:port", "[v6]:port" or a bare IPv6 literal, without brackets; the text
     *         itself when it does not parse
     */
    public static String getHostText(String hostAndPort) {
        if (hostAndPort == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed before parsing, so " [::1]:80 " gives "::1".
            return HostAndPort.fromString(hostAndPort.trim()).getHost();
        } catch (IllegalArgumentException e) {
            // Returns the original, untrimmed text, so callers always get a non-null result for
            // non-null input.
            return hostAndPort;
        }
    }
}
