/*
 * Plain holder for four facial landmark points, each a pair of doubles: left eye, right eye, mouth
 * centre and chin.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import android.util.Pair;

/**
 * 人脸关键点坐标信息数据结构: 左眼，右眼，嘴巴中心，下巴
 */
public class CytalinFaceInfo {
    public Pair<Double, Double> leftEye;
    public Pair<Double, Double> rightEye;
    public Pair<Double, Double> mouthCenter;
    public Pair<Double, Double> chin;
}
