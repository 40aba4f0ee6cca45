/*
 * Pairs a time value with an array of 16-bit samples; the array reference is stored as given.
 */
package com.ralrino.media;

public class AudioPacket {
    private long time;
    private short[] data;

    public long getTime() {
        return time;
    }

    public short[] getData() {
        return data;
    }

    public AudioPacket(long time, short[] data) {
        this.time = time;
        this.data = data;
    }
}
