/*
 * Stands in for the camera manager of the maker's separate camera library, which is not
 * available: only the callback interfaces the project implements and the camera proxy handed to
 * them, over android.hardware.Camera.
 */
package com.cytalin.camerasdk;

import android.hardware.Camera;

public class CameraManager {

    /** Receives a taken picture as JPEG bytes. */
    public interface CameraPictureCallback {
        void onPictureTaken(byte[] data, CameraProxy camera);
    }

    /** Receives one preview frame (NV21) with a pipeline timestamp. */
    public interface CameraPreviewDataCallback {
        void onPreviewFrame(byte[] data, CameraProxy camera, int pipelineTimestamp);
    }

    /** The opened camera as callbacks see it. */
    public static class CameraProxy {
        private final Camera mCamera;

        public CameraProxy(Camera camera) {
            mCamera = camera;
        }

        public Camera.Parameters getParameters() {
            return mCamera.getParameters();
        }
    }
}
