package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_PKT_FLAG_KEY;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;

import org.bytedeco.ffmpeg.avcodec.AVPacket;

/**
 * Stands in for Xuggler's IPacket (com.xuggle.xuggler, served by no registry): one FFmpeg packet read from a
 * container, with the time base of its stream.
 */
public class IPacket {

    final AVPacket packet = av_packet_alloc();
    IRational timeBase;

    public static IPacket make() {
        return new IPacket();
    }

    public int getStreamIndex() {
        return packet.stream_index();
    }

    public IRational getTimeBase() {
        return timeBase;
    }

    public long getTimeStamp() {
        return packet.pts();
    }

    public long getPts() {
        return packet.pts();
    }

    public long getDuration() {
        return packet.duration();
    }

    public boolean isKeyPacket() {
        return (packet.flags() & AV_PKT_FLAG_KEY) != 0;
    }
}
