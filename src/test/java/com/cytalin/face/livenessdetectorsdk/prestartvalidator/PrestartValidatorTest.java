/*
 * Runs the prestart validator with the face-capture preset on one repeated still frame until it
 * reports success, then checks its accept and refuse cycle. doDetection returns whether the frame
 * was taken: true while the check runs, false once it has succeeded, and true again after uninit
 * and a fresh init. Callbacks arrive through a main-looper Handler, so the loop idles the looper
 * after each frame to deliver them to the listener, which counts frame reports and keeps the
 * captured frames.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.PackageNameManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrestartValidatorTest {
    /**
     * Set by onPrestartSuccess; a non-null value ends the feeding loop.
     */
    private LivenessDetectionFrames captured;
    private int framesReported;

    @Test
    public void stillWellLitFaceIsCapturedAndLaterFramesRefused() throws Exception {
        PackageNameManager.setPackageName("com.cytalin.test");
        ApplicationParameters.STORAGE_PATH = Files.createTempDirectory("ps").toString();
        // Cleared so that the first frame here sets the static conf for the 640x480 size.
        FrameData.sImageConfigForVerify = null;
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        // The capture preset has one fixed action and an Integer.MAX_VALUE ms timeout, so the
        // check cannot time out during the loop.
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
        PrestartValidator validator = new PrestartValidator();
        PrestartEventListenerIf listener = new PrestartEventListenerIf() {
            public void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingMs,
                    CytalinFaceInfo face, ArrayList<Integer> codes) { framesReported++; }
            public void onPrestartSuccess(LivenessDetectionFrames frames, CytalinFaceInfo face) { captured = frames; }
            public void onPrestartFail(int resultCode) { }
        };
        validator.init(Robolectric.buildActivity(Activity.class).setup().get(),
                new Handler(Looper.getMainLooper()), listener, null, config);
        try {
            // Grey 640x480 NV21 frame with a brighter block, the same every time.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            // The whole buffer, chroma included, is 128, and the block covers columns 240 to 399
            // of rows 160 to 319 at 220.
            Arrays.fill(frame, (byte) 128);
            for (int y = 160; y < 320; y++)
                Arrays.fill(frame, y * 640 + 240, y * 640 + 400, (byte) 220);
            // Ten-second cap; the assert after the loop fails the test if no capture happened.
            long deadline = System.currentTimeMillis() + 10000;
            while (captured == null && System.currentTimeMillis() < deadline) {
                assertTrue(validator.doDetection(frame, 640, 480));
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(captured != null && captured.verificationData.length > 0 && framesReported > 0);
            // After success, the validator refuses further frames.
            assertFalse(validator.doDetection(frame, 640, 480));
            validator.uninit();
            validator.init(Robolectric.buildActivity(Activity.class).setup().get(),
                    new Handler(Looper.getMainLooper()), listener, null, config);
            assertTrue(validator.doDetection(frame, 640, 480));   // a new init starts a new check
        } finally {
            // Shuts down whichever init is active, including the second one, even if an assertion
            // failed.
            validator.uninit();
        }
    }
}
