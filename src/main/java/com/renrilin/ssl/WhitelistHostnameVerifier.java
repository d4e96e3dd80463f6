/*
 * Checks the session's leaf certificate against the normalized fingerprint set shared with the
 * whitelist trust manager, and otherwise delegates to Apache HttpClient's default verifier.
 */
package com.renrilin.ssl;

import java.security.cert.Certificate;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;

/**
 * Accepts any host name for a server whose certificate fingerprint is whitelisted (such certificates rarely name the
 * host); every other server gets the usual host name check.
 */
public class WhitelistHostnameVerifier implements HostnameVerifier {

    private final Set<String> fingerPrints;
    private final HostnameVerifier defaultVerifier = new DefaultHostnameVerifier();

    public WhitelistHostnameVerifier(final Set<String> fingerPrints) {
        // Normalized the same way as in the trust manager, so "AB:CD" and "abcd" match the same
        // lowercase hex digest.
        this.fingerPrints = WhitelistTrustManagerProvider.normalize(fingerPrints);
    }

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        try {
            final Certificate[] peerCertificates = session.getPeerCertificates();
            if (peerCertificates.length > 0 && WhitelistTrustManagerProvider.isWhitelisted(fingerPrints, peerCertificates[0])) {
                return true;
            }
        } catch (final SSLPeerUnverifiedException e) {
            // No verified peer means no certificate to check, so the host is rejected without
            // trying the default verifier.
            return false;
        }
        return defaultVerifier.verify(hostname, session);
    }
}
