/*
 * Robolectric tests of the controllers, with the main looper as their handler. Each test builds a
 * controller whose Recorder turns every callback into a name in events, waits for initSucc, then
 * feeds synthetic NV21 frames and idles the looper until the expected event is recorded or 20 s
 * pass. The tests check the step order of the prestart flow, that the flow without prestart
 * reports no prestart frames, that uninit during initialization leaves no init or worker thread
 * and no uncaught exception, and that face capture reaches STEP_FINISH after prestart success.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.FaceCaptureViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.PackageNameManager;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {
    /**
     * Recorder fills this and the wait loops read it; names are matched exactly, so "initFail"
     * also carries the exception text.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private Handler handler;
    private CameraManager.CameraProxy camera;
    /**
     * Kept so tearDown can uninit whatever a test built through create().
     */
    private VerificationControllerIf controller;
    /**
     * Goes up with every fed frame; its parity picks the block position in moving frames.
     */
    private int frameNo;

    @Before
    public void setUp() throws Exception {
        PackageNameManager.setPackageName("com.cytalin.test");
        ApplicationParameters.STORAGE_PATH = Files.createTempDirectory("ctl").toString();
        // Reset so each test starts without the verify setting an earlier test built.
        FrameData.sImageConfigForVerify = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper());
        camera = new CameraManager.CameraProxy(Camera.open());
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.uninit();
    }

    /** 640x480 NV21: grey background and a bright block at x, moved when moving is set. */
    private byte[] frame(boolean moving) {
        // A 640x480 NV21 frame is 460800 bytes; every byte, chroma included, starts at the neutral
        // 128.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Moving frames put the block at x=100 on even frameNo and at x=350 on odd; still frames
        // keep it at 240, centred since 240+160/2=320.
        int x = moving ? 100 + (frameNo % 2) * 250 : 240;
        // Only luma rows 160 to 319 are raised to 230, which makes a 160x160 block; chroma stays
        // neutral.
        for (int y = 160; y < 320; y++)
            Arrays.fill(nv21, y * 640 + x, y * 640 + x + 160, (byte) 230);
        return nv21;
    }

    private void feedUntil(CameraManager.CameraPreviewDataCallback target, boolean moving,
            BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            target.onPreviewFrame(frame(moving), camera, frameNo++);
            // The sleep gives the worker thread time to process; idleFor then moves the looper
            // clock on 40 ms so posted and delayed callbacks run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // Checked again after the loop so a timeout fails and shows the events seen so far.
        assertTrue("timed out waiting, events: " + events, done.getAsBoolean());
    }

    private void waitFor(String event) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!events.contains(event) && System.nanoTime() < deadline) {
            Thread.sleep(20);
            // idle runs only what is due now, without moving the clock on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    private VerificationControllerIf create(VerificationControllerFactory.VCType type) throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_1_ACTION_ALL_PASS);
        controller = VerificationControllerFactory.createVerificationController(type, new Recorder(),
                null, config, activity, handler);
        // Every test that uses create starts only after initialization reported success.
        waitFor("initSucc");
        return controller;
    }

    @Test
    public void verificationWithPrestartPassesPrestartThenLiveness() throws Exception {
        VerificationControllerIf vc = create(VerificationControllerFactory.VCType.WITH_PRESTART);
        // Called while still ready to show it has no effect: the step stays STEP_READY.
        vc.enterLivenessDetection();
        assertEquals(VerificationController.STEP_READY, vc.getCurrentStep());
        vc.nextVerificationStep();
        feedUntil(vc, false, () -> events.contains("prestartSuccess"));
        assertTrue(events.contains("prestartFrame"));
        // After prestart success the test, acting as host, enters liveness itself.
        vc.enterLivenessDetection();
        assertEquals(VerificationController.STEP_LIVENESS, vc.getCurrentStep());
        // Liveness is fed moving frames; prestart above got still ones.
        feedUntil(vc, true, () -> events.contains("livenessSuccess"));
        assertTrue(events.contains("frame") && events.contains("actionChanged"));
        assertTrue(vc.getLivenessDetectionPackage().verificationData.length > 0);
    }

    @Test
    public void verificationWithoutPrestartGoesStraightToLiveness() throws Exception {
        VerificationControllerIf vc = create(VerificationControllerFactory.VCType.WITHOUT_PRESTART);
        vc.nextVerificationStep();
        assertEquals(VerificationController.STEP_LIVENESS, vc.getCurrentStep());
        feedUntil(vc, true, () -> events.contains("livenessSuccess"));
        // The flow passes through STEP_PRESTART, yet no prestart frame callback is ever posted.
        assertTrue(!events.contains("prestartFrame"));
        assertTrue(vc.getLivenessDetectionPackage().verificationData.length > 0);
    }

    private static long alive(String threadName) {
        // Counts the live threads that carry the given name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(threadName)).count();
    }

    @Test
    public void uninitDuringInitializationReleasesWhatItBuilds() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads land here instead of being lost, so the test can
        // assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            VerificationControllerFactory.createVerificationController(VerificationControllerFactory.VCType.WITH_PRESTART,
                    new Recorder(), null, new LivenessDetectorConfig(), activity, handler).uninit();
            // The cast picks the ImageProcessParameter constructor for the null argument.
            new FaceCaptureController(new Recorder(), (ImageProcessParameter) null, activity, handler).uninit();
            long deadline = System.nanoTime() + 5_000_000_000L;
            // Waits up to 5 s for the init and worker threads to end.
            while (alive("InitControllerThread") + alive("LivenessWorker") > 0 && System.nanoTime() < deadline)
                Thread.sleep(20);
        } finally {
            // Restored in finally so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        assertEquals("[]", crashes.toString());
        assertEquals(0, alive("InitControllerThread") + alive("LivenessWorker"));
    }

    @Test
    public void faceCaptureReportsPrestartSuccessAndFinishes() throws Exception {
        FaceCaptureController fc = new FaceCaptureController(new Recorder(), (ImageProcessParameter) null, activity, handler);
        waitFor("initSucc");
        fc.nextVerificationStep();
        feedUntil(fc, false, () -> events.contains("prestartSuccess"));
        // Face capture ends its flow once prestart succeeds; it has no liveness step.
        assertEquals(FaceCaptureController.STEP_FINISH, fc.getCurrentStep());
        fc.uninit();
    }

    /**
     * One recorder serves both controller kinds; methods that the two interfaces share are
     * implemented once.
     */
    private class Recorder implements ViewUpdateEventHandlerIf, FaceCaptureViewUpdateEventHandlerIf {
        public void onInitializeSucc() { events.add("initSucc"); }
        public void onInitializeFail(Exception e) { events.add("initFail " + e); }
        public void onPrestartFrameDetected(PrestartDetectionFrame f, int r, CytalinFaceInfo i,
                ArrayList<Integer> c) { events.add("prestartFrame"); }
        public void onPrestartSuccess(LivenessDetectionFrames f, CytalinFaceInfo i) { events.add("prestartSuccess"); }
        public void onPrestartFail(int result) { events.add("prestartFail"); }
        public void onLivenessSuccess(LivenessDetectionFrames f, CytalinFaceInfo i) { events.add("livenessSuccess"); }
        public void onLivenessFail(int result, LivenessDetectionFrames f) { events.add("livenessFail"); }
        public void onActionChanged(int a, int b, int c, int d, CytalinFaceInfo i) { events.add("actionChanged"); }
        public void onFrameDetected(int a, int b, int c, int d, CytalinFaceInfo i, ArrayList<Integer> e) {
            events.add("frame");
        }
    }
}
