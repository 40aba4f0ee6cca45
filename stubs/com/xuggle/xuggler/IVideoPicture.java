package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

/**
 * Stands in for Xuggler's IVideoPicture (com.xuggle.xuggler, served by no registry): a decoded picture as the
 * bytedeco FFmpeg reader gives it, tightly packed BGR24 rows, with its time stamp in microseconds.
 */
public class IVideoPicture {

    private final byte[] data;
    private final int width;
    private final int height;
    private final long timeStamp;

    private IVideoPicture(byte[] data, int width, int height, long timeStamp) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.timeStamp = timeStamp;
    }

    /** Takes width * height * 3 bytes of BGR24; the time stamp is in microseconds. */
    public static IVideoPicture make(byte[] bgr, int width, int height, long timeStamp) {
        return new IVideoPicture(bgr, width, height, timeStamp);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public IPixelFormat.Type getPixelType() {
        // Always BGR24 in this stub, while Xuggler returns the picture's own pixel format.
        return IPixelFormat.Type.BGR24;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public IBuffer getData() {
        return new IBuffer(data);
    }

    public int getSize() {
        return data.length;
    }
}
