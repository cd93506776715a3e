/*
 * Holds a static array of two certificate entries, a GoogleCertificatesLegacy and a
 * GoogleCertificatesFallback, each built from the ISO-8859-1 bytes of a literal.
 */
package app.playservices.common;

@com.google.android.gms.common.internal.a_2
final class GoogleCertificatesList {
    static final GoogleCertificates[] KNOWN_CERTIFICATES;

    static {
        KNOWN_CERTIFICATES = new GoogleCertificates[]{new GoogleCertificatesLegacy(GoogleCertificates.toIso88591Bytes("")),
                new GoogleCertificatesFallback(GoogleCertificates.toIso88591Bytes(""))};
    }
}
