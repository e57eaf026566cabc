/*
 * Holds verification frame data that arrives as a Base64 string and is decoded with NO_WRAP into
 * raw bytes at construction.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import android.util.Base64;

public class LivenessDetectionFrames {
    /**
     * 核身视频帧.
     */
    public byte[] verificationData;

    public LivenessDetectionFrames(String verificationData) {
        this.verificationData = Base64.decode(verificationData, Base64.NO_WRAP);
    }
}
