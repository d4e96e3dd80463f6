/*
 * Returns a fresh anonymous trust manager on each call that accepts only a one-element chain whose
 * certificate is current and verifies with its own public key. Client and server checks are the
 * same.
 */
package com.renrilin.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server that presents one certificate alone, signed by its own key and within its validity dates. The
 * host name is still checked by the connection's hostname verifier.
 */
public class SelfSignedTrustManagerProvider implements ITrustManagerProvider {

    @Override
    public X509TrustManager getTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                checkServerTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                // Null, empty and two-element chains all fail here, even when the second element
                // is a CA.
                if (chain == null || chain.length != 1) {
                    throw new CertificateException("Certificate chain is not a single self-signed certificate");
                }
                // Checked against the current time; the CertificateExpiredException or
                // CertificateNotYetValidException it throws is a CertificateException subtype, so
                // it reaches the caller unwrapped.
                chain[0].checkValidity();
                try {
                    // Any failure of verify, including its own CertificateException, is caught and
                    // rewrapped with this message.
                    chain[0].verify(chain[0].getPublicKey());
                } catch (final GeneralSecurityException e) {
                    throw new CertificateException("Certificate is not signed by its own key", e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
