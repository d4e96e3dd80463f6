/*
 * Tests whether a string is a literal wildcard IP address.
 */
package com.renrilin.net;

import com.google.common.net.InetAddresses;

public class InetAddressUtil {

    /**
     * @return true when the text is an IP literal of the wildcard address, such as "0.0.0.0" or "::"
     */
    public static boolean isWildcardAddress(String address) {
        // isInetAddress is checked first, so forString only sees literals and no host name is ever
        // resolved; "localhost" gives false.
        return address != null && InetAddresses.isInetAddress(address) && InetAddresses.forString(address).isAnyLocalAddress();
    }
}
