/*
 * Gives each Xuggler media-tool callback declared here an empty body, so a subclass registered as
 * a listener overrides only the events it cares about.
 */
package com.ralrino.media.editor.listener;

import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.event.IAddStreamEvent;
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
 * Abstract because IMediaListener's audio-samples callback is not implemented here, so a concrete
 * subclass must supply it. Any event that a subclass does not override is ignored.
 */
public abstract class AudioListenerTemplate implements IMediaListener
{
    public void onVideoPicture(IVideoPictureEvent event){}
    public void onOpen(IOpenEvent event){}
    public void onClose(ICloseEvent event){}
    public void onAddStream(IAddStreamEvent event){}
    public void onOpenCoder(IOpenCoderEvent event){}
    public void onCloseCoder(ICloseCoderEvent event){}
    public void onReadPacket(IReadPacketEvent event){}
    public void onWritePacket(IWritePacketEvent event){}
    public void onWriteHeader(IWriteHeaderEvent event){}
    public void onFlush(IFlushEvent event){}
    public void onWriteTrailer(IWriteTrailerEvent event){}
}
