/*
 * Stands in for the photo module of the maker's separate camera library, which is not available.
 * Over android.hardware.Camera it opens the camera that the activity's intent names, picks the
 * preview size nearest the wanted ratio and the largest picture size within the maximum, shows
 * the preview on a SurfaceView in the given view and hands taken JPEG pictures to the shutter
 * callback. Where the camera yields no picture data (an emulated camera), the JPEG is read from
 * the file that the system property camerasdk.picture names.
 */
package com.cytalin.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PhotoModule {
    public static final String PICTURE_PROPERTY = "camerasdk.picture";

    private Activity mActivity;
    private View mPreviewView;
    private int mCameraId;
    private int mMaxPictureSize;
    private float mTargetRatio;
    private Camera mCamera;
    private Point mPreviewSize;         // as shown on screen
    private SurfaceView mSurfaceView;
    private CameraManager.CameraPictureCallback mShutterCallback;

    public void init(Activity activity, View previewView) {
        mActivity = activity;
        mPreviewView = previewView;
        Intent intent = activity.getIntent();
        mCameraId = intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0);
        mMaxPictureSize = intent.getIntExtra("max-picture-size", Integer.MAX_VALUE);
        mTargetRatio = intent.getFloatExtra("target-preview-ratio", 4f / 3);
        open();
    }

    /**
     * plane: show the preview on a plain SurfaceView added to the preview view (a FrameLayout);
     * fill: stretch it over the view, otherwise it keeps the preview size, centred.
     */
    public void setPlaneMode(boolean plane, boolean fill) {
        if (!plane || mSurfaceView != null || !(mPreviewView instanceof FrameLayout))
            return;
        mSurfaceView = new SurfaceView(mActivity);
        ((FrameLayout) mPreviewView).addView(mSurfaceView, fill
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(mPreviewSize.x, mPreviewSize.y, Gravity.CENTER));
    }

    public void setShutterRawDataCallback(CameraManager.CameraPictureCallback callback) {
        mShutterCallback = callback;
    }

    public Point getPreviewSize() {
        return mPreviewSize;
    }

    public void onStart() {
        open();
    }

    public void onResume() {
        open();
        try {
            if (mSurfaceView != null)
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
    }

    public void onPause() {
        if (mCamera != null)
            mCamera.stopPreview();
    }

    public void onStop() {
        release();
    }

    public void onDestory() {
        release();
    }

    public void autoFocus() {
        if (mCamera != null)
            mCamera.autoFocus(null);
    }

    /** Takes a picture and passes its JPEG bytes to the shutter callback. */
    public void captureWithCallBack(boolean shutterSound) {
        mCamera.enableShutterSound(shutterSound);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (data == null || data.length == 0)
                    data = readPictureFile();
                camera.startPreview();  // taking a picture stops the preview
                mShutterCallback.onPictureTaken(data, new CameraManager.CameraProxy(camera));
            }
        });
    }

    private void open() {
        if (mCamera != null)
            return;
        mCamera = Camera.open(mCameraId);
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size preview = null, picture = null;
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            if (preview == null || ratioGap(s) < ratioGap(preview)
                    || ratioGap(s) == ratioGap(preview) && s.width * s.height > preview.width * preview.height)
                preview = s;
        }
        for (Camera.Size s : params.getSupportedPictureSizes()) {
            if (Math.max(s.width, s.height) <= mMaxPictureSize
                    && (picture == null || s.width * s.height > picture.width * picture.height))
                picture = s;
        }
        params.setPreviewSize(preview.width, preview.height);
        if (picture != null)
            params.setPictureSize(picture.width, picture.height);
        params.setPictureFormat(ImageFormat.JPEG);
        mCamera.setParameters(params);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(orientation);
        mPreviewSize = orientation % 180 == 0 ? new Point(preview.width, preview.height)
                : new Point(preview.height, preview.width);
    }

    private float ratioGap(Camera.Size size) {
        return Math.abs((float) size.width / size.height - mTargetRatio);
    }

    private void release() {
        if (mCamera == null)
            return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private static byte[] readPictureFile() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null)
            throw new IllegalStateException("The camera gave no picture data and " + PICTURE_PROPERTY + " is not set");
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the picture " + path, e);
        }
    }
}
