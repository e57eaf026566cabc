/*
 * One camera frame on its way from LivenessDetector.doDetection to the worker: the NV21 bytes,
 * when it was taken and its running id. sImageConfigForVerify is the crop and rotation setting
 * that every frame is verified with; LivenessDetector.init builds it and the controllers set its
 * rotation.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.ImageForVerifyConf;

public class FrameData {
    public static ImageForVerifyConf sImageConfigForVerify;

    public byte[] data;             // nv21
    public long capturedTime;
    public int frameId;
}
