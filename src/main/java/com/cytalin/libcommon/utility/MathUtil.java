/*
 * Computes a greatest common divisor, and uses it to scale a frame size to a multiple of its
 * reduced aspect ratio, with the short side near a target value. scaleToStandard relies on
 * getMaxCommonDivisor.
 */
package com.cytalin.libcommon.utility;

import android.graphics.Point;

/**
 * 数学运算工具类
 *
 */
public class MathUtil {

    /**
     * get the max common divisor
     *
     * @param a the a
     * @param b the b
     * @return max common divisor
     */
    public static int getMaxCommonDivisor(int a, int b) {
        // Euclid's algorithm. For example, with 1920 and 1080 the remainders are 840, 240, 120 and
        // 0, so it returns 120. A zero argument returns 0.
        if (a == 0 || b == 0)
            return 0;
        if (a == b)
            return a;
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        int reminder = 1;
        while (reminder != 0) {
            reminder = max % min;
            max = min;
            min = reminder;
        }
        return max;
    }

    /**
     * scale the frame to standard, the frame pixels will be integer times of the result
     *
     * @param standard standard
     * @param width width
     * @param height height
     * @return point
     */
    public static Point scaleToStandard(int standard, int width, int height) {
        // step 1: calculate the max common divisor
        int divisor = MathUtil.getMaxCommonDivisor(width, height);
        // For example, 1920x1080 with standard 480: the divisor is 120 and the unit short side is
        // 9. i=53 gives 477 (off by 3), and i=54 gives 486, which is farther off and ends the
        // loop. The result is Point(477, 16*53=848); x is always the shorter side.
        int minWidth = Math.min(width, height) / divisor;
        int diff = Integer.MAX_VALUE;
        int currentWidth = 0;
        int nearIndex = 0;
        // step 2: get the nearest scale
        for (int i = 1; i < width; i += 1) {
            currentWidth = i * minWidth;
            if (Math.abs(currentWidth - standard) < diff) {
                diff = Math.abs(currentWidth - standard);
                nearIndex = i;
            }
            if (currentWidth >= standard)
                break;
        }
        // step 3: scale the frame with the divisor and nearIndex
        int targetWidth = Math.min(width, height) / divisor * nearIndex;
        int targetHeight = Math.max(width, height) / divisor * nearIndex;
        return new Point(targetWidth, targetHeight);
    }

}
