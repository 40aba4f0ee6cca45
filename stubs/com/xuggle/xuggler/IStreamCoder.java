package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVStream;

/**
 * Stands in for Xuggler's IStreamCoder (com.xuggle.xuggler, served by no registry): the codec parameters of a stream
 * as FFmpeg found them. The bytedeco FFmpegFrameGrabber of the container does the decoding; audio comes out of it as
 * interleaved signed 16-bit samples, so that is the sample format reported.
 */
public class IStreamCoder {

    public enum Direction {
        ENCODING, DECODING
    }

    private final Direction direction;
    final IContainer container;
    private final AVStream stream;

    IStreamCoder(Direction direction, IContainer container, AVStream stream) {
        this.direction = direction;
        this.container = container;
        this.stream = stream;
    }

    public static IStreamCoder make(Direction direction, IStreamCoder copy) {
        return new IStreamCoder(direction, copy.container, copy.stream);
    }

    private AVCodecParameters parameters() {
        return stream.codecpar();
    }

    public ICodec.Type getCodecType() {
        return ICodec.Type.of(parameters().codec_type());
    }

    public int getSampleRate() {
        return parameters().sample_rate();
    }

    public int getChannels() {
        return parameters().ch_layout().nb_channels();
    }

    public IAudioSamples.Format getSampleFormat() {
        return IAudioSamples.Format.FMT_S16;
    }

    public int getWidth() {
        return parameters().width();
    }

    public int getHeight() {
        return parameters().height();
    }

    public ICodec.ID getCodecID() {
        return ICodec.ID.of(parameters().codec_id());
    }

    public ICodec getCodec() {
        return new ICodec(getCodecID());
    }

    /** Checks that FFmpeg has a coder for the stream; no caller passes options. */
    public int open(Object options, Object unsetOptions) {
        int codecId = parameters().codec_id();
        return (direction == Direction.DECODING ? avcodec_find_decoder(codecId) : avcodec_find_encoder(codecId)) == null ? -1 : 0;
    }

    public int close() {
        return 0;
    }
}
