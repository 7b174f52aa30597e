// Stands in for the ad service's ad view state; it keeps the values it is given.
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class avh {
    private AdListener listener;
    private AdSize[] sizes;
    private String adUnitId;

    public final AdListener b() {
        return listener;
    }

    public final AdSize c() {
        return sizes[0];
    }

    public final String e() {
        return adUnitId;
    }

    public final void a(AdListener listener) {
        this.listener = listener;
    }

    public final void a(AdSize[] sizes) {
        this.sizes = sizes;
    }

    public final void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
