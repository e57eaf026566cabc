/*
 * Worker thread of a LivenessDetector: until interrupted it runs the buffered frames through the
 * session manager and posts to the listener on the detector's handler: every frame, each change
 * of action (the first action at session start, then each action's end), and once per session
 * success or failure. After the session ended frames are dropped until reset.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.worker;

import android.util.Base64;
import android.util.Pair;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.IIndependentLivenessStatusListener;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.CytalinFaceInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FacialActionType;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManagerSync;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.LogUtil;

import java.util.ArrayList;
import java.util.function.Consumer;

import static com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManagerSync.*;

public class LivenessWorker extends Thread {
    private static final String TAG = LivenessWorker.class.getSimpleName();

    private final LivenessDetector detector;
    private final String userDefinedContent;
    private boolean started;        // the first action of this session was announced
    private boolean ended;          // success or failure of this session was posted
    private String saveContext = newSaveContext();

    public LivenessWorker(LivenessDetector detector, String userDefinedContent) {
        this.detector = detector;
        this.userDefinedContent = userDefinedContent;
        setName("LivenessWorker");
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            FrameBuffer buffer = detector.getFrameBuffer();
            if (buffer == null)
                break;
            FrameData frame;
            try {
                frame = buffer.poll(ApplicationParameters.FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND);
            } catch (InterruptedException e) {
                break;
            }
            try {
                if (frame != null)
                    process(frame);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "Unable to process frame", e);
            }
        }
        LogUtil.i(TAG, "LivenessWorker ended");
    }

    private synchronized void process(FrameData frame) {
        SessionManagerSync sessionManager = detector.getSessionManagerSync();
        if (ended || sessionManager == null)
            return;
        final int[] r = sessionManager.processFrame(frame.data, frame.capturedTime, FrameData.sImageConfigForVerify);
        double[] l = sessionManager.getFaceLandmarks();
        final CytalinFaceInfo face = new CytalinFaceInfo();
        face.leftEye = new Pair<>(l[0], l[1]);
        face.rightEye = new Pair<>(l[2], l[3]);
        face.mouthCenter = new Pair<>(l[4], l[5]);
        face.chin = new Pair<>(l[6], l[7]);
        final ArrayList<Integer> errors = new ArrayList<>();
        for (int i = FRAME_ERRORS; i < r.length; i++)
            errors.add(r[i]);

        post(listener -> listener.onFrameDetected(r[FRAME_ACTION_TYPE], r[FRAME_ACTION_STATE],
                r[FRAME_SESSION_STATE], r[FRAME_REMAINING_MS], face, errors));
        if (!started) {
            started = true;
            post(listener -> listener.onActionChanged(FacialActionType.UNKNOWN, IN_PROGRESS,
                    r[FRAME_ACTION_TYPE], r[FRAME_ACTION_INDEX], face));
        }
        if (r[FRAME_ACTION_STATE] != IN_PROGRESS)
            post(listener -> listener.onActionChanged(r[FRAME_ACTION_TYPE], r[FRAME_ACTION_STATE],
                    r[FRAME_NEXT_ACTION_TYPE], r[FRAME_ACTION_INDEX] + 1, face));
        final int sessionState = r[FRAME_SESSION_STATE];
        if (sessionState == IN_PROGRESS)
            return;
        ended = true;
        final LivenessDetectionFrames frames = getLivenessDetectionFrames();
        post(listener -> {
            if (sessionState == PASSED) {
                listener.onLivenessSuccess(frames, face);
                if (listener instanceof IIndependentLivenessStatusListener)
                    ((IIndependentLivenessStatusListener) listener).onLivenessSuccess(face);
            } else {
                listener.onLivenessFail(sessionState, frames);
            }
        });
    }

    /** Runs the call on the handler with the detector's listener then, if any. */
    private void post(final Consumer<LivenessStatusListenerIf> call) {
        detector.getHandler().post(() -> {
            LivenessStatusListenerIf listener = detector.getLivenessResultListener();
            try {
                if (listener != null)
                    call.accept(listener);
            } catch (Exception e) {
                LogUtil.e(TAG, "Listener failed", e);
            }
        });
    }

    private static String newSaveContext() {
        return "session_" + System.nanoTime();
    }

    /** Starts a new session: results are reported again, saved frames go to a new folder. */
    public synchronized void reset() {
        started = false;
        ended = false;
        saveContext = newSaveContext();
    }

    /** @return the folder name that keeps this session's saved frames together */
    public synchronized String getSaveContext() {
        return saveContext;
    }

    public LivenessDetectionFrames getLivenessDetectionFrames() {
        byte[] data = detector.getSessionManagerSync().getPackage(userDefinedContent);
        return new LivenessDetectionFrames(Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
