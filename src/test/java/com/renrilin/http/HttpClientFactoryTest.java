/*
 * Builds real clients with HttpClientFactory against local loopback servers and checks how each
 * SslValidationStrategy treats the test HTTPS server's certificate, along with timeout, redirect
 * and proxy handling. The HTTPS server from TestTls records the server names sent in handshakes.
 * The plain HTTP server offers /ok, a 302 at /moved, and a /slow handler held back by a latch.
 * Each status call builds and closes its own client, while the servers are shared by all tests and
 * stopped once at the end.
 */
package com.renrilin.http;

import com.renrilin.http.HttpClientFactory.SslValidationStrategy;
import com.renrilin.net.proxy.TestHttpProxy;
import com.renrilin.ssl.TestTls;
import com.renrilin.ssl.WhitelistTrustManagerProvider;
import com.renrilin.utils.SystemProperties;
import com.google.common.net.HostAndPort;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientFactoryTest {
    /**
     * Static because it is handed to the HTTPS server, which is built once for the whole class, so
     * the test that inspects it must clear it first.
     */
    private static final List<String> sniNames = new CopyOnWriteArrayList<>();
    /**
     * Holds each /slow handler until stopServers counts it down, or for at most five seconds.
     */
    private static final CountDownLatch release = new CountDownLatch(1);
    private static HttpsServer https;
    private static HttpServer http;
    private final HttpClientFactory factory = new HttpClientFactory();

    @BeforeAll
    static void startServers() throws Exception {
        https = TestTls.httpsServer(ex -> reply(ex, 200), sniNames);
        // Port 0 lets the system choose a free port, and URLs read it back through getAddress().
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ok", ex -> reply(ex, 200));
        http.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/ok");
            reply(ex, 302);
        });
        http.createContext("/slow", ex -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(ex, 200);
        });
        // A cached pool lets a blocked /slow request run alongside other requests, and daemon
        // threads keep a waiting handler from holding the JVM open.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    @AfterAll
    static void stopServers() {
        // Releases the latch first so blocked /slow handlers return instead of waiting out their
        // five seconds.
        release.countDown();
        https.stop(0);
        http.stop(0);
    }

    private static void reply(final HttpExchange ex, final int status) throws IOException {
        // A length of -1 sends no body, so the status code is all the client reads.
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private int status(final String url, final SslValidationStrategy strategy, final boolean allowRedirects, final HostAndPort proxy)
            throws IOException {
        return status(10_000, url, strategy, allowRedirects, proxy);
    }

    private int status(final int socketTimeout, final String url, final SslValidationStrategy strategy, final boolean allowRedirects,
            final HostAndPort proxy) throws IOException {
        // A null proxy becomes Optional.empty(), and try-with-resources closes each client after
        // its single request.
        try (CloseableHttpClient client = factory.buildHttpClient(5000, socketTimeout, allowRedirects, strategy, Optional.ofNullable(proxy))) {
            return client.execute(new HttpGet(url), response -> response.getCode());
        }
    }

    private String httpsUrl(final String host) {
        return "https://" + host + ":" + https.getAddress().getPort() + "/";
    }

    @Test
    void eachStrategyDecidesHowCertificatesAreChecked() throws Exception {
        final String url = httpsUrl("localhost");
        // The standard strategy fails the handshake on the test certificate, while the
        // no-validation and composite strategies get a 200.
        assertThrows(SSLHandshakeException.class, () -> status(url, SslValidationStrategy.standard(), false, null));
        assertEquals(200, status(url, SslValidationStrategy.noValidationForProductionEnv(), false, null));
        assertEquals(200, status(url, SslValidationStrategy.composite(TestTls.trustProvider()), false, null));

        // clearProperty returns the previous value, which the finally block puts back so that
        // later tests see the same environment.
        final String env = System.clearProperty(SystemProperties.ENV);
        try {
            // With no environment property set, this factory method throws, and once ENV is
            // "junit" it builds a working strategy.
            assertThrows(IllegalStateException.class, SslValidationStrategy::noValidationForNonProductionEnvOnly);
            System.setProperty(SystemProperties.ENV, "junit");
            assertEquals(200, status(url, SslValidationStrategy.noValidationForNonProductionEnvOnly(), false, null));
        } finally {
            if (env == null) {
                System.clearProperty(SystemProperties.ENV);
            } else {
                System.setProperty(SystemProperties.ENV, env);
            }
        }
    }

    @Test
    void sniDisabledSendsNoServerName() throws Exception {
        // through a proxy tunnel, so that a dotted host name (which alone gets SNI) needs no name lookup here
        final String url = httpsUrl("sni.test");
        // The default context is replaced further down, so it is saved here and restored in
        // finally whatever happens.
        final SSLContext original = SSLContext.getDefault();
        sniNames.clear();
        try (TestHttpProxy proxy = new TestHttpProxy()) {
            assertEquals(200, status(url, SslValidationStrategy.composite(TestTls.trustProvider()), false, proxy.address()));
            // With the composite strategy, the dotted host name is sent as the SNI name.
            assertEquals(List.of("sni.test"), sniNames);

            SSLContext.setDefault(TestTls.clientContext());
            assertEquals(200, status(url, SslValidationStrategy.sniDisabled(new DefaultHostnameVerifier(), TestTls.FALLBACK), false, proxy.address()));
            // sniNames still holds only one entry, so the sniDisabled handshake sent no name, and
            // the proxy's two request lines show that both clients went through the tunnel.
            assertEquals(List.of("sni.test"), sniNames);
            assertEquals(2, proxy.requestLines.size());
        } finally {
            SSLContext.setDefault(original);
        }
    }

    @Test
    void whitelistedCertificateIsTakenForAnyHostName() throws Exception {
        final String url = httpsUrl("other.test");
        try (TestHttpProxy proxy = new TestHttpProxy()) {
            // Through the test provider, host other.test is refused as peer unverified, while
            // whitelisting the certificate's SHA-256 fingerprint accepts it whatever the name.
            assertThrows(SSLPeerUnverifiedException.class,
                    () -> status(url, SslValidationStrategy.composite(TestTls.trustProvider()), false, proxy.address()));
            final WhitelistTrustManagerProvider whitelist = new WhitelistTrustManagerProvider(List.of(TestTls.sha256Fingerprint()));
            assertEquals(200, status(url, SslValidationStrategy.composite(whitelist), false, proxy.address()));
        }
    }

    @Test
    void standardStrategyAppliesTheSocketTimeout() {
        final String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/slow";
        // A 300 ms socket timeout against a handler that waits up to five seconds on the latch
        // makes the read time out.
        assertThrows(SocketTimeoutException.class, () -> status(300, url, SslValidationStrategy.standard(), false, null));
    }

    @Test
    void settingsOfOneClientDoNotStickToTheNext() throws IOException {
        final String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/moved";
        // The same URL gives 302 with redirects off and 200 when the next client follows Location
        // to /ok, so the first client's setting did not stay on the shared factory.
        assertEquals(302, status(url, SslValidationStrategy.standard(), false, null));
        assertEquals(200, status(url, SslValidationStrategy.standard(), true, null));
    }
}
