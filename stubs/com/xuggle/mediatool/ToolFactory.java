package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;

/**
 * Stands in for Xuggler's ToolFactory (com.xuggle.mediatool, served by no registry): makes the media readers and
 * writers, which work through bytedeco FFmpeg.
 */
public class ToolFactory {

    public static IMediaReader makeReader(String url) {
        return new MediaReader(url, null);
    }

    public static IMediaReader makeReader(IContainer container) {
        return new MediaReader(null, container);
    }

    public static IMediaWriter makeWriter(String url) {
        return new MediaWriter(url, null);
    }

    /** A writer that takes its streams from the reader's container when none are added to it before it opens. */
    public static IMediaWriter makeWriter(String url, IMediaReader reader) {
        return new MediaWriter(url, reader);
    }
}
