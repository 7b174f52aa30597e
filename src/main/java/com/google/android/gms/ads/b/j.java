/*
 * Parcelable pair of a boolean and an optional binder-backed interface. The constructor wraps a
 * non-null IBinder through auj.a and keeps null as null. writeToParcel writes the boolean as field
 * 1 and the binder as field 2, or null when there is none, between the start position from
 * sw.a(parcel) and the closing sw.a(parcel, start).
 */
package com.google.android.gms.ads.b;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.aui;
import com.google.android.gms.internal.auj;
import com.google.android.gms.internal.bjh;
import com.google.android.gms.internal.st;
import com.google.android.gms.internal.sw;

@bjh
public final class j
        extends st {
    public static final Parcelable.Creator<j> CREATOR = new l();
    private final boolean a;
    private final aui b;

    j(boolean value, IBinder binder) {
        this.a = value;
        this.b = (binder != null ? auj.a(binder) : null);
    }

    public final boolean a() {
        return this.a;
    }

    public final aui b() {
        return this.b;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = sw.a(parcel);
        sw.a(parcel, 1, a());
        sw.a(parcel, 2, this.b == null ? null : this.b.asBinder(), false);
        sw.a(parcel, start);
    }
}
