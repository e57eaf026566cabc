/*
 * Checks the image-for-verify conf that the first frame after init stores in the static
 * FrameData.sImageConfigForVerify. For each case, a fresh detector is initialised with an
 * ImageProcessParameter that carries the flip flag, the two percentages and the case's rotation,
 * and then one all-zero frame of the case's size is fed. The stored conf must echo the frame size
 * and those parameters and hold the expected target size.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.PackageNameManager;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageForVerifyConfTargetsTest {
    /** Frame size, rotation, then the expected target width and height. */
    private static final int[][] CASES = {
            {1280, 720, 90, 360, 640}, {1280, 720, 0, 640, 360},
            {640, 480, 90, 300, 400}, {640, 480, 0, 400, 300},
            {800, 480, 90, 300, 500}, {800, 480, 0, 500, 300}};

    @Test
    public void firstFrameSetsSizeAndTargetByAspectAndRotation() throws Exception {
        PackageNameManager.setPackageName("com.cytalin.test");
        ApplicationParameters.STORAGE_PATH = Files.createTempDirectory("conf").toString();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row's 90-degree target is its 0-degree target with width and height swapped:
        // 800x480 gives 500x300 unrotated and 300x500 at 90. The unrotated targets keep the
        // frame's aspect: 1280x720 gives 640x360 and 640x480 gives 400x300.
        for (int[] c : CASES) {
            // Reset before each case, because the conf is static and set from the first frame;
            // otherwise the previous case's conf would be checked.
            FrameData.sImageConfigForVerify = null;
            LivenessDetector detector = new LivenessDetector();
            // The config is null here, and the parameter's four values are read back below as
            // flip, horizontal percent, vertical offset and rotation.
            detector.init(activity, new Handler(Looper.getMainLooper()), new Listener(),
                    new ImageProcessParameter(true, 0.8f, 0.1f, c[2]), null);
            try {
                // The pixel contents are irrelevant; only the buffer size, width and height feed
                // the conf.
                detector.doDetection(new byte[c[0] * c[1] * 3 / 2], c[0], c[1]);
                ImageForVerifyConf conf = FrameData.sImageConfigForVerify;
                String name = c[0] + "x" + c[1] + "@" + c[2];
                assertEquals(name, c[0], conf.getImgWidth());
                assertEquals(name, c[1], conf.getImgHeight());
                assertEquals(name, c[3], conf.getTargetWidth());
                assertEquals(name, c[4], conf.getTargetHeight());
                assertEquals(name, c[2], conf.getPreRotationDegree());
                assertEquals(name, 0.8f, conf.getHorizontalPercent(), 0);
                assertEquals(name, 0.1f, conf.getVerticalOffset(), 0);
                assertEquals(name, true, conf.getShouldFlip());
            } finally {
                // uninit runs in finally, so a failed assertion still stops this detector before
                // the next case.
                detector.uninit();
            }
        }
    }

    private static class Listener implements LivenessStatusListenerIf {
        public void onLivenessSuccess(LivenessDetectionFrames frames, CytalinFaceInfo face) { }
        public void onLivenessFail(int resultCode, LivenessDetectionFrames frames) { }
        public void onActionChanged(int a, int b, int c, int d, CytalinFaceInfo face) { }
        public void onFrameDetected(int a, int b, int c, int d, CytalinFaceInfo face, ArrayList<Integer> e) { }
    }
}
