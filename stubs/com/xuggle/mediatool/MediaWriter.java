package com.xuggle.mediatool;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;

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
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Stands in for Xuggler's MediaWriter (com.xuggle.mediatool, served by no registry): encodes one video and one audio
 * stream with the bytedeco FFmpegFrameRecorder of its container. The streams are declared first; the file is begun at
 * the first picture or samples and finished by close(). A picture is placed by its time stamp at the nearest frame
 * of the stream's frame rate (a picture that falls on a frame already written is left out). Audio is laid end to
 * end, its clock counting the samples written, as Xuggler's audio encoder did.
 */
class MediaWriter implements IMediaWriter {

    private final IContainer container = IContainer.make();
    private final IMediaReader source;
    private boolean videoAdded;
    private ICodec.ID videoCodec;
    private IRational frameRate;
    private int width;
    private int height;
    private boolean audioAdded;
    private ICodec.ID audioCodec;
    private int channels;
    private int sampleRate;
    private boolean started;
    private long nextFrame;

    MediaWriter(String url, IMediaReader source) {
        container.open(url, IContainer.Type.WRITE, null);
        this.source = source;
    }

    @Override
    public IContainer getContainer() {
        return container;
    }

    /** Takes the reader's streams, when this writer was made from a reader and has none of its own. */
    @Override
    public void open() {
        if (source != null && !videoAdded && !audioAdded) {
            IContainer input = source.getContainer();
            for (int i = 0; i < input.getNumStreams(); i++) {
                IStreamCoder coder = input.getStream(i).getStreamCoder();
                if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
                    addVideoStream(i, i, coder.getCodecID(), null, coder.getWidth(), coder.getHeight());
                } else if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
                    addAudioStream(i, i, coder.getCodecID(), coder.getChannels(), coder.getSampleRate());
                }
            }
        }
    }

    @Override
    public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, IRational frameRate, int width, int height) {
        this.videoAdded = true;
        this.videoCodec = codecId;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        return inputIndex;
    }

    @Override
    public int addVideoStream(int inputIndex, int streamId, ICodec codec, IRational frameRate, int width, int height) {
        return addVideoStream(inputIndex, streamId, codec.getID(), frameRate, width, height);
    }

    @Override
    public int addVideoStream(int inputIndex, int streamId, int width, int height) {
        return addVideoStream(inputIndex, streamId, (ICodec.ID) null, null, width, height);
    }

    @Override
    public int addAudioStream(int inputIndex, int streamId, ICodec.ID codecId, int channelCount, int sampleRate) {
        this.audioAdded = true;
        this.audioCodec = codecId;
        this.channels = channelCount;
        this.sampleRate = sampleRate;
        return inputIndex;
    }

    @Override
    public int addAudioStream(int inputIndex, int streamId, ICodec codec, int channelCount, int sampleRate) {
        return addAudioStream(inputIndex, streamId, codec.getID(), channelCount, sampleRate);
    }

    @Override
    public int addAudioStream(int inputIndex, int streamId, int channelCount, int sampleRate) {
        return addAudioStream(inputIndex, streamId, (ICodec.ID) null, channelCount, sampleRate);
    }

    private FFmpegFrameRecorder recorder() {
        FFmpegFrameRecorder recorder = container.getRecorder();
        if (!started) {
            open();
            if (videoAdded) {
                recorder.setImageWidth(width);
                recorder.setImageHeight(height);
                if (frameRate != null) {
                    recorder.setFrameRate((double) frameRate.getNumerator() / frameRate.getDenominator());
                }
                if (videoCodec != null && videoCodec != ICodec.ID.CODEC_ID_NONE) {
                    recorder.setVideoCodec(videoCodec.getAvCodecId());
                }
            }
            if (audioAdded) {
                recorder.setAudioChannels(channels);
                recorder.setSampleRate(sampleRate);
                if (audioCodec != null && audioCodec != ICodec.ID.CODEC_ID_NONE) {
                    recorder.setAudioCodec(audioCodec.getAvCodecId());
                }
            }
            try {
                recorder.start();
            } catch (FrameRecorder.Exception e) {
                throw new RuntimeException(e);
            }
            started = true;
        }
        return recorder;
    }

    private void encodePicture(byte[] bgr, int pictureWidth, int pictureHeight, long microseconds) {
        FFmpegFrameRecorder recorder = recorder();
        long frame = Math.round(microseconds * recorder.getFrameRate() / 1000000d);
        if (frame < nextFrame) {
            return;
        }
        recorder.setFrameNumber((int) frame);
        try {
            recorder.recordImage(pictureWidth, pictureHeight, Frame.DEPTH_UBYTE, 3, pictureWidth * 3, AV_PIX_FMT_BGR24, ByteBuffer.wrap(bgr));
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException(e);
        }
        nextFrame = frame + 1;
    }

    private void encodeSamples(int sampleRate, int channels, ShortBuffer samples) {
        try {
            recorder().recordSamples(sampleRate, channels, samples);
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
        BufferedImage bgr = image;
        if (image.getType() != BufferedImage.TYPE_3BYTE_BGR
                || ((DataBufferByte) image.getRaster().getDataBuffer()).getData().length != image.getWidth() * image.getHeight() * 3) {
            bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            bgr.getGraphics().drawImage(image, 0, 0, null);
        }
        byte[] pixels = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
        encodePicture(pixels, bgr.getWidth(), bgr.getHeight(), timeUnit.toMicros(timeStamp));
    }

    @Override
    public void encodeAudio(int streamIndex, short[] samples, long timeStamp, TimeUnit timeUnit) {
        encodeSamples(sampleRate, channels, ShortBuffer.wrap(samples));
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent event) {
        IVideoPicture picture = event.getPicture();
        encodePicture(picture.getData().getByteArray(0, picture.getSize()), picture.getWidth(), picture.getHeight(), picture.getTimeStamp());
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        IAudioSamples samples = event.getAudioSamples();
        short[] data = new short[samples.getSize() / 2];
        ByteBuffer.wrap(samples.getData().getByteArray(0, samples.getSize())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
        encodeSamples(samples.getSampleRate(), samples.getChannels(), ShortBuffer.wrap(data));
    }

    @Override
    public void setForceInterleave(boolean forceInterleave) {
        container.getRecorder().setInterleaved(forceInterleave);
    }

    /** Finishes the file (nothing is written when nothing was encoded). */
    @Override
    public void close() {
        try {
            if (started) {
                container.getRecorder().stop();
            }
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException(e);
        } finally {
            container.close();
        }
    }

    @Override
    public void onOpen(IOpenEvent event) {
    }

    @Override
    public void onClose(ICloseEvent event) {
    }

    @Override
    public void onAddStream(IAddStreamEvent event) {
    }

    @Override
    public void onOpenCoder(IOpenCoderEvent event) {
    }

    @Override
    public void onCloseCoder(ICloseCoderEvent event) {
    }

    @Override
    public void onReadPacket(IReadPacketEvent event) {
    }

    @Override
    public void onWritePacket(IWritePacketEvent event) {
    }

    @Override
    public void onWriteHeader(IWriteHeaderEvent event) {
    }

    @Override
    public void onFlush(IFlushEvent event) {
    }

    @Override
    public void onWriteTrailer(IWriteTrailerEvent event) {
    }
}
