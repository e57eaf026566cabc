/*
 * Callback contract through which a prestart check reports each analysed frame with its remaining
 * time, face data and error codes, and reports success with the collected frames and face data, or
 * failure with a result code.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

import java.util.ArrayList;

public interface PrestartEventListenerIf {

  void onPrestartFrameDetected(
    PrestartDetectionFrame frameData,         // 帧数据
    int remainingTimeoutMilliSecond,          // 剩余超时时间，以毫秒为单位
    CytalinFaceInfo faceInfo,                // 检测到的人脸信息
    ArrayList<Integer> errorCodeOfInAction    // 检测到的错误码
  );


  void onPrestartSuccess(
    LivenessDetectionFrames frames,
    CytalinFaceInfo faceInfo
  );


  void onPrestartFail(int resultCode);
}
