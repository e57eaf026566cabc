/*
 * Maps in-action error codes to the names of hint string resources by appending a per-code suffix
 * to a fixed prefix; the codes come in groups of tens (10s face presence or size, 20s lighting,
 * 30s head pose).
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

public class ErrorCodeOfInAction {
    private static String TAG = "ErrorCodeOfInAction";

    public static final int NONE = 0;
    public static final int FACE_NOT_FOUND = 10;
    public static final int FACE_TOO_SMALL_FACE = 11;
    public static final int FACE_TOO_LARGE_FACE = 12;
    public static final int LIGHT_TOO_BRIGHT = 20;
    public static final int LIGHT_TOO_DARK = 21;
    public static final int FACE_SIDE_FACE = 30;
    public static final int FACE_UP_FACE = 31;
    public static final int FACE_DOWN_FACE = 32;

    /**
     * Returns a resource name, not the hint text; for example FACE_TOO_SMALL_FACE (11) gives the
     * prefix plus "face_too_small_face". Any other code, such as 13, falls to the default and gets
     * the "normal" suffix, so the result is never null.
     */
    public static String getStringResourceName(int errorCodeOfInAction) {
        String prefix = "cytalin_detected_hint_";
        switch (errorCodeOfInAction) {
        case NONE:
            return prefix + "none";
        case FACE_NOT_FOUND:
            return prefix + "face_not_found";
        case FACE_TOO_SMALL_FACE:
            return prefix + "face_too_small_face";
        case FACE_TOO_LARGE_FACE:
            return prefix + "face_too_large_face";
        case LIGHT_TOO_BRIGHT:
            return prefix + "light_too_bright";
        case LIGHT_TOO_DARK:
            return prefix + "light_too_dark";
        case FACE_SIDE_FACE:
            return prefix + "face_side_face";
        case FACE_DOWN_FACE:
            return prefix + "face_down_face";
        case FACE_UP_FACE:
            return prefix + "face_up_face";
        default:
            return prefix + "normal";
        }
    }
}
