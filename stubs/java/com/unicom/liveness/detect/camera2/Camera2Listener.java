/*
 * Stand-in for the liveness detection SDK's camera helper (com.unicom.liveness.detect.camera2), a
 * camera device library no registry serves: the callbacks of Camera2Helper.
 */
package com.unicom.liveness.detect.camera2;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

public interface Camera2Listener {
    void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    /** One preview frame as Y, U and V planes; stride is the row stride of the Y plane. */
    void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int stride);

    void onCameraClosed();

    void onCameraError(Exception e);
}
