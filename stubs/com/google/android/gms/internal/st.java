// Stands in for the ad service's parcelable base class.
package com.google.android.gms.internal;

import android.os.Parcelable;

public abstract class st implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
