// Stands in for the ad service's parcel writer; values are written in order, ids are not stored.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.Parcel;

public final class sw {
    public static int a(Parcel parcel) {
        return parcel.dataPosition();
    }

    public static void a(Parcel parcel, int id, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static void a(Parcel parcel, int id, IBinder binder, boolean skipNull) {
        parcel.writeStrongBinder(binder);
    }

    // Nothing closes the block in this simple format.
    public static void a(Parcel parcel, int start) {
    }
}
