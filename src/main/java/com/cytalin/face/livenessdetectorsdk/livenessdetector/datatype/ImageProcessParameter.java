/*
 * Holds checked settings for preparing a camera frame: whether to flip it, what fraction of the
 * width to crop, a vertical offset, and a rotation in degrees. The constructor rejects
 * out-of-range values, and only logs a warning, without failing, when the offset would push the
 * face box outside the image.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.libcommon.utility.LogUtil;

public class ImageProcessParameter {
    private boolean shouldFlip;
    private float cropWidthPercent;
    private float verticalOffsetPercent;
    private int preRotationDegree;

    public boolean isShouldFlip() {
        return shouldFlip;
    }

    public float getCropWidthPercent() {
        return cropWidthPercent;
    }

    public float getVerticalOffsetPercent() {
        return verticalOffsetPercent;
    }

    public int getPreRotationDegree() {
        return preRotationDegree;
    }

    public ImageProcessParameter(boolean shouldFlip, float cropWidthPercent, float verticalOffsetPercent,
                                 int preRotationDegree)throws IllegalArgumentException{
        // Accepted ranges as coded: cropWidthPercent in (0, 1], verticalOffsetPercent in [0, 1),
        // and a rotation of 0, 90, 180 or 270.
        if (cropWidthPercent <= 0 || cropWidthPercent > 1) {
            throw new IllegalArgumentException("cropWidthPercent应当在[0,1)区间");
        }
        if (verticalOffsetPercent < 0 || verticalOffsetPercent >= 1) {
            throw new IllegalArgumentException("verticalOffsetPercent应当在(0,1]区间");
        }
        if (preRotationDegree != 0
                && preRotationDegree != 90
                && preRotationDegree != 180
                && preRotationDegree != 270) {
            throw new IllegalArgumentException("preRotationDegree 应当是 0 90 180 270");
        }

        // 垂直偏移过大时人脸框会超出图片范围
        float margin_top = (1 - cropWidthPercent) / 2;
        // Example: crop 0.6 gives margin_top 0.2; offset 0.5 gives margin_bottom -0.3, and since
        // 0.2 < 0.3 the warning is logged, while offset 0.3 gives -0.1 and no warning.
        float margin_bottom = margin_top - verticalOffsetPercent;
        if(margin_top < Math.abs(margin_bottom))
            LogUtil.w("ImageProcessParameter ", "verticalOffsetPercent太大，人脸框超出图片范围");

        this.shouldFlip = shouldFlip;
        this.cropWidthPercent = cropWidthPercent;
        this.verticalOffsetPercent = verticalOffsetPercent;
        this.preRotationDegree = preRotationDegree;
    }
}
