/*
 * Checks the config presets, the rules validate enforces, and the JSON that toString hands to the
 * native engine.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import static com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FacialActionType.*;
import static com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivenessDetectorConfigTest {

    /**
     * Builds a fresh config and applies one preset id to it.
     */
    private static LivenessDetectorConfig preset(int id) {
        LivenessDetectorConfig c = new LivenessDetectorConfig();
        c.usePredefinedConfig(id);
        return c;
    }

    /** Summary: fixed?, list in use, total, minPass, maxFail, timeout. */
    private static String summary(LivenessDetectorConfig c) {
        // Uses the fixed list when fixedActions is set and the candidate list otherwise; the
        // default config gives "false [53, 1, 3] 3/3/0 10000".
        return c.fixedActions + " " + (c.fixedActions ? c.fixedActionList : c.candidateActionList) + " "
                + c.totalActions + "/" + c.minPass + "/" + c.maxFail + " " + c.timeoutMs;
    }

    @Test
    public void presetsSetListsCountsAndTimeouts() {
        String five = Arrays.asList(HEAD_UP, HEAD_LEFT, HEAD_RIGHT, MOUTH_OPEN, EYE_CLOSE).toString();
        String three = "false [53, 1, 3] 3/3/0 10000";
        // The default constructor and the 3-action all-pass preset give the same summary, and so
        // does ACTION_CONFIG_MAX_VALUE.
        assertEquals(three, summary(new LivenessDetectorConfig()));
        assertEquals(three, summary(preset(ACTION_CONFIG_3_ACTION_ALL_PASS)));
        assertEquals(three, summary(preset(ACTION_CONFIG_MAX_VALUE)));
        assertEquals("false " + five + " 3/2/1 10000", summary(preset(ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL)));
        assertEquals("false " + five + " 2/2/0 10000", summary(preset(ACTION_CONFIG_2_ACTION_ALL_PASS)));
        assertEquals("false " + five + " 1/1/0 10000", summary(preset(ACTION_CONFIG_1_ACTION_ALL_PASS)));
        // The capture preset switches to a fixed single-action list and waits up to
        // Integer.MAX_VALUE ms.
        assertEquals("true [50] 1/1/0 " + Integer.MAX_VALUE, summary(preset(ACTION_CONFIG_FACE_CAPTURE)));
        assertEquals("true [3] 1/1/0 10000000", summary(preset(ACTION_CONFIG_ONLY_EYE_CLOSE)));
        LivenessDetectorConfig reused = preset(ACTION_CONFIG_FACE_CAPTURE);
        // Applying a second preset to a used config must replace every summarised field, including
        // the fixed flag and the timeout left by the capture preset.
        reused.usePredefinedConfig(ACTION_CONFIG_2_ACTION_ALL_PASS);
        assertEquals("false " + five + " 2/2/0 10000", summary(reused));
    }

    private static void assertRefused(LivenessDetectorConfig c) {
        try {
            // fail throws AssertionError, which is an Error and not an Exception, so it escapes
            // the catch below and an accepted config still fails the test.
            c.validate();
            fail("accepted " + summary(c));
        } catch (Exception e) {
            // An exception of any type other than IllegalArgumentException counts as a wrong
            // refusal.
            assertTrue(e instanceof IllegalArgumentException);
        }
    }

    @Test
    public void validateAcceptsPresetsAndRefusesEachBrokenRule() throws Exception {
        // Every preset id from 0 to ACTION_CONFIG_ONLY_EYE_CLOSE must validate before the broken
        // cases are tried.
        for (int id = 0; id <= ACTION_CONFIG_ONLY_EYE_CLOSE; id++)
            preset(id).validate();

        LivenessDetectorConfig c = new LivenessDetectorConfig();
        // Each block below breaks one rule on a fresh or preset config; here the candidate list is
        // empty.
        c.candidateActionList = Collections.emptyList();
        assertRefused(c);
        c = new LivenessDetectorConfig();
        c.totalActions = 4;                     // more than the 3 candidates
        c.minPass = 4;
        assertRefused(c);
        c = preset(ACTION_CONFIG_FACE_CAPTURE);
        // A fixed-action config with no fixed list.
        c.fixedActionList = null;
        assertRefused(c);
        c = preset(ACTION_CONFIG_FACE_CAPTURE);
        c.totalActions = 2;                     // one fixed action only
        assertRefused(c);
        c = new LivenessDetectorConfig();
        // Zero actions, with minPass lowered as well so that only the count is wrong.
        c.totalActions = 0;
        c.minPass = 0;
        assertRefused(c);
        c = new LivenessDetectorConfig();
        c.maxFail = -1;
        assertRefused(c);
        c = preset(ACTION_CONFIG_2_ACTION_ALL_PASS);
        // Two actions cannot require three passes.
        c.minPass = 3;
        assertRefused(c);
        c = preset(ACTION_CONFIG_2_ACTION_ALL_PASS);
        // Two actions with minPass 2 leave no room for two fails.
        c.maxFail = 2;
        assertRefused(c);
        c = new LivenessDetectorConfig();
        // A 100 ms timeout is refused, while the detector tests run with 300 ms.
        c.timeoutMs = 100;
        assertRefused(c);
    }

    @Test
    public void toStringWritesTheListInUse() throws Exception {
        LivenessDetectorConfig c = preset(ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL);
        c.modelPath = "/m";
        c.sdcardPath = "/s";
        c.darkLevel = 2;
        // toString must produce JSON that org.json can parse.
        JSONObject json = new JSONObject(c.toString());
        JSONObject gen = json.getJSONObject("action_generator");
        // The allow-one-fail preset's five candidates appear in order, and action_list is left out
        // because the config is not fixed.
        assertEquals("[53,51,52,1,3]", gen.getJSONArray("candidate_action_list").toString());
        assertFalse(gen.has("action_list"));
        assertEquals(3, gen.getInt("total_actions"));
        // max_actions carries totalActions, and the whole-string comparison checks both the four
        // keys and their order.
        assertEquals("{\"min_pass\":2,\"max_fail\":1,\"max_actions\":3,\"timeout_ms\":10000}",
                json.getJSONObject("session_validator").toString());
        JSONObject verifier = json.getJSONObject("facial_action_verifier");
        assertEquals("/m", verifier.getString("model_path"));
        assertEquals(2, verifier.getInt("dark_level"));
        assertEquals("/s", json.getString("sdcard_path"));
        assertTrue(json.getBoolean("new_package"));

        // For the fixed capture preset, the candidate list is written empty and the fixed list
        // goes to action_list.
        gen = new JSONObject(preset(ACTION_CONFIG_FACE_CAPTURE).toString()).getJSONObject("action_generator");
        assertEquals("[]", gen.getJSONArray("candidate_action_list").toString());
        assertEquals("[50]", gen.getJSONArray("action_list").toString());
    }
}
