/*
 * Runs a camera-based liveness check. onCreate configures the detection SDK with three actions and
 * a duration of 15, then starts detection. The camera is opened through Camera2Helper only after
 * the texture view's first layout. Every third preview frame becomes a downsampled, rotated and
 * possibly mirrored JPEG on one background thread and is fed to the detector. The listener reports
 * progress in the tip text; on success it stores the returned image as Base64 in AppMgr and opens
 * MineAuthActivity, and on any failure it shows the message and finishes. onCameraOpened records
 * the orientation, mirror flag and camera id that the frame worker later reads.
 */
package com.garlator.hdbid.activity.mine;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garlator.hdbid.R;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.face.AutoFitTextureView;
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

/**
 * Description:人脸识别动作Activity
 */
public class MineAuthFaceActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener {
    /**
     * Passed to the helper as the camera to open, and compared with the opened id in onPreview to
     * decide whether to flip the image horizontally.
     */
    private static final String CAMERA_ID = "1";
    /**
     * Only frames whose count is a multiple of 3 are processed: counts 0, 3, 6 are sent and 1, 2,
     * 4, 5 are dropped, so the detector gets a third of the preview rate.
     */
    private static final int PROCESS_INTERVAL = 3;
    private AutoFitTextureView mTextureView;
    private TextView tipsTopView;
    private int currentIndex = 0;   // 预览帧计数

    private ExecutorService imageProcessExecutor; // 异步操作执行器
    private Camera2Helper camera2Helper;    // 打开摄像头帮助类
    /**
     * Written by onCameraOpened and read by the frame worker; it holds defaults until the camera
     * has opened.
     */
    private int displayOrientation; // 持有当前摄像头的旋转角度方向
    private boolean isMirrorPreview;    // 持有当前是否镜像预览
    /**
     * Allocated on the worker thread from the first processed frame's stride and height, then
     * reused for every later frame.
     */
    private byte[] nv21;    // nv21数组
    private String openedCameraId;  // 当前打开的摄像头id

    LivenessDetectManager.LivenessDetectListener detectListener = new LivenessDetectManager.LivenessDetectListener() {
        @Override
        public void onDetectStart() {
            //检测开始
            tipsTopView.setText("开始识别");
            Util.logDebug(" onDetectStart");
        }

        @Override
        public void onDetectActionStart(DetectConfig.DetectActionType detectType, String showText) {
            //显示每一个活体动作的提示语
            tipsTopView.setText(showText);
            Util.logDebug("onDetectActionStart: " + detectType + " " + showText);
        }

        @Override
        public void onDetectActionProgress(int progress) {
            //当前活体动作的检测进度
            Util.logDebug("onDetectActionProgress: " + progress);
        }

        @Override
        public void onDetectActionFinish(DetectConfig.DetectActionType detectType, int code, String msg) {
            //单个活体动作的检测结果回调
            Util.logDebug("onDetectActionFinish: " + detectType);
        }

        @Override
        public void onDetectFinish(int code, String msg, byte[] data) {
            //活体检测全部完成回调
            Util.logDebug("onDetectFinish: " + msg);
            tipsTopView.setText(msg);
            // Code 0 is success; any other code shows the SDK message and closes the screen.
            if (code != 0) {
                //活体检测失败
                T.showShort(msg);
                finish();
            } else {
                if (data != null && data.length != 0) {
                    // NO_WRAP keeps the Base64 string free of line breaks; it is stored in the
                    // AppMgr singleton before this activity finishes.
                    AppMgr.getInstance().setAuthUserPhoto(Base64.encodeToString(data, Base64.NO_WRAP));
                    //活体检测成功
                    Intent intent = new Intent(MineAuthFaceActivity.this, MineAuthActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    T.showShort("人脸活体获取图片失败");
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_auth_face);
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
        // Locks the current orientation, so the rotation read once in initCamera keeps matching
        // the display.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        initView();
        // Detection starts before the camera opens; frames reach the detector only after the first
        // layout pass.
        initDetect();
    }

    private void initView() {
        // One worker thread handles frames strictly one at a time, so the shared nv21 buffer is
        // only touched by that thread.
        imageProcessExecutor = Executors.newSingleThreadExecutor();
        mTextureView = findViewById(R.id.auth_face_texture_view);
        tipsTopView = findViewById(R.id.auth_face_tip_tv);
        // The camera setup needs the view's real width and height, which stay zero until layout
        // has run.
        mTextureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        findViewById(R.id.auth_face_close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initDetect() {
        try {
            // 获取SDK的配置对象
            DetectConfig detectConfig = LivenessDetectManager.getInstance().getDetectConfig();
            List<DetectConfig.DetectActionType> detectTypeList = new ArrayList<>();
            detectTypeList.add(DetectConfig.DetectActionType.DETECTTYPE_LEFTRIGHT);
            detectTypeList.add(DetectConfig.DetectActionType.DETECTTYPE_MOUTH);
            detectTypeList.add(DetectConfig.DetectActionType.DETECTTYPE_EYE);
            detectConfig.setDetectActions(detectTypeList);
            detectConfig.setDetectDuration(15);
            LivenessDetectManager.getInstance().setLivenessDetectConfig(detectListener);

            // 开始检测
            LivenessDetectManager.getInstance().startDetect();
        } catch (Exception e) {
            T.showShort(e.getLocalizedMessage());
            finish();
        }
    }

    /**
     * Builds a helper that picks a preview size between 1280x720 and 1920x1080 for camera "1" and
     * starts it. It is called only from onGlobalLayout.
     */
    void initCamera() {
        camera2Helper = new Camera2Helper.Builder()
                .cameraListener(this)
                .maxPreviewSize(new Point(1920, 1080))  // 摄像头预览的最大宽高
                .minPreviewSize(new Point(1280, 720))   // 摄像头预览的最小宽高
                .specificCameraId(CAMERA_ID)            // 指定打开哪个摄像头
                .context(getApplicationContext())
                .previewOn(mTextureView)                // 预览视图
                .previewViewSize(new Point(mTextureView.getWidth(), mTextureView.getHeight()))  // 摄像头预览的宽高
                .rotation(getWindowManager().getDefaultDisplay().getRotation()) // 方向，这里设置实时获取
                .build();
        camera2Helper.start();
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the camera is built once and not again on every later layout pass.
        mTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        initCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // camera2Helper is null until the first layout, so the initial onResume does nothing;
        // later resumes restart a helper stopped in onPause.
        if (camera2Helper != null) {
            camera2Helper.start();
        }
    }

    @Override
    protected void onPause() {
        if (camera2Helper != null) {
            camera2Helper.stop();
        }
        super.onPause();
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirror) {
        Util.logDebug("onCameraOpened:  previewSize = " + previewSize.getWidth() + "x" + previewSize.getHeight());
        // Saved for the worker in onPreview, which uses all three to rotate and mirror each frame.
        this.displayOrientation = displayOrientation;
        this.isMirrorPreview = isMirror;
        this.openedCameraId = cameraId;
    }

    /**
     * 相机预览帧回调，每隔若干帧转换为JPEG后送入活体检测
     */
    @Override
    public void onPreview(final byte[] y, final byte[] u, final byte[] v, final Size previewSize, final int stride) {
        // The post-increment tests the old count, so the very first frame (count 0) is processed.
        if (currentIndex++ % PROCESS_INTERVAL == 0) {
            imageProcessExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // 首次使用时创建nv21数组
                    if (nv21 == null) {
                        // NV21 holds a full Y plane plus interleaved VU at quarter resolution, 1.5
                        // bytes per pixel: stride 1280 and height 720 give 1280*720*3/2 =
                        // 1,382,400 bytes.
                        nv21 = new byte[stride * previewSize.getHeight() * 3 / 2];
                    }
                    // 回传数据是YUV422
                    if (y.length / u.length == 2) {
                        ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                    } else if (y.length / u.length == 4) { // 回传数据是YUV420
                        ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                    }
                    // Width is the stride so row padding stays inside the buffer; the crop
                    // rectangle below uses the real width to drop that padding.
                    YuvImage image = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.getHeight(), null);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight()), 100, os);
                    byte[] tmp = os.toByteArray();
                    // 这里是2的次方，4则是1/4
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of each side: a 1280x720 frame becomes 320x180.
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length, options);
                    Matrix matrix = new Matrix();
                    // 按摄像头方向旋转图片
                    matrix.postRotate("0".equals(openedCameraId) ? displayOrientation : -displayOrientation);
                    // 摄像头"1"与镜像预览不一致时需要翻转
                    if (CAMERA_ID.equals(openedCameraId) ^ isMirrorPreview) {
                        matrix.postScale(-1, 1); // 镜像水平翻转
                    }
                    //重新加载Bitmap
                    Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    ByteArrayOutputStream userLivenessInfoByteArrayOutPutStream = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, userLivenessInfoByteArrayOutPutStream);
                    // Results for these bytes come back through detectListener.
                    LivenessDetectManager.getInstance().livenessDetect(userLivenessInfoByteArrayOutPutStream.toByteArray());
                }
            });
        }
    }

    @Override
    public void onCameraClosed() {
        Util.logDebug("onCameraClosed: ");
    }

    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear-down order is executor, camera helper, detector, then removal from ActivityMgr.
        if (imageProcessExecutor != null) {
            imageProcessExecutor.shutdown();
            imageProcessExecutor = null;
        }
        if (camera2Helper != null) {
            camera2Helper.release();
        }

        LivenessDetectManager.getInstance().release();
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
