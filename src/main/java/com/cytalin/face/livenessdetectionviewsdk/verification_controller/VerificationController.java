/*
 * Runs the full verification flow with a prestart stage followed by a liveness stage. A
 * PrestartValidator and a LivenessDetector are either passed in or built on a background thread.
 * Each camera preview frame goes to one of them according to the step: READY, PRESTART, LIVENESS,
 * FINISH. Before each detection call, the last face box given to SetFaceLocation is handed to that
 * detector. During liveness, each frame whose detection returns normally is also given to
 * MediaMuxerThread. A prestart success only sets a flag and notifies the view handler; the caller
 * then calls enterLivenessDetection, which advances to LIVENESS and releases the validator.
 * Liveness events pass straight to the view handler, and uninit releases both detectors.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.camerasdk.mediarecord.MediaMuxerThread;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.IIndependentLivenessStatusListener;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartEventListenerIf;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartValidator;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.LogUtil;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * Implements the listener interfaces of both detectors, so this one object is the listener passed
 * to both init calls in the background constructor and receives all their events.
 */
public class VerificationController
// 封装CameraView预览回调接口
        implements CameraManager.CameraPreviewDataCallback,
        VerificationControllerIf,
        // 活体检测事件接口
        IIndependentLivenessStatusListener, LivenessStatusListenerIf,
        // 预检测对象事件接口
        PrestartEventListenerIf {
    /**
     * 日志标签
     */
    private static final String logTag = VerificationController.class.getSimpleName();

    /**
     * 上层事件处理接口对象的引用
     */
    private ViewUpdateEventHandlerIf viewUpdateHandler;

    /**
     * 预检测对象的引用
     */
    private PrestartValidator prestartValidator;

    /**
     * 活体检测对象的引用
     */
    private LivenessDetector livenessDetector;

    /**
     * 控制对象所在Activity的引用
     */
    private Activity activity;

    /**
     * UI线程的Handler
     */
    private Handler handler;

    /**
     * 初始化线程，uninit 等它结束后再释放检测器
     */
    private Thread initThread;

    /**
     * Face box as fractions, set by SetFaceLocation; -1.0 means none has been set. These values
     * are passed to the detectors on every analysed frame either way.
     */
    private float faceXPercent = -1.0F;
    private float faceYPercent = -1.0F;
    private float faceWidthPercent = -1.0F;
    private float faceHeightPercent = -1.0F;
    /**
     * Same cached rotation as in the capture controller: -1 until the first counted frame computes
     * it, then reused for the rest of the session.
     */
    private int previewRotation = -1;

    /**
     * Static switches shared by all instances and read only on the first rotation computation. On
     * a system whose release string is exactly 8.1.0, setting NEED_REGULATE to true subtracts
     * REGULATE_DEGREE from the rotation given to the frame config.
     */
    public static boolean NEED_REGULATE = false;
    public static int REGULATE_DEGREE = 0;

    // 标识符：准备
    public static final int STEP_READY = 0;

    // 标识符：预检测模块
    public static final int STEP_PRESTART = 1;

    // 标识符：活体检测模块
    public static final int STEP_LIVENESS = 2;

    // 标识符：全部结束
    public static final int STEP_FINISH = 3;

    // 构造函数
    public VerificationController(ViewUpdateEventHandlerIf eventHandler,
            PrestartValidator prestartValidator,
            LivenessDetector livenessDetector, Activity activity, Handler handler) {
        // Uses ready-made detectors. No init thread runs, no onInitializeSucc or onInitializeFail
        // is posted, and the step starts at STEP_READY.
        Assert.assertNotNull(eventHandler);
        Assert.assertNotNull(prestartValidator);
        Assert.assertNotNull(livenessDetector);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        viewUpdateHandler = eventHandler;
        this.prestartValidator = prestartValidator;
        this.livenessDetector = livenessDetector;
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * 构造函数
     */
    public VerificationController(ViewUpdateEventHandlerIf eventHandler,
            ImageProcessParameter imageProcessParameter, LivenessDetectorConfig livenessDetectorConfig,
            Activity activity, Handler handler) {
        Assert.assertNotNull(eventHandler);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);
        this.activity = activity;
        this.handler = handler;
        viewUpdateHandler = eventHandler;
        // Returns at once; a thread named InitControllerThread builds both detectors with this
        // controller as their listener. Both fields stay null until that thread assigns them, and
        // the outcome is posted to the handler as onInitializeSucc or onInitializeFail.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 初始化预检测对象
                    prestartValidator = new PrestartValidator();
                    // The validator gets its own preset config with the largest possible timeout,
                    // taking only sdcardPath and modelPath from the caller's config. The liveness
                    // detector below uses the caller's config unchanged. A null config makes these
                    // field reads throw inside the try, so it ends in onInitializeFail.
                    LivenessDetectorConfig ldconfig = new LivenessDetectorConfig();
                    ldconfig.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
                    ldconfig.timeoutMs = Integer.MAX_VALUE;// 将预检通过的超时时间改为整形值的最大值，基本不会超时。
                    ldconfig.sdcardPath = livenessDetectorConfig.sdcardPath;
                    ldconfig.modelPath = livenessDetectorConfig.modelPath;
                    prestartValidator.init(VerificationController.this.activity, VerificationController.this.handler,
                            VerificationController.this, imageProcessParameter, ldconfig);

                    // 初始化活体检测对象
                    livenessDetector = new LivenessDetector();
                    // Reached only if the validator init succeeded. If this init throws, the
                    // initialized validator stays in its field, and uninit releases it later.
                    livenessDetector.init(VerificationController.this.activity, VerificationController.this.handler,
                            VerificationController.this, imageProcessParameter, livenessDetectorConfig);
                    currentStep = STEP_READY;
                } catch (final Exception e) {
                    LogUtil.e(logTag, "\u65e0\u6cd5\u521d\u59cb\u5316LivenessDetector...", e);
                    // The failure is posted so onInitializeFail runs on the handler's thread. A
                    // callback exception is only logged, and the return stops the success notice
                    // from being posted as well.
                    VerificationController.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                viewUpdateHandler.onInitializeFail(e);
                            } catch (Exception ee) {
                                LogUtil.e(logTag,
                                        "onInitializeFail\u51fd\u6570\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u4e8b\u4ef6\u5904\u7406\u4ee3\u7801", ee);
                            }
                        }
                    });
                    return;
                }

                // 初始化启动成功，通知上层业务进行下一步
                VerificationController.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            viewUpdateHandler.onInitializeSucc();
                        } catch (Exception e) {
                            LogUtil.e(logTag, "onInitializeSucc\u51fd\u6570\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u4e8b\u4ef6\u5904\u7406\u4ee3\u7801", e);
                        }
                    }
                });
            }
        });
        th.setName("InitControllerThread");
        th.start();
        initThread = th;
    }

    ///////////////////////////////////////
    // 算法流程模块
    ///////////////////////////////////////

    // 标识符：准备
    private int currentStep = STEP_READY;

    // 标识符：预检测通过
    private boolean prestartPassed = false;

    // 获取当前步骤
    @Override
    public int getCurrentStep() {
        return currentStep;
    }

    // 转移到下一步
    @Override
    public void nextVerificationStep() {
        // Advances READY to PRESTART, PRESTART to LIVENESS with the validator released, and
        // LIVENESS to FINISH; FINISH stays. Nothing here checks prestartPassed, so a direct call
        // moves PRESTART to LIVENESS whether or not prestart has passed.
        switch (currentStep) {
            case STEP_READY:
                currentStep = STEP_PRESTART;
                break;
            case STEP_PRESTART:
                currentStep = STEP_LIVENESS;

                // 销毁预检测对象
                try {
                    // The step is switched before the release, so frames go to the liveness
                    // detector from now on even if uninit throws.
                    prestartValidator.uninit();
                    prestartValidator = null;
                } catch (Exception e) {
                    LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1\u9884\u68c0\u6d4b\u5bf9\u8c61...", e);
                }
                break;
            case STEP_LIVENESS:
                currentStep = STEP_FINISH;
                break;
            case STEP_FINISH:
                break;
            default:
                break;
        }
    }

    @Override
    public LivenessDetectionFrames getLivenessDetectionPackage() {
        // Reads from the liveness detector, so this works only between a finished initialization
        // and uninit.
        return livenessDetector.getLivenessDetectionFrames();
    }

    @Override
    public void enterLivenessDetection() {
        // Does nothing before prestart success or in any other step, so repeated calls are
        // harmless. Only a call made in STEP_PRESTART after success moves to STEP_LIVENESS.
        if (currentStep == STEP_PRESTART && prestartPassed) {
            nextVerificationStep();
        }
    }

    @Override
    public void uninit() {
        try {
            // An initialization still running is waited for, so the detectors it builds are
            // released too.
            if (initThread != null) {
                initThread.join();
            }
            // releaseDetectors catches its own release errors, so the references below are cleared
            // even when a detector fails to uninit.
            releaseDetectors();

            livenessDetector = null;
            prestartValidator = null;
            activity = null;
            handler = null;
            viewUpdateHandler = null;
        } catch (Exception e) {
            LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1VerificationManager...", e);
        }
    }

    /**
     * 安全的销毁预检测对象和活体检测对象的函数。
     */
    private void releaseDetectors() {
        // 销毁预检测对象
        try {
            if (prestartValidator != null) {
                prestartValidator.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1\u9884\u68c0\u6d4b\u5bf9\u8c61...", e);
        }

        // 销毁活体检测对象
        try {
            // Each detector is released in its own try, so a failure releasing the validator does
            // not stop the liveness detector from being released.
            if (livenessDetector != null) {
                livenessDetector.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1\u6d3b\u4f53\u68c0\u6d4b\u5bf9\u8c61...", e);
        }

        // 销毁完成
        prestartValidator = null;
        livenessDetector = null;
    }

    ///////////////////////////////////////
    // Callback模块
    ///////////////////////////////////////
    private int frameCount = 0;

    /* (non-Javadoc)
     * @see com.cytalin.camerasdk.CameraManager.CameraPreviewDataCallback#onPreviewFrame(byte[],
     *      com.cytalin.camerasdk.CameraManager.CameraProxy, int)
     */
    public void onPreviewFrame(byte[] data, CameraManager.CameraProxy camera, int pipelineTimestamp) {

        // While the shared frame config is null, frames are ignored entirely: they are not counted
        // and no rotation is computed.
        if (FrameData.sImageConfigForVerify == null) {
            // sImageConfigForVerify为空时直接返回
            return;
        }

        if (previewRotation == -1) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            int cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, camInfo);
                if (camInfo.facing == facing) {
                    break;
                }
            }

            int degrees = 0;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }

            int cameraRotation;
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraCount == 1) {
                cameraRotation = (360 - (camInfo.orientation + degrees) % 360) % 360;
            } else {
                cameraRotation = (camInfo.orientation - degrees + 360) % 360;
            }
            try {
                // previewRotation keeps the unadjusted angle even when the adjusted one is set, so
                // the log shows the unadjusted value. The difference is not wrapped: 90 with
                // REGULATE_DEGREE 180 sets -90. Exceptions are swallowed here, and since
                // previewRotation is already set, the computation is not repeated.
                previewRotation = cameraRotation;
                if (FrameData.sImageConfigForVerify != null) {
                    FrameData.sImageConfigForVerify.setPreRotationDegree(previewRotation);
                    // 安卓8.1.0上按需校正旋转角度
                    if (Build.VERSION.RELEASE.equals("8.1.0") && NEED_REGULATE) {
                        FrameData.sImageConfigForVerify.setPreRotationDegree(previewRotation - REGULATE_DEGREE);
                    }
                }
            } catch (Exception e) {
            }

            LogUtil.i(logTag, "Camera Rotation: " + previewRotation + " & info.facing: " + camInfo.facing);
        }

        frameCount++;
        // Frames 1 to 9 are skipped and frame 10 is the first analysed; skipped frames still
        // count.
        if (frameCount < ApplicationParameters.CAMERA_DROP_FIRST_DARK_FRAME) {
            LogUtil.i(logTag, "onPreviewFrame, drop frame id: " + frameCount);
            return;
        }
        LogUtil.i(logTag, "[BEGIN] onPreviewFrame, frame id: " + frameCount);

        // 获取预览帧的尺寸
        Camera.Size frameSize = camera.getParameters().getPreviewSize();

        boolean isFaceActionsSuccessful = false;
        switch (currentStep) {
            case STEP_PRESTART:
                try {
                    LogUtil.i(logTag, "mPrestartValidator.doDetection...");
                    // The face box is pushed before every detection, so a new SetFaceLocation
                    // takes effect on the next analysed frame.
                    prestartValidator.SetFaceLocation(faceXPercent, faceYPercent, faceWidthPercent, faceHeightPercent);
                    isFaceActionsSuccessful = prestartValidator.doDetection(data,
                            frameSize.width, frameSize.height);
                } catch (Exception e) {
                    LogUtil.e(logTag, "[\u9884\u68c0\u6a21\u5757] \u65e0\u6cd5\u5904\u7406\u5f53\u524d\u5e27...", e);
                }
                break;
            case STEP_LIVENESS:
                try {
                    LogUtil.i(logTag, "mLivenessDetector.doDetection...");
                    livenessDetector.SetFaceLocation(faceXPercent, faceYPercent, faceWidthPercent, faceHeightPercent);
                    isFaceActionsSuccessful = livenessDetector.doDetection(data,
                            frameSize.width, frameSize.height);
                    // Reached only when doDetection returns without an exception, so frames that
                    // fail detection are not added to the video data.
                    MediaMuxerThread.addVideoFrameData(data);
                } catch (Exception e) {
                    LogUtil.e(logTag, "[\u6d3b\u4f53\u68c0\u6d4b] \u65e0\u6cd5\u5904\u7406\u5f53\u524d\u5e27...", e);
                }
                break;
            default:
                break;
        }

        LogUtil.i(logTag, "[END] onPreviewFrame, \u5f53\u524d\u5e27\u5904\u7406\u662f\u5426\u5904\u7406\u6210\u529f: " + isFaceActionsSuccessful);
    }

    @Override
    public boolean SetFaceLocation(float pX, float pY, float sizeW, float sizeH){
        faceXPercent = pX;
        faceYPercent = pY;
        faceWidthPercent = sizeW;
        faceHeightPercent = sizeH;
        return true;
    }

    ///////////////////////////////////////
    // PrestartEventListenerIf模块
    ///////////////////////////////////////
    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame detectionFrame,
            int remainingTimeMillisecond, CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction) {
        viewUpdateHandler.onPrestartFrameDetected(detectionFrame, remainingTimeMillisecond,
                faceInfo, errorCodeOfInAction);
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames livenessDetectionFrames,
            CytalinFaceInfo faceInfo) {
        // Only sets the flag and notifies the view handler. The step stays STEP_PRESTART, so
        // frames keep going to the validator until enterLivenessDetection or nextVerificationStep
        // is called.
        LogUtil.i(logTag, "[BEGIN] onPrestartSuccess");
        // 设置预检测通过标志
        prestartPassed = true;

        // 通知Controller的上层进行事件处理
        viewUpdateHandler.onPrestartSuccess(livenessDetectionFrames, faceInfo);

        LogUtil.i(logTag, "[END] onPrestartSuccess");
    }

    @Override
    public void onPrestartFail(int result) {
        LogUtil.i(logTag, "[BEGIN] onPrestartFail");
        LogUtil.i(logTag, "[END] onPrestartFail");
    }

    ///////////////////////////////////////
    // LivenessStatusListenerIf模块
    ///////////////////////////////////////
    @Override
    public void onLivenessSuccess(LivenessDetectionFrames detectionFrames, CytalinFaceInfo faceInfo) {
        // Liveness success and failure leave the step at STEP_LIVENESS; it changes only through
        // nextVerificationStep.
        viewUpdateHandler.onLivenessSuccess(detectionFrames, faceInfo);
    }

    @Override
    public void onLivenessSuccess(CytalinFaceInfo faceInfo) {
        // The one-argument success is forwarded only when the view handler also implements
        // IIndependentLivenessStatusListener; otherwise it is dropped.
        if (viewUpdateHandler instanceof IIndependentLivenessStatusListener) {
            ((IIndependentLivenessStatusListener) viewUpdateHandler).onLivenessSuccess(faceInfo);
        }
    }

    @Override
    public void onLivenessFail(int result, LivenessDetectionFrames detectionFrames) {
        viewUpdateHandler.onLivenessFail(result, detectionFrames);
    }

    @Override
    public void onActionChanged(int lastActionType, int lastActionResult, int newActionType,
            int currentActionIndex, CytalinFaceInfo faceInfo) {
        viewUpdateHandler.onActionChanged(lastActionType, lastActionResult, newActionType,
                currentActionIndex, faceInfo);
    }

    @Override
    public void onFrameDetected(int currentActionType, int actionState, int sessionState,
            int remainingTimeoutMilliSecond, CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction) {
        viewUpdateHandler.onFrameDetected(currentActionType, actionState, sessionState,
                remainingTimeoutMilliSecond, faceInfo, errorCodeOfInAction);
    }
}
