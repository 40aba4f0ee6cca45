/*
 * Converts a 3-second MP3 written by TestMedia with MediaProcessor.getVideoFromAudio. It then
 * reads both files through Metadata and checks the video's duration, frame size and sample rate
 * against the audio and the background image.
 */
package com.ralrino.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaProcessorTest {

    @TempDir
    File folder;

    @Test
    void turnsAnMp3IntoAVideoOfTheSameLength() throws IOException {
        File audio = TestMedia.audio(new File(folder, "call.mp3"), 3);

        File video = MediaProcessor.getVideoFromAudio(audio);

        Metadata audioMetadata = new Metadata(audio.getPath(), null, false);
        Metadata videoMetadata = new Metadata(video.getPath(), null, true);
        // call.mp3 becomes call-audio.mp4 in the same folder: the base name gets "-audio" and the
        // extension mp4.
        assertEquals(new File(folder, "call-audio.mp4"), video);
        // Durations are in microseconds, so the tolerance here is 100,000.
        assertEquals(audioMetadata.getDuration(), videoMetadata.getDuration(), TimeUnit.MILLISECONDS.toMicros(100));
        BufferedImage background = MediaProcessor.getBackgroundImage();
        assertEquals(background.getWidth(), videoMetadata.getWidth());
        assertEquals(background.getHeight(), videoMetadata.getHeight());
        assertEquals(TestMedia.SAMPLE_RATE, videoMetadata.getSampleRate());
    }
}
