package com.xuggle.ferry;

import java.util.Arrays;

/**
 * Stands in for Xuggler's IBuffer (com.xuggle.ferry, served by no registry): the bytes of decoded samples or of a
 * decoded picture, as the bytedeco FFmpeg reader handed them over.
 */
public class IBuffer {

    private final byte[] bytes;

    public IBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getByteArray(int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
}
