package com.ralrino.media;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

/** Small media that the tests make themselves, through the media writer the program records with. */
public final class TestMedia {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int FPS = 25;
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 2;

    private TestMedia() {
    }

    /** The gray level of the frame shown at the time given (microseconds): it grows by 1 a frame. */
    public static int grayAt(long microseconds) {
        // Multiplying before dividing keeps the result exact. For example, 1,000,000 µs × 25 /
        // 1,000,000 gives 25. Color accepts only 0–255, so write stays within range for up to 10
        // seconds (the last frame then has level 249).
        return (int) (microseconds * FPS / 1000000L);
    }

    /** An MP4 (MPEG4 video, AAC audio) of the seconds given: frames of a growing gray level and a 440 Hz tone. */
    public static File video(File file, int seconds) {
        return write(file, seconds, true);
    }

    /** An MP3 of the 440 Hz tone. */
    public static File audio(File file, int seconds) {
        return write(file, seconds, false);
    }

    private static File write(File file, int seconds, boolean video) {
        IMediaWriter writer = ToolFactory.makeWriter(file.getPath());
        // When there is a video stream it takes index 0 and the audio follows it at index 1.
        int audioIndex = video ? 1 : 0;
        if (video) {
            writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_MPEG4, IRational.make(FPS, 1), WIDTH, HEIGHT);
        }
        writer.addAudioStream(audioIndex, 0, video ? ICodec.ID.CODEC_ID_AAC : ICodec.ID.CODEC_ID_MP3, CHANNELS, SAMPLE_RATE);
        // 44100 / 25 is exactly 1764 samples, so audio and video frames stay aligned.
        int samplesPerFrame = SAMPLE_RATE / FPS;
        for (int frame = 0; frame < seconds * FPS; frame++) {
            // Converting to microseconds before dividing keeps the time exact. Frame 30 is
            // 30,000,000 / 25 = 1,200,000 µs.
            long time = TimeUnit.SECONDS.toMicros(frame) / FPS;
            if (video) {
                BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D graphics = image.createGraphics();
                int gray = grayAt(time);
                graphics.setColor(new Color(gray, gray, gray));
                graphics.fillRect(0, 0, WIDTH, HEIGHT);
                graphics.dispose();
                writer.encodeVideo(0, image, time, TimeUnit.MICROSECONDS);
            }
            // The samples are interleaved stereo, with both channels holding the same value.
            short[] samples = new short[samplesPerFrame * CHANNELS];
            for (int i = 0; i < samplesPerFrame; i++) {
                // The sample index runs on across frames so the tone has no jump at frame edges.
                // The amplitude of 8000 is about a quarter of full scale.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * samplesPerFrame + i) / SAMPLE_RATE));
                samples[i * CHANNELS] = value;
                samples[i * CHANNELS + 1] = value;
            }
            writer.encodeAudio(audioIndex, samples, time, TimeUnit.MICROSECONDS);
        }
        // The file is only complete once the writer is closed.
        writer.close();
        return file;
    }
}
