package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IFlushEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IReadPacketEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.IWriteHeaderEvent;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.mediatool.event.IWriteTrailerEvent;

/**
 * Stands in for Xuggler's IMediaListener (com.xuggle.mediatool, served by no registry): receives what a media reader
 * decodes, synchronously, in the order decoded.
 */
public interface IMediaListener {

    void onVideoPicture(IVideoPictureEvent event);

    void onAudioSamples(IAudioSamplesEvent event);

    void onOpen(IOpenEvent event);

    void onClose(ICloseEvent event);

    void onAddStream(IAddStreamEvent event);

    void onOpenCoder(IOpenCoderEvent event);

    void onCloseCoder(ICloseCoderEvent event);

    void onReadPacket(IReadPacketEvent event);

    void onWritePacket(IWritePacketEvent event);

    void onWriteHeader(IWriteHeaderEvent event);

    void onFlush(IFlushEvent event);

    void onWriteTrailer(IWriteTrailerEvent event);
}
