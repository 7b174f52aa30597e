/*
 * Opens a hardware camera, shows its preview on this surface and captures still pictures that are
 * saved as rotated JPEG files. startCamera opens the camera chosen by a CameraConfig and starts
 * the preview. The surface callbacks then set the display rotation and picture size, and restart
 * the preview when the surface changes. takePicture hands the capture to a background task, which
 * writes the image to the config's file and reports it through the CameraCallback. The camera,
 * config and previewing flag are shared by these paths, and most failure paths call releaseCamera,
 * which clears the camera and the flag.
 */
package com.belvivio.applock.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;
import com.belvivio.applock.util.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view is built only in code with a callback, so it lacks the constructors that layout
 * inflation needs; the lint check for them is suppressed.
 */
@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    private CameraConfig config;
    /**
     * Set true only after startPreview returns in startCamera or surfaceChanged, and cleared
     * before any stop or release; isPreviewing exposes it.
     */
    private boolean previewing = false;
    private CameraCallback callback;

    public CameraPreview(Context context, CameraCallback callback) {
        super(context);
        this.callback = callback;

        holder = getHolder();
        holder.addCallback(this);
        // Older platform versions need the push-buffer type on a camera preview surface; newer
        // versions set it on their own.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    /**
     * Returns a new filtered bitmap turned by the given degrees. createBitmap sizes the result to
     * the rotated bounds, so a 640x480 source turned 270 degrees comes back as 480x640.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees) {

        int width = source.getWidth();
        int height = source.getHeight();

        Matrix matrix = new Matrix();

        matrix.setRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);

    }

    /**
     * Frees any camera this view already holds before opening the one with the given id, so at
     * most one camera is held at a time. Returns true only when Camera.open gives a non-null
     * camera; an exception is logged to Crashlytics and leaves camera null.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        try {
            releaseCamera();

            camera = Camera.open(id);

            if (camera != null) {
                result = true;
            }
        } catch (Exception e) {
            releaseCamera();
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return result;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing to lay out
    }


    /**
     * Reports success as 1123 and failure as 1122. previewing turns true only after startPreview
     * returns. Any exception reports 1122 and releases the camera.
     */
    public void startCamera(CameraConfig config) {
        this.config = config;
        // openCamera has already released any earlier camera, so calling this again switches
        // cameras rather than holding two.
        boolean opened = openCamera(config.getCameraId());

        if (opened) {
            if (camera != null) {
                requestLayout();

                try {
                    // The display must be attached before startPreview can show frames on this
                    // surface.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                    previewing = true;
                    callback.onSuccess(1123);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(1122);
                    releaseCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(1122);
                    releaseCamera();
                }
            }
        } else {
            callback.onError(1122);
            releaseCamera();
        }
    }

    /**
     * Each call creates a one-thread executor, submits a single PictureTask and shuts the executor
     * down. shutdown still lets the submitted task run, and the thread ends once that task
     * finishes.
     */
    public void takePicture(String app) {
        ExecutorService pictureSaver = Executors.newSingleThreadExecutor();
        pictureSaver.submit(new PictureTask(app));
        pictureSaver.shutdown();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Runs whenever the surface size or format changes. It picks a picture size from the camera's
     * supported list by the config's resolution code, applies it and restarts the preview.
     * previewing is cleared first so it reads false while the camera is being reconfigured.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            if (camera != null) {
                previewing = false;
                Camera.Parameters parameters = camera.getParameters();

                Camera.Size size;
                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

                // Codes pick by position in the list: 7821 takes the last entry, 7895 the middle
                // and 2006 the first, so with 5 sizes they pick index 4, 2 and 0. Any other code
                // throws, and the catch below then releases the camera.
                switch (config.getResolution()) {
                    case 7821:
                        size = sizes.get(sizes.size() - 1);
                        break;
                    case 7895:
                        size = sizes.get(sizes.size() / 2);
                        break;
                    case 2006:
                        size = sizes.get(0);
                        break;
                    default:
                        throw new RuntimeException("Invalid camera resolution.");
                }

                parameters.setPictureSize(size.width, size.height);

                requestLayout();

                // New parameters take effect only through setParameters, so the preview is
                // restarted after they are applied.
                camera.setParameters(parameters);
                camera.startPreview();
                previewing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    /**
     * With no camera held this only clears previewing, so the many failure paths can call it more
     * than once.
     */
    public void releaseCamera() {
        previewing = false;

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;

            AppUtils.logDebug("Camera stopped");
        }
    }

    /**
     * setDisplayOrientation turns only the on-screen preview, so saved pictures are rotated
     * separately in PictureTask.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(1122);
            releaseCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            previewing = false;
            camera.stopPreview();
        } else {
            releaseCamera();
        }
    }

    /**
     * appName is handed to onPictureSaved with the picture file.
     */
    class PictureTask implements Runnable {

        String appName = "";

        public PictureTask(String appName) {
            this.appName = appName;
        }

        /**
         * Requests a capture with only the JPEG callback (no shutter or raw callbacks). The bytes
         * arrive on the camera callback, and decoding, rotating and writing happen on a separate
         * thread.
         */
        @Override
        public void run() {
            if (camera != null) {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileOutputStream fos = null;

                                try {
                                    AppUtils.logError("mCameraConfig.getImageFile(): " + config.getImageFile());
                                    fos = new FileOutputStream(config.getImageFile());

                                    // The bytes are decoded, turned 270 degrees and re-encoded at
                                    // JPEG quality 40 into the config's image file. A 1280x720
                                    // capture is therefore saved as 720x1280.
                                    Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    realImage = rotateBitmap(realImage, 270);

                                    realImage.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Closing in finally releases the file handle even when
                                    // decoding or compressing throws.
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // This step runs even when writing failed, because the errors
                                // above are only printed, so the listener gets the config's file
                                // whether or not it holds a full image. It is called again with a
                                // null file only when the listener itself throws.
                                try {
                                    // Runs once the thread has written the image.
                                    callback.onPictureSaved(config.getImageFile(), appName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        callback.onPictureSaved(null, appName);
                                    } catch (IOException ioException) {
                                        ioException.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }
                });
            } else {
                // This branch runs on the executor's thread, so onError is called off the thread
                // that called takePicture.
                callback.onError(1122);
                releaseCamera();
            }

        }
    }

}
