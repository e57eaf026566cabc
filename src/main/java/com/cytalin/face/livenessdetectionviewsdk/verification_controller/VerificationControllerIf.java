package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;

/**
 * 实现VerificationControllerIf的模块给上层调用方的编程接口
 */
public interface VerificationControllerIf
        //Camera回调
        extends CameraManager.CameraPreviewDataCallback {
    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////
    // 获取当前算法模块的标识
    int getCurrentStep();

    // 转移到下一步。
    void nextVerificationStep();

    // 析构函数
    void uninit();

    // 获取画面数据集合
    LivenessDetectionFrames getLivenessDetectionPackage();

    // 手动进入活体检测。只有当预检测模块通过时，模块才进入活体检测模块。
    void enterLivenessDetection();

    /**
     * 设置人脸框，表示希望在该位置显示人脸框
     *
     * @param xPercent x比例
     * @param yPercent y比例
     * @param widthPercent 宽度比例
     * @param heightPercent 高度比例
     */
    boolean SetFaceLocation(float xPercent, float yPercent, float widthPercent, float heightPercent);
}
