/*
 * Verification flow without the prestart stage: from STEP_READY the first nextVerificationStep
 * moves straight to STEP_LIVENESS, passing through STEP_PRESTART so the prestart validator is
 * released as in the full flow. Everything else is VerificationController's.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;

public class VerificationControllerWithoutPrestart extends VerificationController {

    public VerificationControllerWithoutPrestart(ViewUpdateEventHandlerIf eventHandler,
            ImageProcessParameter ipp, LivenessDetectorConfig config, Activity activity, Handler handler) {
        super(eventHandler, ipp, config, activity, handler);
    }

    @Override
    public void nextVerificationStep() {
        if (getCurrentStep() == STEP_READY) {
            super.nextVerificationStep();
        }
        super.nextVerificationStep();
    }
}
