/*
 * Lets the camera preview report status codes and saved picture files to its owner.
 */
package com.belvivio.applock.camera;

import java.io.File;
import java.io.IOException;

public interface CameraCallback {

    void onSuccess(int success);

    void onError(int errorCode);

    void onPictureSaved(File f1, String app) throws IOException;

}
