package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;

import org.bytedeco.ffmpeg.avformat.AVOutputFormat;

/**
 * Stands in for Xuggler's IContainerFormat (com.xuggle.xuggler, served by no registry): the FFmpeg output format a
 * container is written in.
 */
public class IContainerFormat {

    private String name;

    public static IContainerFormat make() {
        return new IContainerFormat();
    }

    public int setOutputFormat(String shortName, String url, String mimeType) {
        AVOutputFormat format = av_guess_format(shortName, url, mimeType);
        if (format == null) {
            return -1;
        }
        name = format.name().getString();
        return 0;
    }

    String getName() {
        return name;
    }
}
