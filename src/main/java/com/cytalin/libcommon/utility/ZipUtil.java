/*
 * Unpacks a zip archive into a folder, creating the folders it holds.
 */
package com.cytalin.libcommon.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包工具类
 */
public class ZipUtil {

    /**
     * Each entry is written to outDir joined with its name, in archive order, and an existing file
     * is overwritten.
     */
    public static void extractFolder(String zipFile, String outDir) throws IOException {
        File root = new File(outDir);
        root.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may list a file without a separate
                // entry for its folder.
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // file gets only its own bytes.
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
