/*
 * Bounded, thread-safe queue of frames between doDetection and the worker. A frame offered while
 * the buffer is full is not taken, so the worker always gets frames that are not stale.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameBuffer {
    private final BlockingQueue<FrameData> frames;

    public FrameBuffer(int capacity) {
        frames = new ArrayBlockingQueue<FrameData>(capacity);
    }

    /**
     * @return whether the frame was taken
     */
    public boolean add(FrameData frameData) {
        return frames.offer(frameData);
    }

    /**
     * @return the oldest frame, or null when none came within the timeout
     */
    public FrameData poll(long timeoutMillis) throws InterruptedException {
        return frames.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void clear() {
        frames.clear();
    }
}
