/*
 * Defines integer codes for the facial actions a user is asked to perform and turns them into
 * step-hint resource names. getStringResourceName maps one code to one name, and
 * getStepHintAnimationList builds on it to give the ordered names to show for a step, starting
 * from the neutral one.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import java.util.ArrayList;
import java.util.List;

public class FacialActionType {
    private static String TAG = "FacialActionType";

    public static final int UNKNOWN = 0;
    public static final int MOUTH_OPEN = 1;
    public static final int EYE_CLOSE = 3;
    public static final int CAPTURE = 50;
    public static final int HEAD_LEFT = 51;
    public static final int HEAD_RIGHT = 52;
    public static final int HEAD_UP = 53;
    public static final int HEAD_DOWN = 54;
    public static final int HEAD_SHAKE_SIDE_TO_SIDE = 60;

    /**
     * UNKNOWN and any unlisted code share the "normal" suffix, and CAPTURE maps to "prestart"
     * rather than to a name of its own.
     */
    public static String getStringResourceName(int facialActionType) {
        String prefix = "cytalin_step_hint_";
        switch (facialActionType) {
        case UNKNOWN:
            return prefix + "normal";
        case MOUTH_OPEN:
            return prefix + "mouthopen";
        case EYE_CLOSE:
            return prefix + "eyeclose";
        case CAPTURE:
            return prefix + "prestart";
        case HEAD_LEFT:
            return prefix + "headleft";
        case HEAD_RIGHT:
            return prefix + "headright";
        case HEAD_UP:
            return prefix + "headup";
        case HEAD_DOWN:
            return prefix + "headdown";
        case HEAD_SHAKE_SIDE_TO_SIDE:
            return prefix + "headshake";
        default:
            return prefix + "normal";
        }

    }

    /**
     * Every list begins with the neutral (UNKNOWN) name, followed by the action's names; HEAD_LEFT
     * gives two entries, normal then headleft. Codes with no case here, including UNKNOWN and
     * CAPTURE, yield only the single neutral entry.
     */
    public static List<String> getStepHintAnimationList(int facialActionType) {
        List<String> results = new ArrayList<String>();
        results.add(getStringResourceName(UNKNOWN));
        switch (facialActionType) {
        case MOUTH_OPEN:
            results.add(getStringResourceName(MOUTH_OPEN));
            break;
        case EYE_CLOSE:
            results.add(getStringResourceName(EYE_CLOSE));
            break;
        case HEAD_LEFT:
            results.add(getStringResourceName(HEAD_LEFT));
            break;
        case HEAD_RIGHT:
            results.add(getStringResourceName(HEAD_RIGHT));
            break;
        case HEAD_UP:
            results.add(getStringResourceName(HEAD_UP));
            break;
        case HEAD_DOWN:
            results.add(getStringResourceName(HEAD_DOWN));
            break;
        case HEAD_SHAKE_SIDE_TO_SIDE:
            // A head shake has no name of its own and is shown as left, neutral, right, so the
            // full list is normal, headleft, normal, headright.
            int[] methodIdList = new int[]{HEAD_LEFT, UNKNOWN, HEAD_RIGHT};
            for (int id : methodIdList) {
                results.add(getStringResourceName(id));
            }
            break;
        }
        return results;
    }
}
