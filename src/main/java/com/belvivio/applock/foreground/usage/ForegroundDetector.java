/*
 * Contract for finding the package name of the app in the foreground.
 */
package com.belvivio.applock.foreground.usage;

import android.content.Context;

public interface ForegroundDetector {
    public String getForegroundPackage(Context context);
}
