/*
 * Static helpers that turn camera preview bytes (NV21 or RGB_565) into Bitmaps and encode images
 * as JPEG. For NV21 input, the frame is compressed to JPEG with YuvImage and then decoded with
 * BitmapFactory. A Matrix then mirrors the image horizontally and rotates it, with the angle
 * chosen by the camera facing. Other helpers encode Bitmaps, ARGB ints and packed BGR bytes to
 * JPEG, rescale a decoded image to a target width, crop from the top-left corner, extract pixels,
 * convert to greyscale and pick a power-of-two inSampleSize. The class keeps no state apart from
 * its log tag.
 */
package com.cytalin.libcommon.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图像处理工具类
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * 旋转bitmap
     *
     * @param b            旋转图片
     * @param rotateDegree 旋转度数
     * @return Bitmap
     */
    public static Bitmap getRotateBitmap(Bitmap b, float rotateDegree) {
        // createBitmap sizes the result to the bounds of the transformed image, so rotating a
        // 640x480 bitmap by 90 degrees gives 480x640. Passing false for filter means no bilinear
        // smoothing is applied.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
    }

    /**
     * 用来转换从相机上得到的数据
     *
     * @param data   图像数组
     * @param camera 相机对象
     * @return Bitmap
     */
    @SuppressWarnings("deprecation")
    public static Bitmap convertByteArrayToBitmap(byte[] data, Camera camera) {
        // data 为实时预览获得的原始数据
        // 图像的大小信息，是根据 camera 返回来的
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        LogUtil.i(TAG, "camera captured image size: " + width + "x" + height);


        // 获得图像
        Bitmap rawImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;

        // 颜色模式，根据需要配置
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // 允许修改
        options.inMutable = true;

        LogUtil.i(TAG, "preview format" + parameters.getPreviewFormat());
        if (parameters.getPreviewFormat() == ImageFormat.NV21) {
            // NV21 is not a compressed image, so it goes through JPEG first.
            data = compressNV21ImageToJpeg(data, width, height, 75);
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (parameters.getPreviewFormat() == ImageFormat.RGB_565) {
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        LogUtil.i(TAG, "raw image width: " + rawImage.getWidth() + " rawImage heigh: "
                + rawImage.getHeight() + "insample size: " + options.inSampleSize);

        // 垃圾回收
        System.gc();

        // 对rawImage进行处理，包括镜像、合适时的缩放以及旋转
        Matrix transit = new Matrix();
        // 缩放，保证短边不大于1080个像素
        float minLen = Math.min(rawImage.getWidth(), rawImage.getHeight());
        // Caps the short edge at 1080 pixels. For example, a 1440x1920 frame gets the scale
        // 1080/1440 = 0.75 and becomes 1080x1440. Frames with a short edge of 1080 or less keep
        // their size.
        if (minLen > 1080f) {
            transit.setScale(1080f / minLen, 1080f / minLen);
        }
        // 合适的翻转
        transit.postScale(-1, 1);
        // 合适的旋转
        transit.postRotate(90);

        // 重新生成处理后的bitmap
        Bitmap image = Bitmap.createBitmap(rawImage, 0, 0,
                rawImage.getWidth(), rawImage.getHeight(), transit, true);
        // 返回
        LogUtil.i(TAG, "image width: " + image.getWidth() + " image heigh: " + image.getHeight());
        return image;
    }

    /**
     * @param data          原图像数据
     * @param camera        相机参数
     * @param useBackCamera 是否使用后置摄像头
     * @return 返回Bitmap
     */
    @SuppressWarnings("deprecation")
    public static Bitmap convertCapturedDataToBitmap(byte[] data, Camera camera,
                                                     boolean useBackCamera) {
        // 后置摄像头，图片的旋转角度
        float BACK_CAMERA_ROTATION_DEGREE = -90f;
        // 前置摄像头，图片的旋转角度
        float FRONT_CAMERA_ROTATION_DEGREE = 90f;

        // data 为实时预览获得的原始数据
        // 图像的大小信息，是根据 camera 返回来的
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        LogUtil.i(TAG, "camera captured image size: " + width + "x" + height);

        // Quality of the intermediate JPEG, used only so that BitmapFactory can decode the NV21
        // frame.
        int JPGQuality = 75;

        // 获得图像
        Bitmap rawImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();


        // 颜色模式，根据需要配置
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // 允许修改
        options.inMutable = true;

        if (parameters.getPreviewFormat() == ImageFormat.NV21) {

            // The YuvImage is built with the camera's preview size, so data must be a full NV21
            // frame of width*height*3/2 bytes. If compression fails, the code only logs it and
            // goes on to decode whatever bytes out holds.
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Rect roi = new Rect(0, 0, width, height);
            boolean isSucc = yuvImage.compressToJpeg(roi, JPGQuality, out);
            if (!isSucc) {
                LogUtil.e(TAG, "failed to compress image to JPG, image size: " + width + "x"
                        + height + ", region to be compressed: " + roi.width() + "x" + roi.height()
                        + ", JPG Quality = " + JPGQuality);
            }
            data = out.toByteArray();

            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } else if (parameters.getPreviewFormat() == ImageFormat.RGB_565) {
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        // 垃圾回收
        System.gc();

        // 对rawImage进行处理，包括镜像以及旋转
        Matrix transit = new Matrix();
        // 合适的翻转
        transit.postScale(-1, 1);
        // 合适的旋转
        transit.postRotate(useBackCamera ? BACK_CAMERA_ROTATION_DEGREE
                : FRONT_CAMERA_ROTATION_DEGREE);
        // 重新生成处理后的bitmap
        Bitmap image = Bitmap.createBitmap(rawImage, 0, 0,
                rawImage.getWidth(), rawImage.getHeight(), transit, true);

        return image;
    }

    /**
     * Encodes the whole NV21 frame to JPEG at the given quality. The boolean returned by
     * compressToJpeg is ignored, so the caller only sees the bytes written to the stream. data
     * must hold imageWidth*imageHeight*3/2 bytes.
     */
    public static byte[] compressNV21ImageToJpeg(byte[] data, int imageWidth, int imageHeight, int quality) {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, imageWidth, imageHeight, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(
                new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
                quality, os);
        return os.toByteArray();
    }

    /**
     * 将输入的预览画面数据转成 Bitmap。<br>
     * 对 NV21 格式的画面进行裁切，裁切区域是边长为图像高度 80% 的正方形，上下居中，右边界位于图像宽度的 80% 处；
     * 之后对画面进行翻转和旋转。
     *
     * @param data              图像数据
     * @param isUseBackCamera   是否使用后置摄像头
     * @param outWidth          图像宽度
     * @param outHeight         图像高度
     * @param jpgQuality        图像质量
     * @param imageFormat       图像格式
     * @return 返回bitmap
     */
    public static Bitmap convertCapturedDataToBitmap(byte[] data, boolean isUseBackCamera,
                                                     int outWidth, int outHeight, int jpgQuality, int imageFormat) {
        // outWidth and outHeight give the size of the incoming frame, not of the result. For
        // example, with a 640x480 NV21 frame, cropHeight is 384, and the square ROI runs from left
        // 512-384=128 and top (480-384)/2=48 to right 512 and bottom (480+384)/2=432. The result
        // is a 384x384 JPEG, which is then mirrored and rotated.
        String tag = "convertCapturedDataToBitmap";
        LogUtil.i(tag, "isUseBackCamera: " + isUseBackCamera + ", out image size: <" + outWidth
                + "," + outHeight + ">, image quality: " + jpgQuality + ", image format: "
                + imageFormat);
        // data 为实时预览获得的原始数据，格式由 imageFormat 指定

        // 后置摄像头，图片的旋转角度
        final float BACK_CAMERA_ROTATION_DEGREE = 0f;
        // 前置摄像头，图片的旋转角度
        final float FRONT_CAMERA_ROTATION_DEGREE = 90f;

        // 获得图像
        Bitmap rawImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 颜色模式，根据需要配置
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // 允许修改
        options.inMutable = true;
        // 尺寸缩放因子，越大图片被缩的越小
        options.inSampleSize = 1;

        if (imageFormat == ImageFormat.NV21) {
            /*
             * NV21 指先存 Y 后是 VU 的 YUV 格式预览流。
             *
             * 裁切区域是一个边长为图像高度 80% 的正方形，上下居中，右边界位于图像宽度的 80% 处。
             */

            // 生成 YUV 对象
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, outWidth, outHeight, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 裁切预览流，生成上面注释中说明的图片
            int cropHeight = outHeight * 8 / 10;
            int cropWidth = cropHeight;
            Rect roi = new Rect(outWidth * 4 / 5 - cropWidth, (outHeight - cropHeight) / 2,
                    outWidth * 4 / 5, (outHeight + cropHeight) / 2);

            boolean isSucc = yuvImage.compressToJpeg(roi, jpgQuality, out);
            if (!isSucc)
                LogUtil.e(
                        tag,
                        "failed to compress image to JPG, image size: " + outWidth + "x"
                                + outHeight + ", region to be compressed: " + roi.width() + "x"
                                + roi.height() + ", JPG Quality = " + jpgQuality);

            // The input array is replaced by the cropped JPEG bytes, so the decode below works
            // only on the ROI.
            data = out.toByteArray();
            // 生成 JPEG
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } else if (imageFormat == ImageFormat.RGB_565) {
            // 生成图片
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

        LogUtil.i(tag, "decode a Bitmap, size: <" + rawImage.getWidth() + "," + rawImage.getHeight()
                + ">");

        // 对生成的图片进行翻转和旋转处理。
        Matrix transit = new Matrix();
        // 翻转
        transit.postScale(-1, 1);
        // 旋转
        transit.postRotate(isUseBackCamera ? BACK_CAMERA_ROTATION_DEGREE : FRONT_CAMERA_ROTATION_DEGREE);
        // 生成最终图片
        Bitmap image = Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(),
                rawImage.getHeight(), transit, true);

        LogUtil.i(tag, "successfully convert a Bitmap, size: <" + image.getWidth() + ","
                + image.getHeight() + ">");
        return image;
    }

    /**
     * 将Bitmap压缩为JPEG字节数组
     *
     * @param image   图像
     * @param jpgQuality 图像质量
     * @return 返回byte数组
     */
    public static byte[] convertBitmapToJPEGByteArray(Bitmap image, int jpgQuality) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The bytes are copied out before flush and close. Both calls do no work on a
            // ByteArrayOutputStream, so the IOException branch, which returns null, only covers
            // what the signature declares.
            image.compress(Bitmap.CompressFormat.JPEG, jpgQuality, bos);
            byte[] imageContent = bos.toByteArray();
            bos.flush();
            bos.close();
            return imageContent;
        } catch (IOException e) {
            LogUtil.e(TAG, "convertBitmapToJPEGByteArray fail", e);
            return null;
        }
    }

    /**
     * 将argb数据转为jpg数据
     *
     * @param argbData   argb 数据
     * @param width      宽
     * @param height     高
     * @param jpgQuality 图像质量
     * @return 返回byte数组
     */
    public static byte[] convertARGBDataToJpegByteArray(int[] argbData, int width, int height,
                                                        int jpgQuality) {
        LogUtil.d(TAG, "convertARGBDataToJpegByteArray: width: " + width + ", height: " + height
                + " , argb raw data: " + argbData);

        // Returns null for a null array or a non-positive size, before any Bitmap is allocated.
        if (argbData == null || width <= 0 || height <= 0) {
            return null;
        }

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Pixels are read row by row with stride width, so argbData needs at least width*height
        // ARGB ints.
        image.setPixels(argbData, 0, width, 0, 0, width, height);
        return convertBitmapToJPEGByteArray(image, jpgQuality);
    }

    /**
     * Returns a bitmap decoded from the given byte array with the given options,
     * scaled up to the given maximum width if it is narrower.
     *
     * @param image            image data
     * @param imageWidth       image Width
     * @param imageHeight      image Height
     * @param maxWidthInPixel  max Width
     * @param imageOptions     image options
     * @return bitmap
     */
    public static Bitmap getScaledBitmap(byte[] image, int imageWidth, int imageHeight,
                                         int maxWidthInPixel, BitmapFactory.Options imageOptions) {

        LogUtil.d(TAG, "origin image width: " + imageWidth);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // 图像宽度大于最大宽度时，计算两倍因子的缩放
        if (imageWidth > maxWidthInPixel) {
            int tmpWidth = imageWidth / 2;
            while (tmpWidth / options.inSampleSize >= maxWidthInPixel) {
                options.inSampleSize *= 2;
            }
        }

        LogUtil.d(TAG, "image: " + image + " length: " + image.length);
        LogUtil.d(TAG, "imageOptions: " + imageOptions);
        // Decodes with the caller's imageOptions, so that argument decides the decode settings for
        // tmpData.
        Bitmap tmpData = BitmapFactory.decodeByteArray(image, 0, image.length, imageOptions);
        Matrix matrix = new Matrix();
        LogUtil.d(TAG, "tmpData1: " + tmpData + " length: ");

        // Then adjust the image size to the given maximum size
        if (maxWidthInPixel <= tmpData.getWidth())
            return tmpData;

        float scaleSize = (float) maxWidthInPixel / tmpData.getWidth();
        matrix.postScale(scaleSize, scaleSize);

        return Bitmap.createBitmap(tmpData, 0, 0, tmpData.getWidth(), tmpData.getHeight(), matrix, true);
    }

    /**
     * Get sub bitmap of given bitmap
     *
     * @param image image
     * @param width width
     * @param height height
     * @return bitmap
     */
    public static Bitmap getSubBitmap(Bitmap image, int width, int height) {
        // Clamps the requested size to the image so createBitmap stays within bounds. The crop
        // always starts at the top-left corner (0,0).
        width = Math.min(image.getWidth(), width);
        height = Math.min(image.getHeight(), height);
        return Bitmap.createBitmap(image, 0, 0, width, height);
    }

    public static int[] getPixels(Bitmap image) {
        // The result is row-major ARGB with stride equal to the width: pixel (x,y) is at index
        // y*width+x.
        int[] data = new int[image.getHeight() * image.getWidth()];
        image.getPixels(data, 0, image.getWidth(), 0, // offset
                0, image.getWidth(), image.getHeight());
        return data;
    }

    /**
     * Returns Y samples for the given image.
     *
     * @param src    src array
     * @param height image height
     * @param width  image width
     * @return byte array
     */
    public static byte[] toGreyScale(int[] src, int height, int width) {
        // Luma weights from ITU-R BT.601. For example, pure red (255,0,0) gives 0.299*255 = 76.2,
        // stored as 76. The cast to a signed byte turns results above 127 into negative values, so
        // readers must mask with 0xFF. src must hold at least height*width pixels.
        final float GS_RED = 0.299f;
        final float GS_GREEN = 0.587f;
        final float GS_BLUE = 0.114f;
        LogUtil.d(TAG, "toGreyScale...");
        int size = height * width;
        byte[] dst = new byte[height * width];
        for (int i = 0; i < size; ++i) {
            int pixel = src[i];
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            dst[i] = (byte) (GS_RED * red + GS_GREEN * green + GS_BLUE * blue);
        }
        LogUtil.d(TAG, "toGreyScale done");
        return dst;
    }

    /**
     * Relies on options.outWidth and outHeight already holding the source size. For example, a
     * 4000x3000 source with a request of 1000x750 gives halves 2000 and 1500. The loop accepts 2
     * (1000>=1000 and 750>=750) and stops at 4 (375<750), so it returns 4 and the image decodes to
     * 1000x750. The result is always a power of two, and it is 1 when the source already fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原图片的高宽
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 在保证解析出的bitmap宽高分别大于目标宽高的前提下，取可能的inSampleSize的最大值
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * BGR888转jpg
     */
    public static byte[] BGR2JPG(byte[] imgBGR888, int width, int height, int quality){
        // Expects packed pixels of 3 bytes each, in the order blue, green, red, with at least
        // 3*width*height bytes. Masking with 255 turns each signed byte into 0..255, and Color.rgb
        // sets alpha to fully opaque. Any exception during compression is logged, and the method
        // then returns null.
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        int[] colors = new int[width * height];
        for (int ci = 0; ci < colors.length; ci++){
            int b = 255 & imgBGR888[3*ci];
            int g = 255 & imgBGR888[3*ci + 1];
            int r = 255 & imgBGR888[3*ci + 2];
            colors[ci] = Color.rgb(r, g, b);
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        byte[] pictureByteArray = null;
        try {
            ByteArrayOutputStream pictureStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, pictureStream);
            pictureByteArray = pictureStream.toByteArray();
            pictureStream.close();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        return pictureByteArray;
    }
}
