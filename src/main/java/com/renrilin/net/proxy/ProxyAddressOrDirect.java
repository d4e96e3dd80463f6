/*
 * Represents one PAC route, either a proxy address or a direct connection, as an immutable value.
 */
package com.renrilin.net.proxy;

import com.google.common.net.HostAndPort;

import java.util.Objects;
import java.util.Optional;

/** One way to reach a server: through an HTTP proxy at an address, or directly. */
public final class ProxyAddressOrDirect {

    /**
     * One shared instance stands for every direct route. A null proxyAddress marks it, and
     * getProxyAddress and toString both test for that null.
     */
    private static final ProxyAddressOrDirect DIRECT = new ProxyAddressOrDirect(null);

    private final HostAndPort proxyAddress;

    private ProxyAddressOrDirect(final HostAndPort proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public static ProxyAddressOrDirect direct() {
        return DIRECT;
    }

    public static ProxyAddressOrDirect proxy(final HostAndPort proxyAddress) {
        // A null address is rejected here, so only the shared DIRECT instance ever holds null.
        return new ProxyAddressOrDirect(Objects.requireNonNull(proxyAddress));
    }

    /** The proxy's address; empty for a direct connection. */
    public Optional<HostAndPort> getProxyAddress() {
        return Optional.ofNullable(proxyAddress);
    }

    @Override
    public String toString() {
        // Prints in PAC syntax, for example "PROXY host:8080" or "DIRECT".
        return proxyAddress == null ? "DIRECT" : "PROXY " + proxyAddress;
    }
}
