package com.xuggle.xuggler;

/**
 * Stands in for Xuggler's IStream (com.xuggle.xuggler, served by no registry): one stream of a container.
 */
public class IStream {

    private IStreamCoder coder;

    IStream(IStreamCoder coder) {
        this.coder = coder;
    }

    public IStreamCoder getStreamCoder() {
        return coder;
    }

    public int setStreamCoder(IStreamCoder coder) {
        this.coder = coder;
        return 0;
    }
}
