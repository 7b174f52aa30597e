/*
 * Links a container view to the delegate in b. a(c_2) reads the view from a weak reference and, if
 * it is unset or already collected, logs and returns; otherwise it registers this holder in the
 * static WeakHashMap keyed by that view and passes the ad's a() result to the delegate.
 */
package com.google.android.gms.ads.b;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.azn;
import com.google.android.gms.internal.jn;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class f
{
    public static WeakHashMap<View, f> a = new WeakHashMap<>();
    private azn b;
    private WeakReference<View> c;
    
    public final void a(c_2 nativeAd)
    {
        View view = this.c != null ? (View)this.c.get() : null;
        if (view == null) {
            jn.e("NativeAdViewHolder.setNativeAd containerView doesn't exist, returning");
        }
        else {
            // The first holder registered for a view is kept; a later holder for the same view is
            // not stored.
            if (!a.containsKey(view)) {
                a.put(view, this);
            }
            if (this.b != null) {
                try {
                    this.b.a((com.google.android.gms.a.a_2)nativeAd.a());
                } catch (RemoteException e) {
                    // A RemoteException from the delegate is logged and not rethrown.
                    jn.b("Unable to call setNativeAd on delegate", e);
                }
            }
        }
    }
}
