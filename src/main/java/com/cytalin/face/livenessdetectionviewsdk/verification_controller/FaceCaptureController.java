/*
 * Runs a face capture flow with a single prestart stage. A PrestartValidator is either passed in
 * or created and initialized on a background thread. Camera preview frames arrive through
 * onPreviewFrame and are given to the validator only while the step is STEP_PRESTART. The
 * validator's results come back through the PrestartEventListenerIf methods, which forward them to
 * the view update handler. A prestart success moves the step to STEP_FINISH and releases the
 * validator. The caller must call nextVerificationStep to move from STEP_READY to STEP_PRESTART
 * before any frame is analysed, and call uninit at the end to release the validator and drop the
 * held references.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.FaceCaptureViewUpdateEventHandlerIf;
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

public class FaceCaptureController
        implements CameraManager.CameraPreviewDataCallback, PrestartEventListenerIf {
    /**
     * 日志标签
     */
    private static final String logTag = FaceCaptureController.class.getSimpleName();

    /**
     * 上层事件处理接口对象的引用
     */
    private FaceCaptureViewUpdateEventHandlerIf viewUpdateHandler;

    /**
     * 预检测对象的引用
     */
    private PrestartValidator prestartValidator;

    /**
     * 控制对象所在Activity的引用
     */
    private Activity activity;

    /**
     * UI线程的Handler
     */
    private Handler handler;

    /**
     * 初始化线程，uninit 等它结束后再释放预检测对象
     */
    private Thread initThread;

    /**
     * Rotation in degrees applied to preview frames; -1 means it has not been computed yet. The
     * first frame computes it and later frames reuse it, so a display rotation change after that
     * frame is not picked up.
     */
    private int previewRotation = -1;

    // 标识符：准备
    public static final int STEP_READY = 0;

    // 标识符：预检测模块
    public static final int STEP_PRESTART = 1;

    // 标识符：全部结束
    public static final int STEP_FINISH = 2;

    /**
     * Uses an already built validator. No init thread runs, no onInitializeSucc or
     * onInitializeFail is posted, and the step starts at STEP_READY.
     */
    public FaceCaptureController(FaceCaptureViewUpdateEventHandlerIf eventHandler,
                                 PrestartValidator prestartValidator, Activity activity, Handler handler) {
        Assert.assertNotNull(eventHandler);
        Assert.assertNotNull(prestartValidator);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);
        this.viewUpdateHandler = eventHandler;
        this.prestartValidator = prestartValidator;
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Returns at once while a thread named InitControllerThread creates and initializes the
     * validator, passing this controller as its listener. prestartValidator stays null until that
     * thread assigns it. The outcome reaches the caller as onInitializeSucc or onInitializeFail,
     * posted to the given handler.
     */
    public FaceCaptureController(FaceCaptureViewUpdateEventHandlerIf eventHandler,
                                 ImageProcessParameter imageProcessParameter, Activity activity, Handler handler) {
        Assert.assertNotNull(eventHandler);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);
        this.activity = activity;
        this.handler = handler;
        this.viewUpdateHandler = eventHandler;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prestartValidator = new PrestartValidator();

                    // 初始化活体检测算法配置
                    LivenessDetectorConfig ldconfig = new LivenessDetectorConfig();
                    // The validator gets its own preset-based config here; from the caller only
                    // the image parameters reach init.
                    ldconfig.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);

                    // 初始化预检测对象
                    prestartValidator.init(FaceCaptureController.this.activity, FaceCaptureController.this.handler,
                            FaceCaptureController.this, imageProcessParameter, ldconfig);
                    currentStep = STEP_READY;
                } catch (final Exception e) {
                    LogUtil.e(logTag, "\u65e0\u6cd5\u521d\u59cb\u5316LivenessDetector...", e);
                    // Posting makes the event handler run on the handler's thread instead of the
                    // init thread. An exception thrown by the callback is logged rather than
                    // propagated into the handler's loop. The return below keeps the success
                    // notice from also being posted.
                    FaceCaptureController.this.handler.post(new Runnable() {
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
                FaceCaptureController.this.handler.post(new Runnable() {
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

    /**
     * Current stage of the flow; onPreviewFrame reads it on every frame to decide whether the
     * validator gets that frame.
     */
    private int currentStep = STEP_READY;

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Moves one stage forward: READY to PRESTART, then PRESTART to FINISH with the validator
     * released. FINISH and any unknown value stay as they are, so extra calls do nothing. For
     * example, two calls on a fresh controller leave it at STEP_FINISH.
     */
    public void nextVerificationStep() {
        switch (currentStep) {
            case STEP_READY:
                currentStep = STEP_PRESTART;
                break;
            case STEP_PRESTART:
                currentStep = STEP_FINISH;

                // 销毁预检测对象
                try {
                    // The step is already FINISH before uninit runs, so even if uninit throws,
                    // frames stop going to the validator. The reference is then left non-null, and
                    // uninit later tries the release again through releasePrestartValidator.
                    prestartValidator.uninit();
                    prestartValidator = null;
                } catch (Exception e) {
                    LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1\u9884\u68c0\u6d4b\u5bf9\u8c61...", e);
                }
                break;
            case STEP_FINISH:
                break;
            default:
                break;
        }
    }

    /**
     * Releases the validator, then clears the activity, handler and view handler references so the
     * controller no longer holds them.
     */
    public void uninit() {
        try {
            // An initialization still running is waited for, so the validator it builds is
            // released too.
            if (initThread != null) {
                initThread.join();
            }
            releasePrestartValidator();
            prestartValidator = null;
            activity = null;
            handler = null;
            viewUpdateHandler = null;
        } catch (Exception e) {
            LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1VerificationManager...", e);
        }
    }

    /**
     * 安全的销毁预检测对象的函数。
     */
    private void releasePrestartValidator() {
        // 销毁预检测对象
        try {
            // The null check lets this run after nextVerificationStep has already cleared the
            // validator, or run twice, without calling uninit on null. The field is cleared even
            // when uninit throws.
            if (prestartValidator != null) {
                prestartValidator.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "\u65e0\u6cd5\u9500\u6bc1\u9884\u68c0\u6d4b\u5bf9\u8c61...", e);
        }

        // 销毁完成
        prestartValidator = null;
    }

    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame detectionFrame,
                                        int remainingTimeMillisecond, CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction) {
        viewUpdateHandler.onPrestartFrameDetected(detectionFrame, remainingTimeMillisecond,
                faceInfo, errorCodeOfInAction);
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames livenessDetectionFrames,
                                  CytalinFaceInfo faceInfo) {
        LogUtil.i(logTag, "[BEGIN] onPrestartSuccess");
        viewUpdateHandler.onPrestartSuccess(livenessDetectionFrames, faceInfo);
        // Runs after the view handler has seen the success, so the validator still exists while
        // the handler runs. From STEP_PRESTART this moves to STEP_FINISH and releases the
        // validator, and later frames fall through the switch in onPreviewFrame.
        nextVerificationStep();
        LogUtil.i(logTag, "[END] onPrestartSuccess");
    }

    @Override
    public void onPrestartFail(int result) {
        LogUtil.i(logTag, "[BEGIN] onPrestartFail");
        // A failure is only forwarded and the step is unchanged, so frames keep going to the
        // validator while the step stays STEP_PRESTART.
        viewUpdateHandler.onPrestartFail(result);
        LogUtil.i(logTag, "[END] onPrestartFail");
    }

    /**
     * Counts every preview frame received, including dropped ones, and is never reset.
     */
    private int frameCount = 0;

    public void onPreviewFrame(byte[] data, CameraManager.CameraProxy camera, int pipelineTimestamp) {
        if (previewRotation == -1) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            int cameraCount = Camera.getNumberOfCameras();
            // Stops at the first front-facing camera. If there is none, the loop ends with camInfo
            // holding the last camera's info.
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
            // For the front camera, or the only camera, the display rotation is added and the sum
            // mirrored: orientation 270 at display 0 gives 90, and at display 90 gives (360 - 0) %
            // 360 = 0. For a back camera the display rotation is subtracted: orientation 90 at
            // display 270 gives (90 - 270 + 360) % 360 = 180.
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraCount == 1) {
                cameraRotation = (360 - (camInfo.orientation + degrees) % 360) % 360;
            } else {
                cameraRotation = (camInfo.orientation - degrees + 360) % 360;
            }

            previewRotation = cameraRotation;
            // Stored on a static config shared through FrameData, so any code reading that config
            // sees this rotation, not only this controller.
            FrameData.sImageConfigForVerify.setPreRotationDegree(previewRotation);
            LogUtil.i(logTag, "Camera Rotation: " + previewRotation + " & info.facing: " + camInfo.facing);
        }

        frameCount++;
        // Frames 1 to 9 are dropped and frame 10 is the first analysed. Dropped frames still
        // count, and the rotation above is already computed on frame 1.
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
                    // The returned boolean is only logged. A detection exception is caught, so one
                    // bad frame does not stop later frames.
                    isFaceActionsSuccessful = prestartValidator.doDetection(data,
                            frameSize.width, frameSize.height);
                } catch (Exception e) {
                    LogUtil.e(logTag, "[\u9884\u68c0\u6a21\u5757] \u65e0\u6cd5\u5904\u7406\u5f53\u524d\u5e27...", e);
                }
                break;
            default:
                break;
        }

        LogUtil.i(logTag, "[END] onPreviewFrame, \u5f53\u524d\u5e27\u5904\u7406\u662f\u5426\u5904\u7406\u6210\u529f: " + isFaceActionsSuccessful);
    }
}
