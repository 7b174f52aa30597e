// Stands in for an ad service type named only by the committed native-ad options class.
package com.google.android.gms.ads;

public class k {
}
