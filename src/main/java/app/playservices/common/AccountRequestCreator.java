/*
 * Rebuilds an AccountRequest from a Parcel by reading headered fields until the end position given
 * by c1.a, taking field 1 as the name and field 2 as the type.
 */
package app.playservices.common;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.a.i.c1;

@com.google.android.gms.common.internal.a_2
public final class AccountRequestCreator implements Parcelable.Creator {
    public AccountRequestCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = c1.a(parcel);
        int type = 0;
        String name = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header pick the field; unknown ids go to c1.h, and fields
            // that never appear keep their defaults of a null name and type 0.
            switch (65535 & header) {
                case 1:
                    name = c1.w(parcel, header);
                    break;
                case 2:
                    type = c1.m(parcel, header);
                    break;
                default:
                    c1.h(parcel, header);
            }
        }

        c1.g(parcel, end);
        return new AccountRequest(name, type);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountRequest[size];
    }
}
