/*
 * Checks how the requester's trust settings decide whether an HTTPS call to a local server
 * succeeds. TestTls supplies the server, key stores, a trust provider and the certificate
 * fingerprint. Each call builds a new requester and sends a GET for "/", which the server answers
 * with 204. A rejected certificate shows up as RequestFailedException wrapping the SSL exception.
 * The last test changes the global ENV system property and puts it back afterwards.
 */
package com.renrilin.rest.requester;

import com.renrilin.ssl.TestTls;
import com.renrilin.utils.SystemProperties;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RestRequesterTlsTest {
    private static HttpsServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Every request gets a 204 with no body, so a successful call is checked with
        // assertNoContent.
        server = TestTls.httpsServer(ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        }, new ArrayList<>());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static RestRequesterBuilder builder() {
        // The URL uses the host name localhost, so host name checks run against the server
        // certificate.
        return new RestRequesterBuilderFactory().newBuilder().urlPrefix("https://localhost:" + server.getAddress().getPort());
    }

    private static IRestResponse call(final RestRequesterBuilder builder) {
        return builder.build().get("/").execute();
    }

    @Test
    void trustPolicyDecidesWhichCertificatesAreAccepted() throws Exception {
        // With default trust the test certificate is rejected during the handshake.
        final RequestFailedException refused = assertThrows(RequestFailedException.class, () -> call(builder()));
        assertInstanceOf(SSLHandshakeException.class, refused.getCause());

        call(builder().allowSelfSignedCerts()).assertNoContent();
        call(builder().addTrustManagerProvider(TestTls.trustProvider())).assertNoContent();
        // Whitelisting accepts the certificate when its SHA-256 fingerprint is in the list; an
        // unlisted value makes the call fail.
        call(builder().whitelistSslCertFingerprints(TestTls.FALLBACK, List.of(TestTls.sha256Fingerprint()))).assertNoContent();
        assertThrows(RequestFailedException.class,
                () -> call(builder().whitelistSslCertFingerprints(TestTls.FALLBACK, List.of("00:11:22"))));

        // a built requester keeps the trust it was built with
        final RestRequesterBuilder shared = builder();
        // This requester is built before the provider is added, so it still fails the handshake
        // even though a later build from the same builder succeeds.
        final IRestRequester built = shared.build();
        call(shared.addTrustManagerProvider(TestTls.trustProvider())).assertNoContent();
        assertThrows(RequestFailedException.class, () -> built.get("/").execute());
    }

    @Test
    void selfSignedCertificatesStillHaveTheirHostNameChecked() throws Exception {
        final HttpsServer other = TestTls.httpsServer(ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        }, new ArrayList<>(), TestTls.newKeyStore("SAN=dns:other.test"));
        try {
            final RestRequesterBuilder builder = new RestRequesterBuilderFactory().newBuilder()
                    .urlPrefix("https://localhost:" + other.getAddress().getPort());
            // Allowing self-signed certificates still fails here, because the host name does not
            // match the certificate.
            assertThrows(RequestFailedException.class, () -> call(builder.allowSelfSignedCerts()));
        } finally {
            other.stop(0);
        }
    }

    @Test
    void doNotVerifySslIsRefusedInProduction() {
        // clearProperty returns the earlier value, which is kept for restoring. With ENV unset,
        // doNotVerifySsl raises IllegalStateException; with ENV set to "junit", the call goes
        // through.
        final String env = System.clearProperty(SystemProperties.ENV);
        try {
            assertThrows(IllegalStateException.class, () -> call(builder().doNotVerifySsl()));
            System.setProperty(SystemProperties.ENV, "junit");
            call(builder().doNotVerifySsl()).assertNoContent();
        } finally {
            // Restores the exact earlier state, clearing the property if it was unset, so later
            // tests see the same environment.
            if (env == null) {
                System.clearProperty(SystemProperties.ENV);
            } else {
                System.setProperty(SystemProperties.ENV, env);
            }
        }
    }
}
