/*
 * Checks X.509 certificates for whether the current time falls inside their validity period,
 * logging errors for expired or not-yet-valid ones and a warning for any that end within a
 * configurable number of days. For a key store, every alias is read, non-X.509 or unreadable
 * entries are skipped, and each remaining certificate is tested. Per-entry failures are logged and
 * skipped rather than thrown.
 */
package com.renrilin.pki;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CertificateValidator implements ICertificateValidator {

    private static final int DEFAULT_DAYS_UNTIL_EXPIRATION_TO_WARN = 90;
    private static final int KEY_USAGE__KEY_CERT_SIGN = 5;
    private static final Logger log = LoggerFactory.getLogger(CertificateValidator.class);

    /**
     * Size of the look-ahead window; it only triggers a warning and never makes a certificate
     * invalid.
     */
    private final int daysUntilExpirationToWarn;

    public CertificateValidator() {
        this.daysUntilExpirationToWarn = DEFAULT_DAYS_UNTIL_EXPIRATION_TO_WARN;
    }

    public CertificateValidator(int daysUntilExpirationToWarn) {
        // Zero is allowed, which limits warnings to certificates whose end date has already passed
        // at the moment of checking.
        Preconditions.checkArgument(daysUntilExpirationToWarn >= 0);
        this.daysUntilExpirationToWarn = daysUntilExpirationToWarn;
    }

    @Override
    public boolean certificatesAreValid(KeyStoreWrapper keyStore) {
        Preconditions.checkNotNull(keyStore);

        List<Boolean> testResults = new ArrayList<>();
        for (X509Certificate cert : this.findCertificates(keyStore)) {
            testResults.add(certificateIsWithinValidityPeriod(cert));
        }

        // Every certificate has already been tested and logged before this point; a store with no
        // usable X.509 certificates returns false, because allMatch alone would be true on an
        // empty list.
        return testResults.stream().allMatch(r -> r) && testResults.size() > 0;
    }

    @Override
    public boolean certificateIsValid(X509Certificate certificate) {
        return certificateIsWithinValidityPeriod(certificate);
    }

    /**
     * With the default 90 days, a certificate ending 30 days from now falls before this date and
     * gets a warning.
     */
    private Date findExpirationWarningThreshold() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, this.daysUntilExpirationToWarn);

        return cal.getTime();
    }

    private boolean certificateIsWithinValidityPeriod(X509Certificate cert) {

        boolean valid = false;
        try {
            cert.checkValidity();
            valid = true;
        } catch (CertificateExpiredException e) {
            log.error("Certificate for {} is expired, expired on = {}", cert.getSubjectDN(), cert.getNotAfter());
        } catch (CertificateNotYetValidException e) {
            log.error("Certificate for {} is not valid yet, not valid before = {}", cert.getSubjectDN(), cert.getNotBefore());
        }

        // The warning runs only for certificates that passed the validity check, so an expired one
        // logs just its error.
        if (valid && this.findExpirationWarningThreshold().after(cert.getNotAfter())) {
            log.warn("Certifificate for {} is expiring soon, renew and update before {}", cert.getSubjectDN(), cert.getNotAfter());
        }

        return valid;
    }

    private List<X509Certificate> findCertificates(KeyStoreWrapper keyStore) {
        List<X509Certificate> x509Certificates = new ArrayList<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {

                Certificate certificate = null;
                try {
                    certificate = keyStore.getCertificate(alias);
                } catch (KeyStoreException e) {
                    log.error("unable to get certificate from keystore with alias '{}' : {}", alias, e);
                    continue;
                }

                // instanceof already rejects null, so the null check does not change the outcome.
                if (certificate != null && certificate instanceof X509Certificate) {
                    X509Certificate x509C = ((X509Certificate) certificate);
                    x509Certificates.add(x509C);
                    if (isSigningCertificate(x509C) && log.isDebugEnabled()) {
                        log.debug("Found certificate for '{}', intended for code signing, cannot be used for HTTPS",
                                x509C.getSubjectDN());
                    }
                }
            }
        } catch (KeyStoreException e) {
            log.error("unable to find KeyStore aliases, cannot find certificates in KeyStore: {}", e);
        }

        return x509Certificates;
    }

    /**
     * Reads key-usage bit 5 (keyCertSign in X.509), guarding against an absent extension and
     * against an array too short to hold that index.
     */
    private static boolean isSigningCertificate(X509Certificate x509) {
        boolean[] keyUsage = x509.getKeyUsage();
        return keyUsage != null && keyUsage.length > KEY_USAGE__KEY_CERT_SIGN && keyUsage[KEY_USAGE__KEY_CERT_SIGN];
    }
}
