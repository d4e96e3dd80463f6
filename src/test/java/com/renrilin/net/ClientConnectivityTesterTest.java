/*
 * Checks ClientConnectivityTester.isReachable against three targets: a loopback port with a live
 * listener, the same port after the listener has closed, and a host name that cannot be resolved.
 * Each result is read through isReachable, getException and getDuration.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.net.ClientConnectivityTester.ConnectivityTestResult;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class ClientConnectivityTesterTest {

    @Test
    void listeningPortIsReachableClosedPortAndUnknownHostAreNot() throws Exception {
        int closedPort;
        // Port 0 lets the OS choose a free port, and binding to loopback keeps the listener off
        // every other interface.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ConnectivityTestResult open = ClientConnectivityTester.isReachable("127.0.0.1", server.getLocalPort(), 1000, 0);
            assertTrue(open.isReachable(), open.toString());
            // The port number is kept so that, once the try block closes the socket, it names a
            // port where nothing listens.
            closedPort = server.getLocalPort();
        }

        // refused connections are retried until the retry window has passed
        ConnectivityTestResult closed = ClientConnectivityTester.isReachable("127.0.0.1", closedPort, 100, 500);
        assertFalse(closed.isReachable());
        assertInstanceOf(ConnectException.class, closed.getException());
        // Each refusal comes back at once, yet with a 500 ms retry window the whole call must last
        // at least 500 ms.
        assertTrue(closed.getDuration() >= 500, closed.toString());

        // a malformed IPv6 literal cannot be resolved, and fails without a name-server query
        ConnectivityTestResult unknown = ClientConnectivityTester.isReachable("[no-such-host]", 80, 500, 2000);
        assertFalse(unknown.isReachable());
        assertInstanceOf(UnknownHostException.class, unknown.getException());
    }
}
