/*
 * Optional success callback that carries no frames. The worker calls it after
 * LivenessStatusListenerIf.onLivenessSuccess when the listener also implements this interface.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;

public interface IIndependentLivenessStatusListener {
    void onLivenessSuccess(CytalinFaceInfo faceInfo);
}
