/*
 * File helpers: copy a stream to another and close both, empty a directory tree, and save a
 * bitmap as a PNG file under ApplicationParameters.STORAGE_PATH.
 */
package com.cytalin.libcommon.utility;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtil {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void cleanDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null)
            throw new IOException("Not a directory: " + directory);
        for (File file : files) {
            if (file.isDirectory())
                cleanDirectory(file);
            if (!file.delete())
                throw new IOException("Unable to delete " + file);
        }
    }

    /**
     * @return the path of the saved file
     */
    public static String saveBitmap(Bitmap bitmap) {
        File file = new File(ApplicationParameters.STORAGE_PATH, "bitmap_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.e("FileUtil", "Unable to save bitmap", e);
            return null;
        }
        return file.getPath();
    }
}
