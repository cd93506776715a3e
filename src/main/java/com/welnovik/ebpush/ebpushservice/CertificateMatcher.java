/*
 * Accepts a certificate only when it equals one in the list given at construction, so an empty
 * list rejects all; used as a jscep CertificateVerifier.
 */
package com.welnovik.ebpush.ebpushservice;

import java.security.cert.X509Certificate;
import java.util.List;

import org.jscep.client.verification.CertificateVerifier;

class CertificateMatcher implements CertificateVerifier {
    private final List<X509Certificate> certificates;

    public CertificateMatcher(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    @Override
    public boolean verify(X509Certificate certificate) {
        for (X509Certificate allowedCert : certificates) {
            // Certificate equality compares encoded forms.
            if (allowedCert.equals(certificate)) {
                return true;
            }
        }
        return false;
    }
}
