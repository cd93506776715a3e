/*
 * Keeps the full certificate byte array, while the base class receives only its first 25 bytes,
 * which become its hash.
 */
package app.playservices.common;

import java.util.Arrays;

@com.google.android.gms.common.internal.a_2
final class ByteGoogleCertificates extends GoogleCertificates {
    private final byte[] certificateBytes;

    ByteGoogleCertificates(byte[] bytes) {
        super(Arrays.copyOfRange(bytes, 0, 25));
        certificateBytes = bytes;
    }

    @Override
    final byte[] getCertificateBytes() {
        return certificateBytes;
    }
}
