/*
 * Stands in for the native engine behind libfacial_action (the JNI side of ImageForVerifyConf and
 * SessionManagerSync), which cannot be had: the same static calls in plain Java, with objects kept
 * in a table under counter-issued pointers. Thresholds come from the model file under model_path.
 * Each frame is cropped, rotated and flipped to the BGR verify image; the face box's mean luma
 * gives the light errors; a movement action passes on enough luma change in the box since the
 * last frame, CAPTURE on a well-lit still frame; actions time out after timeout_ms.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

import static com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManagerSync.*;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ErrorCodeOfInAction;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FacialActionType;
import com.cytalin.libcommon.datatype.ErrorCode;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class liveness_session_manager_android_wrapperJNI {
  /** The thresholds file inside raw/cytalin_face_model.zip. */
  static final String MODEL_FILE = "cytalin_face_model.txt";

  private static final AtomicLong nextPtr = new AtomicLong(1);
  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

  private static long put(Object o) {
    long ptr = nextPtr.getAndIncrement();
    objects.put(ptr, o);
    return ptr;
  }

  private static Conf conf(long ptr) { return (Conf) objects.get(ptr); }
  private static Session session(long ptr) { return (Session) objects.get(ptr); }

  static class Conf {
    int imgWidth, imgHeight, targetWidth, targetHeight, preRotationDegree, horizontalMargin;
    float horizontalPercent, verticalOffset;
    boolean shouldFlip;
  }

  public static long new_ImageForVerifyConf__SWIG_0(int imgWidth, int imgHeight, int targetWidth, int targetHeight, float horizontalPercent, float verticalOffset, int preRotationDegree, int horizontalMargin, boolean shouldFlip) {
    Conf c = new Conf();
    c.imgWidth = imgWidth; c.imgHeight = imgHeight; c.targetWidth = targetWidth; c.targetHeight = targetHeight;
    c.horizontalPercent = horizontalPercent; c.verticalOffset = verticalOffset;
    c.preRotationDegree = preRotationDegree; c.horizontalMargin = horizontalMargin; c.shouldFlip = shouldFlip;
    return put(c);
  }

  public static long new_ImageForVerifyConf__SWIG_1() { return put(new Conf()); }
  public static void delete_ImageForVerifyConf(long ptr) { objects.remove(ptr); }
  public static void ImageForVerifyConf_imgWidth_set(long p, ImageForVerifyConf o, int v) { conf(p).imgWidth = v; }
  public static int ImageForVerifyConf_imgWidth_get(long p, ImageForVerifyConf o) { return conf(p).imgWidth; }
  public static void ImageForVerifyConf_imgHeight_set(long p, ImageForVerifyConf o, int v) { conf(p).imgHeight = v; }
  public static int ImageForVerifyConf_imgHeight_get(long p, ImageForVerifyConf o) { return conf(p).imgHeight; }
  public static void ImageForVerifyConf_targetWidth_set(long p, ImageForVerifyConf o, int v) { conf(p).targetWidth = v; }
  public static int ImageForVerifyConf_targetWidth_get(long p, ImageForVerifyConf o) { return conf(p).targetWidth; }
  public static void ImageForVerifyConf_targetHeight_set(long p, ImageForVerifyConf o, int v) { conf(p).targetHeight = v; }
  public static int ImageForVerifyConf_targetHeight_get(long p, ImageForVerifyConf o) { return conf(p).targetHeight; }
  public static void ImageForVerifyConf_horizontalPercent_set(long p, ImageForVerifyConf o, float v) { conf(p).horizontalPercent = v; }
  public static float ImageForVerifyConf_horizontalPercent_get(long p, ImageForVerifyConf o) { return conf(p).horizontalPercent; }
  public static void ImageForVerifyConf_verticalOffset_set(long p, ImageForVerifyConf o, float v) { conf(p).verticalOffset = v; }
  public static float ImageForVerifyConf_verticalOffset_get(long p, ImageForVerifyConf o) { return conf(p).verticalOffset; }
  public static void ImageForVerifyConf_preRotationDegree_set(long p, ImageForVerifyConf o, int v) { conf(p).preRotationDegree = v; }
  public static int ImageForVerifyConf_preRotationDegree_get(long p, ImageForVerifyConf o) { return conf(p).preRotationDegree; }
  public static void ImageForVerifyConf_horizontalMargin_set(long p, ImageForVerifyConf o, int v) { conf(p).horizontalMargin = v; }
  public static int ImageForVerifyConf_horizontalMargin_get(long p, ImageForVerifyConf o) { return conf(p).horizontalMargin; }
  public static void ImageForVerifyConf_shouldFlip_set(long p, ImageForVerifyConf o, boolean v) { conf(p).shouldFlip = v; }
  public static boolean ImageForVerifyConf_shouldFlip_get(long p, ImageForVerifyConf o) { return conf(p).shouldFlip; }

  public static long new_SessionManagerSync() { return put(new Session()); }
  public static void delete_SessionManagerSync(long ptr) { objects.remove(ptr); }
  public static int SessionManagerSync_initialize(long p, SessionManagerSync o, String configJson) { return session(p).initialize(configJson); }
  public static void SessionManagerSync_release(long p, SessionManagerSync o) { session(p).initialized = false; }
  public static void SessionManagerSync_restart(long p, SessionManagerSync o) { session(p).restart(); }
  public static void SessionManagerSync_setFaceLocation(long p, SessionManagerSync o, float x, float y, float w, float h) { session(p).face = new float[]{x, y, w, h}; }
  public static int[] SessionManagerSync_processFrame(long p, SessionManagerSync o, byte[] nv21, long timestampMs, long confPtr, ImageForVerifyConf conf) { return session(p).processFrame(nv21, timestampMs, conf(confPtr)); }
  public static byte[] SessionManagerSync_getVerifyImage(long p, SessionManagerSync o, byte[] nv21, long confPtr, ImageForVerifyConf conf) { return verifyImage(nv21, conf(confPtr)); }
  public static byte[] SessionManagerSync_getPackage(long p, SessionManagerSync o, String userDefinedContent) { return session(p).buildPackage(userDefinedContent); }

  public static double[] SessionManagerSync_getFaceLandmarks(long p, SessionManagerSync o) {
    float[] f = session(p).box();
    return new double[]{f[0] + f[2] * 0.3, f[1] + f[3] * 0.4, f[0] + f[2] * 0.7, f[1] + f[3] * 0.4,
        f[0] + f[2] * 0.5, f[1] + f[3] * 0.75, f[0] + f[2] * 0.5, f[1] + f[3]};
  }

  /**
   * The crop is horizontalPercent of the rotated width, centred, with the target's aspect ratio,
   * moved down by verticalOffset of the rotated height; pixels are sampled nearest-neighbour.
   */
  static byte[] verifyImage(byte[] nv21, Conf c) {
    int w = c.imgWidth, h = c.imgHeight, tw = c.targetWidth, th = c.targetHeight;
    int rot = ((c.preRotationDegree % 360) + 360) % 360;
    if (tw <= 0 || th <= 0 || nv21.length < w * h * 3 / 2)
      throw new IllegalArgumentException("Frame does not match the image config");
    int rw = rot % 180 == 0 ? w : h, rh = rot % 180 == 0 ? h : w;
    float cropW = rw * c.horizontalPercent, cropH = Math.min(rh, cropW * th / tw);
    float left = (rw - cropW) / 2;
    float top = Math.max(0, Math.min(rh - cropH, (rh - cropH) / 2 + c.verticalOffset * rh));
    byte[] bgr = new byte[tw * th * 3];
    for (int ty = 0; ty < th; ty++) {
      for (int tx = 0; tx < tw; tx++) {
        int rx = (int) (left + (c.shouldFlip ? tw - 1 - tx : tx) * cropW / tw);
        int ry = (int) (top + ty * cropH / th);
        int sx = rot == 90 ? ry : rot == 180 ? w - 1 - rx : rot == 270 ? w - 1 - ry : rx;
        int sy = rot == 90 ? h - 1 - rx : rot == 180 ? h - 1 - ry : rot == 270 ? rx : ry;
        int y = nv21[sy * w + sx] & 0xff, uv = w * h + (sy / 2) * w + (sx & ~1);
        int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
        int o = (ty * tw + tx) * 3;
        bgr[o] = clamp(y + 1.772f * u);
        bgr[o + 1] = clamp(y - 0.344f * u - 0.714f * v);
        bgr[o + 2] = clamp(y + 1.402f * v);
      }
    }
    return bgr;
  }

  private static byte clamp(float value) {
    return (byte) Math.max(0, Math.min(255, Math.round(value)));
  }

  static class Session {
    volatile float[] face = {-1, -1, -1, -1};
    boolean initialized;
    int[] actions;
    int minPass, maxFail;
    long timeoutMs;
    int darkLuma, brightLuma, motionDiff, stillDiff;
    int index, passed, failed, state;
    long actionStart;
    int[] lastSamples;
    final List<byte[]> images = new ArrayList<>();
    final List<int[]> imageInfo = new ArrayList<>();

    synchronized int initialize(String configJson) {
      try {
        JSONObject json = new JSONObject(configJson);
        JSONObject generator = json.getJSONObject("action_generator");
        JSONObject validator = json.getJSONObject("session_validator");
        JSONObject verifier = json.getJSONObject("facial_action_verifier");
        JSONArray list = generator.has("action_list") ? generator.getJSONArray("action_list")
            : generator.getJSONArray("candidate_action_list");
        actions = new int[generator.getInt("total_actions")];
        for (int i = 0; i < actions.length; i++)
          actions[i] = list.getInt(i);
        minPass = validator.getInt("min_pass");
        maxFail = validator.getInt("max_fail");
        timeoutMs = validator.getLong("timeout_ms");
        File model = new File(verifier.getString("model_path"), MODEL_FILE);
        if (!model.isFile())
          return ErrorCode.CYTALIN_FILE_NOT_EXIST_ERROR;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(model)) {
          p.load(in);
        }
        // Each dark level accepts 10 luma steps darker.
        darkLuma = Integer.parseInt(p.getProperty("dark_luma")) - 10 * verifier.optInt("dark_level");
        brightLuma = Integer.parseInt(p.getProperty("bright_luma"));
        motionDiff = Integer.parseInt(p.getProperty("motion_threshold"));
        stillDiff = Integer.parseInt(p.getProperty("still_threshold"));
      } catch (JSONException | IOException | RuntimeException e) {
        return ErrorCode.CYTALIN_FILE_CONTENT_UNMATCH_ERROR;
      }
      initialized = true;
      restart();
      return ErrorCode.CYTALIN_SUCC;
    }

    synchronized void restart() {
      index = passed = failed = 0;
      state = IN_PROGRESS;
      actionStart = -1;
      lastSamples = null;
      images.clear();
      imageInfo.clear();
    }

    float[] box() {
      float[] f = face;
      return f[2] > 0 && f[3] > 0 ? f : new float[]{0, 0, 1, 1};
    }

    /** @return the result laid out as SessionManagerSync's FRAME_ indexes say */
    synchronized int[] processFrame(byte[] nv21, long timestampMs, Conf c) {
      if (!initialized)
        throw new IllegalStateException("Session manager not initialized");
      if (state != IN_PROGRESS)
        return new int[]{FacialActionType.UNKNOWN, IN_PROGRESS, state, 0, index, FacialActionType.UNKNOWN};
      int[] samples = sampleFaceBox(nv21, c.imgWidth, c.imgHeight);
      long sum = 0, diff = 0;
      boolean compared = lastSamples != null && lastSamples.length == samples.length;
      for (int i = 0; i < samples.length; i++) {
        sum += samples[i];
        diff += compared ? Math.abs(samples[i] - lastSamples[i]) : 0;
      }
      int mean = (int) (sum / samples.length), change = compared ? (int) (diff / samples.length) : -1;
      lastSamples = samples;
      List<Integer> errors = new ArrayList<>();
      if (mean < darkLuma)
        errors.add(ErrorCodeOfInAction.LIGHT_TOO_DARK);
      else if (mean > brightLuma)
        errors.add(ErrorCodeOfInAction.LIGHT_TOO_BRIGHT);
      int type = actions[index], evaluated = index;
      if (actionStart < 0)
        actionStart = timestampMs;
      long remaining = timeoutMs - (timestampMs - actionStart);
      int actionState = IN_PROGRESS;
      if (errors.isEmpty() && change >= 0
          && (type == FacialActionType.CAPTURE ? change <= stillDiff : change >= motionDiff)) {
        actionState = PASSED;
        passed++;
        images.add(verifyImage(nv21, c));
        imageInfo.add(new int[]{type, c.targetWidth, c.targetHeight});
      } else if (remaining <= 0) {
        actionState = FAILED;
        failed++;
      }
      if (actionState != IN_PROGRESS) {
        index++;
        actionStart = -1;
        if (passed >= minPass)
          state = PASSED;
        else if (failed > maxFail || passed + actions.length - index < minPass)
          state = FAILED;
      }
      int[] result = new int[FRAME_ERRORS + errors.size()];
      result[FRAME_ACTION_TYPE] = type;
      result[FRAME_ACTION_STATE] = actionState;
      result[FRAME_SESSION_STATE] = state;
      result[FRAME_REMAINING_MS] = (int) Math.max(0, Math.min(Integer.MAX_VALUE, remaining));
      result[FRAME_ACTION_INDEX] = evaluated;
      result[FRAME_NEXT_ACTION_TYPE] = state == IN_PROGRESS ? actions[index] : FacialActionType.UNKNOWN;
      for (int i = 0; i < errors.size(); i++)
        result[FRAME_ERRORS + i] = errors.get(i);
      return result;
    }

    /** Luma of every 4th pixel of every 4th row in the face box. */
    private int[] sampleFaceBox(byte[] nv21, int w, int h) {
      float[] f = box();
      int x0 = (int) (f[0] * w), y0 = (int) (f[1] * h);
      int x1 = Math.min(w, (int) ((f[0] + f[2]) * w)), y1 = Math.min(h, (int) ((f[1] + f[3]) * h));
      int[] samples = new int[Math.max(1, ((x1 - x0 + 3) / 4) * ((y1 - y0 + 3) / 4))];
      int n = 0;
      for (int y = y0; y < y1; y += 4)
        for (int x = x0; x < x1; x += 4)
          samples[n++] = nv21[y * w + x] & 0xff;
      return samples;
    }

    /**
     * Image count; per image its action type, width, height, byte length and BGR bytes; then the
     * user content's UTF-8 length and bytes. All numbers are big-endian ints.
     */
    synchronized byte[] buildPackage(String userDefinedContent) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        out.writeInt(images.size());
        for (int i = 0; i < images.size(); i++) {
          for (int v : imageInfo.get(i))
            out.writeInt(v);
          out.writeInt(images.get(i).length);
          out.write(images.get(i));
        }
        byte[] content = (userDefinedContent == null ? "" : userDefinedContent).getBytes(StandardCharsets.UTF_8);
        out.writeInt(content.length);
        out.write(content);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return bytes.toByteArray();
    }
  }
}
