/*
 * Callbacks through which the detector reports liveness progress: a per-frame face box, face info
 * and result codes, a prompt for the next action with step counts, failure with a result code and
 * the collected frames, and a success callback.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;

import java.util.ArrayList;

/**
 * 活体检测状态的回调函数接口
 *
 */
public interface LivenessStatusListenerIf {
    /**
     * Deprecated but still abstract, so every implementation must still define it.
     */
    @Deprecated
    public abstract void onLivenessSuccess(LivenessDetectionFrames frames, CytalinFaceInfo face);

    /**
     * 检测失败的回调函数
     *
     * @param resultCode 检测结果的 code
     * @param frames     LivenessDetectionFrames 对象
     */
    public abstract void onLivenessFail(int resultCode, LivenessDetectionFrames frames);

    /**
     * 动作改变提示
     *
     * @param actionType 下一个动作的类型
     * @param actionNum  动作参数之一
     * @param currentStep 当前进行到第几个动作
     * @param totalSteps 动作个数
     * @param face       face info
     */
    public abstract void onActionChanged(int actionType, int actionNum, int currentStep, int totalSteps, CytalinFaceInfo face);

    /**
     * 每一帧算法处理结束的回调
     * @param x 人脸左上角x坐标
     * @param y 人脸左上角y坐标
     * @param w 人脸宽
     * @param h 人脸高
     * @param face face info
     * @param frameCode 帧的结果码
     */
    public abstract void onFrameDetected(int x, int y, int w, int h, CytalinFaceInfo face, ArrayList<Integer> frameCode);

}
