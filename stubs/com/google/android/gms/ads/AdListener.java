// Stands in for the ad service's ad listener; nothing ever calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
}
