package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_WARNING;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.avutil.AV_TIME_BASE;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Stands in for Xuggler's IContainer (com.xuggle.xuggler, served by no registry): a media file. Read, it is a bytedeco
 * FFmpegFrameGrabber, whose FFmpeg format context gives the streams, the duration, the packets and the seeking; the
 * media readers decode through the same grabber. Written, it is a bytedeco FFmpegFrameRecorder: the media writers
 * encode through it, and packets read from another container are copied into it as they are.
 */
public class IContainer {

    public enum Type {
        READ, WRITE
    }

    static {
        // FFmpeg's own messages below warnings (the layout of each file opened) are left out of the output
        av_log_set_level(AV_LOG_WARNING);
    }

    private FFmpegFrameGrabber grabber;
    private FFmpegFrameRecorder recorder;
    private final List<IStream> writtenStreams = new ArrayList<>();

    public static IContainer make() {
        return new IContainer();
    }

    public int open(String url, Type type, IContainerFormat format) {
        if (type == Type.WRITE) {
            recorder = new FFmpegFrameRecorder(url, 0);
            if (format != null) {
                recorder.setFormat(format.getName());
            }
            return 0;
        }
        FFmpegFrameGrabber opened = new FFmpegFrameGrabber(url);
        opened.setSampleFormat(AV_SAMPLE_FMT_S16);
        try {
            opened.start();
        } catch (FrameGrabber.Exception e) {
            try {
                opened.release();
            } catch (FrameGrabber.Exception ignored) {
            }
            return -1;
        }
        grabber = opened;
        return 0;
    }

    /** The grabber that reads this container, for the media readers. */
    public FFmpegFrameGrabber getGrabber() {
        return grabber;
    }

    /** The recorder that writes this container, for the media writers. */
    public FFmpegFrameRecorder getRecorder() {
        return recorder;
    }

    private AVFormatContext context() {
        return grabber.getFormatContext();
    }

    public int getNumStreams() {
        return grabber != null ? context().nb_streams() : writtenStreams.size();
    }

    public IStream getStream(int index) {
        if (grabber != null) {
            return new IStream(new IStreamCoder(IStreamCoder.Direction.DECODING, this, context().streams(index)));
        }
        return writtenStreams.get(index);
    }

    /** The duration in microseconds. */
    public long getDuration() {
        return grabber != null ? context().duration() : 0;
    }

    public int readNextPacket(IPacket packet) {
        if (grabber == null) {
            return -1;
        }
        av_packet_unref(packet.packet);
        int result = av_read_frame(context(), packet.packet);
        if (result >= 0) {
            AVRational timeBase = context().streams(packet.getStreamIndex()).time_base();
            packet.timeBase = IRational.make(timeBase.num(), timeBase.den());
        }
        return result;
    }

    /**
     * Moves the reading to the time stamp given (microseconds for stream -1, else in that stream's time base); the
     * next frame decoded is the one there.
     */
    public int seekKeyFrame(int streamIndex, long minTimeStamp, long timeStamp, long maxTimeStamp, int flags) {
        if (grabber == null) {
            return -1;
        }
        long microseconds = timeStamp;
        if (streamIndex >= 0) {
            AVRational timeBase = context().streams(streamIndex).time_base();
            microseconds = av_rescale(timeStamp, (long) timeBase.num() * AV_TIME_BASE, timeBase.den());
        }
        try {
            grabber.setTimestamp(microseconds);
            return 0;
        } catch (FrameGrabber.Exception e) {
            return -1;
        }
    }

    public IStream addNewStream(ICodec codec) {
        IStream stream = new IStream(null);
        writtenStreams.add(stream);
        return stream;
    }

    /** Starts the copy of the streams whose coders were set, from the container they were read from. */
    public int writeHeader() {
        for (IStream stream : writtenStreams) {
            IStreamCoder coder = stream.getStreamCoder();
            if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
                recorder.setImageWidth(coder.getWidth());
                recorder.setImageHeight(coder.getHeight());
            } else if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
                recorder.setAudioChannels(coder.getChannels());
                recorder.setSampleRate(coder.getSampleRate());
            }
        }
        try {
            recorder.start(writtenStreams.get(0).getStreamCoder().container.context());
            return 0;
        } catch (FrameRecorder.Exception | RuntimeException e) {
            return -1;
        }
    }

    public int writePacket(IPacket packet, boolean forceInterleave) {
        recorder.setInterleaved(forceInterleave);
        try {
            return recorder.recordPacket(packet.packet) ? 0 : -1;
        } catch (FrameRecorder.Exception e) {
            return -1;
        }
    }

    public int writeTrailer() {
        try {
            recorder.stop();
            return 0;
        } catch (FrameRecorder.Exception e) {
            return -1;
        }
    }

    public int close() {
        try {
            if (grabber != null) {
                grabber.release();
                grabber = null;
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return 0;
        } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
            return -1;
        }
    }
}
