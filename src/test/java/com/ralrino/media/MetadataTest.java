/*
 * Reads Metadata from files that TestMedia writes in a temporary folder. These are a 2-second
 * 320x240 MPEG4 video with AAC sound, a 2-second MP3, and a path that is never written. The
 * getters and the derived AudioFormat are compared with TestMedia's constants.
 */
package com.ralrino.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xuggle.xuggler.ICodec;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataTest {

    @TempDir
    File folder;

    @Test
    void readsDurationAudioFormatAndVideoSizeOfARecordedVideo() throws IOException {
        File video = TestMedia.video(new File(folder, "call.mp4"), 2);

        Metadata metadata = new Metadata(video.getPath(), null, true);

        // Two seconds is 2,000,000 microseconds, allowed to be off by 100,000.
        assertEquals(TimeUnit.SECONDS.toMicros(2), metadata.getDuration(), TimeUnit.MILLISECONDS.toMicros(100));
        assertEquals(TestMedia.WIDTH, metadata.getWidth());
        assertEquals(TestMedia.HEIGHT, metadata.getHeight());
        assertEquals(ICodec.ID.CODEC_ID_MPEG4, metadata.getCodec());
        assertEquals(TestMedia.SAMPLE_RATE, metadata.getSampleRate());
        assertEquals(TestMedia.CHANNELS, metadata.getChannels());
        AudioFormat format = metadata.getAudioFormat();
        assertEquals(TestMedia.SAMPLE_RATE, format.getSampleRate());
        // 16-bit samples, matching the short samples TestMedia encodes.
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(TestMedia.CHANNELS, format.getChannels());
    }

    @Test
    void readsAnMp3AsAudioOnly() throws IOException {
        File audio = TestMedia.audio(new File(folder, "call.mp3"), 2);

        Metadata metadata = new Metadata(audio.getPath(), null, true);

        // The MP3 may be off by 150 ms instead of 100.
        assertEquals(TimeUnit.SECONDS.toMicros(2), metadata.getDuration(), TimeUnit.MILLISECONDS.toMicros(150));
        // A file with no video stream reports width 0.
        assertEquals(0, metadata.getWidth());
        assertEquals(TestMedia.SAMPLE_RATE, metadata.getAudioFormat().getSampleRate());
    }

    @Test
    void givesTheDefaultDurationForAFileNotWritten() {
        // The static getDuration returns the default passed in, 7, for a file that does not exist.
        assertEquals(7, Metadata.getDuration(new File(folder, "call.mp4"), 7, null));
    }
}
