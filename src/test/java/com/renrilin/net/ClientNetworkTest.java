/*
 * Compares ClientNetwork and MacAddress answers with what the JDK and Linux /proc files report for
 * the machine running the test. Host name, addresses, interface lookup, connectivity, MAC
 * formatting, netstat and ifconfig output, and the default gateway are each checked against an
 * independent source. The tests therefore expect a Linux host where netstat and ifconfig can run.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientNetworkTest {

    private final ClientNetwork network = new ClientNetwork();

    @Test
    void namesAndAddressesOfThisHost() throws Exception {
        // The kernel's own host name file is the reference, and trim drops its trailing newline.
        String hostname = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        assertEquals(hostname, network.getComputerName(false));
        assertNotNull(network.getComputerHostAddress());
        assertNotNull(network.getComputerFullyQualifiedDomainName());
        assertTrue(network.getPrivateIpAddresses().contains("127.0.0.1"));
        assertTrue(network.getNetworkInterfaceForAddress("127.0.0.1").isLoopback());
        assertTrue(network.isValidAddress("127.0.0.1:4242"));
        // A loopback address with a port is accepted, while this address, held by no interface
        // here, is rejected.
        assertFalse(network.isValidAddress("198.51.100.7"));
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // IPv6 host addresses can carry a %scope suffix, as in fe80::1%eth0. The suffix is cut
            // off first, so every plain IPv6 address of this host must pass.
            ni.inetAddresses().filter(Inet6Address.class::isInstance)
                    .forEach(a -> assertTrue(network.isValidAddress(a.getHostAddress().replaceAll("%.*", "")), a.toString()));
        }
        // isConnected must be true exactly when some interface whose name does not start with lo
        // has at least one address.
        boolean nonLoopbackAddress = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .anyMatch(ni -> !ni.getName().startsWith("lo") && ni.getInetAddresses().hasMoreElements());
        assertEquals(nonLoopbackAddress, network.isConnected());
    }

    @Test
    void macAddressesFromTheRuntimeAndFromTheOs() throws Exception {
        // Each byte becomes two lower-case hex digits and the digits are joined by colons. (byte)
        // 0xff gives ff, not a negative value.
        assertEquals("00:1a:ff", network.getHardwareAddressString(new byte[] { 0, 0x1a, (byte) 0xff }));
        List<NetworkInterface> withMac = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .filter(ni -> { try { return ni.isUp() && ni.getHardwareAddress() != null; } catch (Exception e) { return false; } })
                .toList();
        // The test is skipped, not failed, when no interface with a MAC exists.
        assumeTrue(!withMac.isEmpty(), "no interface with a hardware address");
        for (NetworkInterface ni : withMac) {
            String expected = network.getHardwareAddressString(ni.getHardwareAddress());
            assertTrue(network.getHardwareAddressOfActiveInterfaces().contains(expected));
            assertEquals(expected, MacAddress.getMacAddress(ni));
        }
    }

    @Test
    void netstatAndIfconfigRunTheOsTools() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // A listener on a fresh port must show up in netstat output as :port while its socket
            // is still open.
            assertTrue(network.netstat().contains(":" + server.getLocalPort()), network.netstat());
        }
        String ifconfig = network.ifconfig();
        assertTrue(ifconfig.contains("lo") && ifconfig.contains("127.0.0.1"), ifconfig);
    }

    @Test
    void routerIpIsTheDefaultRoutesGateway() throws Exception {
        String gateway = null;
        // Each line of /proc/net/route holds the interface, destination and gateway in its first
        // three columns. The default route has destination 00000000.
        for (String line : Files.readAllLines(Path.of("/proc/net/route"))) {
            String[] f = line.trim().split("\\s+");
            // The header line's second column is text, so it never matches.
            if (f[1].equals("00000000") && !f[2].equals("00000000")) {
                // The kernel writes the gateway as a hex word in host byte order, so the first
                // octet is the lowest byte. For example 0102A8C0 gives 192.168.2.1.
                long g = Long.parseLong(f[2], 16); // little-endian
                gateway = (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >> 24 & 0xff);
                break;
            }
        }
        assumeTrue(gateway != null, "no default route");
        assertEquals(gateway, network.getRouterIP());
    }
}
