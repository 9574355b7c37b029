/*
 * Stand-in for the liveness detection SDK's camera helper (com.unicom.liveness.detect.camera2), a
 * camera device library no registry serves. Plain: no camera is opened. start() reports
 * onCameraOpened(null, camera id, the minimum preview size, 0, mirrored) and then delivers a grey
 * I420 frame (Y plane, then U and V planes a quarter of its size) every FRAME_INTERVAL_MS from the
 * main looper; stop() removes the pending frame at once and reports onCameraClosed().
 */
package com.unicom.liveness.detect.camera2;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import java.util.Arrays;

public class Camera2Helper {
    private static final long FRAME_INTERVAL_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera2Listener listener;
    private final String cameraId;
    private final Size previewSize;
    private boolean started;
    private byte[] y, u, v;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (listener != null) {
                listener.onPreview(y, u, v, previewSize, previewSize.getWidth());
            }
            if (started) {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    private Camera2Helper(Builder builder) {
        listener = builder.listener;
        cameraId = builder.cameraId != null ? builder.cameraId : "0";
        Point size = builder.minPreviewSize != null ? builder.minPreviewSize : new Point(1280, 720);
        previewSize = new Size(size.x, size.y);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (y == null) {
            int ySize = previewSize.getWidth() * previewSize.getHeight();
            y = new byte[ySize];
            u = new byte[ySize / 4];
            v = new byte[ySize / 4];
            Arrays.fill(y, (byte) 128);
            Arrays.fill(u, (byte) 128);
            Arrays.fill(v, (byte) 128);
        }
        if (listener != null) {
            listener.onCameraOpened(null, cameraId, previewSize, 0, true);
        }
        handler.postDelayed(frame, FRAME_INTERVAL_MS);
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        handler.removeCallbacks(frame);
        if (listener != null) {
            listener.onCameraClosed();
        }
    }

    public synchronized void release() {
        stop();
        listener = null;
        y = u = v = null;
    }

    public static final class Builder {
        private Camera2Listener listener;
        private Point minPreviewSize;
        private String cameraId;

        public Builder() {
        }

        public Builder cameraListener(Camera2Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder maxPreviewSize(Point maxPreviewSize) {
            return this;
        }

        public Builder minPreviewSize(Point minPreviewSize) {
            this.minPreviewSize = minPreviewSize;
            return this;
        }

        public Builder specificCameraId(String cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder context(Context context) {
            return this;
        }

        /** Nothing is drawn on the preview view: the stand-in has no picture to show. */
        public Builder previewOn(TextureView textureView) {
            return this;
        }

        public Builder previewViewSize(Point previewViewSize) {
            return this;
        }

        public Builder rotation(int rotation) {
            return this;
        }

        public Camera2Helper build() {
            return new Camera2Helper(this);
        }
    }
}
