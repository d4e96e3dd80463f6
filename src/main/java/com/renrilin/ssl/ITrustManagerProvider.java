/*
 * Abstracts one source of trust as a single call that may fail with a checked security exception
 * while loading.
 */
package com.renrilin.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.X509TrustManager;

/**
 * One source of trust for server certificates. The trust manager factory trusts a chain that any of its
 * providers trusts.
 */
public interface ITrustManagerProvider {
    X509TrustManager getTrustManager() throws GeneralSecurityException;
}
