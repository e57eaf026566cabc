/*
 * Stands in for the video recorder thread of the maker's separate camera library, which is not
 * available. Nothing in the project starts a recording, so only the frame feed is kept: it
 * counts the frames and holds the latest one, which a recording would start from.
 */
package com.cytalin.camerasdk.mediarecord;

public class MediaMuxerThread {
    private static byte[] sLatestFrame;
    private static int sFrameCount;

    public static synchronized void addVideoFrameData(byte[] data) {
        sLatestFrame = data;
        sFrameCount++;
    }
}
