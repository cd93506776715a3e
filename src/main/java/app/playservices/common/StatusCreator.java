/*
 * Rebuilds a b_2 status object from a Parcel by reading headered fields until the end position
 * given by c1.a. Field 1 is the version, 2 the status code, 3 a PendingIntent read with its
 * CREATOR, and 4 an info string; these are passed to b_2's constructor in that order.
 */
package app.playservices.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.a.i.c1;

@com.google.android.gms.common.internal.a_2
public final class StatusCreator implements Parcelable.Creator {
    public StatusCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = c1.a(parcel);
        String statusInfo = null;
        PendingIntent pendingStatus = null;
        // Fields missing from the parcel keep these defaults: 0 for both ints and null for the
        // intent and the string.
        int statusCode = 0;
        int statusVersion = 0;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                case 1:
                    statusVersion = c1.m(parcel, header);
                    break;
                case 2:
                    statusCode = c1.m(parcel, header);
                    break;
                case 3:
                    pendingStatus = c1.a(parcel, header, PendingIntent.CREATOR);
                    break;
                case 4:
                    statusInfo = c1.w(parcel, header);
                    break;
                default:
                    // Field ids other than 1 to 4 are passed to c1.h, and the loop goes on with
                    // the next header.
                    c1.h(parcel, header);
            }
        }

        // c1.g is given the end position from c1.a once the loop stops.
        c1.g(parcel, end);
        return new b_2(statusVersion, statusCode, pendingStatus, statusInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new b_2[size];
    }
}
