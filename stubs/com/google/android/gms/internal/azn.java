// Stands in for the ad service's native ad view delegate.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface azn {
    void a(com.google.android.gms.a.a_2 nativeAd) throws RemoteException;
}
