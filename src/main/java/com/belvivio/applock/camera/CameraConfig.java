package com.belvivio.applock.camera;

import android.content.Context;
import android.hardware.Camera;

import java.io.File;

/**
 * Settings for CameraPreview: which camera, which picture size and where the picture is written.
 * Made through getBuilder(context).
 */
public class CameraConfig {

    public static final int FORMAT_JPEG = 849;

    private Context context;
    private int facing;
    private int resolution;
    private int imageFormat;
    private File imageFile;

    public Builder getBuilder(Context context) {
        this.context = context;
        return new Builder();
    }

    /**
     * The id of the first camera with the configured facing, or 0 when none matches.
     */
    public int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    public int getCameraFacing() {
        return facing;
    }

    public int getResolution() {
        return resolution;
    }

    public File getImageFile() {
        return imageFile;
    }

    public class Builder {

        public Builder setCameraFacing(int cameraFacing) {
            facing = cameraFacing;
            return this;
        }

        public Builder setCameraResolution(int cameraResolution) {
            resolution = cameraResolution;
            return this;
        }

        public Builder setImageFormat(int format) {
            imageFormat = format;
            return this;
        }

        /**
         * Names the picture file once, in the external cache dir or the internal one when there
         * is no external storage.
         */
        public CameraConfig build() {
            File dir = context.getExternalCacheDir();
            if (dir == null) {
                dir = context.getCacheDir();
            }
            String extension = imageFormat == FORMAT_JPEG ? ".jpeg" : ".png";
            imageFile = new File(dir, "IMG_" + System.currentTimeMillis() + extension);
            return CameraConfig.this;
        }
    }
}
