/*
 * Example host app: sets the package name and storage path, creates a verification controller
 * through the factory (type from the intent), moves its steps on as a host does, feeds it the NV21
 * frames of an input file as camera preview frames, one every FRAME_INTERVAL_MS, and prints each
 * callback and the final package size. It finishes on the liveness result or at the end of the
 * input.
 */
package com.cytalin.example;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectionviewsdk.verification_controller.VerificationControllerFactory;
import com.cytalin.face.livenessdetectionviewsdk.verification_controller.VerificationControllerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.PackageNameManager;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is also the controller's event handler, so every callback below arrives on the
 * main-looper handler given to the factory, the same handler that runs the frame feeding.
 */
public class ExampleHostActivity extends Activity implements ViewUpdateEventHandlerIf {
    public static final String EXTRA_INPUT = "input";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_STORAGE = "storage";
    /**
     * 40 ms between frames, about 25 frames a second.
     */
    private static final long FRAME_INTERVAL_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VerificationControllerIf controller;
    private CameraManager.CameraProxy camera;
    private DataInputStream input;
    /**
     * One reused read buffer that holds exactly one NV21 frame; onCreate sizes it.
     */
    private byte[] frame;
    /**
     * Number of frames read so far; it is also the frame id passed to the controller, so ids start
     * at 1.
     */
    private int frameCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageNameManager.setPackageName(getPackageName());
        ApplicationParameters.STORAGE_PATH = getIntent().getStringExtra(EXTRA_STORAGE);
        int width = getIntent().getIntExtra(EXTRA_WIDTH, 640);
        int height = getIntent().getIntExtra(EXTRA_HEIGHT, 480);
        // An NV21 frame is a full luma plane plus interleaved chroma at half the luma size, so it
        // takes width*height*3/2 bytes; 640x480 gives 460800.
        frame = new byte[width * height * 3 / 2];
        try {
            input = new DataInputStream(new FileInputStream(getIntent().getStringExtra(EXTRA_INPUT)));
        } catch (IOException e) {
            // Opening the input is required: the IOException is rethrown unchecked, so onCreate
            // ends there and no controller is built.
            throw new IllegalArgumentException("Cannot open the input frames", e);
        }
        Camera device = Camera.open();
        Camera.Parameters parameters = device.getParameters();
        // The preview size is set to the input frame size, so the camera handed to the controller
        // reports the same size as the frames read from the file.
        parameters.setPreviewSize(width, height);
        device.setParameters(parameters);
        camera = new CameraManager.CameraProxy(device);

        LivenessDetectorConfig config = new LivenessDetectorConfig();
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_1_ACTION_ALL_PASS);
        config.setUserDefinedContent("example");
        // valueOf needs the extra to name a VCType constant exactly, otherwise it throws; the null
        // argument is the ImageProcessParameter, and the activity is passed both as event handler
        // and as host activity.
        controller = VerificationControllerFactory.createVerificationController(
                VerificationControllerFactory.VCType.valueOf(getIntent().getStringExtra(EXTRA_TYPE)),
                this, null, config, this, handler);
    }

    /**
     * Reads one frame per run and schedules itself again; it is first posted from
     * onInitializeSucc, so no frame reaches the controller before initialization succeeded.
     */
    private final Runnable feedFrame = new Runnable() {
        @Override
        public void run() {
            try {
                // readFully blocks until the whole buffer is filled; at end of file, including a
                // short last frame, it throws, and that ends the run.
                input.readFully(frame);
            } catch (IOException e) {
                System.out.println("end of input after " + frameCount + " frames");
                finish();
                return;
            }
            frameCount++;
            // A copy is passed because the next run refills the same buffer while the controller
            // may still hold the previous array.
            controller.onPreviewFrame(frame.clone(), camera, frameCount);
            // Rescheduled only after a full read, so the loop stops by itself at end of input.
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    @Override
    protected void onDestroy() {
        // Pending feeding is removed before uninit, so no frame reaches an uninitialized
        // controller.
        handler.removeCallbacks(feedFrame);
        controller.uninit();
        super.onDestroy();
    }

    @Override
    public void onInitializeSucc() {
        System.out.println("onInitializeSucc");
        // Leaves the ready step: with WITH_PRESTART this enters prestart, with WITHOUT_PRESTART it
        // goes on to liveness.
        controller.nextVerificationStep();
        System.out.println("step " + controller.getCurrentStep());
        handler.post(feedFrame);
    }

    @Override
    public void onInitializeFail(Exception e) {
        System.out.println("onInitializeFail " + e);
        finish();
    }

    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingTimeMillisecond,
            CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction) {
        System.out.println("onPrestartFrameDetected errors=" + errorCodeOfInAction);
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames frames, CytalinFaceInfo faceInfo) {
        System.out.println("onPrestartSuccess");
        // Only the prestart flow gets here; the host itself must enter liveness, after which
        // frames are checked for actions.
        controller.enterLivenessDetection();
        System.out.println("step " + controller.getCurrentStep());
    }

    @Override
    public void onLivenessSuccess(LivenessDetectionFrames frames, CytalinFaceInfo faceInfo) {
        // The package is fetched after the session ended; only its byte length is printed.
        System.out.println("onLivenessSuccess package bytes="
                + controller.getLivenessDetectionPackage().verificationData.length);
        // finish only ends the run; feedFrame keeps being posted until onDestroy removes it.
        finish();
    }

    @Override
    public void onLivenessFail(int result, LivenessDetectionFrames frames) {
        System.out.println("onLivenessFail result=" + result + " package bytes="
                + controller.getLivenessDetectionPackage().verificationData.length);
        finish();
    }

    @Override
    public void onActionChanged(int lastActionType, int lastActionResult, int newActionType,
            int currentActionIndex, CytalinFaceInfo faceInfo) {
        System.out.println("onActionChanged last=" + lastActionType + " result=" + lastActionResult
                + " new=" + newActionType + " index=" + currentActionIndex);
    }

    @Override
    public void onFrameDetected(int currentActionType, int actionState, int sessionState,
            int remainingTimeoutMilliSecond, CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction) {
        System.out.println("onFrameDetected action=" + currentActionType + " state=" + actionState
                + " session=" + sessionState + " remaining=" + remainingTimeoutMilliSecond
                + " errors=" + errorCodeOfInAction);
    }
}
