package com.xuggle.mediatool;

import com.xuggle.xuggler.IError;

/**
 * Stands in for Xuggler's IMediaReader (com.xuggle.mediatool, served by no registry): decodes a media file and hands
 * each picture and each run of samples to its listeners.
 */
public interface IMediaReader extends IMediaCoder {

    /** Decodes the next frame and hands it on; null while data remains, else why the reading stopped. */
    IError readPacket();

    boolean addListener(IMediaListener listener);
}
