/*
 * Collects the settings of a liveness session: which actions to request, how many must pass or may
 * fail, the timeout, and storage paths. The constructor applies the default preset, and
 * usePredefinedConfig swaps in another one. Callers may then change the public fields directly,
 * call validate to check how the values fit together, and use toString to serialise them into one
 * JSON string.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测器配置
 */

public class LivenessDetectorConfig {

    public static final String TAG = "LivenessDetectorConfig";

    /**
     * NO_SEED is the only order seed that any preset assigns.
     */
    public static final int NO_SEED = 0;
    /**
     * Preset ids for usePredefinedConfig; an id without its own case, including
     * ACTION_CONFIG_MAX_VALUE (5), falls back to the three-action all-pass preset.
     */
    public static final int ACTION_CONFIG_3_ACTION_ALL_PASS = 0;
    public static final int ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL = 1;
    public static final int ACTION_CONFIG_2_ACTION_ALL_PASS = 2;
    public static final int ACTION_CONFIG_1_ACTION_ALL_PASS = 3;
    public static final int ACTION_CONFIG_FACE_CAPTURE = 4;
    public static final int ACTION_CONFIG_MAX_VALUE = 5;
    public static final int ACTION_CONFIG_ONLY_EYE_CLOSE = 6;
    public int fanapaiClsImageNumber = 1;
    public boolean saveRgb = false;
    public boolean saveOriginImage = false;
    public boolean savePackage = false;
    public boolean saveFanpaiCls = false;
    public boolean saveJPEG = false;
    /**
     * Of the flags and levels in this group, toString writes out only newPackage and darkLevel.
     */
    public boolean newPackage = true;
    public int darkLevel = 0;
    public String userDefinedContent;
    /**
     * toString writes totalActions twice: as total_actions for the action generator and as
     * max_actions for the session validator.
     */
    public int totalActions;
    /**
     * Used when fixedActions is false. After construction it holds a fixed-size Arrays.asList
     * list, so add or remove on it throws UnsupportedOperationException unless a caller assigns a
     * new list first.
     */
    public List<Integer> candidateActionList = new ArrayList<Integer>();
    public int actionOrderSeed;
    public boolean fixedActions = false;
    /**
     * Used when fixedActions is true; the FACE_CAPTURE and ONLY_EYE_CLOSE presets replace it with
     * a fixed-size Arrays.asList list in the same way.
     */
    public List<Integer> fixedActionList = new ArrayList<Integer>();
    public int minPass;
    public int maxFail;
    public int timeoutMs;
    public String modelPath;
    public String sdcardPath;

    public String getUserDefinedContent() {
        return userDefinedContent;
    }

    public void setUserDefinedContent(String userDefinedContent) {
        this.userDefinedContent = userDefinedContent;
    }

    /**
     * The default preset runs first, so the counting fields hold a combination that passes
     * validate before any caller edits them; the model directory sits under the same storage root
     * as sdcardPath.
     */
    public LivenessDetectorConfig() {
        usePredefinedConfig(ACTION_CONFIG_3_ACTION_ALL_PASS);
        modelPath = ApplicationParameters.STORAGE_PATH + "/model";
        sdcardPath = ApplicationParameters.STORAGE_PATH;
    }

    /**
     * 合法性校验
     */
    public void validate() throws Exception {
        // 如果action列表固定
        if (fixedActions) {
            // Checks run in order, and the first broken rule throws IllegalArgumentException. The
            // list in use, fixed or candidate, must be non-null, non-empty and hold at least
            // totalActions entries; the default preset's three candidates meet this exactly.
            if (null == fixedActionList || fixedActionList.isEmpty()) {
                throw new IllegalArgumentException("动作列表不能为空或null");
            }

            if (fixedActionList.size() < totalActions) {
                throw new IllegalArgumentException("动作列表中的动作数少于需要完成的动作数");
            }
        } else {

            if (null == candidateActionList || candidateActionList.isEmpty()) {
                throw new IllegalArgumentException("候选动作列表不能为空或null");
            }

            if (candidateActionList.size() < totalActions) {
                throw
                        new IllegalArgumentException("候选动作列表中的动作少于需要完成的动作数。"
                                + "无法生成合法的动作序列");
            }
        }

        // Next, totalActions must be positive, minPass and maxFail non-negative, minPass no more
        // than totalActions, maxFail strictly less than it, and timeoutMs above 100. For example,
        // totalActions 1 allows only maxFail 0, and timeoutMs 100 itself is rejected.
        if (!(totalActions > 0 && maxFail >= 0 && minPass >= 0)) {
            throw
                    new IllegalArgumentException("需要完成的动作数、最少通过动作数、最多允许失败动作数不能<0");
        }

        if (!(minPass <= totalActions)) {
            throw new IllegalArgumentException("最少通过动作数不能大于需要完成的动作数");
        }

        if (!(maxFail < totalActions)) {
            throw
                    new IllegalArgumentException("最多允许失败的动作数不能大于需要完成的动作数，"
                            + "否则用户永远不会失败");
        }

        if (!(timeoutMs > 100)) {
            throw new IllegalArgumentException("超时时间不能太小");
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        JSONObject actionGenerator = new JSONObject();
        JSONObject passVerifier = new JSONObject();
        JSONObject facialActionVerifier = new JSONObject();

        // Only the list in use is copied. With fixedActions set, candidate_action_list is still
        // written but empty and action_list carries the actions; otherwise action_list is left
        // out.
        JSONArray candidateActionList = new JSONArray();
        JSONArray actionList = new JSONArray();
        if (fixedActions) {
            for (int i = 0; i < fixedActionList.size(); i++) {
                actionList.put(fixedActionList.get(i));
            }
        } else {
            for (int i = 0; i < this.candidateActionList.size(); i++) {
                candidateActionList.put(this.candidateActionList.get(i));
            }
        }

        try {
            actionGenerator.put("total_actions", totalActions);
            actionGenerator.put("candidate_action_list", candidateActionList);
            if (fixedActions) {
                actionGenerator.put("action_list", actionList);
            }
            passVerifier.put("min_pass", minPass);
            passVerifier.put("max_fail", maxFail);
            passVerifier.put("max_actions", totalActions);
            passVerifier.put("timeout_ms", timeoutMs);
            facialActionVerifier.put("model_path", modelPath);
            facialActionVerifier.put("dark_level", darkLevel);

            json.put("action_generator", actionGenerator);
            json.put("session_validator", passVerifier);
            json.put("facial_action_verifier", facialActionVerifier);
            json.put("sdcard_path", sdcardPath);
            json.put("new_package", newPackage);

        } catch (JSONException e) {
            // The exception is logged and swallowed, so the returned text holds only what was put
            // into the outer object before the failure, possibly just "{}".
            LogUtil.e(TAG, "JSONException at LivenessDetector::init", e);
        }
        return json.toString();
    }

    /**
     * Use predefined config.
     */
    public void usePredefinedConfig(int config) {
        // Each case sets the action list, seed, totalActions, minPass, maxFail and timeoutMs as a
        // group; only the fixed-list cases turn fixedActions on.
        fixedActions = false;
        switch (config) {
        // Picks three actions from five candidates, needs two passes and sets maxFail to 1, where
        // every other preset sets 0.
        case ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL:
            // solution 1
            candidateActionList = Arrays.asList(
                    FacialActionType.HEAD_UP,
                    FacialActionType.HEAD_LEFT,
                    FacialActionType.HEAD_RIGHT,
                    FacialActionType.MOUTH_OPEN,
                    FacialActionType.EYE_CLOSE);
            actionOrderSeed = LivenessDetectorConfig.NO_SEED;
            totalActions = 3;
            minPass = 2;
            maxFail = 1;
            timeoutMs = 10000;
            break;

        case ACTION_CONFIG_2_ACTION_ALL_PASS:
            // solution 2
            candidateActionList = Arrays.asList(
                    FacialActionType.HEAD_UP,
                    FacialActionType.HEAD_LEFT,
                    FacialActionType.HEAD_RIGHT,
                    FacialActionType.MOUTH_OPEN,
                    FacialActionType.EYE_CLOSE);
            actionOrderSeed = LivenessDetectorConfig.NO_SEED;
            totalActions = 2;
            minPass = 2;
            maxFail = 0;
            timeoutMs = 10000;
            break;

        case ACTION_CONFIG_1_ACTION_ALL_PASS:
            // solution 3
            candidateActionList = Arrays.asList(
                    FacialActionType.HEAD_UP,
                    FacialActionType.HEAD_LEFT,
                    FacialActionType.HEAD_RIGHT,
                    FacialActionType.MOUTH_OPEN,
                    FacialActionType.EYE_CLOSE);
            actionOrderSeed = LivenessDetectorConfig.NO_SEED;
            totalActions = 1;
            minPass = 1;
            maxFail = 0;
            timeoutMs = 10000;
            break;

        // A single fixed capture step; Integer.MAX_VALUE as timeout still clears validate's lower
        // bound.
        case ACTION_CONFIG_FACE_CAPTURE:
            fixedActions = true;
            fixedActionList = Arrays.asList(FacialActionType.CAPTURE);
            actionOrderSeed = LivenessDetectorConfig.NO_SEED;
            totalActions = 1;
            minPass = 1;
            maxFail = 0;
            timeoutMs = Integer.MAX_VALUE;
            break;

        case ACTION_CONFIG_ONLY_EYE_CLOSE:
            fixedActions = true;
            fixedActionList = Arrays.asList(FacialActionType.EYE_CLOSE);
            actionOrderSeed = LivenessDetectorConfig.NO_SEED;
            totalActions = 1;
            minPass = 1;
            maxFail = 0;
            timeoutMs = 10000000;
            break;

        // Default: three candidates and totalActions 3, so the list size equals the required
        // count.
        case ACTION_CONFIG_3_ACTION_ALL_PASS:
        default:
            // solution 0 (default)
            candidateActionList = Arrays.asList(
                    FacialActionType.HEAD_UP,
                    FacialActionType.MOUTH_OPEN,
                    FacialActionType.EYE_CLOSE);
            actionOrderSeed = LivenessDetectorConfig.NO_SEED;
            totalActions = 3;
            minPass = 3;
            maxFail = 0;
            timeoutMs = 10000;
            break;
        }
    }
}
