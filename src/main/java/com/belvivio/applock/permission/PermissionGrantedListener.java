package com.belvivio.applock.permission;

/**
 * Called by PermissionRequest when every requested permission is held.
 */
public interface PermissionGrantedListener {
    void onPermissionGranted();
}
