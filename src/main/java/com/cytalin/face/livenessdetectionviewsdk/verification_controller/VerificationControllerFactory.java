/*
 * Builds a VerificationControllerIf for the requested type and passes the same event handler,
 * image parameters, config, activity and handler to the chosen class. WITH_PRESTART yields a
 * VerificationController, whose constructor returns before its background initialization has
 * finished.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.libcommon.utility.LogUtil;

/**
 * 构造VerificationControllerIf的工厂类，根据类型构造VerificationController
 */
public class VerificationControllerFactory {
    // 定义工厂类创建的产品种类
    public enum VCType {
        /**
         * 带预检模块的VerificationController
         */
        WITH_PRESTART,
        /**
         * 不带预检模块的VerificationController
         */
        WITHOUT_PRESTART
    }

    // 按类型创建VerificationController
    public static VerificationControllerIf createVerificationController(VCType type,
            ViewUpdateEventHandlerIf eventHandler, ImageProcessParameter ipp, LivenessDetectorConfig config,
            Activity activity, Handler handler) {
        // A null type throws NullPointerException at this switch. The default branch, which
        // returns null, is reached only by a value other than the two listed.
        switch (type) {
            case WITH_PRESTART:
                LogUtil.e("Factory", "createVerificationController,WITH_PRESTART");
                return new VerificationController(eventHandler, ipp, config, activity, handler);
            case WITHOUT_PRESTART:
                LogUtil.e("Factory", "createVerificationController,WITHOUT_PRESTART");
                // This constructor takes the same arguments as the WITH_PRESTART branch, so
                // callers can switch type without changing what they pass.
                return new VerificationControllerWithoutPrestart(eventHandler, ipp, config, activity,
                        handler);
            default:
                return null;
        }
    }
}
