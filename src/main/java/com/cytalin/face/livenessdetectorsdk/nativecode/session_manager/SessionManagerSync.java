/*
 * Holds a native liveness session manager through a raw pointer, in the same way as
 * ImageForVerifyConf, and sends every call through the JNI class. initialize loads the model named
 * by the config text; processFrame runs one NV21 frame through the current action and returns its
 * result as ints; getVerifyImage crops a frame as the session sees it; getPackage returns the
 * session's verify images with the user content. restart begins a new session, release frees the
 * model, and delete (explicit or from finalize) frees the native object.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class SessionManagerSync {
  /** Action and session states in a processFrame result; FAILED is also onLivenessFail's code. */
  public static final int IN_PROGRESS = 0;
  public static final int PASSED = 1;
  public static final int FAILED = 2;

  /**
   * Indexes into a processFrame result: the evaluated action's type (FacialActionType), its state,
   * the session state, the action's remaining milliseconds, the action's index, the type of the
   * action that follows (UNKNOWN when none), then ErrorCodeOfInAction values to the end.
   */
  public static final int FRAME_ACTION_TYPE = 0, FRAME_ACTION_STATE = 1, FRAME_SESSION_STATE = 2,
      FRAME_REMAINING_MS = 3, FRAME_ACTION_INDEX = 4, FRAME_NEXT_ACTION_TYPE = 5, FRAME_ERRORS = 6;

  private transient long nativePtr;
  protected transient boolean memoryOwned;

  public SessionManagerSync() {
    nativePtr = liveness_session_manager_android_wrapperJNI.new_SessionManagerSync();
    memoryOwned = true;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (memoryOwned) {
        memoryOwned = false;
        liveness_session_manager_android_wrapperJNI.delete_SessionManagerSync(nativePtr);
      }
      nativePtr = 0;
    }
  }

  /** @return 0 when the config is read and the model loaded, else an ErrorCode value */
  public int initialize(String configJson) {
    return liveness_session_manager_android_wrapperJNI.SessionManagerSync_initialize(nativePtr, this, configJson);
  }

  public void release() {
    liveness_session_manager_android_wrapperJNI.SessionManagerSync_release(nativePtr, this);
  }

  public void restart() {
    liveness_session_manager_android_wrapperJNI.SessionManagerSync_restart(nativePtr, this);
  }

  /** Face box as fractions of the frame; width or height -1: none, the whole frame is used. */
  public void setFaceLocation(float x, float y, float w, float h) {
    liveness_session_manager_android_wrapperJNI.SessionManagerSync_setFaceLocation(nativePtr, this, x, y, w, h);
  }

  /** @return the frame result, laid out as the FRAME_ indexes say */
  public int[] processFrame(byte[] nv21, long timestampMs, ImageForVerifyConf conf) {
    return liveness_session_manager_android_wrapperJNI.SessionManagerSync_processFrame(nativePtr, this, nv21, timestampMs, ImageForVerifyConf.getCPtr(conf), conf);
  }

  /** @return left eye, right eye, mouth centre and chin as x, y fractions of the frame */
  public double[] getFaceLandmarks() {
    return liveness_session_manager_android_wrapperJNI.SessionManagerSync_getFaceLandmarks(nativePtr, this);
  }

  /** @return the frame cropped, rotated and flipped to the target size, as BGR bytes */
  public byte[] getVerifyImage(byte[] nv21, ImageForVerifyConf conf) {
    return liveness_session_manager_android_wrapperJNI.SessionManagerSync_getVerifyImage(nativePtr, this, nv21, ImageForVerifyConf.getCPtr(conf), conf);
  }

  /** @return the passed actions' verify images and the user content, as one byte package */
  public byte[] getPackage(String userDefinedContent) {
    return liveness_session_manager_android_wrapperJNI.SessionManagerSync_getPackage(nativePtr, this, userDefinedContent);
  }
}
