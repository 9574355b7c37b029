/*
 * Shows a face-capture preview with a tip label and runs a liveness check on the camera frames.
 * Building the view configures and starts the shared detector with three actions. After the first
 * layout pass it builds a Camera2 helper sized to the texture view. Of each three preview frames,
 * one is handed to a single worker thread, which converts it to NV21, encodes it as JPEG, decodes
 * it at quarter scale, rotates and mirrors it, and sends a re-encoded JPEG to the detector.
 * Detector callbacks update the tip text and pass the final result to the registered listener.
 * Callers start and stop the camera after it is built, and call onDestroy to release the worker,
 * the camera and the detector.
 */
package com.garlator.hdbid.widget.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraDevice;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.unicom.liveness.detect.DetectConfig;
import com.unicom.liveness.detect.LivenessDetectManager;
import com.unicom.liveness.detect.camera2.Camera2Helper;
import com.unicom.liveness.detect.camera2.Camera2Listener;
import com.unicom.liveness.detect.camera2.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthFaceView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener {

    private TextView mTipTV;

    private AutoFitTextureView mTextureView;

    /**
     * Created in onCameraOpened and set to null in onDestroy; while it is null, incoming frames
     * are dropped. onPreview and onDestroy read and write it under this view's lock.
     */
    private ExecutorService imageProcessExecutor;

    // 预览帧数计数
    private int currentIndex = 0;

    /**
     * 每3帧进行一次活体检测间隔
     */
    private static final int PROCESS_INTERVAL = 3;

    // 图像转换缓冲区
    private byte[] nv21;

    /**
     * Also compared with the opened id when deciding whether to flip the frame horizontally.
     */
    private static final String CAMERA_ID = "1";   //  默认前置

    /**
     * This field and the two below are set when the camera opens and are read by the frame worker
     * to build the rotation and mirror matrix.
     */
    private int displayOrientation;
    private boolean isMirrorPreview;
    // 当前打开的摄像头Id
    private String openedCameraId;

    private Camera2Helper camera2Helper;

    private AuthFaceListener mListener;

    /**
     * The three values are passed through unchanged from the detector's finish callback.
     */
    public interface AuthFaceListener {
        void onResult(int ret, String msg, byte[] imageByte);
    }

    /**
     * Does not inflate the layout, set up detection or register the layout listener; all of that
     * happens only in the attribute constructor.
     */
    public AuthFaceView(Context context) {
        super(context);
    }

    public AuthFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the inflated children to this view, which must happen before initView looks
        // them up by id.
        LayoutInflater.from(context).inflate(R.layout.layout_auth_face, this);
        initView();
        initData();
    }

    public void setAuthFaceListener(AuthFaceListener listener) {
        this.mListener = listener;
    }

    private void initView() {

        mTipTV = findViewById(R.id.face_auth_tips_tv);

        mTextureView = findViewById(R.id.face_auth_texture_view);
        // Camera setup waits for layout, because the texture view has no measured size while the
        // view is being constructed.
        mTextureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void initData() {
        initDetect();

    }

    private void initDetect() {
        DetectConfig detectConfig = LivenessDetectManager.getInstance().getDetectConfig();//获取livenessdetectmanager的实例，所有操作都基于这个manager，getDetectConfig为获取检测动作的参数
        List<DetectConfig.DetectActionType> actionList = new ArrayList<>();
        actionList.add(DetectConfig.DetectActionType.DETECTTYPE_EYE);  //活体检测动作的添加：张合眼睛、张合嘴巴、水平摇头
        actionList.add(DetectConfig.DetectActionType.DETECTTYPE_MOUTH);
        actionList.add(DetectConfig.DetectActionType.DETECTTYPE_LEFTRIGHT);
        detectConfig.setDetectActions(actionList);                     //把动作添加到检测动作中
        detectConfig.setDetectDuration(3);

        // Field initializers run before the constructor body, so detectListener is already
        // assigned when this line runs from the constructor.
        LivenessDetectManager.getInstance().setLivenessDetectConfig(detectListener);//添加活体检测接口
        // Detection starts while the view is built, before any camera exists; the detector only
        // gets images through livenessDetect in the frame worker.
        LivenessDetectManager.getInstance().startDetect();                      //启动活体检测

    }

    LivenessDetectManager.LivenessDetectListener detectListener = new LivenessDetectManager.LivenessDetectListener() {
        @Override
        public void onDetectActionStart(DetectConfig.DetectActionType detectType, String showText) {   //设置动作提示
            mTipTV.setText(showText);
        }

        @Override
        public void onDetectStart() {
            mTipTV.setText("开始识别");
        }

        @Override
        public void onDetectActionFinish(DetectConfig.DetectActionType detectType, int ret, String msg) {//动作完成的回调
        }

        @Override
        public void onDetectActionProgress(int progress) {//当前步骤进度回调

        }

        @Override
        public void onDetectFinish(int ret, String msg, byte[] imageByte) {        //全部完成后的回调
            // Without a registered listener, the result only appears as the tip text.
            mTipTV.setText(msg);
            if (mListener != null) {
                mListener.onResult(ret, msg, imageByte);
            }
        }
    };

    public void initCamera() {
        // Preview size is limited to between 1280x720 and 1920x1080. The texture view size read
        // here is non-zero only after layout, which is why onGlobalLayout calls this method.
        camera2Helper = new Camera2Helper.Builder()
                .cameraListener(this)
                .maxPreviewSize(new Point(1920, 1080))
                .minPreviewSize(new Point(1280, 720))
                .specificCameraId(CAMERA_ID)
                .context(getContext())
                .previewOn(mTextureView)
                .previewViewSize(new Point(mTextureView.getWidth(), mTextureView.getHeight()))
                .build();
    }

    public void startCamera() {
        // camera2Helper stays null until initCamera runs, so this call and stopCamera do nothing
        // before the first layout.
        if (camera2Helper != null) {
            camera2Helper.start();
        }
    }

    public void stopCamera() {
        if (camera2Helper != null) {
            camera2Helper.stop();
        }
    }

    /**
     * Shutdown lets queued frames finish; nulling the executor makes the next onCameraOpened
     * create a new one, and frames that arrive before then are dropped. The detection manager is
     * a shared instance, so its release affects every user of it.
     */
    public void onDestroy() {
        // 释放线程池, under the lock that onPreview holds on the camera thread
        synchronized (this) {
            if (imageProcessExecutor != null) {
                imageProcessExecutor.shutdown();
                imageProcessExecutor = null;
            }
        }

        // 释放相机
        if (camera2Helper != null) {
            camera2Helper.release();
        }
        // 释放检测
        LivenessDetectManager.getInstance().release();
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first means later layout passes do not build a second helper.
        mTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        initCamera();
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirror) {
        this.displayOrientation = displayOrientation;
        this.isMirrorPreview = isMirror;
        this.openedCameraId = cameraId;

        // 单线程处理预览帧，共用nv21缓冲区
        if (this.imageProcessExecutor == null) {
            // The executor is created only when it is null. A camera reopen keeps the same worker,
            // and after onDestroy the next open creates a new one.
            this.imageProcessExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Synchronized with onDestroy, so execute is never called on an executor that has been shut
     * down but not yet set to null, which would raise RejectedExecutionException.
     */
    @Override
    public synchronized void onPreview(final byte[] y, final byte[] u, final byte[] v, final Size previewSize, final int stride) {
        if (imageProcessExecutor == null) {
            return;
        }
        // Frames 0, 3, 6 and so on are submitted; the other two of each three are dropped before
        // any copying.
        if (currentIndex++ % PROCESS_INTERVAL == 0) {
            imageProcessExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    if (nv21 == null) {
                        // Allocated once from the first processed frame and reused afterwards:
                        // stride 1280 and height 720 give 1280*720*3/2 = 1,382,400 bytes. Sharing
                        // it works only because one worker runs the tasks one after another.
                        nv21 = new byte[stride * previewSize.getHeight() * 3 / 2];
                    }

                    // 回传数据是YUV422
                    if (y.length / u.length == 2) {
                        // The ratio of Y to U plane length shows the chroma layout: 2 means 4:2:2
                        // and 4 means 4:2:0.
                        ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                    } else if (y.length / u.length == 4) {
                        // 回传数据是YUV420
                        ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                    }

                    // Width is given as the stride so that row padding is covered; the crop
                    // rectangle on the next call trims the output to the real preview width.
                    YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.getHeight(), null);
                    ByteArrayOutputStream ops = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight()), 100, ops);
                    byte[] jpegData = ops.toByteArray();

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // Decodes at a quarter of each side, so a 1280x720 frame becomes 320x180,
                    // which cuts the work per frame.
                    bitmapOptions.inSampleSize = 4;

                    Bitmap originalBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapOptions);

                    Matrix matrix = new Matrix();
                    // Camera "0" is rotated by the display orientation, and any other id by its
                    // negative.
                    matrix.postRotate("0".equals(openedCameraId) ? displayOrientation : -displayOrientation);
                    // Flips when id "1" is open and the preview is not mirrored, or when another
                    // id is open and the preview is mirrored. For example, id "1" with isMirror
                    // false gives true ^ false = true, so the frame is flipped.
                    if (CAMERA_ID.equals(openedCameraId) ^ isMirrorPreview) {
                        matrix.postScale(-1, 1);
                    }

                    Bitmap bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
                    ByteArrayOutputStream byteOps = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOps);

                    byte[] bitmapData = byteOps.toByteArray();
                    // The detector receives the rotated, downscaled frame as a full-quality JPEG.
                    LivenessDetectManager.getInstance().livenessDetect(bitmapData);

                }
            });
        }

    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCameraError(Exception e) {
    }
}
