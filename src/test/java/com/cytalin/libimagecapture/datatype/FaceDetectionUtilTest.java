/*
 * Robolectric tests for FaceDetectionUtil. The first checks that DetectAndroid finds nothing in a
 * uniform grey RGB_565 image. The second checks that DrawAndSave writes exactly one file under
 * ApplicationParameters.STORAGE_PATH, holding a copy with the rectangle's outline in the given
 * colour, and leaves the input bitmap unchanged.
 */
package com.cytalin.libimagecapture.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.cytalin.libcommon.utility.ApplicationParameters;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blankImageHasNoFace() {
        // As the fragment decodes pictures: RGB_565, even sizes.
        Bitmap image = Bitmap.createBitmap(540, 630, Bitmap.Config.RGB_565);
        image.eraseColor(Color.GRAY);
        assertTrue(FaceDetectionUtil.DetectAndroid(image).isEmpty());
    }

    @Test
    public void drawAndSaveOutlinesACopy() throws Exception {
        // Pointing storage at the empty temporary folder makes the saved copy its only file, which
        // the count of one relies on.
        ApplicationParameters.STORAGE_PATH = tmp.getRoot().getPath();
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        FaceDetectionUtil.DrawAndSave(image, new Rect(20, 20, 80, 80), Color.RED);

        File[] saved = tmp.getRoot().listFiles();
        assertEquals(1, saved.length);
        Bitmap copy = BitmapFactory.decodeFile(saved[0].getPath());
        // Point (20, 50) lies on the left edge of Rect(20, 20, 80, 80), so it takes the outline
        // colour.
        assertEquals(Color.RED, copy.getPixel(20, 50));
        // The centre stays white, showing that only the outline is drawn and the rectangle is not
        // filled.
        assertEquals(Color.WHITE, copy.getPixel(50, 50));
        assertEquals(Color.WHITE, image.getPixel(20, 50));  // the input stays untouched
    }
}
