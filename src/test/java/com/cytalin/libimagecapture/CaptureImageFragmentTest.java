/*
 * Robolectric tests that run CaptureImageFragment from shutter press to JPEG. setUp registers a
 * back camera (id 0, orientation 90) and a front camera (id 1, orientation 270) with ShadowCamera.
 * It also writes a 1920x1080 JPEG of a blue circle on white to a temporary file, points the
 * camerasdk.picture system property at that file and builds a resumed Activity. capture() adds the
 * fragment in a given mode and presses the shutter button. It returns the decoded JPEG that the
 * listener received. Each test checks the picture size for its mode and that no face rectangle was
 * reported.
 */
package com.cytalin.libimagecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import com.cytalin.libcommon.utility.PackageNameManager;
import com.cytalin.libimagecapture.datatype.DetectedRect;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/* The host adds the fragment, the user presses the shutter, the listener gets the JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureImageFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private byte[] jpeg;
    private DetectedRect rect;
    /**
     * The listener in capture() sets these three fields, and calls counts its invocations so
     * capture() can require exactly one.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        PackageNameManager.setPackageName("com.cytalin.test");
        // Starts from an empty camera list so that only the two cameras added below exist.
        ShadowCamera.clearCameraInfo();
        // Both sensors sit a quarter turn from a portrait screen, which the expected sizes in the
        // tests assume: the landscape 1920x1080 picture comes back portrait.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The emulated camera gives no picture data: the stand-in camera reads this file.
        Bitmap picture = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // A plain circle with radius 300 at the centre has no face in it, so both tests expect a
        // null rectangle.
        new Canvas(picture).drawCircle(960, 540, 300, paint);
        File file = tmp.newFile("picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Same key as PhotoModule.PICTURE_PROPERTY: when takePicture yields no bytes, the JPEG is
        // read from this file.
        System.setProperty("camerasdk.picture", file.getPath());
        // setup() takes the activity through create, start and resume, so the fragment is added to
        // a live view hierarchy.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so clearing this one keeps it from reaching later tests
        // in the same JVM.
        System.clearProperty("camerasdk.picture");
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private Bitmap capture(int mode) {
        CaptureImageFragment fragment = CaptureImageFragment.newInstance(mode);
        fragment.setArgs(activity, (data, r) -> {
            jpeg = data;
            rect = r;
            calls++;
        });
        // commit() only schedules the transaction, and executePendingTransactions() runs it now so
        // the fragment's views exist before the looper is idled.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();    // lays the views out
        // A touch on the preview reaches the fragment, which asks the camera to focus.
        assertSame(fragment, shadowOf(activity.<android.view.View>findViewById(R.id.cytalin_face_cameraPreviewView)).getOnTouchListener());
        activity.findViewById(R.id.cytalin_face_takePictureButton).performClick();
        // Runs whatever work the click posted to the main thread, so the listener has run before
        // the call count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls);
        // The assertion above has already guaranteed that jpeg is set; decodeByteArray returns the
        // picture as a Bitmap so the tests can read its size.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void idCardPictureIsCroppedToTheOutline() {
        Bitmap image = capture(CaptureImageFragment.CAPTURE_MODE_IDCARD_FRONT);
        // The 280x180 px outline over the 480x640 preview frame, a quarter turn from the picture:
        // 1920 * 180 / 640 = 540 by 1080 * 280 / 480 = 630.
        assertEquals(540, image.getWidth());
        assertEquals(630, image.getHeight());
        assertNull(rect);   // a circle is no face
    }

    @Test
    public void selfieIsTurnedUpright() {
        Bitmap image = capture(CaptureImageFragment.CAPTURE_MODE_SELFIE);
        // In selfie mode the fragment puts an image on the face skeleton view.
        assertNotNull(((ImageView) activity.findViewById(R.id.cytalin_face_faceSkeletonImageView)).getDrawable());
        // The 1920x1080 picture comes back 1080x1920, turned upright and not cropped.
        assertEquals(1080, image.getWidth());
        assertEquals(1920, image.getHeight());
        assertNull(rect);
    }
}
