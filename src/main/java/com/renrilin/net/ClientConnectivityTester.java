package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * This utility class is used to test basic connectivity on the client side. It exposes methods to check server
 * availability by opening sockets.
 */
public class ClientConnectivityTester {
    private static final Logger log = LoggerFactory.getLogger(ClientConnectivityTester.class);

    /**
     * Resolves the socket address in a separate daemon thread, waiting at most the given timeout for it.
     * 
     * @param addr host name or IP address
     * @param port port of the address
     * @param timeout maximum time in ms to wait for the resolution
     * @return the resolved address, or null if it was not resolved in time
     */
    private static InetSocketAddress getSocketAddress(final String addr, final int port, final int timeout) {
        // One-element array so the anonymous thread can hand back its result; it is also the
        // monitor for wait and notify.
        final InetSocketAddress[] socketAddress = new InetSocketAddress[1];
        Thread resolver = new Thread() {
            @Override
            public void run() {
                super.run();
                // This operation could take forever. So we do it in another thread.
                socketAddress[0] = new InetSocketAddress(addr, port);
                synchronized (socketAddress) {
                    socketAddress.notify();
                }
            }
        };
        // Daemon, so a resolver still blocked after the timeout never keeps the JVM alive.
        resolver.setDaemon(true);
        resolver.start();
        synchronized (socketAddress) {
            // The null check under the lock skips the wait when resolution finished before this
            // thread got the monitor.
            if (socketAddress[0] == null) {
                try {
                    socketAddress.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        return socketAddress[0];
    }

    /**
     * Tests reachability of a given server.
     * 
     * @param server IP address or domain name of the server
     * @param port that the server is listening for connections
     * @param connectionTimeout for each individual attempt
     * @param retryDuration is the duration time to continuously retry to connect
     * @return an instance of the connectivity test result
     */
    public static ConnectivityTestResult isReachable(String server, int port, int connectionTimeout, long retryDuration) {
        log.info("Connectivity testing {}, port={}, connectionTimeout(ms)={}, retryDuration(ms)={}", server, port, connectionTimeout,
                        retryDuration);
        ConnectivityTestResult result = new ConnectivityTestResult();
        long start = System.currentTimeMillis();
        long duration = 0L;

        try {
            do {
                Socket s = new Socket();
                try {
                    result.socketAddress = getSocketAddress(server, port, connectionTimeout);
                    // An unresolved address returns at once with reachable false and no exception,
                    // even when retries are allowed.
                    if (result.socketAddress != null) {
                        s.connect(result.socketAddress, connectionTimeout);
                        result.reachable = s.isConnected();
                    }
                    result.duration = System.currentTimeMillis() - start;
                    log.info("Connectivity test done. {}, {}", server, result);
                    return result;
                } catch (Exception e) {
                    result.exception = e;
                    if (retryDuration > 0L) {
                        // Only reached when retryDuration is positive; with zero or less, the
                        // first failure ends the test. BindException is a SocketException, so it
                        // must be tested before the SocketException branch.
                        if (e instanceof BindException) {
                            // must wait after Local address already in use
                            ThreadUtils.delay(connectionTimeout);
                            // continue jumps to the while condition, so retries stop once
                            // retryDuration ms have passed since start.
                            continue;
                        } else if (e instanceof SocketTimeoutException) {
                            // No delay here, since the timed-out connect has already spent
                            // connectionTimeout ms.
                            continue;
                        } else if (e instanceof SocketException) {
                            ThreadUtils.delay(connectionTimeout);
                            continue;
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } finally {
                    s.close();
                }
            } while (retryDuration > 0L && (duration = System.currentTimeMillis() - start) < retryDuration);
        } catch (Exception e) {
            // Only reached after a failure, so the log below always has an exception; duration
            // stays 0 if the retry condition never ran.
            result.exception = e;
        }
        log.info("Failed to connect after duration={}, retryDuration={}, address={}, connectTimeout={}, e={}", duration,
                        retryDuration, server, connectionTimeout, result.exception.getMessage());
        result.duration = duration;
        return result;
    }

    /**
     * A successful result can still hold the exception of an earlier failed attempt.
     */
    public static class ConnectivityTestResult {
        private InetSocketAddress socketAddress;
        private boolean reachable;
        private long duration;
        private Exception exception;

        public ConnectivityTestResult() {
            // no-op
        }

        public ConnectivityTestResult(boolean reachable) {
            this.reachable = reachable;
        }

        public InetSocketAddress getSocketAddress() {
            return socketAddress;
        }

        public void setSocketAddress(InetSocketAddress socketAddress) {
            this.socketAddress = socketAddress;
        }

        public boolean isReachable() {
            return this.reachable;
        }

        public long getDuration() {
            return duration;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            return (socketAddress != null ? socketAddress : "") + " " + reachable + " in " + duration + " ms"
                            + (exception != null ? ", ERROR: " + exception : "");
        }
    }
}
