/*
 * Holds an account name and an integer type and writes them into a Parcel as numbered fields, name
 * as field 1 and type as field 2, which AccountRequestCreator reads back.
 */
package app.playservices.common;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.a.i.b1;
import c.b.a.a.i.e1;

@com.google.android.gms.common.internal.a_2
public final class AccountRequest extends b1 {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();

    private String name;
    private int type;

    public AccountRequest(String name, int type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The start marker returned by e1.a is handed to e1.c after all fields are written.
        int start = e1.a(parcel);
        e1.a(parcel, 1, this.name, false);
        e1.b(parcel, 2, this.type);
        e1.c(parcel, start);
    }
}
