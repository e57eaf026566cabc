/*
 * Finds at most one face in a bitmap with Android's FaceDetector, turns it into a square box, and
 * draws outlined boxes onto bitmaps. DetectAndroid returns an empty list when no face is found.
 * The drawing helpers paint straight onto the given bitmap through a Canvas, so that bitmap must
 * be mutable. DrawAndSave instead draws on a mutable copy and passes that copy to
 * FileUtil.saveBitmap, leaving the input unchanged.
 */
package com.cytalin.libimagecapture.datatype;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.cytalin.libcommon.utility.FileUtil;
import com.cytalin.libcommon.utility.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectionUtil {

    private static final String TAG = FaceDetectionUtil.class.getSimpleName();

    public static List<DetectedRect> DetectAndroid(Bitmap img){
        // Only one face is requested, so both the array and the returned list hold at most one
        // entry.
        final int MAX_FACES = 1;
        List<DetectedRect> faces = new ArrayList<DetectedRect>();
        FaceDetector.Face myFace[] = new FaceDetector.Face[MAX_FACES];

        LogUtil.i(TAG, "Android detector detecting face on image(" + img.getWidth() + "x" + img.getHeight() + ")" + ", max faces: " + MAX_FACES);
        FaceDetector faceDetector = new FaceDetector(img.getWidth(), img.getHeight(), MAX_FACES);
        LogUtil.i(TAG, "Android detector created... ");
        int faceNum = faceDetector.findFaces(img, myFace);
        LogUtil.i(TAG, "Android detector find " + faceNum + " faces...");

        for (int i = 0; i < faceNum; ++i){
            final FaceDetector.Face face = myFace[i];

            final PointF myMidPoint = new PointF();
            face.getMidPoint(myMidPoint);

            final float eye = face.eyesDistance();
            final float rectsize = 1.25f;

            // Square box around the eye midpoint, sized by eye distance and shifted down by half of it
            DetectedRect detectedRect = new DetectedRect();
            // Example: with midpoint (100,100) and eye distance 40, the half-size is 50 and the
            // shift is 20, giving left 50, top 70, right 150 and bottom 170. That is a 100x100
            // box, and the int casts truncate any fractions.
            detectedRect.rect = new Rect((int)(myMidPoint.x-eye*rectsize),
                                            (int)(myMidPoint.y-eye*rectsize+eye*0.5),
                                            (int)(myMidPoint.x+eye*rectsize),
                                            (int)(myMidPoint.y+eye*rectsize+eye*0.5));

            // The 0.4 confidence test is only logged; every face that is found is added anyway.
            LogUtil.d(TAG, "Face " + i + ": Rect(" + detectedRect.rect.left + ", " + detectedRect.rect.top + " - " + detectedRect.rect.width() + ", " + detectedRect.rect.height() + ") "
                    + face.confidence() + "(" + (face.confidence() > 0.4f) + ")");

            faces.add(detectedRect);
        }

        return faces;
    }

    public static void DrawRectsOnBitmap(Bitmap img, List<Rect> rects){
        final int myColors[] = new int[]{Color.BLUE, Color.CYAN, Color.RED, Color.YELLOW, Color.GREEN, Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.MAGENTA, Color.TRANSPARENT, Color.WHITE};

        final int rectNum = rects.size();

        Canvas canvas = new Canvas(img);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        for (int i = 0; i < rectNum; ++ i){

            // Colours cycle by index modulo 12, so a 13th rect reuses blue. Index 10 is
            // TRANSPARENT and leaves no visible outline.
            paint.setColor(myColors[i%myColors.length]);
            canvas.drawRect(rects.get(i), paint);

        }
    }

    public static void DrawRectOnBitmapWithColor(Bitmap img, Rect rect, int color){
        // A null rect draws nothing. When called from DrawAndSave, the unmodified copy is still
        // saved.
        if (rect == null) return ;

        Canvas canvas = new Canvas(img);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(10.0f);

        canvas.drawRect(rect, paint);
    }

    public static void DrawAndSave(Bitmap img, Rect rect, int color){
        // The copy is made mutable so the Canvas can draw on it while the caller's bitmap stays
        // untouched.
        final Bitmap copyCat = img.copy(img.getConfig(), true);
        DrawRectOnBitmapWithColor(copyCat, rect, color);
        FileUtil.saveBitmap(copyCat);
    }

}
