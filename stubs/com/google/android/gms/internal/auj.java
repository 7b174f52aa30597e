// Stands in for the ad service's binder-to-aui converter; the binder is kept as is.
package com.google.android.gms.internal;

import android.os.IBinder;

public final class auj {
    public static aui a(final IBinder binder) {
        return new aui() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
