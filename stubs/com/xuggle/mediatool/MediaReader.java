package com.xuggle.mediatool;

import com.xuggle.mediatool.event.CloseEvent;
import com.xuggle.mediatool.event.VideoPictureEvent;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IVideoPicture;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Stands in for Xuggler's MediaReader (com.xuggle.mediatool, served by no registry): each readPacket() decodes the
 * next frame with the container's bytedeco FFmpegFrameGrabber and hands it, as a BGR24 picture or as interleaved
 * signed 16-bit samples time-stamped in microseconds, to its listeners. At the end of the file it closes and sends
 * onClose once.
 */
class MediaReader implements IMediaReader {

    private final String url;
    private IContainer container;
    private boolean closed;
    private final List<IMediaListener> listeners = new CopyOnWriteArrayList<>();

    MediaReader(String url, IContainer container) {
        this.url = url;
        this.container = container;
    }

    @Override
    public void open() {
        if (container == null) {
            container = IContainer.make();
            if (container.open(url, IContainer.Type.READ, null) < 0) {
                throw new IllegalArgumentException("could not open: " + url);
            }
        }
    }

    @Override
    public IContainer getContainer() {
        open();
        return container;
    }

    @Override
    public boolean addListener(IMediaListener listener) {
        return listeners.add(listener);
    }

    @Override
    public IError readPacket() {
        if (closed) {
            return IError.make(IError.Type.ERROR_EOF, "closed");
        }
        open();
        Frame frame;
        try {
            frame = container.getGrabber().grabFrame(true, true, true, false, false);
        } catch (FrameGrabber.Exception e) {
            close();
            return IError.make(IError.Type.ERROR_IO, e.getMessage());
        }
        if (frame == null) {
            close();
            return IError.make(IError.Type.ERROR_EOF, "end of " + url);
        }
        if (frame.image != null) {
            VideoPictureEvent event = new VideoPictureEvent(toPicture(frame));
            listeners.forEach(listener -> listener.onVideoPicture(event));
        } else if (frame.samples != null) {
            IAudioSamples samples = IAudioSamples.make((ShortBuffer) frame.samples[0], frame.audioChannels, frame.sampleRate, frame.timestamp);
            AudioSamplesEvent event = new AudioSamplesEvent(this, samples, frame.streamIndex);
            listeners.forEach(listener -> listener.onAudioSamples(event));
        }
        return null;
    }

    private static IVideoPicture toPicture(Frame frame) {
        int rowLength = frame.imageWidth * 3;
        byte[] bgr = new byte[rowLength * frame.imageHeight];
        ByteBuffer image = (ByteBuffer) frame.image[0];
        for (int row = 0; row < frame.imageHeight; row++) {
            image.get(row * frame.imageStride, bgr, row * rowLength, rowLength);
        }
        return IVideoPicture.make(bgr, frame.imageWidth, frame.imageHeight, frame.timestamp);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            if (container != null) {
                container.close();
            }
            CloseEvent event = new CloseEvent();
            listeners.forEach(listener -> listener.onClose(event));
        }
    }
}
