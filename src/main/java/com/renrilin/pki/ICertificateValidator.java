/*
 * Declares checks of X.509 certificates, one at a time or across every certificate held by a
 * wrapped key store.
 */
package com.renrilin.pki;

import java.security.cert.X509Certificate;

public interface ICertificateValidator {

    /** @return true when the key store holds at least one X.509 certificate and all are within their validity */
    boolean certificatesAreValid(KeyStoreWrapper keyStore);

    boolean certificateIsValid(X509Certificate certificate);
}
