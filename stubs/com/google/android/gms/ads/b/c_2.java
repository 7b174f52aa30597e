// Stands in for the ad service's native ad base type; a() gives its wrapped object.
package com.google.android.gms.ads.b;

public abstract class c_2 {
    protected abstract Object a();
}
