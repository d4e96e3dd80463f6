/*
 * Normalizes the given fingerprints once in the constructor, and each trust manager it hands out
 * compares only the first certificate of a chain against them; no chain building, signature or
 * date check takes place. The static normalize and isWhitelisted are shared with the hostname
 * verifier, so both read fingerprints the same way.
 */
package com.renrilin.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose own (leaf) certificate has one of the given fingerprints: the SHA-256 or SHA-1 digest of the
 * encoded certificate in hex, with or without colons, in any case.
 */
public class WhitelistTrustManagerProvider implements ITrustManagerProvider {

    private final Set<String> fingerPrints;

    public WhitelistTrustManagerProvider(final Collection<String> fingerPrints) {
        this.fingerPrints = normalize(fingerPrints);
    }

    /**
     * The set is unmodifiable, so callers can read it but cannot change what is trusted.
     */
    public Set<String> getFingerPrints() {
        return fingerPrints;
    }

    @Override
    public X509TrustManager getTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                checkServerTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !isWhitelisted(fingerPrints, chain[0])) {
                    throw new CertificateException("Certificate fingerprint is not whitelisted");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    static Set<String> normalize(final Collection<String> fingerPrints) {
        // Strips colons and whitespace, then lowercases with ROOT so locale rules never alter hex
        // letters: "AB:CD:EF" becomes "abcdef". A null element makes this throw, and duplicates
        // after normalizing, such as "ab:cd" and "ABCD", collapse into one entry.
        return fingerPrints.stream()
                .map(f -> f.replaceAll("[:\\s]", "").toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }

    /** True when the certificate's SHA-256 or SHA-1 fingerprint is in the (normalized) set. */
    static boolean isWhitelisted(final Set<String> normalizedFingerPrints, final Certificate certificate) {
        try {
            final byte[] encoded = certificate.getEncoded();
            // SHA-256 is tried first; a listed SHA-1 digest still matches when no SHA-256 entry
            // does.
            for (final String algorithm : new String[] { "SHA-256", "SHA-1" }) {
                // HexFormat.of() writes lowercase digits without separators, the same form
                // normalize produces, so a plain contains works. A SHA-256 fingerprint is 64 hex
                // characters, a SHA-1 one 40.
                final String hex = HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(encoded));
                if (normalizedFingerPrints.contains(hex)) {
                    return true;
                }
            }
            return false;
        } catch (final CertificateEncodingException | NoSuchAlgorithmException e) {
            // An encoding or missing-algorithm failure counts as not whitelisted, so the trust
            // manager rejects and the verifier falls back to the default host check.
            return false;
        }
    }
}
