/*
 * Each accepted client gets its own daemon thread. That thread reads the request head byte by
 * byte, records the request line, connects to the requested port on loopback, and copies bytes
 * both ways until each side shuts down. For CONNECT the proxy answers 200 itself, and for other
 * requests it forwards the head it read unchanged.
 */
package com.renrilin.net.proxy;

import com.google.common.net.HostAndPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a small HTTP proxy on 127.0.0.1 (absolute-URI requests and CONNECT tunnels). Every target host name
 * is taken to be 127.0.0.1; the request lines it saw are kept.
 */
public final class TestHttpProxy implements AutoCloseable {
    private final ServerSocket serverSocket;
    /**
     * Handler threads add to this list while tests read it, so a copy-on-write list is used. It
     * holds the first line of each request in arrival order.
     */
    public final List<String> requestLines = new CopyOnWriteArrayList<>();

    public TestHttpProxy() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop runs until close() closes the socket. accept then throws, daemon
        // swallows the exception, and the thread ends.
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                final Socket client = serverSocket.accept();
                daemon(() -> handle(client));
            }
        });
    }

    public HostAndPort address() {
        return HostAndPort.fromParts("127.0.0.1", serverSocket.getLocalPort());
    }

    /** An address where nothing listens. */
    public static HostAndPort deadAddress() throws IOException {
        // The port is bound only long enough to learn a free number and is released by
        // try-with-resources. Connections to it are then refused unless something else binds it in
        // the meantime.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return HostAndPort.fromParts("127.0.0.1", socket.getLocalPort());
        }
    }

    private void handle(final Socket client) throws Exception {
        try (client) {
            final InputStream in = client.getInputStream();
            final ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reading one byte at a time stops exactly at the blank line, so no body bytes end up
            // in head and they stay in the stream for the pipe below. If the client closes first,
            // the handler ends with nothing recorded.
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                final int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            final String requestLine = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
            requestLines.add(requestLine);
            // The second token is host:port for CONNECT and an absolute URI otherwise. Only its
            // port is used.
            final String target = requestLine.split(" ")[1];
            final boolean connect = requestLine.startsWith("CONNECT ");
            // URI.getPort returns -1 when the URI has no explicit port, and the Socket constructor
            // rejects -1, so absolute URIs must carry a port.
            final int port = connect ? HostAndPort.fromString(target).getPort() : URI.create(target).getPort();
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
                if (connect) {
                    // For CONNECT the proxy confirms the tunnel itself and sends nothing upstream,
                    // so the client's next bytes go straight to the target.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    upstream.getOutputStream().write(head.toByteArray());
                }
                // The upstream-to-client copy runs on its own thread while this thread copies
                // client to upstream. Shutting down output after each copy passes the end of
                // stream on without closing the other direction.
                final Thread back = daemon(() -> {
                    pipe(upstream.getInputStream(), client.getOutputStream());
                    client.shutdownOutput();
                });
                pipe(in, upstream.getOutputStream());
                upstream.shutdownOutput();
                // Waits at most 5 s for the reply direction to finish before try-with-resources
                // closes both sockets.
                back.join(5000);
            }
        }
    }

    private static void pipe(final InputStream in, final OutputStream out) {
        try {
            in.transferTo(out);
        } catch (final IOException e) {
            // the other side closed
        }
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * Runs body on a daemon thread, so a stuck connection cannot keep the JVM alive, and discards
     * any exception it throws.
     */
    private static Thread daemon(final Body body) {
        final Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (final Exception e) {
                // connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
