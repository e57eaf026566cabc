/*
 * Drives the liveness detector end to end under Robolectric by feeding synthetic 640x480 NV21
 * frames and checking the callbacks, the verification data and the debug files it writes. Each
 * test builds a config in setUp, may adjust it, and calls init. It then loops through feedUntil,
 * which pushes a frame, sleeps and idles the main looper so that callbacks posted through the
 * main-looper Handler reach the Recorder. The Recorder appends one event name per callback and
 * collects in-action error codes, and the tests assert on those two lists. tearDown switches debug
 * mode off and uninitialises whatever is left running.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ErrorCodeOfInAction;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.PackageNameManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivenessDetectorTest {
    /**
     * Callback names in arrival order, filled by Recorder; JUnit makes a new instance per test, so
     * each test starts with empty lists and a fresh detector.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Integer> errorCodes = new ArrayList<>();
    private final LivenessDetector detector = new LivenessDetector();
    private LivenessDetectorConfig config;
    /**
     * Count of frames fed so far; frame() uses it to place the moving block, and tests use it as a
     * stop condition.
     */
    private int frameNo;

    @Before
    public void setUp() throws Exception {
        PackageNameManager.setPackageName("com.cytalin.test");
        ApplicationParameters.STORAGE_PATH = Files.createTempDirectory("ld").toString();
        // Cleared because the first frame after init fills this static conf with the frame size,
        // and a value left from an earlier test would carry over.
        FrameData.sImageConfigForVerify = null;
        config = new LivenessDetectorConfig();
        // Checked against the end of the verification data in the moving-face test.
        config.setUserDefinedContent("user-42");
    }

    @After
    public void tearDown() {
        detector.setDebugMode(false);
        try {
            // Several tests have already called uninit, and the misuse test may end in any state,
            // so any exception here is ignored.
            detector.uninit();
        } catch (Exception notInitialized) {
        }
    }

    private void init() throws Exception {
        // The fourth argument is null; the Recorder serves as both the status listener and the
        // independent listener.
        detector.init(Robolectric.buildActivity(Activity.class).setup().get(),
                new Handler(Looper.getMainLooper()), new Recorder(), null, config);
    }

    /** 640x480 NV21 of the given grey with a brighter block, moved 200 px each frame when moving. */
    private byte[] frame(int grey, boolean moving) {
        // NV21 is a full Y plane of width*height bytes followed by an interleaved chroma plane
        // half that size: 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) grey);
        // 128 is neutral chroma, so apart from brightness the picture is pure grey.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        // When moving, frameNo % 3 cycles 0, 1, 2, giving x = 40, 240, 440; when still, x = 240
        // centres the 160-px block horizontally (240 + 80 = 320).
        int x = moving ? 40 + (frameNo % 3) * 200 : 240;
        for (int y = 160; y < 320; y++)
            Arrays.fill(nv21, y * 640 + x, y * 640 + x + 160, (byte) (grey + 100));
        return nv21;
    }

    private void feedUntil(int grey, boolean moving, BooleanSupplier done) throws Exception {
        // Ten-second cap, so a detector that never reaches the condition fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            detector.doDetection(frame(grey, moving), 640, 480);
            frameNo++;
            Thread.sleep(20);
            // Runs the callbacks queued on the paused main looper, so the lists are updated before
            // the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checks after the loop, so a timeout fails with the events seen so far in the message.
        assertTrue("timed out, events: " + events, done.getAsBoolean());
    }

    @Test
    public void movingFacePassesAllActionsAndSavesDebugFrames() throws Exception {
        config.saveJPEG = config.saveOriginImage = config.saveRgb = true;
        init();
        feedUntil(128, true, () -> events.contains("success"));
        assertTrue(events.contains("frame") && events.contains("independentSuccess"));
        // The first action is announced, then each of the three actions ends passed.
        assertEquals(4, Collections.frequency(events, "actionChanged"));
        byte[] data = detector.getLivenessDetectionFrames().verificationData;
        // The first four bytes, read big-endian, must equal 3 here; bytes 0, 0, 0, 3 give 3.
        assertEquals(3, (data[0] << 24) | (data[1] << 16) | (data[2] << 8) | data[3]);
        // ISO-8859-1 maps each byte to one char, so the tail can be matched against the
        // user-defined content set in setUp.
        assertTrue(new String(data, StandardCharsets.ISO_8859_1).endsWith("user-42"));

        // uninit comes before the walk, so the listing reflects the detector after it has stopped.
        detector.uninit();
        try (Stream<java.nio.file.Path> files = Files.walk(new File(config.sdcardPath, "frames_processed").toPath())) {
            List<String> names = new ArrayList<>();
            files.forEach(f -> names.add(f.getFileName().toString()));
            for (String pattern : new String[]{"\\d+\\.nv21", "\\d+\\.jpg", "\\d+_rgb\\.jpg"})
                assertTrue(names.toString(), names.stream().anyMatch(n -> n.matches(pattern)));
        }
    }

    @Test
    public void debugModeAloneSavesOriginalFrames() throws Exception {
        detector.setDebugMode(true);
        init();
        // Still frames, stopping after five have been fed; only setDebugMode is on, and no save
        // flag is set.
        feedUntil(128, false, () -> frameNo >= 5);
        detector.uninit();
        List<java.nio.file.Path> saved = new ArrayList<>();
        try (Stream<java.nio.file.Path> files = Files.walk(new File(config.sdcardPath, "frames_processed").toPath())) {
            files.filter(Files::isRegularFile).forEach(saved::add);
        }
        assertTrue(!saved.isEmpty());
        for (java.nio.file.Path f : saved)
            assertTrue(f.toString(), f.toString().endsWith(".nv21") && Files.size(f) == 640 * 480 * 3 / 2);
    }

    @Test
    public void stillFaceTimesOutOnceThenRestartedSessionPasses() throws Exception {
        config.timeoutMs = 300;
        // 300 ms passes validate, which refuses 100 ms in the config test.
        config.validate();
        init();
        feedUntil(128, false, () -> events.contains("fail"));
        // Ten more still frames after the failure show that the fail callback is not repeated.
        int until = frameNo + 10;
        feedUntil(128, false, () -> frameNo >= until);
        assertEquals(1, Collections.frequency(events, "fail"));
        // After the timeout, the low byte of the leading four-byte value is expected to be 0,
        // where the passing run expects 3.
        assertEquals(0, detector.getLivenessDetectionFrames().verificationData[3]);

        // Starts a new session on the same initialised detector; the earlier fail must not be
        // reported again.
        detector.restartSession();
        feedUntil(128, true, () -> events.contains("success"));
        assertEquals(1, Collections.frequency(events, "fail"));
    }

    @Test
    public void allowOneFailPresetPassesAfterOneTimedOutAction() throws Exception {
        // This preset runs three actions, needs two passes and allows one fail (3/2/1 in the
        // config test).
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL);
        config.timeoutMs = 300;
        init();
        // Still frames let the first action time out: a second actionChanged marks that it ended,
        // and fail stops the loop early if the whole session ends instead.
        feedUntil(128, false, () -> Collections.frequency(events, "actionChanged") >= 2 || events.contains("fail"));
        // Moving frames must then pass the remaining actions, while the one timeout stays within
        // maxFail 1.
        feedUntil(128, true, () -> events.contains("success") || events.contains("fail"));
        assertTrue(events.toString(), events.contains("success") && !events.contains("fail"));
    }

    @Test
    public void misuseIsRejected() throws Exception {
        // doDetection before init must throw.
        assertThrows(Exception.class, () -> detector.doDetection(frame(128, false), 640, 480));
        init();
        // A second init without uninit must throw.
        assertThrows(Exception.class, this::init);
        detector.doDetection(frame(128, false), 640, 480);
        // The first frame fixed the size at 640x480, so a 1280x720 frame is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> detector.doDetection(new byte[1280 * 720 * 3 / 2], 1280, 720));
    }

    @Test
    public void darkFramesReportTooDark() throws Exception {
        init();
        // Grey 10 with a block of 110 must bring LIGHT_TOO_DARK into the in-action codes.
        feedUntil(10, false, () -> errorCodes.contains(ErrorCodeOfInAction.LIGHT_TOO_DARK));
        assertTrue(!events.contains("success"));
        assertTrue(!new File(config.sdcardPath, "frames_processed").exists());   // debug mode is off
    }

    /**
     * Implements both listener interfaces, so one init call covers the regular and the independent
     * callbacks; each callback only records a name, and onFrameDetected also keeps its codes.
     */
    private class Recorder implements LivenessStatusListenerIf, IIndependentLivenessStatusListener {
        public void onLivenessSuccess(LivenessDetectionFrames frames, CytalinFaceInfo face) { events.add("success"); }
        public void onLivenessSuccess(CytalinFaceInfo face) { events.add("independentSuccess"); }
        public void onLivenessFail(int resultCode, LivenessDetectionFrames frames) { events.add("fail"); }
        public void onActionChanged(int last, int result, int next, int index, CytalinFaceInfo face) { events.add("actionChanged"); }
        public void onFrameDetected(int action, int actionState, int sessionState, int remainingMs,
                CytalinFaceInfo face, ArrayList<Integer> codes) {
            events.add("frame");
            errorCodes.addAll(codes);
        }
    }
}
