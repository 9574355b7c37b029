/*
 * Stand-in for the liveness detection SDK's camera helper (com.unicom.liveness.detect.camera2), a
 * camera device library no registry serves: its YUV conversions to NV21 (the Y plane, then V and U
 * interleaved at quarter resolution), real code.
 */
package com.unicom.liveness.detect.camera2;

public class ImageUtil {

    /**
     * Planar I420 to NV21: u and v each hold (stride / 2) x (height / 2) samples, row after row.
     */
    public static void yuv420ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = stride * height;
        System.arraycopy(y, 0, nv21, 0, Math.min(ySize, y.length));
        int count = Math.min(Math.min(u.length, v.length), (nv21.length - ySize) / 2);
        for (int i = 0; i < count; i++) {
            nv21[ySize + 2 * i] = v[i];
            nv21[ySize + 2 * i + 1] = u[i];
        }
    }

    /**
     * Chroma planes with a pixel stride of 2 (the Camera2 layout in which y.length / u.length is
     * 2): each chroma row is stride bytes with a sample at every even offset. NV21 keeps the same
     * row layout, so V goes to the even and U to the odd bytes after the Y plane.
     */
    public static void yuv422ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = stride * height;
        System.arraycopy(y, 0, nv21, 0, Math.min(ySize, y.length));
        int length = Math.min(Math.min(u.length, v.length), nv21.length - ySize - 1);
        for (int i = 0; i < length; i += 2) {
            nv21[ySize + i] = v[i];
            nv21[ySize + i + 1] = u[i];
        }
    }
}
