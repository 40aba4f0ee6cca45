package com.xuggle.xuggler;

/**
 * Stands in for Xuggler's IPixelFormat (com.xuggle.xuggler, served by no registry). Decoded pictures are held as
 * FFmpeg BGR24 here, the layout of a TYPE_3BYTE_BGR BufferedImage.
 */
public class IPixelFormat {

    public enum Type {
        /**
         * Only BGR24; Xuggler lists many pixel formats.
         */
        BGR24
    }
}
