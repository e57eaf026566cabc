/*
 * Checks the resource names that actions and in-action error codes map to, including the
 * fallbacks for codes without a name.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import static com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FacialActionType.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ActionNamesTest {

    /**
     * Prefix of the step-hint names; each expected name is this plus a lower-case action word.
     */
    private static final String STEP = "cytalin_step_hint_";
    private static final String HINT = "cytalin_detected_hint_";

    @Test
    public void actionNamesAndStepAnimations() {
        assertEquals(STEP + "mouthopen", getStringResourceName(MOUTH_OPEN));
        assertEquals(STEP + "prestart", getStringResourceName(CAPTURE));
        assertEquals(STEP + "headshake", getStringResourceName(HEAD_SHAKE_SIDE_TO_SIDE));
        // An id with no action of its own falls back to the normal hint.
        assertEquals(STEP + "normal", getStringResourceName(99));

        // Animation lists start from the normal pose; a head shake alternates normal with left and
        // right, and capture has only the normal frame.
        assertEquals(Arrays.asList(STEP + "normal", STEP + "headdown"), getStepHintAnimationList(HEAD_DOWN));
        assertEquals(Arrays.asList(STEP + "normal", STEP + "headleft", STEP + "normal", STEP + "headright"),
                getStepHintAnimationList(HEAD_SHAKE_SIDE_TO_SIDE));
        assertEquals(Arrays.asList(STEP + "normal"), getStepHintAnimationList(CAPTURE));
    }

    @Test
    public void errorCodeNames() {
        // NONE maps to its own "none" name, not to the fallback.
        assertEquals(HINT + "none", ErrorCodeOfInAction.getStringResourceName(ErrorCodeOfInAction.NONE));
        assertEquals(HINT + "face_too_small_face",
                ErrorCodeOfInAction.getStringResourceName(ErrorCodeOfInAction.FACE_TOO_SMALL_FACE));
        assertEquals(HINT + "light_too_dark",
                ErrorCodeOfInAction.getStringResourceName(ErrorCodeOfInAction.LIGHT_TOO_DARK));
        assertEquals(HINT + "face_up_face", ErrorCodeOfInAction.getStringResourceName(ErrorCodeOfInAction.FACE_UP_FACE));
        assertEquals(HINT + "face_down_face",
                ErrorCodeOfInAction.getStringResourceName(ErrorCodeOfInAction.FACE_DOWN_FACE));
        // Code 13 has no name of its own, so the normal detected hint is expected.
        assertEquals(HINT + "normal", ErrorCodeOfInAction.getStringResourceName(13));
    }
}
