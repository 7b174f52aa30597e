// Stands in for the crash-reporting SDK's kit type (the vendor SDK can't be had here).
package io.fabric.sdk.android;

public abstract class Kit {
}
