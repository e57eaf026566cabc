/*
 * Callbacks a host app implements to follow a FaceCaptureController: initialization and the
 * prestart frames and result. All of them arrive on the controller's handler.
 */
package com.cytalin.face.livenessdetectionviewsdk.event_interface;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

import java.util.ArrayList;

public interface FaceCaptureViewUpdateEventHandlerIf {
    void onInitializeSucc();

    void onInitializeFail(Exception e);

    void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingTimeMillisecond,
            CytalinFaceInfo faceInfo, ArrayList<Integer> errorCodeOfInAction);

    void onPrestartSuccess(LivenessDetectionFrames frames, CytalinFaceInfo faceInfo);

    void onPrestartFail(int result);
}
