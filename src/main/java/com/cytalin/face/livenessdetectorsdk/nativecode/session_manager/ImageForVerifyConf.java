/*
 * Holds a native image-configuration object through a raw pointer and exposes its nine fields as
 * getter and setter pairs that go straight through the JNI class. The fields are source size,
 * target size, horizontal percent, vertical offset, pre-rotation degree, horizontal margin and
 * flip flag. Both public constructors create the native object and mark it as owned here. Native
 * memory is released by delete, called either explicitly or from finalize, and after that the
 * pointer is zero.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

public class ImageForVerifyConf {
  /**
   * Address of the native object; zero means none is attached, either because delete has run or
   * because a zero pointer was wrapped.
   */
  private transient long nativePtr;
  /**
   * When false, delete only drops the pointer and leaves the native object alone.
   */
  protected transient boolean memoryOwned;

  protected ImageForVerifyConf(long cPtr, boolean cMemoryOwn) {
    memoryOwned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(ImageForVerifyConf obj) {
    // Lets other wrapper code pass this object to native calls; a null reference maps to the zero
    // pointer.
    return (obj == null) ? 0 : obj.nativePtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A second delete does nothing because the first zeroed the pointer; synchronized stops an
    // explicit call and the finalizer from both freeing.
    if (nativePtr != 0) {
      if (memoryOwned) {
        // The flag is cleared before the native free, so this object is never again treated as
        // owning that memory.
        memoryOwned = false;
        liveness_session_manager_android_wrapperJNI.delete_ImageForVerifyConf(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public ImageForVerifyConf(int imgWidth_, int imgHeight_, int targetWidth_, int targetHeight_, float horizontalPercent_, float verticalOffset_, int preRotationDegree_, int horizontalMargin_, boolean shouldFlip_) {
    // The native object is built from all nine values and is owned by this wrapper.
    this(liveness_session_manager_android_wrapperJNI.new_ImageForVerifyConf__SWIG_0(imgWidth_, imgHeight_, targetWidth_, targetHeight_, horizontalPercent_, verticalOffset_, preRotationDegree_, horizontalMargin_, shouldFlip_), true);
  }

  public ImageForVerifyConf() {
    this(liveness_session_manager_android_wrapperJNI.new_ImageForVerifyConf__SWIG_1(), true);
  }

  public void setImgWidth(int value) {
    // Each accessor passes both the pointer and this, so reads and writes hit the native field
    // directly and no Java-side copy of any value exists.
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_imgWidth_set(nativePtr, this, value);
  }

  public int getImgWidth() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_imgWidth_get(nativePtr, this);
  }

  public void setImgHeight(int value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_imgHeight_set(nativePtr, this, value);
  }

  public int getImgHeight() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_imgHeight_get(nativePtr, this);
  }

  public void setTargetWidth(int value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_targetWidth_set(nativePtr, this, value);
  }

  public int getTargetWidth() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_targetWidth_get(nativePtr, this);
  }

  public void setTargetHeight(int value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_targetHeight_set(nativePtr, this, value);
  }

  public int getTargetHeight() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_targetHeight_get(nativePtr, this);
  }

  public void setHorizontalPercent(float value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_horizontalPercent_set(nativePtr, this, value);
  }

  public float getHorizontalPercent() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_horizontalPercent_get(nativePtr, this);
  }

  public void setVerticalOffset(float value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_verticalOffset_set(nativePtr, this, value);
  }

  public float getVerticalOffset() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_verticalOffset_get(nativePtr, this);
  }

  public void setPreRotationDegree(int value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_preRotationDegree_set(nativePtr, this, value);
  }

  public int getPreRotationDegree() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_preRotationDegree_get(nativePtr, this);
  }

  public void setHorizontalMargin(int value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_horizontalMargin_set(nativePtr, this, value);
  }

  public int getHorizontalMargin() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_horizontalMargin_get(nativePtr, this);
  }

  public void setShouldFlip(boolean value) {
    liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_shouldFlip_set(nativePtr, this, value);
  }

  public boolean getShouldFlip() {
    return liveness_session_manager_android_wrapperJNI.ImageForVerifyConf_shouldFlip_get(nativePtr, this);
  }

}
