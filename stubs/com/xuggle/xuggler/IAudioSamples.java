package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.avutil.av_get_bytes_per_sample;

import com.xuggle.ferry.IBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Stands in for Xuggler's IAudioSamples (com.xuggle.xuggler, served by no registry): decoded audio as the bytedeco
 * FFmpeg reader gives it, interleaved signed 16-bit little-endian samples with their time stamp in microseconds.
 */
public class IAudioSamples {

    public enum Format {
        FMT_S16(AV_SAMPLE_FMT_S16);

        private final int avSampleFormat;

        Format(int avSampleFormat) {
            this.avSampleFormat = avSampleFormat;
        }
    }

    private final byte[] data;
    private final int channels;
    private final int sampleRate;
    private long timeStamp;

    private IAudioSamples(byte[] data, int channels, int sampleRate, long timeStamp) {
        this.data = data;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.timeStamp = timeStamp;
    }

    /** Copies interleaved 16-bit samples; the time stamp is in microseconds. */
    public static IAudioSamples make(ShortBuffer samples, int channels, int sampleRate, long timeStamp) {
        ByteBuffer bytes = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples.duplicate());
        return new IAudioSamples(bytes.array(), channels, sampleRate, timeStamp);
    }

    public static long findSampleBitDepth(Format format) {
        return 8L * av_get_bytes_per_sample(format.avSampleFormat);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** The time stamp of the samples that follow these. */
    public long getNextPts() {
        return timeStamp + getNumSamples() * 1000000L / sampleRate;
    }

    public IBuffer getData() {
        return new IBuffer(data);
    }

    public int getSize() {
        return data.length;
    }

    public int getNumSamples() {
        return data.length / 2 / channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
