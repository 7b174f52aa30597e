// Stands in for the ad service's remote interface held by the ads.b.j parcelable.
package com.google.android.gms.internal;

import android.os.IInterface;

public interface aui extends IInterface {
}
