package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for Xuggler's IMediaWriter (com.xuggle.mediatool, served by no registry): encodes a video and an audio
 * stream into a media file, from calls or from the pictures and samples a reader's listeners hand on to it.
 */
public interface IMediaWriter extends IMediaCoder, IMediaListener {

    int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, IRational frameRate, int width, int height);

    int addVideoStream(int inputIndex, int streamId, ICodec codec, IRational frameRate, int width, int height);

    int addVideoStream(int inputIndex, int streamId, int width, int height);

    int addAudioStream(int inputIndex, int streamId, ICodec.ID codecId, int channelCount, int sampleRate);

    int addAudioStream(int inputIndex, int streamId, ICodec codec, int channelCount, int sampleRate);

    int addAudioStream(int inputIndex, int streamId, int channelCount, int sampleRate);

    void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit);

    void encodeAudio(int streamIndex, short[] samples, long timeStamp, TimeUnit timeUnit);

    void setForceInterleave(boolean forceInterleave);
}
