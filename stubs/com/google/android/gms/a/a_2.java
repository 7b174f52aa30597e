// Stands in for the ad service's wrapped-object type passed to its native ad delegate.
package com.google.android.gms.a;

public interface a_2 {
}
