/*
 * Runs a face liveness check over camera frames. init loads a native library, unpacks a model
 * archive from app resources to storage, starts a native session manager with the config text,
 * deletes the unpacked model and starts a worker thread that is given this detector. doDetection
 * fixes the preview size on its first frame, tags each frame with a running id, puts it in a
 * one-slot frame buffer and may queue a save task. The getters expose the handler, listener,
 * buffer, session manager and config. init, uninit, restartSession and doDetection share one lock
 * and a two-value state, and init must come first.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.R;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.worker.LivenessWorker;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.worker.SaveFramesTask;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManagerSync;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.FileUtil;
import com.cytalin.libcommon.utility.LogUtil;
import com.cytalin.libcommon.utility.MathUtil;
import com.cytalin.libcommon.utility.PackageNameManager;
import com.cytalin.libcommon.utility.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LivenessDetector {
    public static final String TAG = LivenessDetector.class.getSimpleName(); // default tag

    // 维护预览条件参数
    private int previewWidth = 0;
    /**
     * 0 by 0 means the preview size is not yet known; the first doDetection sets both, and later
     * frames of any other size are rejected.
     */
    private int previewHeight = 0;

    /**
     * Id given to the next frame; only restartSession resets it to 0.
     */
    private int frameCount;

    /**
     * Guards init, uninit, restartSession and doDetection; the getters, getLivenessDetectionFrames
     * and SetFaceLocation run without it.
     */
    private final Object lock = new Object();
    // 两种状态: 未初始化; 正常工作
    private static final int STATE_NOT_INITED = 1000;
    private static final int STATE_WORKING = 1001;
    private int state = STATE_NOT_INITED;

    private SessionManagerSync sessionManager;          // session 管理器
    private LivenessDetectorConfig config;              // liveness detector config
    private Activity activity;
    private Handler handler;
    private LivenessStatusListenerIf livenessListener;
    private LivenessWorker worker;
    private FrameBuffer frameBuffer;
    private ExecutorService executor;

    /**
     * Copied from the config during init and handed to the worker.
     */
    private String userDefinedContent = "";

    /**
     * 初始化 LivenessDetector
     *
     * @param activity                 Activity 上下文
     * @param handler                  handler
     * @param livenessStatusListener   状态改变监听回调函数
     * @param imageProcessingParameter 一些设置图片的参数, 可以null, 则走缺省参数, 一般不要
     * @param livenessDetectorConfig   LivenessDetector 的配置参数, 可以为null, 则走缺省参数, 一般不要
     * @throws Exception 不能重复初始化
     */
    public void init(final Activity activity,
                     Handler handler,
                     final LivenessStatusListenerIf livenessStatusListener,
                     ImageProcessParameter imageProcessingParameter,
                     LivenessDetectorConfig livenessDetectorConfig)
            throws Exception {
        synchronized (lock) {
            LogUtil.i(TAG, "[BEGIN] LivenessDetector::init");

            // A second init while working throws; uninit must run first.
            if (state == STATE_WORKING) {
                throw new Exception("LivenessDetector 已初始化, 不再进行初始化操作");
            }

            // activity 不能为空
            if (activity == null)
                throw new IllegalArgumentException("Activity不能为空");

            if (handler == null)
                throw new IllegalArgumentException("Handler不能为空");

            if (livenessStatusListener == null)
                throw new IllegalArgumentException("LivenessResultListenerIf不能为空");

            System.loadLibrary("facial_action");

            this.activity = activity;
            this.handler = handler;
            this.livenessListener = livenessStatusListener;

            // frame buffer, 容量为 1
            frameBuffer = new FrameBuffer(ApplicationParameters.FRAME_BUFFER_CAPACITY);

            // ImageProcessingParameter 初始化
            ImageProcessParameter imageParameterInUse;
            if (imageProcessingParameter != null) {
                imageParameterInUse = imageProcessingParameter;
            } else {
                // 取缺省参数
                imageParameterInUse = new ImageProcessParameter(false,
                        1.0F,
                        0.0F,
                        90
                );
            }

            // sImageConfigForVerify is static and is built only while null, so image parameters
            // given to a later init are not applied once it exists. At the first init previewWidth
            // and previewHeight are still 0, and the first doDetection fills in the real size and
            // target crop.
            if (FrameData.sImageConfigForVerify == null) {
                FrameData.sImageConfigForVerify = new ImageForVerifyConf(
                        previewWidth,
                        previewHeight,
                        ApplicationParameters.FACE_IMAGE_CROP_16_9_WIDTH,
                        ApplicationParameters.FACE_IMAGE_CROP_16_9_HEIGHT,
                        imageParameterInUse.getCropWidthPercent(),
                        imageParameterInUse.getVerticalOffsetPercent(),
                        imageParameterInUse.getPreRotationDegree(),
                        ApplicationParameters.HORIZONTAL_WHITE_MARGIN,
                        imageParameterInUse.isShouldFlip()
                        );
            }

            if (livenessDetectorConfig != null) {
                this.config = livenessDetectorConfig;
            } else {
                this.config = new LivenessDetectorConfig();
            }

            // 检查模型
            prepareModel();

            // initialize session manager
            sessionManager = new SessionManagerSync();
            // The session manager gets the config as text and must be created after prepareModel
            // has written the model. A nonzero return throws here, before cleanModel, and state
            // stays not initialized.
            int initRst = sessionManager.initialize(config.toString());
            if (initRst != 0)
                throw new Exception("Can't initialize session manager, rtn: " + initRst);

            // 每次进行初始化之后清除模型
            cleanModel();

            // 保存图片的线程池
            executor = Executors.newFixedThreadPool(ApplicationParameters.SAVE_IMAGE_THREADS);

            //save user defined content
            userDefinedContent = this.config.getUserDefinedContent();
            // initialize worker thread
            worker = new LivenessWorker(this, userDefinedContent);
            // Started only after the buffer, session manager and executor are set.
            worker.start();

            // Set last, so an exception anywhere above leaves the detector not initialized and
            // init may be called again.
            state = STATE_WORKING;
            LogUtil.i(TAG, "[END] LivenessDetector::init");
        }
    }

    /**
     * Shuts down the save pool before checking state, so that step also runs when uninit is called
     * while not initialized. It then interrupts the worker, releases the session, clears the
     * buffer and drops the activity and listener; the handler and config are kept. It returns true
     * or throws.
     */
    public boolean uninit() throws Exception {
        synchronized (lock) {
            if (executor != null) {
                // 关闭线程池
                executor.shutdown();
                // Waits at most 60 seconds for queued save tasks; the result is not checked, so
                // uninit continues either way.
                executor.awaitTermination(60, TimeUnit.SECONDS);
                executor = null;
            }

            if (state == STATE_NOT_INITED) {
                throw new Exception("LivenessDetector 未初始化或已被析构, 无法进行析构");
            }
            if (worker != null) {
                worker.interrupt();
                try {
                    // Waits at most 400 ms; the reference is dropped whether or not the thread has
                    // ended.
                    worker.join(400);
                    LogUtil.i(TAG, "[UNINIT] WorkerThread Ended.");
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "InterruptedException at LivenessDetector::uninit", e);
                }
                worker = null;
            }

            if (sessionManager != null) {
                sessionManager.release();
                sessionManager = null;
            }

            if (frameBuffer != null) {
                // 该清空的都清空，完全由现在的状态进行析构
                frameBuffer.clear();
                frameBuffer = null;
            }

            activity = null;
            livenessListener = null;

            // 状态变化
            state = STATE_NOT_INITED;
            LogUtil.i(TAG, "[END] LivenessDetector::uninit");

        }
        return true;
    }

    // 重启 session 
    public boolean restartSession() throws Exception {

        synchronized (lock) {
            if (state == STATE_NOT_INITED) {
                throw new Exception("LivenessDetector 未初始化或已被析构, 无法进行重启");
            }

            // While working, sessionManager and worker are non-null, because init sets both before
            // setting state. Frame ids restart at 0.
            sessionManager.restart();
            worker.reset();
            frameCount = 0;
        }
        return true;
    }


    /**
     * 每帧检测调用的函数
     *
     * @param data  图片数据, nv21 格式
     * @param width 图片宽度
     * @param height 图片高度
     * @return 始终返回 false
     * @throws Exception 未初始化就调用
     */
    public boolean doDetection(byte[] data, int width, int height) throws Exception {
        synchronized (lock) {
            if (state == STATE_NOT_INITED) {
                throw new Exception("LivenessDetector 未初始化或已被析构, 无法进行检测");
            }

            LogUtil.d(TAG, "[BEGIN] LivenessDetector::doDetection, with width=" + width + ", height=" + height);

            // 初始化一些内部参数
            if (previewWidth == 0 && previewHeight == 0) {
                // 初始化
                previewHeight = height;
                // Both fields at 0 marks the first frame since the detector was constructed. The
                // size is stored before data is checked, so a first call with empty data still
                // fixes the size.
                previewWidth = width;

                FrameData.sImageConfigForVerify.setImgHeight(height);
                FrameData.sImageConfigForVerify.setImgWidth(width);

                // Aspect ratio is tested by cross-multiplication, avoiding division: for 1280x720,
                // 1280*9 = 11520 = 720*16, so it is 16:9. When the pre-rotation is a multiple of
                // 180 (0, 180), the target crop width and height are swapped to the height and
                // width constants.
                if (previewWidth * 9 == previewHeight * 16) {
                    boolean isVertical = 0 == FrameData.sImageConfigForVerify.getPreRotationDegree() % 180;

                    if (isVertical) {
                        FrameData.sImageConfigForVerify.setTargetWidth(ApplicationParameters.FACE_IMAGE_CROP_16_9_HEIGHT);
                        FrameData.sImageConfigForVerify.setTargetHeight(ApplicationParameters.FACE_IMAGE_CROP_16_9_WIDTH);
                    } else {
                        FrameData.sImageConfigForVerify.setTargetWidth(ApplicationParameters.FACE_IMAGE_CROP_16_9_WIDTH);
                        FrameData.sImageConfigForVerify.setTargetHeight(ApplicationParameters.FACE_IMAGE_CROP_16_9_HEIGHT);
                    }
                } else if (previewWidth * 3 == previewHeight * 4) {
                    boolean isVertical = 0 == FrameData.sImageConfigForVerify.getPreRotationDegree() % 180;
                    if (isVertical) {
                        FrameData.sImageConfigForVerify.setTargetWidth(ApplicationParameters.FACE_IMAGE_CROP_4_3_HEIGHT);
                        FrameData.sImageConfigForVerify.setTargetHeight(ApplicationParameters.FACE_IMAGE_CROP_4_3_WIDTH);
                    } else {
                        FrameData.sImageConfigForVerify.setTargetWidth(ApplicationParameters.FACE_IMAGE_CROP_4_3_WIDTH);
                        FrameData.sImageConfigForVerify.setTargetHeight(ApplicationParameters.FACE_IMAGE_CROP_4_3_HEIGHT);
                    }
                } else {
                    // none standard resolution
                    Point targetSizeStandard = MathUtil.scaleToStandard(300, width, height);
                    // Sizes that are neither 16:9 nor 4:3 take a target from
                    // MathUtil.scaleToStandard with 300, with x and y swapped under the same
                    // rotation rule.
                    boolean isVertical = 0 == FrameData.sImageConfigForVerify.getPreRotationDegree() % 180;
                    if (isVertical) {
                        FrameData.sImageConfigForVerify.setTargetWidth(targetSizeStandard.y);
                        FrameData.sImageConfigForVerify.setTargetHeight(targetSizeStandard.x);
                    } else {
                        FrameData.sImageConfigForVerify.setTargetWidth(targetSizeStandard.x);
                        FrameData.sImageConfigForVerify.setTargetHeight(targetSizeStandard.y);
                    }
                }
            } else {
                // Compared against the first frame's size; a camera size change needs a new
                // detector instance, since uninit does not reset these fields.
                if (previewWidth != width || previewHeight != height) {
                    throw new IllegalArgumentException("图像宽高不应该改变");
                }
            }

            if (data == null || data.length == 0)
                throw new NullPointerException("yuv数据不能为空");

            // 放入 frame buffer
            if (frameBuffer != null) {
                FrameData frameData = new FrameData();
                frameData.data = data;
                frameData.capturedTime = System.currentTimeMillis();
                frameData.frameId = frameCount;
                frameCount++;
                // The buffer holds one frame, and its add result decides whether the frame is also
                // saved.
                boolean isAdded = frameBuffer.add(frameData);

                // 专门开启子线程, 保存图片
                if (config.saveRgb || config.saveOriginImage || config.saveJPEG || ApplicationParameters.SAVE_IMAGE) {
                    if (isAdded) {
                        LogUtil.d(TAG, "[SAVE FRAME]-> Ready To Save Frame #" + frameData.frameId);
                        // The save runs on the fixed thread pool and gets the session manager,
                        // config, this frame, the "frames_processed" folder name and the worker's
                        // save context.
                        executor.submit(new SaveFramesTask(sessionManager, config, frameData, "frames_processed", worker.getSaveContext()));
                    }
                }
            }
        }
        LogUtil.d(TAG, "[END] LivenessDetector::doDetection");
        return false;
    }


    public LivenessDetectionFrames getLivenessDetectionFrames() {
        // Not locked; before init or after uninit worker is null and this throws
        // NullPointerException.
        return this.worker.getLivenessDetectionFrames();
    }

    /**
     * 设置调试模式，调试模式下会保存图片并降低日志级别
     *
     * @param isDebug 是否进行调试模式
     */
    public void setDebugMode(boolean isDebug) {
        // Writes static fields, so the change applies to every detector in the process.
        if (isDebug) {
            ApplicationParameters.SAVE_IMAGE = true;
            LogUtil.MIN_LOG_LEVEL = LogUtil.DEBUG;
        } else {
            ApplicationParameters.SAVE_IMAGE = false;
            LogUtil.MIN_LOG_LEVEL = LogUtil.WARN;
        }
    }

    // feed back 接口方法
    public Handler getHandler() {
        // The handler is not cleared by uninit; the listener, buffer and session manager getters
        // return null after it.
        return handler;
    }

    public LivenessStatusListenerIf getLivenessResultListener() {
        return livenessListener;
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public SessionManagerSync getSessionManagerSync() {
        return sessionManager;
    }

    public LivenessDetectorConfig getLivenessDetectorConfig() {
        return config;
    }

    /**
     * Forwards the face box to the native session without taking the lock. It returns false and
     * logs when no session exists, before init or after uninit.
     */
    public boolean SetFaceLocation(float x, float y, float w, float h) {
        if (sessionManager != null) {
            sessionManager.setFaceLocation(x, y, w, h);
            return true;
        } else {
            LogUtil.e(TAG, "mSessionManagerSync 还未初始化");
            return false;
        }
    }

    /**
     * 检查模型文件并解压模型文件到特定文件夹, 每次进行初始化时先准备模型
     *
     * @throws IOException File 读取错误会抛出异常
     */
    private void prepareModel() throws IOException {
        try {
            LogUtil.i(TAG, "[START] prepare model...");
            // cleanModel deletes these same two paths after the session manager has loaded the
            // model.
            String zipFilePath = ApplicationParameters.STORAGE_PATH + "/cytalin_face_model.zip";
            String outFilePath = ApplicationParameters.STORAGE_PATH + "/model";
            LogUtil.e(TAG, "### zipFilePath: " + zipFilePath + ", outFilePath: " + outFilePath);
            PackageNameManager.getPackageName();
            // The raw resource overwrites any existing zip (append false) and is then extracted
            // into the model folder.
            FileUtil.copy(activity.getResources().openRawResource(R.raw.cytalin_face_model),
                    new FileOutputStream(new File(zipFilePath), false));
            ZipUtil.extractFolder(
                    zipFilePath,
                    outFilePath);
        } catch (IOException e) {
            //acquire model resource fail, need check sdcard write permission
            LogUtil.e(TAG, "无法加载资源文件，请检查sdcard是否有读写权限", e);
            // Rethrown so init stops before the session manager is created.
            throw e;
        }
    }

    /**
     * 移除模型文件, 出错时只记录日志
     */
    private void cleanModel() throws IOException {
        try {
            File directory = new File(ApplicationParameters.STORAGE_PATH + "/model");
            // The directory is emptied first because File.delete only removes an empty directory.
            // The delete results are not checked, and any exception is only logged.
            FileUtil.cleanDirectory(directory);
            directory.delete();
            File zipFile = new File(ApplicationParameters.STORAGE_PATH + "/cytalin_face_model.zip");
            zipFile.delete();
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
    }
}
