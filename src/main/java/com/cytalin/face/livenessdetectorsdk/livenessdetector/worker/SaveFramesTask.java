/*
 * Saves one frame for debugging under config.sdcardPath/folder/saveContext (the worker's session
 * folder), named by frame id, as the config asks: the raw NV21 bytes (.nv21, also whenever debug
 * mode sets ApplicationParameters.SAVE_IMAGE), the frame as JPEG (.jpg) and the engine's cropped
 * verify image as JPEG (_rgb.jpg). Failures are only logged.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.worker;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManagerSync;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.ImageUtil;
import com.cytalin.libcommon.utility.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Each instance saves a single frame, holding the session folder name it was given when built, so
 * it can run off the thread that created it.
 */
public class SaveFramesTask implements Runnable {
    private static final String TAG = SaveFramesTask.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    private final SessionManagerSync sessionManager;
    private final LivenessDetectorConfig config;
    private final FrameData frameData;
    private final String folder;
    private final String saveContext;

    public SaveFramesTask(SessionManagerSync sessionManager, LivenessDetectorConfig config,
            FrameData frameData, String folder, String saveContext) {
        this.sessionManager = sessionManager;
        this.config = config;
        this.frameData = frameData;
        this.folder = folder;
        this.saveContext = saveContext;
    }

    @Override
    public void run() {
        // Gives a path such as sdcardPath/folder/session_123, so all frames of one session share a
        // folder.
        File dir = new File(config.sdcardPath + "/" + folder + "/" + saveContext);
        // The mkdirs result is not checked; if it fails, the writes below throw and are logged.
        dir.mkdirs();
        // Read once, so the JPEG size and the verify crop both use the same setting even if the
        // shared field is replaced meanwhile.
        ImageForVerifyConf conf = FrameData.sImageConfigForVerify;
        String name = String.valueOf(frameData.frameId);
        try {
            if (config.saveOriginImage || ApplicationParameters.SAVE_IMAGE)
                Files.write(new File(dir, name + ".nv21").toPath(), frameData.data);
            if (config.saveJPEG)
                Files.write(new File(dir, name + ".jpg").toPath(), ImageUtil.compressNV21ImageToJpeg(frameData.data,
                        conf.getImgWidth(), conf.getImgHeight(), JPEG_QUALITY));
            if (config.saveRgb)
                Files.write(new File(dir, name + "_rgb.jpg").toPath(), ImageUtil.BGR2JPG(
                        sessionManager.getVerifyImage(frameData.data, conf),
                        conf.getTargetWidth(), conf.getTargetHeight(), JPEG_QUALITY));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failure in the native crop or a missing setting
            // only loses this frame's files.
            LogUtil.e(TAG, "Unable to save frame #" + frameData.frameId, e);
        }
    }
}
