/*
 * Runs a preliminary liveness check by driving a LivenessDetector with camera frames and turning
 * its callbacks into PrestartEventListenerIf events. init validates and stores the collaborators,
 * creates the detector with this object as its status listener, then marks the object ready.
 * doDetection feeds NV21 frames until the detector reports success, and uninit shuts the detector
 * down and drops the references. init, uninit and doDetection share stateLock and check initState,
 * so init must come first. The callbacks and SetFaceLocation run without the lock.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.libcommon.utility.LogUtil;

import java.util.ArrayList;

public class PrestartValidator implements LivenessStatusListenerIf {
  /*
  * 定义变量
  */
  private final static String LOG_TAG = PrestartValidator.class.getSimpleName();

  private final int OBJECT_INIT_DONE = 1001;
  private final int OBJECT_INIT_NONE = 1000;

  /**
   * init sets this only after the detector has initialised, so if that step throws the object
   * stays uninitialised and init may be called again.
   */
  private int initState = OBJECT_INIT_NONE;
  private Object stateLock = new Object();// 状态同步锁

  // 依赖对象
  private Activity activity;
  private Handler handler;
  private PrestartEventListenerIf eventListener;// 事件监听接口
  private LivenessDetector livenessDetector;

  /**
   * Set by the success callback and cleared by init, so once true every later doDetection is
   * refused until the next init.
   */
  private boolean prestartSucceeded = false;// 预启动是否成功


  /*
   * 初始化方法
   */
  public void init(
    Activity activity,
    Handler handler,
    PrestartEventListenerIf prestartEventListenerIf,
    ImageProcessParameter customImageProcessParameter,
    LivenessDetectorConfig config
  ) throws Exception {
    synchronized (stateLock) {
      LogUtil.i(LOG_TAG, "[BEGIN] PrestartValidator::init");

      // 分析是否存在错误状态
      if (initState == OBJECT_INIT_DONE) {
        // A second init without uninit is rejected rather than replacing the current detector.
        throw new Exception("PrestartValidator 已初始化, 不再进行初始化操作");
      }

      // 绑定依赖的对象
      {
        // 接口
        if (activity == null) {
          // All three checks run before anything is stored, so a rejected call leaves earlier
          // fields untouched.
          throw new IllegalArgumentException("Activity不能为空");
        }

        if (handler == null) {
          throw new IllegalArgumentException("Handler不能为空");
        }

        if (prestartEventListenerIf == null) {
          throw new IllegalArgumentException("PrestartEventListenerIf不能为空");
        }

        // 保存
        this.activity = activity;
        this.handler = handler;
        this.eventListener = prestartEventListenerIf;
      }

      // 初始化内部依赖
      {
        // 创建检测器
        livenessDetector = new LivenessDetector();
        // Passing this routes the detector's results back through the callbacks below, which
        // forward them to eventListener.
        livenessDetector.init(
          activity,
          handler,
          this, // 这里自行实现LivenessStatusListenerIf接口，用于接收各事件
          customImageProcessParameter,
          config
        );
      }

      // 设置对象的初始化状态
      prestartSucceeded = false;
      initState = OBJECT_INIT_DONE;

      LogUtil.i(LOG_TAG, "[END] PrestartValidator::init");
    }
  }


  /*
   * 逆初始化方法
   */
  public void uninit() throws Exception {
    synchronized (stateLock) {
      // 分析是否存在错误状态
      if (initState == OBJECT_INIT_NONE) {
        // Calling uninit before init, or twice in a row, throws instead of passing silently.
        throw new Exception("PrestartValidator 未初始化或已被析构, 无法进行析构");
      }

      // 释放缓存资源
      {
        // 释放活体检测器
        if (livenessDetector != null) {
          livenessDetector.uninit();
          livenessDetector = null;
        }
      }

      // 释放依赖对象
      {
        // With eventListener null, any callback the detector still delivers is skipped by the
        // callbacks' null checks.
        activity = null;
        handler = null;
        eventListener = null;
      }

      // 设置对象的初始化状态
      initState = OBJECT_INIT_NONE;
    }
  }


  /*
   * 开始进行预启动验证
   */
  public boolean doDetection(
    byte[] yuvDataNV21, int width, int height
  ) throws Exception {
    synchronized (stateLock) {
      if (initState == OBJECT_INIT_NONE) {
        throw new Exception("PrestartValidator 未初始化或已被析构");
      }

      // Returns true when the frame was handed to the detector, or false when it was dropped. For
      // example, after onLivenessSuccess every call returns false without touching the detector.
      if (!prestartSucceeded) {
        livenessDetector.doDetection(yuvDataNV21, width, height);
        return true;
      } else {
        return false;
      }
    }
  }


  /**
   * 检测成功时回调该接口，并转发给预启动监听器。
   *
   * @param frames 检测得到的帧
   * @param faceInfo 人脸信息
   */
  @Override
  public void onLivenessSuccess(
    LivenessDetectionFrames frames,
    CytalinFaceInfo faceInfo
  ) {
    // 不再接受任何新帧
    prestartSucceeded = true;

    // 回调用户
    try {
      // The success flag is already set when the listener runs, so frames submitted from inside
      // onPrestartSuccess are refused.
      if (eventListener != null) {
        eventListener.onPrestartSuccess(frames, faceInfo);
      }
    } catch (Exception e) {
      // 回调交给app的代码执行出现异常，应记录但不能影响内部正常执行
      LogUtil.e(LOG_TAG, "Fail to call onPrestartSuccess()", e);
    }
  }


  /*
   * 检测失败时回调该接口，并转发给预启动监听器。
   *
   * @param resultCode 错误码
   * @param frames 检测得到的帧，不处理
   */
  @Override
  public void onLivenessFail(int resultCode, LivenessDetectionFrames frames) {
    try {
      if (eventListener != null) {
        // Only the result code is forwarded and the frames are dropped. prestartSucceeded stays
        // false, so doDetection keeps passing frames after a failure.
        eventListener.onPrestartFail(resultCode);
      }
    } catch (Exception e) {
      // 回调交给app的代码执行出现异常，应记录但不能影响内部正常执行
      LogUtil.e(LOG_TAG, "Fail to call onPrestartFail()", e);
    }
  }


  /**
   * 当动作切换时，回调该方法。
   *
   * @param lastActionType 上一个动作
   * @param lastActionResult 上一个动作结果
   * @param newActionType 下一个动作
   * @param currentActionIndex 当前动作序号
   * @param faceInfo 人脸信息
   */
  @Override
  public void onActionChanged(
    int lastActionType,
    int lastActionResult,
    int newActionType,
    int currentActionIndex,
    CytalinFaceInfo faceInfo
  ) {
    // 不实现
  }


  /**
   * 对每一个检测到的人脸进行动作回调给外面
   *
   * @param currentActionType 当前活体动作
   * @param actionState 当前动作的执行状态
   * @param sessionState 当前会话状态
   * @param remainingTimeoutMilliSecond 剩余超时时间，以毫秒为单位
   * @param faceInfo 检测到的人脸信息
   * @param errorCodeOfInAction 检测到的错误码
   */
  @Override
  public void onFrameDetected(
    int currentActionType,
    int actionState,
    int sessionState,
    int remainingTimeoutMilliSecond,
    CytalinFaceInfo faceInfo,
    ArrayList<Integer> errorCodeOfInAction
  ) {
    // 回调用户
    try {
      if (eventListener != null) {
        // Action type, action state and session state are not forwarded, and frameData is always
        // null from this path.
        eventListener.onPrestartFrameDetected(
          null,
          remainingTimeoutMilliSecond,
          faceInfo,
          errorCodeOfInAction
        );
      }
    } catch (Exception e) {
      // 回调交给app的代码执行出现异常，应记录但不能影响内部正常执行
      LogUtil.e(LOG_TAG, "Fail to call onPrestartFrameDetected()", e);
    }
  }


  public boolean SetFaceLocation(float rectXPercent, float
                                   rectYPercent, float rectWidthPercent, float rectHeightPercent) {
    // Not guarded by stateLock. Before init or after uninit the detector is null, and this logs
    // and returns false rather than throwing as doDetection does.
    LivenessDetector detector = livenessDetector;
    if (detector != null) {
      return detector.SetFaceLocation(rectXPercent, rectYPercent,
          rectWidthPercent, rectHeightPercent);
    } else {
      LogUtil.e(LOG_TAG, "mDetector 还未初始化");
      return false;
    }
  }
}
