/*
 * Base for certificate holders that are compared across a remote interface. The constructor
 * requires exactly 25 bytes and stores their array hash, which both hashCode and B() report. y()
 * wraps the subclass's getCertificateBytes with p.a. equals takes another v, first compares its
 * B() with this hash, and only on a match unwraps its y() and compares the bytes.
 */
package app.playservices.common;

import android.os.RemoteException;
import android.util.Log;

import c.b.a.a.g.a_2;
import c.b.a.a.g.p;

import com.google.android.gms.common.internal.t0;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@com.google.android.gms.common.internal.a_2
abstract class GoogleCertificates extends com.google.android.gms.common.internal.w {
    private int certificateHash;

    protected GoogleCertificates(byte[] bytes) {
        // The hash comes from these 25 constructor bytes, which may differ from what
        // getCertificateBytes later returns, as in ByteGoogleCertificates.
        t0.a(bytes.length == 25);
        certificateHash = Arrays.hashCode(bytes);
    }

    protected static byte[] toIso88591Bytes(String text) {
        try {
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    @Override
    public final int B() {
        return hashCode();
    }

    abstract byte[] getCertificateBytes();

    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof com.google.android.gms.common.internal.v) {
            try {
                // keeps the RemoteException catch valid
                if (false) {
                    throw (RemoteException) null;
                }
                com.google.android.gms.common.internal.v certificates = (com.google.android.gms.common.internal.v) other;
                // A hash mismatch returns false before any bytes are fetched through y().
                if (certificates.B() != this.hashCode()) {
                    return false;
                } else {
                    a_2 wrapper = certificates.y();
                    // A v that supplies no wrapper never counts as equal.
                    if (wrapper == null) {
                        return false;
                    }
                    // p.c unwraps the object, which is cast to byte[] and compared element by
                    // element with this holder's bytes.
                    byte[] content = (byte[]) p.c(wrapper);
                    return Arrays.equals(this.getCertificateBytes(), content);
                }
            } catch (RemoteException e) {
                // A remote failure is logged and the objects are treated as unequal.
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return certificateHash;
    }

    @Override
    public final a_2 y() {
        return p.a(getCertificateBytes());
    }
}
