/*
 * Holds shared SDK settings as public static fields: timeouts, the frame-buffer size, the number
 * of dropped start-up frames, face-crop geometry, storage paths, upload widths and JPEG qualities.
 * Final fields are fixed, and Java copies the final primitive and string constants into the
 * classes that read them. The non-final fields, such as the crop sizes, rotation, margin, flip
 * flag and image-saving switches, are shared mutable state: assigning one at runtime changes it
 * for every reader in the process.
 */
package com.cytalin.libcommon.utility;

import android.os.Environment;

/**
 * <p>公用的一些参数</p>
 *
 */
public class ApplicationParameters {

    /**
     * 翻拍相关的目录名
     *
     */
    public static final String FANPAI_DIR = "fanpaiCls";


    /**
     * DEBUG标记
     */
    public static final boolean IS_DEBUG = false;


    /**
     * oliveapp服务超时时间目前定为10s
     */
    public static final long ACTION_TIMEOUT_MILLISECOND = 10000;


    /**
     * OliveAPP程序初始化时要创建的图像缓冲区的容量大小。
     */
    public static final int FRAME_BUFFER_CAPACITY = 1;

    // 相机打开后丢弃的前几帧数量，防止第一帧是黑屏
    public static final int CAMERA_DROP_FIRST_DARK_FRAME = 10;

    /**
     * 图像缓冲区缓冲端获取帧图像的超时时间。
     */
    public static final long FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND = 200;

    /**
     * 人脸图像目标的抠图宽度
     */
    public static int FACE_IMAGE_CROP_16_9_WIDTH = 360;
    /**
     * 人脸图像抠图目标高度
     */
    public static int FACE_IMAGE_CROP_16_9_HEIGHT = 640;

    /**
     * 人脸图像目标的抠图宽度
     */
    public static int FACE_IMAGE_CROP_4_3_WIDTH = 300;
    /**
     * 人脸图像抠图目标高度
     */
    public static int FACE_IMAGE_CROP_4_3_HEIGHT = 400;

    /**
     * 抠图宽度在全图宽度中所占比例，比如量化120 * 120的抠图，需要从192 * 192宽高的图像上以50%的比例抠图
     */
    public static float FACE_CROP_WIDTH_PERCENT = 100f / 100;
    /**
     * 抠图高度相对于顶部上下留白的比例，比如顶部50像素，上面40%距离，下面60%距离
     */
    public static float FACE_VERTICAL_TOP_PERCENT = 0 / 100f;
    /**
     * 是否要对图像先预处理一下，比如旋转一下，defaut=90
     */
    public static int PRE_ROTATION_DEGREE = 90;

    /**
     * 默认左右各留100像素的白边
     */
    public static int HORIZONTAL_WHITE_MARGIN = 100;

    /**
     * 人脸图像是够需要翻转
     */
    public static boolean FACE_IMAGE_SHOULD_FLIP = false;


    /**
     * Read once, when the class is initialised, from the external storage directory.
     * MODEL_ZIP_PATH and MODEL_PATH are built from it at that same moment. Reassigning
     * STORAGE_PATH later does not change those two final paths.
     */
    public static String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * 模型文件zip包存放到的路径
     */
    public static final String MODEL_ZIP_PATH = STORAGE_PATH + "/cytalin_face_model.zip";
    /**
     * 模型存放的路径
     */
    public static final String MODEL_PATH = STORAGE_PATH + "/model";

    /**
     * 是否保存原始视频帧到本地，debug的时候方便复现用到
     */
    public static boolean SAVE_IMAGE = false;
    /**
     * 存图线程的线程池大小
     */
    public static int SAVE_IMAGE_THREADS = 1;

    /**
     * 身份证拍照时，图片上传对应的长度
     */
    public static final int ID_CARD_UPLOAD_IMAGE_WIDTH = 1920;

    /**
     * 用户注册图片中人脸的最小像素
     */
    public static final int REGISTER_IMAGE_MIN_FACE_PIXEL = 140;


    /**
     * 用户注册中上传的图片编码为 JPG 的压缩率
     */
    public static final int USER_REGISTRATION_UPLOAD_IMAGE_QUALITY = 80;
    /**
     * 图片对比中上传的图片编码为 JPG 的压缩率
     */
    public static final int PAIR_VERIFICATION_IMAGE_QUALITY = 70;

    /**
     * 是否需要上传不加密的图片
     */
    public static final boolean NEED_IMAGE_NO_ENCRYPTED = true;
    /**
     * 版本名称
     */
    public static final String versionName = "1.10.m";
    /**
     * 版本 Code
     */
    public static final String versionCode = "1";

    // 包版本号
    public static final int CYTALIN_PACKAGE_VERSION = 5;
}
