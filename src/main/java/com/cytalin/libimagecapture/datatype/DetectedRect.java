/*
 * Holds one detected region as an Android Rect with a score; a new instance starts with an empty
 * rect.
 */
package com.cytalin.libimagecapture.datatype;

import android.graphics.Rect;

public class DetectedRect {
    public Rect rect;
    public double score;

    public DetectedRect () {
        rect = new Rect();
    }

    @Override
    public String toString(){
        return rect.toString() + "\nScore: " + score;
    }
}
