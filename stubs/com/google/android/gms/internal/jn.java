// Stands in for the ad service's internal logger; messages go to android.util.Log.
package com.google.android.gms.internal;

import android.util.Log;

public final class jn {
    private static final String TAG = "Ads";

    public static void e(String message) {
        Log.w(TAG, message);
    }

    public static void b(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
