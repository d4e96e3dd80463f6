/*
 * Tests CertificateValidator against three real EC certificates: one valid now, one whose validity
 * ended twenty days ago, and one that only starts in ten days. makeCertificates runs the JDK
 * keytool once per certificate in parallel, loads each generated PKCS12 file and copies its
 * certificate into one shared in-memory store. The tests then wrap that store, or a fresh store
 * holding a chosen subset, in KeyStoreWrapper. A delegating X509Certificate lets one test replace
 * only the key-usage array of a real certificate.
 */
package com.renrilin.pki;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class CertificateValidatorTest {

    @TempDir
    static Path dir;
    static KeyStore store;

    @BeforeAll
    static void makeCertificates() throws Exception {
        // load(null, null) makes an empty store; a KeyStore that was never loaded throws
        // KeyStoreException on setCertificateEntry.
        store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // one key store per certificate, made in parallel
        String[][] certs = { { "valid", "-1d", "365" }, { "expired", "-30d", "10" }, { "future", "+10d", "30" } };
        Process[] runs = new Process[certs.length];
        // All processes start before any is waited on, so the three key generations run at the
        // same time.
        for (int i = 0; i < certs.length; i++) {
            runs[i] = genKeyPair(dir.resolve(certs[i][0] + ".p12").toFile(), certs[i][0], certs[i][1], certs[i][2]);
        }
        for (int i = 0; i < certs.length; i++) {
            // Draining the merged output before waitFor keeps keytool from blocking on a full
            // output pipe.
            runs[i].getInputStream().readAllBytes();
            assertTrue(runs[i].waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, runs[i].exitValue());
            KeyStore one = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir.resolve(certs[i][0] + ".p12").toFile())) {
                one.load(in, "changeit".toCharArray());
            }
            // Only the certificate is copied, as a certificate entry under the same alias; the
            // private key stays in the file.
            store.setCertificateEntry(certs[i][0], one.getCertificate(certs[i][0]));
        }
    }

    private static Process genKeyPair(File file, String alias, String start, String days) throws Exception {
        // keytool is taken from the running JDK's java.home, so no PATH lookup is involved.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // "-J" hands an option to the JVM that keytool itself runs in; the store and key password
        // "changeit" is the one makeCertificates uses to reopen the file.
        return new ProcessBuilder(keytool, "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-alias", alias, "-keyalg", "EC",
                "-dname", "CN=" + alias, "-startdate", start, "-validity", days, "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
    }

    private static X509Certificate cert(String alias) throws KeyStoreException {
        // Returns null for an unknown alias; the cast fails if the entry is not an X.509
        // certificate.
        return (X509Certificate) store.getCertificate(alias);
    }

    /** A key store holding just the given certificates. */
    private static KeyStoreWrapper storeOf(Certificate... certs) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Aliases are "c0", "c1" and so on, so each certificate given gets its own entry; with
        // none given the store is empty.
        for (int i = 0; i < certs.length; i++) {
            ks.setCertificateEntry("c" + i, certs[i]);
        }
        return new KeyStoreWrapper(ks);
    }

    @Test
    void checksValidityPeriods() throws Exception {
        CertificateValidator validator = new CertificateValidator();
        assertTrue(validator.certificateIsValid(cert("valid")));
        assertFalse(validator.certificateIsValid(cert("expired")));
        assertFalse(validator.certificateIsValid(cert("future")));

        // The full store also holds "expired" and "future", so it fails as a whole.
        assertFalse(validator.certificatesAreValid(new KeyStoreWrapper(store)));
        assertTrue(validator.certificatesAreValid(storeOf(cert("valid"))));
        // One certificate that is not yet valid makes the whole set invalid, even next to a valid
        // one.
        assertFalse(validator.certificatesAreValid(storeOf(cert("valid"), cert("future"))));
        // An empty store is not accepted as valid.
        assertFalse(validator.certificatesAreValid(storeOf()));
    }

    @Test
    void shortKeyUsageDoesNotBreakTheCheck() throws Exception {
        X509Certificate real = cert("valid");
        // X.509 defines nine key-usage bits, but this array has only five, so the check must not
        // index past its end.
        X509Certificate shortKeyUsage = new DelegatingCertificate(real) {
            @Override
            public boolean[] getKeyUsage() {
                return new boolean[] { true, false, false, false, false };
            }
        };
        // The underlying store is never loaded; the validator sees one alias, "a", and gets the
        // short-key-usage certificate through the two overridden methods.
        KeyStoreWrapper wrapper = new KeyStoreWrapper(KeyStore.getInstance("PKCS12")) {
            @Override
            public Enumeration<String> aliases() {
                return Collections.enumeration(Set.of("a"));
            }

            @Override
            public Certificate getCertificate(String alias) {
                return shortKeyUsage;
            }
        };
        assertTrue(new CertificateValidator().certificatesAreValid(wrapper));
    }

    /** Passes every call on to a real certificate. */
    private static class DelegatingCertificate extends X509Certificate {
        /**
         * Real certificate that every overridden method forwards to.
         */
        private final X509Certificate c;

        DelegatingCertificate(X509Certificate c) {
            this.c = c;
        }

        @Override public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { c.checkValidity(); }
        @Override public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { c.checkValidity(date); }
        @Override public int getVersion() { return c.getVersion(); }
        @Override public BigInteger getSerialNumber() { return c.getSerialNumber(); }
        @Override public Principal getIssuerDN() { return c.getIssuerDN(); }
        @Override public Principal getSubjectDN() { return c.getSubjectDN(); }
        @Override public Date getNotBefore() { return c.getNotBefore(); }
        @Override public Date getNotAfter() { return c.getNotAfter(); }
        @Override public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return c.getTBSCertificate(); }
        @Override public byte[] getSignature() { return c.getSignature(); }
        @Override public String getSigAlgName() { return c.getSigAlgName(); }
        @Override public String getSigAlgOID() { return c.getSigAlgOID(); }
        @Override public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
        @Override public boolean[] getIssuerUniqueID() { return c.getIssuerUniqueID(); }
        @Override public boolean[] getSubjectUniqueID() { return c.getSubjectUniqueID(); }
        @Override public boolean[] getKeyUsage() { return c.getKeyUsage(); }
        @Override public int getBasicConstraints() { return c.getBasicConstraints(); }
        @Override public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return c.getEncoded(); }
        /**
         * Signature verification is not forwarded; both verify overloads throw.
         */
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return c.toString(); }
        @Override public PublicKey getPublicKey() { return c.getPublicKey(); }
        @Override public boolean hasUnsupportedCriticalExtension() { return c.hasUnsupportedCriticalExtension(); }
        @Override public Set<String> getCriticalExtensionOIDs() { return c.getCriticalExtensionOIDs(); }
        @Override public Set<String> getNonCriticalExtensionOIDs() { return c.getNonCriticalExtensionOIDs(); }
        @Override public byte[] getExtensionValue(String oid) { return c.getExtensionValue(oid); }
    }
}
