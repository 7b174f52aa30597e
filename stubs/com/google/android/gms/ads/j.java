// Stands in for an ad service type named only by the committed mediation mapper class.
package com.google.android.gms.ads;

public class j {
}
