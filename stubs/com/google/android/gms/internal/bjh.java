// Stands in for the ad service's internal marker annotation; it marks and does nothing.
package com.google.android.gms.internal;

public @interface bjh {
}
