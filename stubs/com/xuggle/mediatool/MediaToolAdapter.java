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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Xuggler's MediaToolAdapter (com.xuggle.mediatool, served by no registry): a link in a chain of media
 * listeners that passes every event on to the listeners added to it.
 */
public class MediaToolAdapter implements IMediaListener {

    private final List<IMediaListener> listeners = new CopyOnWriteArrayList<>();

    public boolean addListener(IMediaListener listener) {
        return listeners.add(listener);
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent event) {
        listeners.forEach(listener -> listener.onVideoPicture(event));
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        listeners.forEach(listener -> listener.onAudioSamples(event));
    }

    @Override
    public void onOpen(IOpenEvent event) {
        listeners.forEach(listener -> listener.onOpen(event));
    }

    @Override
    public void onClose(ICloseEvent event) {
        listeners.forEach(listener -> listener.onClose(event));
    }

    @Override
    public void onAddStream(IAddStreamEvent event) {
        listeners.forEach(listener -> listener.onAddStream(event));
    }

    @Override
    public void onOpenCoder(IOpenCoderEvent event) {
        listeners.forEach(listener -> listener.onOpenCoder(event));
    }

    @Override
    public void onCloseCoder(ICloseCoderEvent event) {
        listeners.forEach(listener -> listener.onCloseCoder(event));
    }

    @Override
    public void onReadPacket(IReadPacketEvent event) {
        listeners.forEach(listener -> listener.onReadPacket(event));
    }

    @Override
    public void onWritePacket(IWritePacketEvent event) {
        listeners.forEach(listener -> listener.onWritePacket(event));
    }

    @Override
    public void onWriteHeader(IWriteHeaderEvent event) {
        listeners.forEach(listener -> listener.onWriteHeader(event));
    }

    @Override
    public void onFlush(IFlushEvent event) {
        listeners.forEach(listener -> listener.onFlush(event));
    }

    @Override
    public void onWriteTrailer(IWriteTrailerEvent event) {
        listeners.forEach(listener -> listener.onWriteTrailer(event));
    }
}
