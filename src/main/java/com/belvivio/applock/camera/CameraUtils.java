/*
 * Static helper that checks the device's cameras through the android.hardware.Camera API.
 */
package com.belvivio.applock.camera;

import android.content.Context;
import android.hardware.Camera;

public class CameraUtils {

    /**
     * True when any camera on the device faces front.
     */
    public static boolean hasFrontCamera(Context context) {
        // One CameraInfo is refilled for each camera id. The scan stops at the first front-facing
        // match, and a device with no cameras returns false.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
