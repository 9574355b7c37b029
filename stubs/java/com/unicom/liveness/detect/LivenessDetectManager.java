/*
 * Stand-in for the liveness detection SDK (com.unicom.liveness.detect), a camera and face-liveness
 * device library no registry serves. Plain: it judges no face. Each configured action in turn is
 * announced, counts FRAMES_PER_ACTION non-empty frames given to livenessDetect() (reporting
 * progress), and is passed; after the last one onDetectFinish(0, "检测成功", last frame). If the
 * time limit passes first: onDetectFinish(1, "检测超时", null). Every callback is posted on the
 * main looper; release() stops the timer and drops the listener.
 */
package com.unicom.liveness.detect;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

public class LivenessDetectManager {
    private static final int FRAMES_PER_ACTION = 3;
    private static volatile LivenessDetectManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DetectConfig detectConfig = new DetectConfig();
    private volatile LivenessDetectListener listener;
    private List<DetectConfig.DetectActionType> actions;
    private boolean running;
    private int actionIndex;
    private int frameCount;
    private long deadline;

    public interface LivenessDetectListener {
        void onDetectStart();

        void onDetectActionStart(DetectConfig.DetectActionType detectType, String showText);

        void onDetectActionProgress(int progress);

        void onDetectActionFinish(DetectConfig.DetectActionType detectType, int code, String msg);

        void onDetectFinish(int code, String msg, byte[] data);
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            synchronized (LivenessDetectManager.this) {
                if (running) {
                    finish(1, "检测超时", null);
                }
            }
        }
    };

    public static LivenessDetectManager getInstance() {
        if (instance == null) {
            synchronized (LivenessDetectManager.class) {
                if (instance == null) {
                    instance = new LivenessDetectManager();
                }
            }
        }
        return instance;
    }

    public DetectConfig getDetectConfig() {
        return detectConfig;
    }

    public synchronized void setLivenessDetectConfig(LivenessDetectListener listener) {
        this.listener = listener;
    }

    public synchronized void startDetect() {
        mainHandler.removeCallbacks(timeout);
        actions = detectConfig.getDetectActions();
        actionIndex = 0;
        frameCount = 0;
        running = true;
        long duration = detectConfig.getDetectDuration() * 1000L;
        deadline = SystemClock.uptimeMillis() + duration;
        mainHandler.postDelayed(timeout, duration);
        final LivenessDetectListener l = listener;
        post(() -> l.onDetectStart());
        announceAction();
    }

    /** One camera frame (JPEG) to check for the current action. */
    public synchronized void livenessDetect(byte[] data) {
        if (!running || data == null || data.length == 0) {
            return;
        }
        if (SystemClock.uptimeMillis() > deadline) {
            finish(1, "检测超时", null);
            return;
        }
        if (actionIndex >= actions.size()) {
            finish(0, "检测成功", data);
            return;
        }
        final LivenessDetectListener l = listener;
        final DetectConfig.DetectActionType type = actions.get(actionIndex);
        final int progress = ++frameCount * 100 / FRAMES_PER_ACTION;
        post(() -> l.onDetectActionProgress(progress));
        if (frameCount < FRAMES_PER_ACTION) {
            return;
        }
        post(() -> l.onDetectActionFinish(type, 0, "动作检测通过"));
        actionIndex++;
        frameCount = 0;
        if (actionIndex < actions.size()) {
            announceAction();
        } else {
            finish(0, "检测成功", data);
        }
    }

    public synchronized void release() {
        running = false;
        listener = null;
        mainHandler.removeCallbacks(timeout);
    }

    private void announceAction() {
        if (actionIndex >= actions.size()) {
            return;
        }
        final LivenessDetectListener l = listener;
        final DetectConfig.DetectActionType type = actions.get(actionIndex);
        final String text;
        switch (type) {
            case DETECTTYPE_LEFTRIGHT:
                text = "请左右摇头";
                break;
            case DETECTTYPE_MOUTH:
                text = "请张张嘴";
                break;
            default:
                text = "请眨眨眼";
                break;
        }
        post(() -> l.onDetectActionStart(type, text));
    }

    private void finish(final int code, final String msg, final byte[] data) {
        running = false;
        mainHandler.removeCallbacks(timeout);
        final LivenessDetectListener l = listener;
        post(() -> l.onDetectFinish(code, msg, data));
    }

    /** Posts a callback unless the listener was dropped by release() in the meantime. */
    private void post(final Runnable callback) {
        final LivenessDetectListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> {
            if (listener == l) {
                callback.run();
            }
        });
    }
}
