/*
 * Supplies TLS material for tests. It builds a PKCS12 key store with the running JDK's keytool, a
 * trust manager and client SSLContext that accept only that certificate, and a loopback HTTPS
 * server that presents it and records the SNI names clients send. keyStore() builds one shared
 * store on first use, and certificate(), sha256Fingerprint(), trustManager(), trustProvider() and
 * clientContext() all read from it, so every test sees the same certificate. newKeyStore and the
 * three-argument httpsServer let a test bring a second certificate with other names.
 */
package com.renrilin.ssl;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.StandardConstants;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Test helper: a self-signed certificate made with keytool, and an HTTPS server on 127.0.0.1 that uses it. */
public final class TestTls {
    /**
     * This is the store and key password handed to keytool, and it is also used for loading and
     * for key-manager setup, so any store passed to httpsServer must use it too.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyStore keyStore;

    /** Crypto fallback that just runs the action. */
    public static final ICode42CryptoFallback FALLBACK = new ICode42CryptoFallback() {
        @Override
        public <T, E extends Exception> T withNonFipsProviders(final NonFipsAction<T, E> action) throws E {
            // Runs the action on the calling thread, so its result or exception reaches the caller
            // unchanged.
            return action.run();
        }
    };

    public static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            keyStore = newKeyStore("SAN=dns:localhost,dns:sni.test,ip:127.0.0.1");
        }
        return keyStore;
    }

    /** A new key store whose self-signed certificate "server" names the given subject alternative names. */
    public static KeyStore newKeyStore(final String san) throws Exception {
        final Path dir = Files.createTempDirectory("tls");
        final Path file = dir.resolve("server.p12");
        // keytool comes from java.home so it matches the running JDK. stderr is merged into stdout
        // so one read drains all output and the child cannot stall on an unread pipe before
        // waitFor.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", san,
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        final String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        // The store now lives in memory, so the file and then the emptied directory can go.
        Files.delete(file);
        Files.delete(dir);
        return ks;
    }

    public static X509Certificate certificate() throws Exception {
        return (X509Certificate) keyStore().getCertificate("server");
    }

    public static String sha256Fingerprint() throws Exception {
        // Hashes the DER encoding: 32 digest bytes become 64 upper-case hex digits in
        // colon-separated pairs, 95 characters in all.
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate().getEncoded()));
    }

    /** Trusts the test certificate only. */
    public static X509TrustManager trustManager() throws Exception {
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading from null gives an empty store, so the test certificate is its only entry.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate());
        return DefaultTrustManagerProvider.trustManagerFor(trustStore);
    }

    /** A provider of {@link #trustManager()}. */
    public static ITrustManagerProvider trustProvider() throws Exception {
        // Built once here, so the provider hands back this same instance on every call.
        final X509TrustManager trustManager = trustManager();
        return () -> trustManager;
    }

    public static SSLContext clientContext() throws Exception {
        final SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers the client sends no certificate, and a null random source selects
        // the default.
        context.init(null, new TrustManager[] { trustManager() }, null);
        return context;
    }

    /** A started HTTPS server on 127.0.0.1 that records the SNI host names clients send. */
    public static HttpsServer httpsServer(final HttpHandler handler, final List<String> sniNames) throws Exception {
        return httpsServer(handler, sniNames, keyStore());
    }

    /** The same server with the certificate of the given key store. */
    public static HttpsServer httpsServer(final HttpHandler handler, final List<String> sniNames, final KeyStore serverKeys) throws Exception {
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free ephemeral port, which callers read from the server's address; a
        // backlog of 0 uses the system default.
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(final HttpsParameters params) {
                final SSLParameters sslParameters = context.getDefaultSSLParameters();
                sslParameters.setSNIMatchers(List.of(new SNIMatcher(StandardConstants.SNI_HOST_NAME) {
                    @Override
                    public boolean matches(final SNIServerName name) {
                        // Records every host name and accepts it, so an unexpected name shows up
                        // in the list rather than failing the handshake. The cast holds because
                        // the matcher is registered only for SNI_HOST_NAME.
                        sniNames.add(((SNIHostName) name).getAsciiName());
                        return true;
                    }
                }));
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", handler);
        // Daemon threads stop a server that a test never stops from keeping the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }
}
