/*
 * Supplies certificate bytes lazily from loadCertificateBytes and holds them only through a weak
 * reference, so the garbage collector may drop them and the next call loads them again.
 */
package app.playservices.common;

import java.lang.ref.WeakReference;

@com.google.android.gms.common.internal.a_2
abstract class CachedGoogleCertificates extends GoogleCertificates {
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);

    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    CachedGoogleCertificates(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getCertificateBytes() {
        // Locking makes the check and the reload one step, so two concurrent callers don't both
        // load.
        synchronized (this) {
            byte[] bytes = this.cachedBytes.get();
            if (bytes == null) {
                bytes = loadCertificateBytes();
                cachedBytes = new WeakReference<>(bytes);
            }
            return bytes;
        }
    }

    protected abstract byte[] loadCertificateBytes();
}
