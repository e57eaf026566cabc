/*
 * Hosts a camera preview that takes a photo in one of four modes and hands the result to a
 * listener as compressed JPEG bytes. The mode comes from the arguments bundle in onCreate, picks
 * the layout in onCreateView and the camera facing in setPhotoModule. Pressing the shutter button
 * records the guide outline and preview frame bounds, then asks PhotoModule to capture. The
 * picture arrives in onPictureTaken, which crops the two ID-card modes to the outline and checks
 * for a face, or rotates the other two modes. setActivity must run before the view is created,
 * because both camera setup and the final callback depend on the activity.
 */
package com.cytalin.libimagecapture;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.camerasdk.PhotoModule;
import com.cytalin.libcommon.utility.ApplicationParameters;
import com.cytalin.libcommon.utility.ImageUtil;
import com.cytalin.libcommon.utility.LogUtil;
import com.cytalin.libcommon.utility.PackageNameManager;
import com.cytalin.libimagecapture.datatype.DetectedRect;
import com.cytalin.libimagecapture.datatype.FaceDetectionUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 拍摄图片的Fragment
 */
public class CaptureImageFragment extends Fragment implements CameraManager.CameraPictureCallback, View.OnTouchListener {
    public static final String TAG = CaptureImageFragment.class.getSimpleName();
    /**
     * Key in the arguments bundle under which newInstance stores the mode and onCreate reads it
     * back.
     */
    private static final String ARG_MODE = "mode";
// 以下参数用来指定拍照模式：前置摄像头还是后置摄像头

    public static final int CAPTURE_MODE_IDCARD_FRONT = 0;
    public static final int CAPTURE_MODE_IDCARD_BACK = 1;
    public static final int CAPTURE_MODE_SELFIE = 2;
    public static final int CAPTURE_MODE_BACK_CAMERA = 3;
    /**
     * Stays CAPTURE_MODE_IDCARD_FRONT when the fragment has no arguments, for example when it is
     * built with the plain constructor instead of newInstance.
     */
    private int mCaptureMode = CAPTURE_MODE_IDCARD_FRONT;
    private Activity mActivity;
    private OnImageCapturedEventListener mCapturedEventListener;
    private View mRootView;
    private PhotoModule mPhotoModule;
    private ImageView mIdcardShadeView;     // 证件照轮廓
    /**
     * Bound to the activity's main looper, so OnImageCaptured runs on the UI thread even when
     * onPictureTaken is called on another thread.
     */
    private Handler mCallbackThreadHandler;

    private View mPreview;                  //预览布局
    /**
     * Screen bounds of the preview frame, centred on mPreview and sized to the camera preview
     * size; filled on each shutter press and read by cutIdcardImage.
     */
    private int mPreviewLeft;
    private int mPreviewRight;
    private int mPreviewTop;
    private int mPreviewBottom;
    private int mPreviewFrameWidth;
    private int mPreviewFrameHeight;

    /**
     * Screen bounds of the guide outline view at the moment the shutter was pressed.
     */
    private int mIdcardLeft;
    private int mIdcardRight;
    private int mIdcardTop;
    private int mIdcardBottom;

    private ImageButton mTakePhotoImageButton;     //拍摄按钮

    private String mPackageName;

    public CaptureImageFragment() {
        mPhotoModule = new PhotoModule();
        mPackageName = PackageNameManager.getPackageName();
    }

    /**
     * 根据拍摄模式创建Fragment
     */
    public static CaptureImageFragment newInstance(int mode) {
        CaptureImageFragment fragment = new CaptureImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before onCreateView: setPhotoModule dereferences mActivity, and
     * onPictureTaken posts through the handler created here.
     */
    public void setArgs(Activity activity, OnImageCapturedEventListener listener) {
        setActivity(activity);
        setOnDatabaseImageCapturedEventListener(listener);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
        // Creating the handler here ties the listener callback to the main thread of whichever
        // activity was passed in.
        mCallbackThreadHandler = new Handler(mActivity.getMainLooper());
    }

    public void setOnDatabaseImageCapturedEventListener(OnImageCapturedEventListener listener) {
        mCapturedEventListener = listener;
    }

    /**
     * Writes the chosen camera id and size hints into the activity's intent before calling
     * PhotoModule.init, so the extras have to be in place before init runs.
     */
    private void setPhotoModule() {
        LogUtil.d(TAG, "[BEGIN] setPhotoModule");
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        int expectFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // ID-card and back-camera modes use the rear camera and selfie mode uses the front one;
        // any other mode value keeps the rear default.
        if (mCaptureMode == CAPTURE_MODE_IDCARD_FRONT || mCaptureMode == CAPTURE_MODE_IDCARD_BACK) {
            expectFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        } else if (mCaptureMode == CAPTURE_MODE_SELFIE) {
            expectFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else if (mCaptureMode == CAPTURE_MODE_BACK_CAMERA) {
            expectFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        LogUtil.i(TAG, "num of camera : " + numberOfCameras);
        // 选择期望朝向的摄像头，并将相机参数写入Intent
        for (int i = 0; i < numberOfCameras; i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            LogUtil.i(TAG, "camera id: " + i + ", facing: " + info.facing
                    + ", expect facing: " + expectFacing);
            // No break here, so when several cameras share the facing, the last matching id is the
            // one left in the intent.
            if (info.facing == expectFacing) {
                mActivity.getIntent().putExtra("android.intent.extras.CAMERA_FACING", i);
                mActivity.getIntent().putExtra("max-picture-size", 1920);
                mActivity.getIntent().putExtra("target-preview-ratio", 1.77f);
            }
        }

        mPreview = mRootView.findViewById(R.id.cytalin_face_cameraPreviewView);
        mPreview.setOnTouchListener(this);
        mPhotoModule.init(mActivity, mPreview);
        mPhotoModule.setPlaneMode(true, false);
        mPhotoModule.onStart();
        // Registers this fragment as the picture callback, which is how captureWithCallBack later
        // leads to onPictureTaken.
        mPhotoModule.setShutterRawDataCallback(this);
        LogUtil.d(TAG, "[END] setPhotoModule");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getArguments() != null) {
                // Reads the mode that newInstance stored; with no arguments the field default is
                // kept.
                mCaptureMode = getArguments().getInt(ARG_MODE);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPhotoModule != null)
            mPhotoModule.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPhotoModule != null)
            mPhotoModule.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPhotoModule != null)
            mPhotoModule.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "[BEGIN] onCreateView called");
        int shadeViewResId = R.id.cytalin_face_idcardSkeletonImageView;
        // Inflate the right layout in different mode
        if (mCaptureMode == CAPTURE_MODE_IDCARD_FRONT || mCaptureMode == CAPTURE_MODE_IDCARD_BACK) {
            mRootView = inflater.inflate(R.layout.cytalin_database_image_fanpai, container, false);
            shadeViewResId = R.id.cytalin_face_idcardSkeletonImageView;
        } else if (mCaptureMode == CAPTURE_MODE_SELFIE) {
            mRootView = inflater.inflate(R.layout.cytalin_database_image_leiizhengjianzhao, container, false);
            shadeViewResId = R.id.cytalin_face_faceSkeletonImageView;
        } else if (mCaptureMode == CAPTURE_MODE_BACK_CAMERA) {
            mRootView = inflater.inflate(R.layout.cytalin_database_image_leiizhengjianzhao, container, false);
            shadeViewResId = R.id.cytalin_face_faceSkeletonImageView;
        }
        mIdcardShadeView = mRootView.findViewById(shadeViewResId);
        mTakePhotoImageButton = mRootView.findViewById(R.id.cytalin_face_takePictureButton);
        LogUtil.d(TAG, "set take photo image button, mTakePhotoImageButton: " + mTakePhotoImageButton);
        mTakePhotoImageButton.setOnClickListener(mTakePhotoButtonClickListener);
        // Camera setup needs mRootView, so it can only run after the layout is inflated above.
        setPhotoModule();

        // Only the ID-card modes change the hint text and the outline picture; the other modes
        // keep what their layout defines.
        if (mCaptureMode == CAPTURE_MODE_IDCARD_BACK) {
            TextView tv = mRootView.findViewById(R.id.cytalin_face_hintTextView);
            tv.setText(R.string.cytalin_face_database_image_hint_back);
            mIdcardShadeView.setImageResource(R.drawable.cytalin_face_idcard_shade_skeleton_minimum1);
        } else if (mCaptureMode == CAPTURE_MODE_IDCARD_FRONT) {
            TextView tv = mRootView.findViewById(R.id.cytalin_face_hintTextView);
            tv.setText(R.string.cytalin_face_database_image_hint_front);
            mIdcardShadeView.setImageResource(R.drawable.cytalin_face_idcard_shade_skeleton_minimum2);
        }

        LogUtil.d(TAG, "[END] onCreateView done");

        return mRootView;
    }

    /**
     * Records geometry that cutIdcardImage relies on, so a capture started some other way leaves
     * the crop fields at their earlier values.
     */
    private View.OnClickListener mTakePhotoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.i(TAG, "用户按了拍摄按钮");
            mIdcardBottom = mIdcardShadeView.getBottom();
            mIdcardLeft = mIdcardShadeView.getLeft();
            mIdcardRight = mIdcardShadeView.getRight();
            mIdcardTop = mIdcardShadeView.getTop();

            Point size = mPhotoModule.getPreviewSize();
            mPreviewFrameWidth = size.x;
            mPreviewFrameHeight = size.y;

            // The preview frame is taken as centred in the preview view, so its screen edges are
            // the centre plus or minus half the frame size.
            final int centerX = (mPreview.getLeft() + mPreview.getRight()) / 2;
            final int centerY = (mPreview.getTop() + mPreview.getBottom()) / 2;
            mPreviewLeft = centerX - mPreviewFrameWidth / 2;
            mPreviewRight = centerX + mPreviewFrameWidth / 2;
            mPreviewTop = centerY - mPreviewFrameHeight / 2;
            mPreviewBottom = centerY + mPreviewFrameHeight / 2;

            // The resulting picture is delivered to onPictureTaken.
            mPhotoModule.captureWithCallBack(false);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the camera module when the fragment leaves its activity, after onStop has
        // already stopped it.
        mPhotoModule.onDestory();
    }

    /**
     * 根据边框的位置来裁剪拍摄到的图片
     */
    public Bitmap cutIdcardImage(Bitmap image) {
        // Uses the outline and frame bounds saved by the last shutter press.
        final int width = image.getWidth();
        final int height = image.getHeight();

        // Screen vertical offsets map onto the image's width and horizontal offsets onto its
        // height, so the photo is treated as a quarter turn from the screen. For example, with a
        // frame height of 1920 and the outline 480 px below the frame top, x = width × 0.25.
        final int x = (int) (width * ((double) (mIdcardTop - mPreviewTop) / mPreviewFrameHeight));
        // The y offset is measured from the frame's right edge, consistent with that quarter turn.
        final int y = (int) (height * ((double) (mPreviewRight - mIdcardRight) / mPreviewFrameWidth));
        final int w = (int) ((double) width * (mIdcardBottom - mIdcardTop) / mPreviewFrameHeight);
        final int h = (int) ((double) height * (mIdcardRight - mIdcardLeft) / mPreviewFrameWidth);

        // Bitmap.createBitmap throws if the computed rectangle falls outside the image, for
        // example when the outline extends past the preview frame.
        return Bitmap.createBitmap(image, x, y, w, h);
    }

    @Override
    public void onPictureTaken(byte[] data, CameraManager.CameraProxy camera) {
        LogUtil.i(TAG, "[BEGIN] onPictureTaken...");
        // 将图片数据转换成bitmap
        Bitmap image = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Decoded as RGB_565, which halves memory compared with ARGB_8888 at the cost of colour
        // depth.
        image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        LogUtil.i(TAG, "original size " + image.getWidth() + "x" + image.getHeight());
        boolean isFaceDetectionSuccess = false;
        List<DetectedRect> rects = null;
        if (mCaptureMode == CAPTURE_MODE_IDCARD_FRONT || mCaptureMode == CAPTURE_MODE_IDCARD_BACK) {
            image = cutIdcardImage(image);
            // resize it to smaller than 1920, and make sure its width/height are both divisible by 2
            if (image.getWidth() > 1925) {
                int width = ApplicationParameters.ID_CARD_UPLOAD_IMAGE_WIDTH;
                int height = (int) (width / ((float) image.getWidth()) * image.getHeight());
                if (1 == (height & 1))
                    --height;
                if (1 == (width & 1))
                    --width;
                image = Bitmap.createScaledBitmap(image, width, height, true);
            }
            // make sure that the width/height of the image are both divisible by 2
            int width = image.getWidth(), height = image.getHeight();
            if ((height & 1) == 1)
                --height;
            if ((width & 1) == 1)
                --width;
            if (height != image.getHeight() || width != image.getWidth()) {
                image = ImageUtil.getSubBitmap(image, width, height);
                LogUtil.d(TAG, "get sub image, width: " + image.getWidth() + " imageHeight: " + image.getHeight());
            }
            LogUtil.i(TAG, "final image size, width: " + image.getWidth() + " height: " + image.getHeight());
            // 检测图片中的人脸，只有人脸位置和大小合格时才算检测成功
            rects = FaceDetectionUtil.DetectAndroid(image);
            String msg = "";
            if (!rects.isEmpty()) {
                msg = "检测成功";
                DetectedRect rect = rects.get(0);
                LogUtil.d(TAG, "face rect: " + rect.toString());

                // A face whose right edge lies in the left half of the image is rejected as not
                // aligned with the guide, before its size is checked.
                if (rect.rect.right * 2 < image.getWidth()) {
                    msg = "未对准摄像头瞄准框";
                } else if (rect.rect.width() >= ApplicationParameters.REGISTER_IMAGE_MIN_FACE_PIXEL
                        && rect.rect.height() >= ApplicationParameters.REGISTER_IMAGE_MIN_FACE_PIXEL) {
                    isFaceDetectionSuccess = true;
                } else {
                    msg = "上传图像中的人脸太小";
                    LogUtil.e(TAG, "should bigger than " + ApplicationParameters.REGISTER_IMAGE_MIN_FACE_PIXEL);
                    LogUtil.e(TAG, "Current size: " + rect.rect.width() + " * " + rect.rect.height());
                }
            } else {
                LogUtil.w(TAG, "no face on image");
                msg = "上传图像中没有人脸";
            }
            LogUtil.i(TAG, msg);
        } else if (mCaptureMode == CAPTURE_MODE_BACK_CAMERA || mCaptureMode == CAPTURE_MODE_SELFIE) {
            // 根据摄像头朝向和屏幕方向旋转图片
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            // Finds the first camera with the expected facing and leaves its details in info. If
            // none matches, info holds the last camera examined.
            int expectFacing = mCaptureMode == CAPTURE_MODE_BACK_CAMERA
                    ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == expectFacing)
                    break;
            }
            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            // Converts the display's rotation constant (0 to 3) into degrees.
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            int result;
            // Uses the rear-camera formula unless the camera faces front or it is the only camera.
            // For example, a rear camera with orientation 90 on a display at 90° gives
            // (90−90+360)%360 = 0.
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT && numberOfCameras != 1) {
                result = (info.orientation - degrees + 360) % 360;
            } else {
                // Front-camera path, mirrored. For example, orientation 270 with display rotation
                // 0 gives 270, then (360−270)%360 = 90.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            }
            // An extra 180° is added to every result, so the 0 and 90 examples above are rotated
            // by 180 and 270.
            image = ImageUtil.getRotateBitmap(image, result + 180);
        }

        // A first JPEG at quality 80 is used only to measure size and pick one of three outputs.
        final byte[] finalData = ImageUtil.convertBitmapToJPEGByteArray(image, 80);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] bytes = finalData;
        // Above 614400 bytes, the image is scaled to a quarter of each side and re-encoded at
        // quality 25. Above 204800 bytes, it is re-encoded at full size at quality 25. Otherwise
        // the quality-80 bytes are sent unchanged.
        if (finalData.length > 640 * 960) {
            Bitmap smallImage = Bitmap.createScaledBitmap(image, image.getWidth() / 4, image.getHeight() / 4, false);
            smallImage.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
            bytes = outputStream.toByteArray();
        } else if (finalData.length > 640 * 320) {
            image.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
            bytes = outputStream.toByteArray();
        }

        // Final copies let the posted Runnable capture these values.
        final boolean finalIsFaceDetectionSuccess = isFaceDetectionSuccess;
        final List<DetectedRect> finalRects = rects;
        final byte[] imageBytes = bytes;
        mCallbackThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A face rectangle is passed only on success, and success implies rects is not
                // empty, so get(0) has an element. ID-card failures and the other two modes pass
                // null.
                mCapturedEventListener.OnImageCaptured(imageBytes,
                        finalIsFaceDetectionSuccess ? finalRects.get(0) : null);
            }
        });

        LogUtil.d(TAG, "[END] onPictureTaken done");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Triggers autofocus on every touch event, and returning false lets the touched view still
        // handle the event.
        mPhotoModule.autoFocus();
        return false;
    }

}
