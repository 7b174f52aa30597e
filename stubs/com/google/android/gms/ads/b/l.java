// Stands in for the ad service's parcel creator of j; it reads back what j.writeToParcel writes.
package com.google.android.gms.ads.b;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class l implements Parcelable.Creator<j> {
    @Override
    public final j createFromParcel(Parcel parcel) {
        boolean value = parcel.readInt() != 0;
        IBinder binder = parcel.readStrongBinder();
        return new j(value, binder);
    }

    @Override
    public final j[] newArray(int size) {
        return new j[size];
    }
}
