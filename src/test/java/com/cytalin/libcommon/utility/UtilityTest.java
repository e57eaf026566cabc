/*
 * Checks the libcommon helpers the SDK jobs rest on: image conversions, frame-size maths, time
 * helpers, the debug metric map, model unpacking with the file helpers, and log-level filtering.
 */
package com.cytalin.libcommon.utility;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes JPEG bytes back to a Bitmap, which works here because the class runs with native
     * graphics.
     */
    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * JPEG is lossy, so a channel value may differ by up to 8.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 8);
    }

    @Test
    public void imageConversions() {
        // NV21 helpers are not covered: Robolectric has no YuvImage encoder (compressToJpeg writes nothing).
        // Packed B,G,R bytes: pure blue must stay blue.
        byte[] bgr = new byte[4 * 2 * 3];
        // 4x2 pixels of 3 bytes each; setting every third byte from index 0 makes the first byte
        // of each pixel, blue in B,G,R order, 255.
        for (int i = 0; i < bgr.length; i += 3)
            bgr[i] = (byte) 255;
        Bitmap blue = decode(ImageUtil.BGR2JPG(bgr, 4, 2, 95));
        assertEquals(4, blue.getWidth());
        int px = blue.getPixel(1, 1);
        assertNear(0, Color.red(px));
        assertNear(255, Color.blue(px));

        Bitmap wide = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // Rotating by 270 swaps width and height, so 64x48 becomes 48x64.
        Bitmap turned = ImageUtil.getRotateBitmap(wide, 270);
        assertEquals(48, turned.getWidth());
        assertEquals(64, turned.getHeight());
        Bitmap sub = ImageUtil.getSubBitmap(wide, 100, 20);   // width clamped to the image
        assertEquals(64, sub.getWidth());
        assertEquals(20, sub.getHeight());
        assertEquals(48, decode(ImageUtil.convertBitmapToJPEGByteArray(wide, 80)).getHeight());
        // The arguments are the sub bitmap's 20 rows and then its 64 columns, with one grey byte
        // per pixel: 1280 bytes.
        byte[] grey = ImageUtil.toGreyScale(ImageUtil.getPixels(sub), 20, 64);
        assertEquals(64 * 20, grey.length);
        // The image is pure red, and 76 matches 255 times the 0.299 red weight, truncated.
        assertEquals(76, grey[5] & 0xFF);
        // A zero size argument yields null instead of a JPEG.
        assertNull(ImageUtil.convertARGBDataToJpegByteArray(new int[4], 0, 2, 80));

        BitmapFactory.Options big = new BitmapFactory.Options();
        big.outWidth = 4000;
        big.outHeight = 3000;
        // Going from 4000x3000 down to 1000x750 needs a factor of 4, while asking for the full
        // size gives 1.
        assertEquals(4, ImageUtil.calculateInSampleSize(big, 1000, 750));
        assertEquals(1, ImageUtil.calculateInSampleSize(big, 4000, 3000));
    }

    @Test
    public void frameSizeMaths() {
        // 1920 = 120 * 16 and 1080 = 120 * 9; a zero argument is expected to give 0.
        assertEquals(120, MathUtil.getMaxCommonDivisor(1920, 1080));
        assertEquals(1, MathUtil.getMaxCommonDivisor(7, 12));
        assertEquals(0, MathUtil.getMaxCommonDivisor(0, 5));
        // The expected points fit the reduced 16:9 ratio scaled to stay within 480 on the short
        // side: floor(480 / 9) = 53, so 53 * 9 = 477 and 53 * 16 = 848. x is the short side in
        // either orientation, and 640x480 (4:3) gives 100 * 3 = 300 and 100 * 4 = 400.
        assertEquals(new Point(477, 848), MathUtil.scaleToStandard(480, 1920, 1080));
        assertEquals(new Point(477, 848), MathUtil.scaleToStandard(480, 1080, 1920));
        assertEquals(new Point(300, 400), MathUtil.scaleToStandard(300, 640, 480));
    }

    @Test
    public void timeHelpersAndStopWatch() throws InterruptedException {
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.FEBRUARY, 9, 7, 5, 3);
        // The short form is year, month, day, an underscore, then hours, minutes and seconds, each
        // zero-padded.
        assertEquals("20240209_070503", TimeUtil.GetShortStringFromLong(cal.getTimeInMillis()));
        assertEquals("2024-02-09 07:05", TimeUtil.formatDateToString(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm"));
        // A leap day is accepted only in a leap year, and month 13 is refused.
        assertTrue(TimeUtil.IsDateValid("2024-02-29"));
        assertFalse(TimeUtil.IsDateValid("2023-02-29"));
        assertFalse(TimeUtil.IsDateValid("2023-13-01"));

        StopWatch watch = new StopWatch();
        watch.start("job");
        Thread.sleep(30);
        // Elapsed time reads 0 while the watch is still running; it is set by stop.
        assertEquals(0L, (long) watch.getElapsedMillisec("job"));
        watch.stop("job");
        assertTrue(watch.getElapsedMillisec("job") >= 30);
        try {
            // A name cannot be started again, even after it was stopped.
            watch.start("job");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Stopping a name that was never started throws.
            watch.stop("other");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void metricAccumulatesAndSorts() {
        Metric.reset();
        Metric.insert("d", "b", "1.5");
        // insert stores a string and addAsDouble adds to its numeric value: 1.5 + 2 = 3.5.
        Metric.addAsDouble("d", "b", 2);
        Metric.insert("d", "a", "abc");
        // The non-numeric value ends as 2.0, as if it counted as zero, and c, which had no entry,
        // ends as 1.0.
        Metric.addAsDouble("d", "a", 2);
        Metric.addAsDouble("d", "c", 1);
        // Entries come out sorted by key, as "key : value" lines.
        assertEquals("a : 2.0\nb : 3.5\nc : 1.0\n", Metric.getDomainInfo("d"));
        Metric.reset();
        assertEquals("", Metric.getDomainInfo("d"));
    }

    @Test
    public void modelZipIsCopiedExtractedAndCleaned() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("model/"));
            zip.putNextEntry(new ZipEntry("model/top.bin"));
            zip.write("top".getBytes(StandardCharsets.UTF_8));
            // Extraction has to create deep/er itself before it can write leaf.txt.
            zip.putNextEntry(new ZipEntry("model/deep/er/leaf.txt"));   // no folder entries
            zip.write("leaf".getBytes(StandardCharsets.UTF_8));
        }
        File zipFile = tmp.newFile("model.zip");
        FileUtil.copy(new ByteArrayInputStream(bytes.toByteArray()), new FileOutputStream(zipFile));
        // out/a does not exist before extraction.
        File out = new File(tmp.getRoot(), "out/a");
        ZipUtil.extractFolder(zipFile.getPath(), out.getPath());
        assertEquals("top", new String(Files.readAllBytes(new File(out, "model/top.bin").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("leaf", new String(Files.readAllBytes(new File(out, "model/deep/er/leaf.txt").toPath()),
                StandardCharsets.UTF_8));

        // cleanDirectory empties the folder but keeps it, and given a plain file it throws
        // IOException.
        FileUtil.cleanDirectory(out);
        assertTrue(out.isDirectory());
        assertEquals(0, out.list().length);
        try {
            FileUtil.cleanDirectory(zipFile);
            fail();
        } catch (IOException expected) {
        }

        ApplicationParameters.STORAGE_PATH = tmp.getRoot().getPath();
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        // saveBitmap writes into ApplicationParameters.STORAGE_PATH and returns the file's path,
        // which is decoded to check the 6-pixel width.
        File saved = new File(FileUtil.saveBitmap(bitmap));
        assertEquals(tmp.getRoot(), saved.getParentFile());
        assertEquals(6, decode(Files.readAllBytes(saved.toPath())).getWidth());
    }

    @Test
    public void logLevelFiltersMessages() {
        String tag = "UtilityTest";
        // The expected output assumes the level at this point filters debug and info, so d1 and i1
        // are dropped while w1 and e1 are logged.
        LogUtil.d(tag, "d1");
        LogUtil.i(tag, "i1");
        LogUtil.w(tag, "w1");
        LogUtil.e(tag, "e1", new RuntimeException());
        LogUtil.MIN_LOG_LEVEL = LogUtil.DEBUG;
        // Lowered only for d2, then restored to WARN in finally so that later tests see the same
        // filtering.
        try {
            LogUtil.d(tag, "d2");
        } finally {
            LogUtil.MIN_LOG_LEVEL = LogUtil.WARN;
        }
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            seen.append(item.msg).append(' ');
        // Only messages at or above the level active when each one was logged appear, in order.
        assertEquals("w1 e1 d2 ", seen.toString());
    }
}
