/*
 * Callbacks a host app implements to follow a VerificationController: initialization, the prestart
 * frames and result, and the liveness frames, action changes and result. All of them arrive on the
 * controller's handler.
 */
package com.cytalin.face.livenessdetectionviewsdk.event_interface;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

import java.util.ArrayList;

public interface ViewUpdateEventHandlerIf {
    void onInitializeSucc();

    void onInitializeFail(Exception e);

    void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingTimeMillisecond,
            CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction);

    void onPrestartSuccess(LivenessDetectionFrames frames, CytalinFaceInfo faceInfo);

    void onLivenessSuccess(LivenessDetectionFrames frames, CytalinFaceInfo faceInfo);

    void onLivenessFail(int result, LivenessDetectionFrames frames);

    void onActionChanged(int lastActionType, int lastActionResult, int newActionType,
            int currentActionIndex, CytalinFaceInfo faceInfo);

    void onFrameDetected(int currentActionType, int actionState, int sessionState,
            int remainingTimeoutMilliSecond, CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction);
}
